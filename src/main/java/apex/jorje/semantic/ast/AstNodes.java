/*
 * Builds semantic AST objects from the parser's data nodes: statements, expressions, assignment
 * targets, compilation units, properties, field declarations and annotations. Each create overload
 * matches on the variant of its input through that type's MatchBlock and calls the constructor of
 * the matching semantic class, passing along the node the result belongs to. Null input yields the
 * INVALID instance of the result type rather than null, and the list helpers convert element by
 * element through the single-node methods. No instance state is kept, so the one object from get()
 * can be shared, and static helpers cover null filtering and a null-safe defining-type lookup.
 */
package apex.jorje.semantic.ast;

import apex.common.collect.MoreCollections;
import apex.jorje.data.ast.BlockMember;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.ForControl;
import apex.jorje.data.ast.Modifier;
import apex.jorje.data.ast.NewObject;
import apex.jorje.data.ast.PrefixOp;
import apex.jorje.data.ast.PropertyDecl;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.VariableDecl;
import apex.jorje.data.ast.VariableDecls;
import apex.jorje.semantic.ast.compilation.AnonymousClass;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.compilation.InvalidDependentCompilation;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.expression.ArrayLoadExpression;
import apex.jorje.semantic.ast.expression.ArrayStoreExpression;
import apex.jorje.semantic.ast.expression.AssignmentExpression;
import apex.jorje.semantic.ast.expression.BinaryExpression;
import apex.jorje.semantic.ast.expression.BooleanExpression;
import apex.jorje.semantic.ast.expression.CastExpression;
import apex.jorje.semantic.ast.expression.ClassRefExpression;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.IllegalStoreExpression;
import apex.jorje.semantic.ast.expression.InstanceOfExpression;
import apex.jorje.semantic.ast.expression.JavaMethodCallExpression;
import apex.jorje.semantic.ast.expression.JavaVariableExpression;
import apex.jorje.semantic.ast.expression.LiteralExpression;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.NestedExpression;
import apex.jorje.semantic.ast.expression.NestedStoreExpression;
import apex.jorje.semantic.ast.expression.NewKeyValueObjectExpression;
import apex.jorje.semantic.ast.expression.NewListInitExpression;
import apex.jorje.semantic.ast.expression.NewListLiteralExpression;
import apex.jorje.semantic.ast.expression.NewMapInitExpression;
import apex.jorje.semantic.ast.expression.NewMapLiteralExpression;
import apex.jorje.semantic.ast.expression.NewObjectExpression;
import apex.jorje.semantic.ast.expression.NewSetInitExpression;
import apex.jorje.semantic.ast.expression.NewSetLiteralExpression;
import apex.jorje.semantic.ast.expression.NullCoalescingExpression;
import apex.jorje.semantic.ast.expression.PackageVersionExpression;
import apex.jorje.semantic.ast.expression.PostfixExpression;
import apex.jorje.semantic.ast.expression.PrefixExpression;
import apex.jorje.semantic.ast.expression.SoqlExpression;
import apex.jorje.semantic.ast.expression.SoslExpression;
import apex.jorje.semantic.ast.expression.SuperMethodCallExpression;
import apex.jorje.semantic.ast.expression.SuperVariableExpression;
import apex.jorje.semantic.ast.expression.TernaryExpression;
import apex.jorje.semantic.ast.expression.ThisMethodCallExpression;
import apex.jorje.semantic.ast.expression.ThisVariableExpression;
import apex.jorje.semantic.ast.expression.TriggerVariableExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.modifier.Annotation;
import apex.jorje.semantic.ast.statement.BlockStatement;
import apex.jorje.semantic.ast.statement.BreakStatement;
import apex.jorje.semantic.ast.statement.ContinueStatement;
import apex.jorje.semantic.ast.statement.DmlDeleteStatement;
import apex.jorje.semantic.ast.statement.DmlInsertStatement;
import apex.jorje.semantic.ast.statement.DmlMergeStatement;
import apex.jorje.semantic.ast.statement.DmlUndeleteStatement;
import apex.jorje.semantic.ast.statement.DmlUpdateStatement;
import apex.jorje.semantic.ast.statement.DmlUpsertStatement;
import apex.jorje.semantic.ast.statement.DoLoopStatement;
import apex.jorje.semantic.ast.statement.ExpressionStatement;
import apex.jorje.semantic.ast.statement.FieldDeclarationStatements;
import apex.jorje.semantic.ast.statement.ForEachStatement;
import apex.jorje.semantic.ast.statement.ForLoopStatement;
import apex.jorje.semantic.ast.statement.IfElseBlockStatement;
import apex.jorje.semantic.ast.statement.ReturnStatement;
import apex.jorje.semantic.ast.statement.RunAsBlockStatement;
import apex.jorje.semantic.ast.statement.Statement;
import apex.jorje.semantic.ast.statement.SwitchStatement;
import apex.jorje.semantic.ast.statement.ThrowStatement;
import apex.jorje.semantic.ast.statement.TryCatchFinallyBlockStatement;
import apex.jorje.semantic.ast.statement.VariableDeclarationStatements;
import apex.jorje.semantic.ast.statement.WhileLoopStatement;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.details.CodeUnitDetailsProvider;
import apex.jorje.semantic.symbol.type.naming.TypeNameUtil;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Has no instance fields, so calls made through the shared instance never affect one another.
 */
public class AstNodes {

    /**
     * Accepts a declaration only when it is non-null and has a name, so null entries and nameless
     * declarations are both rejected.
     */
    public static final Predicate<VariableDecl> VARIABLE_DECLS_FILTER = variable ->
            variable != null && variable.name != null;

    /**
     * The single instance; the private constructor below keeps callers from creating others.
     */
    private static final AstNodes INSTANCE = new AstNodes();

    private AstNodes() {
    }

    public static AstNodes get() {
        return INSTANCE;
    }

    /**
     * A missing node gives a null type instead of a NullPointerException; otherwise the node
     * reports its own defining type.
     */
    public static TypeInfo getDefiningType(AstNode definingNode) {
        return definingNode == null ? null : definingNode.getDefiningType();
    }

    /**
     * Null or empty input gives an empty immutable list; otherwise Guava's Collections2.filter
     * returns a live view of the given collection, not a copy, so later changes to the source show
     * through and null entries are skipped on each traversal.
     */
    public static <T> Collection<T> filterNotNull(Collection<T> collection) {
        return MoreCollections.isNullOrEmpty(collection) ? ImmutableList.of() : Collections2.filter(collection, Objects::nonNull);
    }

    /**
     * Unlike filterNotNull, this needs a non-null collection, since isEmpty is called on it
     * directly, and it builds a new immutable list. Null elements are skipped before the function
     * runs, so the function never receives null, and it must not return null because
     * ImmutableList.Builder rejects null elements. Example: [a, null, b] gives [f(a), f(b)].
     */
    public static <T,R> List<R> filterNullTransform(Collection<T> collection, Function<T,R> function){
        if(collection.isEmpty()){
            return ImmutableList.of();
        }

        ImmutableList.Builder<R> list = new ImmutableList.Builder<>();
        for(T element : collection){
            if(element != null){
                list.add(function.apply(element));
            }
        }

        return list.build();
    }


    /**
     * Picks the Statement class for each Stmnt variant; most cases are a direct constructor call
     * with the defining node and the variant. Null input gives Statement.INVALID rather than null.
     */
    public Statement create(AstNode definingNode, Stmnt stmnt) {
        if (stmnt == null) {
            return Statement.INVALID;
        }
        return stmnt.match(new Stmnt.MatchBlock<Statement>() {
            @Override
            public Statement _case(Stmnt.BlockStmnt x) {
                // Block statements are the one statement kind assembled through a builder from the
                // defining node and the source statement.
                return BlockStatement.builder()
                        .setDefiningNode(definingNode)
                        .setStmnt(x)
                        .build();
            }

            @Override
            public Statement _case(Stmnt.ExpressionStmnt x) {
                return new ExpressionStatement(definingNode, x);
            }

            @Override
            public Statement _case(Stmnt.ReturnStmnt x) {
                return new ReturnStatement(definingNode, x);
            }

            @Override
            public Statement _case(Stmnt.ThrowStmnt x) {
                return new ThrowStatement(definingNode, x);
            }

            @Override
            public Statement _case(Stmnt.BreakStmnt x) {
                return new BreakStatement(definingNode, x);
            }

            @Override
            public Statement _case(Stmnt.ContinueStmnt x) {
                return new ContinueStatement(definingNode, x);
            }

            @Override
            public Statement _case(Stmnt.DmlInsertStmnt x) {
                return new DmlInsertStatement(definingNode, x);
            }

            @Override
            public Statement _case(Stmnt.DmlUpdateStmnt x) {
                return new DmlUpdateStatement(definingNode, x);
            }

            @Override
            public Statement _case(Stmnt.DmlUpsertStmnt x) {
                return new DmlUpsertStatement(definingNode, x);
            }

            @Override
            public Statement _case(Stmnt.DmlDeleteStmnt x) {
                return new DmlDeleteStatement(definingNode, x);
            }

            @Override
            public Statement _case(Stmnt.DmlUndeleteStmnt x) {
                return new DmlUndeleteStatement(definingNode, x);
            }

            @Override
            public Statement _case(Stmnt.DmlMergeStmnt x) {
                return new DmlMergeStatement(definingNode, x);
            }

            @Override
            public Statement _case(Stmnt.WhileLoop x) {
                return new WhileLoopStatement(definingNode, x);
            }

            @Override
            public Statement _case(Stmnt.DoLoop x) {
                return new DoLoopStatement(definingNode, x);
            }

            @Override
            public Statement _case(Stmnt.IfElseBlock x) {
                return new IfElseBlockStatement(definingNode, x);
            }

            @Override
            public Statement _case(Stmnt.RunAsBlock x) {
                return new RunAsBlockStatement(definingNode, x);
            }

            @Override
            public Statement _case(Stmnt.TryCatchFinallyBlock x) {
                return new TryCatchFinallyBlockStatement(definingNode, x);
            }

            @Override
            public Statement _case(Stmnt.VariableDeclStmnt x) {
                return new VariableDeclarationStatements(definingNode, x);
            }

            @Override
            public Statement _case(Stmnt.ForLoop loop) {
                // A for loop needs its control part to tell which kind it is; without one it
                // becomes Statement.INVALID instead of failing in the nested match.
                if (loop.forControl == null) {
                    return Statement.INVALID;
                }
                // An enhanced control gives ForEachStatement and a C-style control gives
                // ForLoopStatement; both receive the whole loop as well as the control.
                return loop.forControl.match(new ForControl.MatchBlock<Statement>() {
                    @Override
                    public Statement _case(ForControl.EnhancedForControl x) {
                        return new ForEachStatement(definingNode, loop, x);
                    }

                    @Override
                    public Statement _case(ForControl.CStyleForControl x) {
                        return new ForLoopStatement(definingNode, loop, x);
                    }
                });
            }

            @Override
            public Statement _case(Stmnt.SwitchStmnt x) {
                return new SwitchStatement(definingNode, x);
            }
        });
    }

    /**
     * Same dispatch for expressions in read position: each Expr variant maps to its semantic
     * class, and null input gives Expression.INVALID. Variables and array accesses become loads
     * here, while createStore below turns the same variants into stores when they are assignment
     * targets.
     */
    public Expression create(AstNode definingNode, Expr expr) {
        if (expr == null) {
            return Expression.INVALID;
        }
        return expr.match(new Expr.MatchBlock<Expression>() {
            @Override
            public Expression _case(Expr.AssignmentExpr x) {
                return new AssignmentExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.TernaryExpr x) {
                return new TernaryExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.BinaryExpr x) {
                return new BinaryExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.NullCoalescingExpr x) {
                return new NullCoalescingExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.CastExpr x) {
                return new CastExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.InstanceOf x) {
                return new InstanceOfExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.BooleanExpr x) {
                return new BooleanExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.TriggerVariableExpr x) {
                return new TriggerVariableExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.PackageVersionExpr x) {
                return new PackageVersionExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.PrefixExpr x) {
                return new PrefixExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.PostfixExpr x) {
                return new PostfixExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.ArrayExpr x) {
                // In read position an array access is a load; createStore maps the same variant to
                // ArrayStoreExpression.
                return new ArrayLoadExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.VariableExpr x) {
                // Variable loads go through a factory method rather than a constructor, matching
                // VariableExpression.createStore used for targets.
                return VariableExpression.createLoad(definingNode, x);
            }

            @Override
            public Expression _case(Expr.MethodCallExpr x) {
                return new MethodCallExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.JavaMethodCallExpr x) {
                return new JavaMethodCallExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.JavaVariableExpr x) {
                return new JavaVariableExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.SuperMethodCallExpr x) {
                return new SuperMethodCallExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.SuperVariableExpr x) {
                return new SuperVariableExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.ThisMethodCallExpr x) {
                return new ThisMethodCallExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.ThisVariableExpr x) {
                return new ThisVariableExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.ClassRefExpr x) {
                return new ClassRefExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.LiteralExpr x) {
                return new LiteralExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.NewExpr expr) {
                // A new-expression without a creator cannot be classified, so it yields
                // Expression.INVALID. Otherwise the creator variant picks among the list, set and
                // map init or literal forms, key-value construction and standard construction, and
                // each constructor gets both the outer NewExpr and the creator.
                if (expr.creator == null) {
                    return Expression.INVALID;
                }
                return expr.creator.match(new NewObject.MatchBlock<Expression>() {
                    @Override
                    public Expression _case(NewObject.NewListInit x) {
                        return new NewListInitExpression(definingNode, expr, x);
                    }

                    @Override
                    public Expression _case(NewObject.NewListLiteral x) {
                        return new NewListLiteralExpression(definingNode, expr, x);
                    }

                    @Override
                    public Expression _case(NewObject.NewSetInit x) {
                        return new NewSetInitExpression(definingNode, expr, x);
                    }

                    @Override
                    public Expression _case(NewObject.NewSetLiteral x) {
                        return new NewSetLiteralExpression(definingNode, expr, x);
                    }

                    @Override
                    public Expression _case(NewObject.NewMapInit x) {
                        return new NewMapInitExpression(definingNode, expr, x);
                    }

                    @Override
                    public Expression _case(NewObject.NewMapLiteral x) {
                        return new NewMapLiteralExpression(definingNode, expr, x);
                    }

                    @Override
                    public Expression _case(NewObject.NewKeyValue x) {
                        return new NewKeyValueObjectExpression(definingNode, expr, x);
                    }

                    @Override
                    public Expression _case(NewObject.NewStandard x) {
                        return new NewObjectExpression(definingNode, expr, x);
                    }
                });
            }

            @Override
            public Expression _case(Expr.NestedExpr x) {
                return new NestedExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.SoqlExpr x) {
                return new SoqlExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.SoslExpr x) {
                return new SoslExpression(definingNode, x);
            }
        });
    }

    /**
     * Converts in order, one result per input: null elements are not dropped but become
     * Expression.INVALID through create, so the result has the same size as exprs. The list itself
     * must be non-null, and the result is immutable.
     */
    public List<Expression> createExpressions(AstNode definingNode, List<Expr> exprs) {
        ImmutableList.Builder<Expression> expressionList = new ImmutableList.Builder<>();
        for (Expr expr : exprs) {
            expressionList.add(create(definingNode, expr));
        }
        return expressionList.build();
    }

    /**
     * Statement counterpart of createExpressions with the same rules: order kept, null elements
     * become Statement.INVALID, a non-null list required and an immutable result.
     */
    public List<Statement> createStatements(AstNode definingNode, List<Stmnt> stmnts) {
        ImmutableList.Builder<Statement> statementList = new ImmutableList.Builder<>();
        for (Stmnt stmnt : stmnts) {
            statementList.add(create(definingNode, stmnt));
        }
        return statementList.build();
    }

    /**
     * Maps a compilation unit to its Compilation kind, with null giving Compilation.INVALID. The
     * constructors take different inputs: triggers and anonymous blocks get errors and source but
     * not definingType, enums get source and definingType but not errors, and classes and
     * interfaces get all three.
     */
    public Compilation create(final Errors errors, final SourceFile source,
                              final AstNode definingType, CompilationUnit unit) {
        if (unit == null) {
            return Compilation.INVALID;
        }
        return unit.match(new CompilationUnit.MatchBlock<Compilation>() {
            @Override
            public Compilation _case(CompilationUnit.TriggerDeclUnit x) {
                return new UserTrigger(errors, source, x);
            }

            @Override
            public Compilation _case(CompilationUnit.AnonymousBlockUnit x) {
                return new AnonymousClass(errors, source, x);
            }

            @Override
            public Compilation _case(CompilationUnit.EnumDeclUnit x) {
                return new UserEnum(source, definingType, x);
            }

            @Override
            public Compilation _case(CompilationUnit.ClassDeclUnit x) {
                return new UserClass(errors, source, definingType, x);
            }

            @Override
            public Compilation _case(CompilationUnit.InterfaceDeclUnit x) {
                return new UserInterface(errors, source, definingType, x);
            }

            @Override
            public Compilation _case(CompilationUnit.InvalidDeclUnit x) {
                // An invalid declaration whose source has no known name cannot be given a type, so
                // it becomes Compilation.INVALID.
                if (source.getKnownName().isEmpty()) {
                    return Compilation.INVALID;
                }
                // Otherwise a type named from the source's namespace and known name is built with
                // buildResolved, carrying code unit details that refer to the invalid source, and
                // is wrapped in InvalidDependentCompilation instead of the plain invalid
                // placeholder.
                final String fullName = TypeNameUtil.toNamespace(source.getNamespace(), source.getKnownName());
                final TypeInfo typeInfo = StandardTypeInfoImpl.builder()
                        .setApexBytecodeName(fullName)
                        .setCodeUnitDetails(new CodeUnitDetailsProvider.InvalidSourceCodeUnitDetails(source))
                        .buildResolved();
                return new InvalidDependentCompilation(typeInfo);
            }
        });
    }

    /**
     * Properties take the error collector as well as the defining node, unlike statements and
     * expressions.
     */
    public Property create(Errors errors, AstNode definingNode, PropertyDecl propertyDecl) {
        return new Property(errors, definingNode, propertyDecl);
    }

    /**
     * Field declarations reuse the statement form: the declarations are wrapped in a new
     * VariableDeclStmnt, the same input type that local declaration statements receive.
     */
    public FieldDeclarationStatements create(AstNode definingNode, VariableDecls variableDecls) {
        return new FieldDeclarationStatements(definingNode, new Stmnt.VariableDeclStmnt(variableDecls));
    }

    /**
     * Derives a field declaration from a property: its modifiers, type and name become a single
     * declarator with an empty initializer, which then goes through the VariableDecls overload
     * above. Both property and its propertyDecl are dereferenced without a null check.
     */
    public FieldDeclarationStatements create(AstNode definingNode, BlockMember.PropertyMember property) {
        PropertyDecl propertyDecl = property.propertyDecl;
        VariableDecls variableDecls = VariableDecls._VariableDecls(propertyDecl.modifiers, propertyDecl.type,
                ImmutableList.of(
                        VariableDecl._VariableDecl(propertyDecl.name, Optional.<Expr>empty())
                )
        );
        return create(definingNode, variableDecls);
    }

    /**
     * Builds the target of a store. Array accesses, variables and nested expressions become store
     * nodes, a unary plus is unwrapped, and every other expression becomes an
     * IllegalStoreExpression, so a bad target still yields a node rather than an exception. Null
     * input gives Expression.INVALID.
     */
    public Expression createStore(AstNode definingNode, Expr expr) {
        if (expr == null) {
            return Expression.INVALID;
        }
        return expr.match(new Expr.MatchBlockWithDefault<Expression>() {
            @Override
            public Expression _case(Expr.ArrayExpr x) {
                return new ArrayStoreExpression(definingNode, x);
            }

            // Because the operand goes back through createStore, repeated unary plus signs are
            // each removed until another kind of expression is reached; any other prefix operator
            // makes the whole expression an illegal store.
            @Override
            public Expression _case(Expr.PrefixExpr x) {
                // a unary plus is skipped and the store goes to its operand
                return x.op == PrefixOp.POSITIVE ?
                        createStore(definingNode, x.expr) :
                        new IllegalStoreExpression(definingNode, x);
            }

            @Override
            public Expression _case(Expr.VariableExpr x) {
                return VariableExpression.createStore(definingNode, x);
            }

            // A nested expression gets its own store node here rather than being unwrapped.
            @Override
            public Expression _case(Expr.NestedExpr x) {
                return new NestedStoreExpression(definingNode, x);
            }

            // Catches every Expr variant not overridden above, such as literals, method calls and
            // binary expressions.
            @Override
            protected Expression _default(Expr x) {
                return new IllegalStoreExpression(definingNode, x);
            }
        });
    }

    /**
     * Annotations need no defining node; the modifier's annotation data is the only input.
     */
    public Annotation create(Modifier.Annotation x) {
        return new Annotation(x);
    }

}

/*
 * Searches one compiled unit for the symbol at an offset. Every check runs in visitEnd, after a
 * node's children are done. Each check sends a location and a candidate to hitType or hitMember,
 * and record keeps a candidate only if its location is no wider than the best one so far. The
 * chosen symbol and its width are shared state that nothing resets, so each offset needs a new
 * instance. Type names inside declarations and expressions go through typeUsage, which lets
 * TypeUsageSiteUtil split a written type reference into name sites, each with its own location and
 * resolved type. Parent lists of classes and interfaces are fed in through the ParentTypes
 * adapter.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.lsp.impl.utils.ParentTableUtil;
import apex.jorje.lsp.impl.utils.ParentTableVisitor;
import apex.jorje.lsp.impl.utils.TypeUsageSiteUtil;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.expression.CastExpression;
import apex.jorje.semantic.ast.expression.InstanceOfExpression;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.NewListInitExpression;
import apex.jorje.semantic.ast.expression.NewListLiteralExpression;
import apex.jorje.semantic.ast.expression.NewMapInitExpression;
import apex.jorje.semantic.ast.expression.NewMapLiteralExpression;
import apex.jorje.semantic.ast.expression.NewObjectExpression;
import apex.jorje.semantic.ast.expression.NewSetInitExpression;
import apex.jorje.semantic.ast.expression.NewSetLiteralExpression;
import apex.jorje.semantic.ast.expression.ReferenceExpression;
import apex.jorje.semantic.ast.expression.SuperMethodCallExpression;
import apex.jorje.semantic.ast.expression.ThisMethodCallExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.statement.CatchBlockStatement;
import apex.jorje.semantic.ast.statement.FieldDeclaration;
import apex.jorje.semantic.ast.statement.TypeWhenBlock;
import apex.jorje.semantic.ast.statement.VariableDeclaration;
import apex.jorje.semantic.ast.statement.WhenCases;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.TypeInfo;
import com.google.common.collect.Iterables;
import java.util.List;
import java.util.Optional;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Finds the symbol written at an absolute offset of the compiled source: a type on the left, a
 * member (local, parameter, field, property or method) on the right. Ranges are inclusive at both
 * ends, so a cursor right after a name still hits it; when several names hold the offset, the
 * narrowest one wins.
 */
public class ReferenceSourceVisitor extends AstVisitor<AdditionalPassScope> {
    /**
     * An absolute character index, compared with the start and end indexes of node locations.
     */
    private final int offset;
    /**
     * Null until some location holds the offset.
     */
    private Either<TypeInfo, Member> symbol;
    /**
     * Starts at Integer.MAX_VALUE so the first hit is always kept.
     */
    private int hitWidth = Integer.MAX_VALUE;

    public ReferenceSourceVisitor(int offset) {
        this.offset = offset;
    }

    public Optional<Either<TypeInfo, Member>> getSymbol() {
        return Optional.ofNullable(symbol);
    }

    /**
     * Returning true makes the walk descend into every node kind, so expressions deep inside
     * method bodies reach their visitEnd.
     */
    @Override
    protected boolean defaultVisit() {
        return true;
    }

    /**
     * The class's own location is tested against its type. Its parent table is then walked, and
     * ParentTypes passes each parent type reference through typeUsage, so a cursor on a superclass
     * or interface name finds that type.
     */
    @Override
    public void visitEnd(UserClass node, AdditionalPassScope scope) {
        hitType(node.getLoc(), node.getDefiningType());
        ParentTableUtil.walkUserClassParentTable(node, new ParentTypes());
    }

    @Override
    public void visitEnd(UserInterface node, AdditionalPassScope scope) {
        hitType(node.getLoc(), node.getDefiningType());
        ParentTableUtil.walkInterfaceParentTable(node, new ParentTypes());
    }

    @Override
    public void visitEnd(UserEnum node, AdditionalPassScope scope) {
        hitType(node.getLoc(), node.getDefiningType());
    }

    /**
     * Only the last target name is tested. The trigger is skipped when it has no target names or
     * its target type did not resolve.
     */
    @Override
    public void visitEnd(UserTrigger node, AdditionalPassScope scope) {
        List<Identifier> names = node.getTargetName();
        if (!names.isEmpty() && node.getTargetType() != null) {
            hitType(Iterables.getLast(names).getLoc(), node.getTargetType());
        }
    }

    /**
     * Methods without method info or without a real location are skipped entirely, parameters and
     * return type included.
     */
    @Override
    public void visitEnd(Method node, AdditionalPassScope scope) {
        MethodInfo methodInfo = node.getMethodInfo();
        if (methodInfo == null || !Locations.isReal(node.getLoc())) {
            return;
        }
        hitMember(node.getLoc(), methodInfo);
        // Each parameter's type reference is always checked. The name is only turned into a member
        // when the offset falls on it.
        for (Parameter param : methodInfo.getParameters()) {
            typeUsage(param.getTypeRef(), param.getType());
            Identifier name = param.getName();
            if (contains(name.getLoc())) {
                // The parameter's local comes from the method's locals table by name. When the
                // table lacks it, a LocalInfo is built from the parameter's own type, modifiers
                // and name location, so a cursor on a parameter name still yields a member.
                LocalInfo local = node.getLocals().get(name.getValue());
                hitMember(name.getLoc(), local != null ? local : new LocalInfo(node.getDefiningType(),
                        name.getValue(), param.getType(), param.getModifierInfo(), name.getLoc()));
            }
        }
        // A return type reference with no names has no type sites to test, so it is skipped.
        TypeRef returnTypeRef = node.getReturnTypeRef();
        if (!returnTypeRef.getNames().isEmpty()) {
            typeUsage(returnTypeRef, methodInfo.getReturnType());
        }
    }

    @Override
    public void visitEnd(Field node, AdditionalPassScope scope) {
        hitMember(node.getLoc(), node.getFieldInfo());
    }

    /**
     * A property's location is tested as a member and its type reference as a type. When field
     * info is missing, the null type makes typeUsage do nothing.
     */
    @Override
    public void visitEnd(Property node, AdditionalPassScope scope) {
        hitMember(node.getLoc(), node.getFieldInfo());
        typeUsage(node.getTypeRef(), node.getFieldInfo() != null ? node.getFieldInfo().getType() : null);
    }

    /**
     * Only the declared type is handled here; the field names themselves are matched through the
     * Field node.
     */
    @Override
    public void visitEnd(FieldDeclaration node, AdditionalPassScope scope) {
        typeUsage(node.getTypeNameUsed(), node.getTypeInfoUsed());
    }

    @Override
    public void visitEnd(VariableDeclaration node, AdditionalPassScope scope) {
        hitMember(node.getLoc(), node.getLocalInfo());
        typeUsage(node.getTypeNameUsed(), node.getTypeInfoUsed());
    }

    /**
     * A catch block without a resolved variable is skipped, including its type reference.
     */
    @Override
    public void visitEnd(CatchBlockStatement node, AdditionalPassScope scope) {
        LocalInfo variable = node.getVariable();
        if (variable != null) {
            hitMember(variable.getLoc(), variable);
            typeUsage(node.getTypeRef(), variable.getType());
        }
    }

    @Override
    public void visitEnd(TypeWhenBlock node, AdditionalPassScope scope) {
        typeUsage(node.getTypeRef(), node.getType());
    }

    /**
     * The identifier of a when case is matched against the field info the compiler attached to it.
     */
    @Override
    public void visitEnd(WhenCases.IdentifierCase node, AdditionalPassScope scope) {
        hitMember(node.getLoc(), node.getFieldInfo());
    }

    /**
     * Cast and instanceof targets and the collection constructions below only contribute the type
     * written in them.
     */
    @Override
    public void visitEnd(CastExpression node, AdditionalPassScope scope) {
        typeUsage(node.getTypeRef(), node.getCastType());
    }

    @Override
    public void visitEnd(InstanceOfExpression node, AdditionalPassScope scope) {
        typeUsage(node.getTypeRef(), node.getInstanceOfType());
    }

    @Override
    public void visitEnd(NewListInitExpression node, AdditionalPassScope scope) {
        typeUsage(node.getTypeRef(), node.getTypeInfo());
    }

    @Override
    public void visitEnd(NewMapInitExpression node, AdditionalPassScope scope) {
        typeUsage(node.getTypeRef(), node.getTypeInfo());
    }

    @Override
    public void visitEnd(NewSetInitExpression node, AdditionalPassScope scope) {
        typeUsage(node.getTypeRef(), node.getTypeInfo());
    }

    @Override
    public void visitEnd(NewListLiteralExpression node, AdditionalPassScope scope) {
        typeUsage(node.getTypeRef(), node.getTypeInfo());
    }

    @Override
    public void visitEnd(NewSetLiteralExpression node, AdditionalPassScope scope) {
        typeUsage(node.getTypeRef(), node.getTypeInfo());
    }

    @Override
    public void visitEnd(NewMapLiteralExpression node, AdditionalPassScope scope) {
        typeUsage(node.getTypeRef(), node.getTypeInfo());
    }

    /**
     * The type name of {@code new Foo(...)} stands for the constructor it calls; a type without a
     * declared constructor stands for the type itself. The qualifiers of {@code new Outer.Inner(...)}
     * stand for the enclosing types.
     */
    @Override
    public void visitEnd(NewObjectExpression node, AdditionalPassScope scope) {
        // With no written names there is nothing to match.
        List<Identifier> names = node.getTypeRef().getNames();
        if (names.isEmpty()) {
            return;
        }
        // The range runs from the first name to the last: for new Outer.Inner(...) it covers all
        // of Outer.Inner. A cursor on Outer therefore lies inside both the range and the narrower
        // qualifier site, and the qualifier wins on width.
        Location range = Locations.from(names.get(0).getLoc(), Iterables.getLast(names).getLoc());
        Optional<MethodInfo> constructor = node.getConstructor();
        // Qualifiers are every name except the last, matched against the types enclosing the
        // constructor's defining type.
        constructor.ifPresent(c -> TypeUsageSiteUtil.processTypeUsageSite(names.subList(0, names.size() - 1),
                c.getDefiningType().getEnclosingType(), (refName, type, loc) -> hitType(loc, type)));
        // A constructor with a real location was declared in source, so it becomes the member. One
        // without a real location is answered with its defining type. When no constructor
        // resolved, the written type reference is used.
        if (constructor.isPresent() && Locations.isReal(constructor.get().getLoc())) {
            hitMember(range, constructor.get());
        } else if (constructor.isPresent()) {
            hitType(range, constructor.get().getDefiningType());
        } else {
            typeUsage(node.getTypeRef(), node.getType());
        }
    }

    @Override
    public void visitEnd(MethodCallExpression node, AdditionalPassScope scope) {
        // The whole call location is tested, so a cursor anywhere in the call, arguments included,
        // can land here unless a narrower hit exists.
        node.getMethod().ifPresent(method -> hitMember(node.getLoc(), method));
    }

    @Override
    public void visitEnd(SuperMethodCallExpression node, AdditionalPassScope scope) {
        node.getMethod().ifPresent(method -> hitMember(node.getLoc(), method));
    }

    @Override
    public void visitEnd(ThisMethodCallExpression node, AdditionalPassScope scope) {
        node.getMethod().ifPresent(method -> hitMember(node.getLoc(), method));
    }

    @Override
    public void visitEnd(VariableExpression node, AdditionalPassScope scope) {
        // The name's location is preferred so that only the identifier, not the whole expression,
        // counts; the node location is the fallback.
        Location loc = node.getName() != null ? node.getName().getLoc() : node.getLoc();
        hitMember(loc, node.getVariable());
    }

    /**
     * The trailing names are the resolved variables, the leading ones name a type.
     */
    @Override
    public void visitEnd(ReferenceExpression node, AdditionalPassScope scope) {
        List<Identifier> names = node.getNames();
        List<Variable> variables = node.getVariables();
        // More variables than names cannot be paired with their names, so such a node is skipped.
        if (names.isEmpty() || variables.size() > names.size()) {
            return;
        }
        // Names [Outer, count] with variables [count] give typeNames = 1: Outer is matched as a
        // type site and count as the member count.
        int typeNames = names.size() - variables.size();
        if (typeNames > 0) {
            TypeUsageSiteUtil.processTypeUsageSite(names.subList(0, typeNames), node.getType(),
                    (refName, type, loc) -> hitType(loc, type));
        }
        for (int i = 0; i < variables.size(); i++) {
            hitMember(names.get(typeNames + i).getLoc(), variables.get(i));
        }
    }

    /**
     * Does nothing when either the written reference or the resolved type is null. Otherwise each
     * name site reported back is tested as a type.
     */
    private void typeUsage(TypeRef typeRef, TypeInfo type) {
        if (typeRef != null && type != null) {
            TypeUsageSiteUtil.processTypeUsageSite(typeRef, type, (refName, site, loc) -> hitType(loc, site));
        }
    }

    private void hitType(Location loc, TypeInfo type) {
        if (type != null && contains(loc)) {
            record(loc, Either.forLeft(type));
        }
    }

    private void hitMember(Location loc, Member member) {
        if (member != null && contains(loc)) {
            record(loc, Either.forRight(member));
        }
    }

    /**
     * Width is end index minus start index, and ties go to the later record. After a hit at 10..20
     * (width 10), a hit at 12..15 (width 3) replaces it, while one at 0..30 does not.
     */
    private void record(Location loc, Either<TypeInfo, Member> found) {
        int width = loc.getEndIndex() - loc.getStartIndex();
        if (width <= hitWidth) {
            hitWidth = width;
            symbol = found;
        }
    }

    /**
     * Both ends count, so an offset equal to a name's end index, with the cursor just after it,
     * still matches.
     */
    private boolean contains(Location loc) {
        return VisitorLocations.contains(loc, offset);
    }

    /**
     * Returns true from visit(Compilation) so the parent-table walk continues, and turns each
     * parent type reference into a typeUsage check.
     */
    private class ParentTypes implements ParentTableVisitor {
        @Override
        public boolean visit(Compilation node) {
            return true;
        }

        @Override
        public boolean visit(TypeRef typeRef, TypeInfo typeInfo) {
            typeUsage(typeRef, typeInfo);
            return true;
        }
    }
}

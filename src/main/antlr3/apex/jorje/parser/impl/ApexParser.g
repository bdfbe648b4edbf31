/*
 * The Apex parser: class, interface, enum and trigger files (compilationUnit), anonymous code
 * (anonymousUnit) and expressions (expression), with embedded SOQL and SOSL.
 *
 * Words that Apex reserves only in some places are IDENT tokens, recognized by their text with
 * is(i, word) or kw[word]. Errors are reported through BaseApexParser and the rule returns what it
 * has, so actions must accept null values from rules that failed.
 */
parser grammar ApexParser;

options {
    superClass = BaseApexParser;
    tokenVocab = ApexLexer;
}

@header {
package apex.jorje.parser.impl;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.*;
import apex.jorje.data.errors.SyntaxError;
import apex.jorje.data.errors.UserError;
import apex.jorje.data.soql.*;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
}

@members {
    /** Whether the i-th token ahead is the word w, in any case. */
    boolean is(int i, String w) {
        return input.LA(i) == IDENT && w.equalsIgnoreCase(input.LT(i).getText());
    }

    /** Checks that the tokens of an operator such as >>= are written without anything between them. */
    void adjacent(Token... tokens) throws CustomRecognitionException {
        Token last = null;
        for (Token t : tokens) {
            if (t != null && last != null && ((CommonToken) last).getStopIndex() + 1 != ((CommonToken) t).getStartIndex()) {
                throw unexpected(t);
            }
            last = t == null ? last : t;
        }
    }

    Identifier id(Token t) {
        return t == null ? null : getIdentifier(t);
    }

    /** From the start token to the last token matched. */
    Location loc(Token start) {
        return tokenLoc(start, input.LT(-1));
    }

    /** The source text from the start token to the last token matched. */
    String text(Token start) {
        return toString(start, input.LT(-1));
    }

    static <T> Optional<T> opt(T value) {
        return Optional.ofNullable(value);
    }

    /** A read-only view of a list that the rule fills; it keeps what was parsed if the rule fails. */
    static <T> List<T> ro(List<T> list) {
        return Collections.unmodifiableList(list);
    }

    static <T> List<T> nn(List<T> list) {
        return list == null ? ImmutableList.of() : list;
    }

    /** Adds what a rule returned, unless it failed. */
    static <T> void add(List<T> list, T value) {
        if (value != null) {
            list.add(value);
        }
    }

    CustomRecognitionException unexpected(Token t) {
        return new CustomRecognitionException(UserError._Syntax(SyntaxError._UnexpectedToken(tokenLoc(t), getTokenErrorDisplay(t))));
    }

    /** A token outside a set, as in a. followed by ), is reported as unexpected. */
    @Override
    public void displayRecognitionError(String[] names, RecognitionException e) {
        super.displayRecognitionError(names, e instanceof MismatchedSetException ? unexpected(e.token) : e);
    }

    /** A token made up by error recovery sits, with no length, where the token it was placed by starts. */
    @Override
    protected Object getMissingSymbol(IntStream in, RecognitionException e, int type, BitSet follow) {
        CommonToken t = (CommonToken) super.getMissingSymbol(in, e, type, follow);
        t.setStartIndex(((CommonToken) input.LT(input.LA(1) == Token.EOF ? -1 : 1)).getStartIndex());
        t.setStopIndex(t.getStartIndex() - 1);
        return t;
    }

    String str(Token t) throws CustomRecognitionException {
        return StringToken.escape(tokenLoc(t), t.getText(), getVersion(), false);
    }

    Expr.LiteralExpr lit(Token t, LiteralType type, Object value) {
        return new Expr.LiteralExpr(tokenLoc(t), type, value);
    }

    Expr.LiteralExpr temporal(Token t) {
        Object value = t instanceof DateTimeToken ? ((DateTimeToken) t).getTemporal() : null;
        return lit(t, t.getType() == DATE_LITERAL ? LiteralType.DATE : t.getType() == TIME_LITERAL ? LiteralType.TIME : LiteralType.DATETIME, value);
    }

    Modifier modifier(Token t) {
        Location l = tokenLoc(t);
        switch (t.getType()) {
            case PUBLIC: return Modifier._PublicModifier(l);
            case PRIVATE: return Modifier._PrivateModifier(l);
            case PROTECTED: return Modifier._ProtectedModifier(l);
            case GLOBAL: return Modifier._GlobalModifier(l);
            case STATIC: return Modifier._StaticModifier(l);
            case FINAL: return Modifier._FinalModifier(l);
            case ABSTRACT: return Modifier._AbstractModifier(l);
            case VIRTUAL: return Modifier._VirtualModifier(l);
            case OVERRIDE: return Modifier._OverrideModifier(l);
            case TRANSIENT: return Modifier._TransientModifier(l);
            case TESTMETHOD: return Modifier._TestMethodModifier(l);
            default: return Modifier._WebServiceModifier(l);
        }
    }

    /** with sharing, without sharing or inherited sharing; the start token is matched. */
    Modifier sharing(Token s) throws CustomRecognitionException {
        if ("with".equalsIgnoreCase(s.getText())) {
            return Modifier._WithSharingModifier(loc(s));
        } else if ("without".equalsIgnoreCase(s.getText())) {
            return Modifier._WithoutSharingModifier(loc(s));
        }
        validateInheritedIdentifier(id(s));
        return Modifier._InheritedSharingModifier(loc(s));
    }

    Object accessor(Token w, List<Modifier> modifiers, Stmnt body) throws CustomRecognitionException {
        if ("get".equalsIgnoreCase(w.getText())) {
            return PropertyGetter._PropertyGetter(loc(w), modifiers, opt(body));
        } else if ("set".equalsIgnoreCase(w.getText())) {
            return PropertySetter._PropertySetter(loc(w), modifiers, opt(body));
        }
        throw unexpected(w);
    }

    TriggerUsage usage(Token when, Token dml) throws CustomRecognitionException {
        try {
            return TriggerUsage.valueOf((when.getText() + "_" + dml.getText()).toUpperCase());
        } catch (IllegalArgumentException x) {
            throw unexpected(when);
        }
    }

    Stmnt dml(Token k, Optional<Identifier> runAs, Expr e) {
        Location l = loc(k);
        switch (k.getType()) {
            case INSERT: return Stmnt._DmlInsertStmnt(l, runAs, e);
            case UPDATE: return Stmnt._DmlUpdateStmnt(l, runAs, e);
            case DELETE: return Stmnt._DmlDeleteStmnt(l, runAs, e);
            default: return Stmnt._DmlUndeleteStmnt(l, runAs, e);
        }
    }

    VersionRef version(Token t) throws CustomRecognitionException {
        String[] parts = t.getText().split("\\.");
        try {
            return VersionRef._StructuredVersion(parseInteger(parts[0]), parseInteger(parts[1]));
        } catch (NumberFormatException x) {
            throw new CustomRecognitionException(UserError._Syntax(SyntaxError._IllegalIntegerLiteral(tokenLoc(t))));
        }
    }

    Expr binary(Expr left, Token op, Expr right) {
        switch (op.getType()) {
            case PLUS: return Expr._BinaryExpr(left, BinaryOp.ADDITION, right);
            case MINUS: return Expr._BinaryExpr(left, BinaryOp.SUBTRACTION, right);
            case TIMES: return Expr._BinaryExpr(left, BinaryOp.MULTIPLICATION, right);
            case DIVIDE: return Expr._BinaryExpr(left, BinaryOp.DIVISION, right);
            case BIT_AND: return Expr._BinaryExpr(left, BinaryOp.AND, right);
            case BIT_OR: return Expr._BinaryExpr(left, BinaryOp.OR, right);
            case CARET: return Expr._BinaryExpr(left, BinaryOp.XOR, right);
            case DOUBLE_EQUALS: return Expr._BooleanExpr(left, BooleanOp.DOUBLE_EQUAL, right);
            case TRIPLE_EQUALS: return Expr._BooleanExpr(left, BooleanOp.TRIPLE_EQUAL, right);
            case NOT_TRIPLE_EQUALS: return Expr._BooleanExpr(left, BooleanOp.NOT_TRIPLE_EQUAL, right);
            case NOT_EQUALS: return Expr._BooleanExpr(left, BooleanOp.NOT_EQUAL, right);
            case LESS_GREATER: return Expr._BooleanExpr(left, BooleanOp.ALT_NOT_EQUAL, right);
            case LESS_THAN: return Expr._BooleanExpr(left, BooleanOp.LESS_THAN, right);
            case GREATER_THAN: return Expr._BooleanExpr(left, BooleanOp.GREATER_THAN, right);
            case LESS_THAN_EQUALS: return Expr._BooleanExpr(left, BooleanOp.LESS_THAN_EQUAL, right);
            case GREATER_THAN_EQUALS: return Expr._BooleanExpr(left, BooleanOp.GREATER_THAN_EQUAL, right);
            case LOGICAL_AND: return Expr._BooleanExpr(left, BooleanOp.AND, right);
            default: return Expr._BooleanExpr(left, BooleanOp.OR, right);
        }
    }

    AssignmentOp assignOp(Token t) {
        switch (t.getType()) {
            case EQUALS: return AssignmentOp.EQUALS;
            case PLUS_EQUALS: return AssignmentOp.ADDITION_EQUALS;
            case MINUS_EQUALS: return AssignmentOp.SUBTRACTION_EQUALS;
            case TIMES_EQUALS: return AssignmentOp.MULTIPLICATION_EQUALS;
            case DIVIDE_EQUALS: return AssignmentOp.DIVISION_EQUALS;
            case AND_EQUALS: return AssignmentOp.AND_EQUALS;
            case OR_EQUALS: return AssignmentOp.OR_EQUALS;
            case XOR_EQUALS: return AssignmentOp.XOR_EQUALS;
            default: return AssignmentOp.LEFT_SHIFT_EQUALS;
        }
    }

    PrefixOp prefixOp(Token t) {
        switch (t.getType()) {
            case PLUS: return PrefixOp.POSITIVE;
            case MINUS: return PrefixOp.NEGATIVE;
            case NOT: return PrefixOp.NOT;
            case TILDE: return PrefixOp.BITWISE_COMPLEMENT;
            case PLUS_PLUS: return PrefixOp.INC;
            default: return PrefixOp.DEC;
        }
    }

    /** List, Set or Map, by the last name of a generic type; "list" for an array. */
    static String collection(TypeRef t) {
        if (t instanceof TypeRefs.ArrayTypeRef) {
            return "list";
        }
        return t == null || t.getTypeArguments().isEmpty() ? "" : Iterables.getLast(t.getNames()).getValue().toLowerCase();
    }

    NewObject newLiteral(Token brace, TypeRef t, List<Expr> values, List<MapLiteralKeyValue> pairs) throws CustomRecognitionException {
        switch (collection(t)) {
            case "list": return NewObject._NewListLiteral(t, values);
            case "set": return NewObject._NewSetLiteral(t, values);
            case "map": return NewObject._NewMapLiteral(t, pairs);
            default: throw unexpected(brace);
        }
    }

    static NewObject newInit(TypeRef t, List<Expr> arguments) {
        Optional<Expr> first = arguments.isEmpty() ? Optional.empty() : opt(arguments.get(0));
        switch (collection(t)) {
            case "list": return NewObject._NewListInit(t, first);
            case "set": return NewObject._NewSetInit(t, first);
            case "map": return NewObject._NewMapInit(t, first);
            default: return NewObject._NewStandard(t, arguments);
        }
    }

    /** In a select list or from clause, an IDENT that is not the next clause is an alias. */
    boolean alias() {
        return input.LA(1) == IDENT && !ImmutableList.of("from", "where", "with", "group", "having", "order", "limit",
                "offset", "using", "all").contains(input.LT(1).getText().toLowerCase());
    }

    QueryOp queryOp(Token t) throws CustomRecognitionException {
        switch (t.getText().toLowerCase()) {
            case "like": return QueryOp.LIKE;
            case "in": return QueryOp.IN;
            case "includes": return QueryOp.INCLUDES;
            case "excludes": return QueryOp.EXCLUDES;
            default: throw unexpected(t);
        }
    }

    DataCategoryOperator dataCategoryOp(Token t) throws CustomRecognitionException {
        try {
            return DataCategoryOperator.valueOf(t.getText().toUpperCase());
        } catch (IllegalArgumentException x) {
            throw unexpected(t);
        }
    }

    /** The conditions joined by op, or the one condition. */
    static WhereExpr where(WhereCompoundOp op, List<WhereExpr> conditions) {
        return conditions.size() > 1 ? WhereExpr._WhereCompoundExpr(op, ro(conditions)) : Iterables.getFirst(conditions, null);
    }

    static Object negate(Object value) {
        if (value instanceof Integer) {
            return -(Integer) value;
        } else if (value instanceof Long) {
            return -(Long) value;
        } else if (value instanceof Double) {
            return -(Double) value;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).negate() : value;
    }

    QueryValue queryLiteral(Token start, Token minus, Expr.LiteralExpr l) {
        return l == null ? null : QueryValue._QueryLiteral(loc(start), l.type, minus == null ? l.literal : negate(l.literal));
    }

    /**
     * A currency such as USD500 or USD500.25 (d is the dot of the cents), or a date formula such as
     * TODAY or LAST_N_DAYS:3.
     */
    QueryValue queryWord(Token w, Token n, Token d, Token c) throws CustomRecognitionException {
        boolean currency = n == null && w.getText().matches("[a-zA-Z]{3}[0-9]+");
        if (d != null) {
            adjacent(w, d, c);
            if (!currency) {
                throw unexpected(d);
            }
        }
        if (currency) {
            return QueryValue._QueryCurrency(loc(w), text(w));
        }
        return QueryValue._QueryDateFormula(loc(w), id(w), n == null ? Optional.empty() : opt(parseInteger(n)));
    }
}

// ---------------------------------------------------------------------------------------------
// Units and declarations

compilationUnit returns [CompilationUnit u]
    : ( {is(1, "trigger")}?=> t=triggerDecl { $u = t; }
      | m=modifiers
        ( c=classDecl[m] { $u = c == null ? null : CompilationUnit._ClassDeclUnit(c); }
        | i=interfaceDecl[m] { $u = i == null ? null : CompilationUnit._InterfaceDeclUnit(i); }
        | e=enumDecl[m] { $u = e == null ? null : CompilationUnit._EnumDeclUnit(e); }
        )
      ) EOF
    ;

anonymousUnit returns [CompilationUnit u]
@init { List<BlockMember> l = new ArrayList<>(); $u = CompilationUnit._AnonymousBlockUnit(ro(l)); }
    : anonymousMembers[l] EOF
    ;

triggerDecl returns [CompilationUnit u]
@init { List<TriggerUsage> us = new ArrayList<>(); List<BlockMember> l = new ArrayList<>(); }
    : IDENT n=IDENT kw["on"] t=names LPAREN x=usage { add(us, x); } (COMMA x=usage { add(us, x); })* RPAREN
      { $u = CompilationUnit._TriggerDeclUnit(id(n), t, ro(us), ro(l)); }
      LCURLY anonymousMembers[l] RCURLY
    ;

usage returns [TriggerUsage u]
    : w=IDENT d=(INSERT | UPDATE | DELETE | UNDELETE) { $u = usage(w, d); }
    ;

// Statements, and the members that can be declared in anonymous code and triggers.
anonymousMembers[List<BlockMember> l]
    : ( (memberStart) => m=member { add(l, m); }
      | s=statement { if (s != null) l.add(BlockMember._StmntBlockMember(s)); }
      )*
    ;

memberStart
    : modifiers (CLASS | INTERFACE | ENUM | typeRef IDENT (LPAREN | LCURLY))
    ;

classDecl[List<Modifier> m] returns [ClassDecl c]
@init { List<TypeRef> l = new ArrayList<>(); }
    : CLASS n=IDENT p=typeParameters? (EXTENDS s=typeRef)? (IMPLEMENTS i=typeRef { add(l, i); } (COMMA i=typeRef { add(l, i); })*)?
      b=classBody { $c = ClassDecl._ClassDecl(m, id(n), opt(p), opt(s), ro(l), b); }
    ;

interfaceDecl[List<Modifier> m] returns [InterfaceDecl i]
    : INTERFACE n=IDENT p=typeParameters? (EXTENDS s=typeRef)? b=classBody
      { $i = InterfaceDecl._InterfaceDecl(m, id(n), opt(p), opt(s), b); }
    ;

enumDecl[List<Modifier> m] returns [EnumDecl e]
@init { List<Identifier> l = new ArrayList<>(); }
    : ENUM n=IDENT LCURLY (v=IDENT { l.add(id(v)); } (COMMA v=IDENT { l.add(id(v)); })*)? RCURLY
      { $e = EnumDecl._EnumDecl(m, id(n), ro(l)); }
    ;

typeParameters returns [List<Identifier> l]
@init { List<Identifier> x = new ArrayList<>(); $l = ro(x); }
    : LESS_THAN n=IDENT { x.add(id(n)); } (COMMA n=IDENT { x.add(id(n)); })* GREATER_THAN
    ;

classBody returns [List<BlockMember> l]
@init { List<BlockMember> x = new ArrayList<>(); $l = ro(x); }
    : LCURLY (m=member { add(x, m); } | SEMICOLON)* RCURLY
    ;

member returns [BlockMember m]
@init { PropertyGetter g = null; PropertySetter st = null; }
    : b=block { $m = BlockMember._StmntBlockMember(b); }
    | STATIC b=block { $m = BlockMember._StaticStmntBlockMember(b); }
    | md=modifiers
      ( c=classDecl[md] { $m = BlockMember._InnerClassMember(c); }
      | i=interfaceDecl[md] { $m = BlockMember._InnerInterfaceMember(i); }
      | e=enumDecl[md] { $m = BlockMember._InnerEnumMember(e); }
      | n=IDENT p=parameters b=methodBody
        { $m = BlockMember._MethodMember(MethodDecl._MethodDecl(md, Optional.empty(), id(n), p, opt(b))); }
      | t=typeRef
        ( n=IDENT p=parameters b=methodBody
          { $m = BlockMember._MethodMember(MethodDecl._MethodDecl(md, opt(t), id(n), p, opt(b))); }
        | n=IDENT LCURLY
          (a=accessor { if (a instanceof PropertyGetter) g = (PropertyGetter) a; else if (a != null) st = (PropertySetter) a; })*
          RCURLY { $m = BlockMember._PropertyMember(PropertyDecl._PropertyDecl(md, t, id(n), opt(g), opt(st))); }
        | d=variableDecls SEMICOLON { $m = BlockMember._FieldMember(VariableDecls._VariableDecls(md, t, d)); }
        )
      )
    ;

// get or set, with or without a body
accessor returns [Object a]
    : m=modifiers w=IDENT (SEMICOLON | b=block) { $a = accessor(w, m, b); }
    ;

methodBody returns [Stmnt s]
    : b=block { $s = b; }
    | SEMICOLON
    ;

parameters returns [List<ParameterRef> l]
@init { List<ParameterRef> x = new ArrayList<>(); $l = ro(x); }
    : LPAREN (p=parameter { add(x, p); } (COMMA p=parameter { add(x, p); })*)? RPAREN
    ;

parameter returns [ParameterRef p]
    : m=modifiers t=typeRef n=IDENT { $p = ParameterRef._ParameterRef(m, t, id(n)); }
    ;

modifiers returns [List<Modifier> l]
@init { List<Modifier> x = new ArrayList<>(); $l = ro(x); }
    : ( a=annotation { add(x, a); }
      | t=(PUBLIC | PRIVATE | PROTECTED | GLOBAL | STATIC | FINAL | ABSTRACT | VIRTUAL | OVERRIDE | TRANSIENT
          | TESTMETHOD | WEBSERVICE) { x.add(modifier(t)); }
      | {is(2, "sharing")}?=> s=IDENT IDENT { x.add(sharing(s)); }
      )*
    ;

annotation returns [Modifier m]
@init { List<AnnotationParameter> l = new ArrayList<>(); }
    : t=AT n=IDENT (LPAREN (p=annotationParameter { add(l, p); } (COMMA? p=annotationParameter { add(l, p); })*)? RPAREN)?
      { $m = Modifier._Annotation(loc(t), id(n), ro(l)); }
    ;

annotationParameter returns [AnnotationParameter p]
    : s=STRING_LITERAL { $p = AnnotationParameter._AnnotationString(tokenLoc(s), str(s)); }
    | k=IDENT EQUALS
      ( t=TRUE { $p = AnnotationParameter._AnnotationKeyValue(loc(k), id(k), AnnotationValue._TrueAnnotationValue(tokenLoc(t))); }
      | t=FALSE { $p = AnnotationParameter._AnnotationKeyValue(loc(k), id(k), AnnotationValue._FalseAnnotationValue(tokenLoc(t))); }
      | t=STRING_LITERAL { $p = AnnotationParameter._AnnotationKeyValue(loc(k), id(k), AnnotationValue._StringAnnotationValue(tokenLoc(t), str(t))); }
      // A number, such as delay=60, is held as written, since the tree's values are strings and
      // booleans; the annotation's property reads it by its type.
      | m=MINUS? t=(INTEGER_LITERAL | LONG_LITERAL | DOUBLE_LITERAL | DECIMAL_LITERAL)
        { $p = AnnotationParameter._AnnotationKeyValue(loc(k), id(k), AnnotationValue._StringAnnotationValue(loc(m == null ? t : m), (m == null ? "" : "-") + t.getText())); }
      )
    ;

// Foo, a.b.Foo, List<Foo>, Map<String, List<Foo>>, Foo[] or java:a.b.Foo
typeRef returns [TypeRef t]
@init { List<Identifier> n = new ArrayList<>(); List<TypeRef> a = new ArrayList<>(); boolean java = false; }
    : ({is(1, "java") && input.LA(2) == COLON}?=> IDENT COLON { java = true; })?
      i=IDENT { n.add(id(i)); } (DOT w=word { n.add(w); })*
      // greedy: in x instanceof Foo < y, the < opens type arguments
      (options { k = 1; greedy = true; } : LESS_THAN x=typeRef { add(a, x); } (COMMA x=typeRef { add(a, x); })* GREATER_THAN)?
      { $t = parseType(ro(n), ro(a), java); }
      (LSQUARE RSQUARE { $t = TypeRefs.newArrayTypeRef($t); })*
    ;

variableDecls returns [List<VariableDecl> l]
@init { List<VariableDecl> x = new ArrayList<>(); $l = ro(x); }
    : d=variableDecl { add(x, d); } (COMMA d=variableDecl { add(x, d); })*
    ;

variableDecl returns [VariableDecl d]
    : n=IDENT (EQUALS e=expression)? { $d = VariableDecl._VariableDecl(id(n), opt(e)); }
    ;

localVariables returns [VariableDecls v]
    : m=modifiers t=typeRef d=variableDecls { $v = VariableDecls._VariableDecls(m, t, d); }
    ;

// ---------------------------------------------------------------------------------------------
// Statements

block returns [Stmnt s]
@init { List<Stmnt> l = new ArrayList<>(); Token t = input.LT(1); }
    : LCURLY (x=statement { add(l, x); })* RCURLY { $s = Stmnt._BlockStmnt(loc(t), ro(l)); }
    ;

statement returns [Stmnt s]
@init { Token t = input.LT(1); List<CatchBlock> cs = new ArrayList<>(); List<WhenBlock> ws = new ArrayList<>(); Expr e2 = null; }
    : b=block { $s = b; }
    | i=ifStatement { $s = i; }
    | FOR f=forControl x=statement { $s = Stmnt._ForLoop(loc(t), f, opt(x)); }
    | WHILE e=parExpression x=statement { $s = Stmnt._WhileLoop(loc(t), e, opt(x)); }
    | DO x=statement WHILE e=parExpression SEMICOLON { $s = Stmnt._DoLoop(loc(t), x, e); }
    | TRY b=block (c=catchClause { add(cs, c); })* (fi=FINALLY y=block)?
      { $s = Stmnt._TryCatchFinallyBlock(loc(t), b, ro(cs), opt(fi == null ? null : FinallyBlock._FinallyBlock(loc(fi), y))); }
    | RETURN e=expression? SEMICOLON { $s = Stmnt._ReturnStmnt(loc(t), opt(e)); }
    | THROW e=expression SEMICOLON { $s = Stmnt._ThrowStmnt(loc(t), e); }
    | BREAK SEMICOLON { $s = Stmnt._BreakStmnt(loc(t)); }
    | CONTINUE SEMICOLON { $s = Stmnt._ContinueStmnt(loc(t)); }
    | k=(INSERT | UPDATE | DELETE | UNDELETE) r=runAs e=expression SEMICOLON { $s = dml(k, r, e); }
    | UPSERT r=runAs e=expression p=fieldPath? SEMICOLON { $s = Stmnt._DmlUpsertStmnt(loc(t), r, e, opt(p)); }
    // The second operand is parsed from the action, so that no expression is taken to be followed
    // by another and every expression rule stays LL(*).
    | MERGE r=runAs e=expression { e2 = expression(); } SEMICOLON { $s = Stmnt._DmlMergeStmnt(loc(t), r, e, e2); }
    | SWITCH kw["on"] e=expression LCURLY (w=whenBlock { add(ws, w); })* RCURLY { $s = Stmnt._SwitchStmnt(loc(t), e, ro(ws)); }
    | {is(1, "system") && input.LA(2) == DOT && is(3, "runas")}?=> IDENT DOT IDENT a=arguments b=block
      { $s = Stmnt._RunAsBlock(loc(t), a, b); }
    | (modifiers typeRef IDENT) => v=localVariables SEMICOLON { $s = Stmnt._VariableDeclStmnt(v); }
    | e=expression SEMICOLON { $s = Stmnt._ExpressionStmnt(loc(t), e); }
    | SEMICOLON
    ;

ifStatement returns [Stmnt s]
@init { List<IfBlock> l = new ArrayList<>(); }
    : i=IF c=parExpression x=statement { l.add(IfBlock._IfBlock(loc(i), c, x)); }
      ((ELSE IF) => ELSE i=IF c=parExpression x=statement { l.add(IfBlock._IfBlock(loc(i), c, x)); })*
      (options { greedy = true; } : e=ELSE x=statement)?
      { $s = Stmnt._IfElseBlock(ro(l), opt(e == null ? null : ElseBlock._ElseBlock(loc(e), x))); }
    ;

catchClause returns [CatchBlock c]
    : t=CATCH LPAREN modifiers y=typeRef n=IDENT RPAREN b=block { $c = CatchBlock._CatchBlock(loc(t), y, id(n), b); }
    ;

forControl returns [ForControl f]
    : LPAREN
      ( (modifiers typeRef IDENT COLON) => modifiers t=typeRef n=IDENT COLON e=expression
        { $f = ForControl._EnhancedForControl(t, VariableDecl._VariableDecl(id(n), opt(e))); }
      | i=forInit? SEMICOLON c=expression? SEMICOLON u=expression?
        { $f = ForControl._CStyleForControl(opt(i), opt(c), opt(u)); }
      )
      RPAREN
    ;

forInit returns [ForInit i]
@init { List<Expr> l = new ArrayList<>(); }
    : (modifiers typeRef IDENT) => v=localVariables { $i = ForInit._DeclInit(v); }
    | e=expression { add(l, e); } (COMMA e=expression { add(l, e); })* { $i = ForInit._ExprInit(ro(l)); }
    ;

runAs returns [Optional<Identifier> r]
    : {is(1, "as") && input.LA(2) == IDENT}?=> IDENT u=IDENT { $r = validateDmlRunAsIdentifier(id(u)); }
    | { $r = Optional.empty(); }
    ;

whenBlock returns [WhenBlock w]
@init { List<WhenCase> l = new ArrayList<>(); }
    : t=kw["when"]
      ( ELSE b=block { $w = WhenBlock._ElseWhen(loc(t), b); }
      | (typeRef IDENT LCURLY) => y=typeRef n=IDENT b=block { $w = WhenBlock._TypeWhen(loc(t), y, id(n), b); }
      | c=whenCase { add(l, c); } (COMMA c=whenCase { add(l, c); })* b=block { $w = WhenBlock._ValueWhen(loc(t), ro(l), b); }
      )
    ;

whenCase returns [WhenCase c]
    : i=IDENT { $c = WhenCase._EnumCase(ImmutableList.of(id(i))); }
    | m=MINUS? l=literal[false, false]
      { $c = WhenCase._LiteralCase(m == null ? l : Expr._PrefixExpr(loc(m), PrefixOp.NEGATIVE, l)); }
    ;

parExpression returns [Expr e]
    : LPAREN x=expression RPAREN { $e = x; }
    ;

// ---------------------------------------------------------------------------------------------
// Expressions, from the loosest binding to the tightest

expression returns [Expr e]
    : l=ternary { $e = l; } (o=assignmentOperator r=expression { $e = Expr._AssignmentExpr($e, o, r); })?
    ;

// Not called: it lets an expression end at EOF, as it does when expression() parses a text alone.
expressionAlone
    : expression EOF
    ;

assignmentOperator returns [AssignmentOp o]
    : t=(EQUALS | PLUS_EQUALS | MINUS_EQUALS | TIMES_EQUALS | DIVIDE_EQUALS | AND_EQUALS | OR_EQUALS | XOR_EQUALS
        | LEFT_SHIFT_EQUALS) { $o = assignOp(t); }
    | a=GREATER_THAN b=GREATER_THAN? c=GREATER_THAN_EQUALS
      { adjacent(a, b, c); $o = b == null ? AssignmentOp.RIGHT_SHIFT_EQUALS : AssignmentOp.UNSIGNED_RIGHT_SHIFT_EQUALS; }
    ;

ternary returns [Expr e]
    : c=nullCoalescing { $e = c; } (QUESTION t=expression COLON f=ternary { $e = Expr._TernaryExpr(c, t, f); })?
    ;

nullCoalescing returns [Expr e]
    : l=orExpression { $e = l; } (NULL_COALESCE r=orExpression { $e = Expr._NullCoalescingExpr($e, r); })*
    ;

orExpression returns [Expr e]
    : l=andExpression { $e = l; } (o=LOGICAL_OR r=andExpression { $e = binary($e, o, r); })*
    ;

andExpression returns [Expr e]
    : l=bitExpression { $e = l; } (o=LOGICAL_AND r=bitExpression { $e = binary($e, o, r); })*
    ;

bitExpression returns [Expr e]
    : l=comparison { $e = l; } (o=(BIT_AND | BIT_OR | CARET) r=comparison { $e = binary($e, o, r); })*
    ;

comparison returns [Expr e]
    : l=shiftExpression { $e = l; }
      ( o=(DOUBLE_EQUALS | TRIPLE_EQUALS | NOT_EQUALS | NOT_TRIPLE_EQUALS | LESS_GREATER | LESS_THAN | GREATER_THAN
          | LESS_THAN_EQUALS | GREATER_THAN_EQUALS) r=shiftExpression { $e = binary($e, o, r); }
      | INSTANCEOF t=typeRef { $e = Expr._InstanceOf($e, t); }
      )*
    ;

shiftExpression returns [Expr e]
@init { BinaryOp o = null; }
    : l=additive { $e = l; }
      ( ( LEFT_SHIFT { o = BinaryOp.LEFT_SHIFT; }
        | a=GREATER_THAN b=GREATER_THAN c=GREATER_THAN?
          { adjacent(a, b, c); o = c == null ? BinaryOp.RIGHT_SHIFT : BinaryOp.UNSIGNED_RIGHT_SHIFT; }
        )
        r=additive { $e = Expr._BinaryExpr($e, o, r); }
      )*
    ;

additive returns [Expr e]
    : l=multiplicative { $e = l; } (o=(PLUS | MINUS) r=multiplicative { $e = binary($e, o, r); })*
    ;

multiplicative returns [Expr e]
    : l=unary { $e = l; } (o=(TIMES | DIVIDE) r=unary { $e = binary($e, o, r); })*
    ;

unary returns [Expr e]
@init { Token s = input.LT(1); }
    : o=(PLUS | MINUS | NOT | TILDE | PLUS_PLUS | MINUS_MINUS) x=unary { $e = Expr._PrefixExpr(loc(s), prefixOp(o), x); }
    | (LPAREN typeRef RPAREN castOperand) => LPAREN t=typeRef RPAREN x=unary { $e = Expr._CastExpr(loc(s), t, x); }
    | p=postfix { $e = p; }
    ;

// What may follow (Type) for it to be a cast; (a) - b is a subtraction.
castOperand
    : IDENT | THIS | SUPER | NEW | LPAREN | LSQUARE | NOT | TILDE | INTEGER_LITERAL | LONG_LITERAL | DOUBLE_LITERAL
    | DECIMAL_LITERAL | STRING_LITERAL | TRUE | FALSE | NULL | DATE_LITERAL | DATETIME_LITERAL | TIME_LITERAL
    ;

// a.b.c is one VariableExpr with three names; after a call, an index or ?. the names that follow
// hang off the expression before them.
postfix returns [Expr e]
    : p=primary { $e = p; }
      ( options { greedy = true; }
      : d=(DOT | SAFE_DOT) n=names
        ( a=arguments { $e = Expr._MethodCallExpr(opt($e), n, a, d.getType() == SAFE_DOT); }
        | { $e = Expr._VariableExpr(opt($e), n, d.getType() == SAFE_DOT); }
        )
      | LSQUARE i=expression RSQUARE { $e = Expr._ArrayExpr($e, i); }
      )*
      ( t=PLUS_PLUS { $e = Expr._PostfixExpr(tokenLoc($e, t), $e, PostfixOp.INC); }
      | t=MINUS_MINUS { $e = Expr._PostfixExpr(tokenLoc($e, t), $e, PostfixOp.DEC); }
      )?
    ;

primary returns [Expr e]
@init { Token s = input.LT(1); List<Identifier> n = new ArrayList<>(); }
    : l=literal[false, false] { $e = l; }
    | LPAREN x=expression RPAREN { $e = Expr._NestedExpr(x); }
    | THIS (a=arguments { $e = Expr._ThisMethodCallExpr(loc(s), a); } | { $e = Expr._ThisVariableExpr(loc(s)); })
    | SUPER (a=arguments { $e = Expr._SuperMethodCallExpr(loc(s), a); } | { $e = Expr._SuperVariableExpr(loc(s)); })
    | NEW c=creator { $e = Expr._NewExpr(loc(s), c); }
    | LSQUARE { s = input.LT(1); }
      ( {is(1, "select")}?=> q=query { $e = Expr._SoqlExpr(loc(s), text(s), q); }
      | {is(1, "find")}?=> f=search { $e = Expr._SoslExpr(loc(s), text(s), f); }
      )
      RSQUARE
    | {is(1, "trigger") && input.LA(2) == DOT}?=> IDENT DOT v=(IDENT | NEW) { $e = Expr._TriggerVariableExpr(loc(s), id(v)); }
    | {is(1, "package") && input.LA(2) == DOT && is(3, "version") && input.LA(4) == DOT}?=> IDENT DOT IDENT DOT
      ( d=DECIMAL_LITERAL { $e = Expr._PackageVersionExpr(loc(s), version(d)); }
      | kw["request"] { $e = Expr._PackageVersionExpr(loc(s), VersionRef._RequestVersion()); }
      )
    | {is(1, "java") && input.LA(2) == COLON}?=> IDENT COLON m=names
      (a=arguments { $e = Expr._JavaMethodCallExpr(loc(s), m, a); } | { $e = Expr._JavaVariableExpr(loc(s), m); })
    | (typeRef DOT CLASS) => t=typeRef DOT CLASS { $e = Expr._ClassRefExpr(loc(s), t); }
    | i=IDENT { n.add(id(i)); } (options { greedy = true; } : DOT w=word { n.add(w); })*
      ( a=arguments { $e = Expr._MethodCallExpr(Optional.empty(), ro(n), a, false); }
      | { $e = Expr._VariableExpr(Optional.empty(), ro(n), false); }
      )
    ;

// After new: new Foo(a), new Account(Name = 'x'), new List<T>(), new Set<T>{a}, new Map<K, V>{k => v},
// new T[n], new T[]{a}
creator returns [NewObject o]
@init { List<Expr> v = new ArrayList<>(); List<MapLiteralKeyValue> m = new ArrayList<>(); List<NameValueParameter> p = new ArrayList<>(); }
    : t=typeRef
      ( LSQUARE n=expression RSQUARE { $o = NewObject._NewListInit(TypeRefs.newArrayTypeRef(t), opt(n)); }
      | c=LCURLY (literalItem[v, m] (COMMA literalItem[v, m])*)? RCURLY { $o = newLiteral(c, t, ro(v), ro(m)); }
      | (LPAREN IDENT EQUALS) => LPAREN k=IDENT EQUALS x=expression { p.add(NameValueParameter._NameValueParameter(id(k), x)); }
        (COMMA k=IDENT EQUALS x=expression { p.add(NameValueParameter._NameValueParameter(id(k), x)); })* RPAREN
        { $o = NewObject._NewKeyValue(t, ro(p)); }
      | a=arguments { $o = newInit(t, a); }
      )
    ;

// a value of a list or set literal, or a key => value of a map literal
literalItem[List<Expr> values, List<MapLiteralKeyValue> pairs]
    : x=expression (MAP_ARROW y=expression { pairs.add(MapLiteralKeyValue._MapLiteralKeyValue(x, y)); } | { add(values, x); })
    ;

arguments returns [List<Expr> l]
@init { List<Expr> x = new ArrayList<>(); $l = ro(x); }
    : LPAREN (e=expression { add(x, e); } (COMMA e=expression { add(x, e); })*)? RPAREN
    ;

names returns [List<Identifier> l]
@init { List<Identifier> x = new ArrayList<>(); $l = ro(x); }
    : w=word { x.add(w); } (options { greedy = true; } : DOT w=word { x.add(w); })*
    ;

// A name after a dot, where the DML keywords are method names, as in Database.insert(a). When it is
// missing, as in a. while it is being typed, a missing IDENT takes its place.
word returns [Identifier i]
    : t=(IDENT | INSERT | UPDATE | DELETE | UNDELETE | UPSERT | MERGE) { $i = id(t); }
    ;
    catch [RecognitionException e] {
        reportError(e);
        $i = id((Token) getMissingSymbol(input, e, IDENT, null));
    }

kw[String w] returns [Token t]
    : i=IDENT
      {
          $t = i;
          if (!w.equalsIgnoreCase(i.getText())) {
              throw new CustomRecognitionException(UserError._Syntax(SyntaxError._MismatchedSyntax(tokenLoc(i), getTokenErrorDisplay(i), "'" + w + "'")));
          }
      }
    ;

literal[boolean soql, boolean like] returns [Expr.LiteralExpr e]
    : t=INTEGER_LITERAL { $e = lit(t, LiteralType.INTEGER, parseInteger(t)); }
    | t=LONG_LITERAL { $e = lit(t, LiteralType.LONG, parseLong(t)); }
    | t=DOUBLE_LITERAL { $e = lit(t, LiteralType.DOUBLE, parseDouble(t)); }
    | t=DECIMAL_LITERAL { $e = createDecimal(t); }
    | t=STRING_LITERAL
      { $e = lit(t, LiteralType.STRING, StringToken.escape(tokenLoc(t), t.getText(), getVersion(), like, soql && isNewSoqlParserEnabled())); }
    | t=TRUE { $e = lit(t, LiteralType.TRUE, Boolean.TRUE); }
    | t=FALSE { $e = lit(t, LiteralType.FALSE, Boolean.FALSE); }
    | t=NULL { $e = lit(t, LiteralType.NULL, null); }
    | t=(DATE_LITERAL | DATETIME_LITERAL | TIME_LITERAL) { $e = temporal(t); }
    ;

// ---------------------------------------------------------------------------------------------
// SOQL and SOSL, between [ and ]

query returns [Query q]
@init {
    Token s = input.LT(1);
    List<FromExpr> from = new ArrayList<>();
    List<WithClause> with = new ArrayList<>();
    TrackingType tracking = null;
    List<UpdateStatsOption> stats = new ArrayList<>();
    List<QueryOption> opts = new ArrayList<>();
}
    : kw["select"] se=selectList kw["from"] f=fromExpr { add(from, f); } (COMMA f=fromExpr { add(from, f); })*
      ({is(1, "using")}?=> IDENT u=IDENT { if (!isValidUsing(id(u))) throw unexpected(u); } sc=word)?
      ({is(1, "where")}?=> IDENT wh=whereExpr)?
      ({is(1, "with")}?=> w=withClause { add(with, w); })*
      ({is(1, "group")}?=> g=groupBy)?
      ({is(1, "having")}?=> IDENT h=whereExpr)?
      ({is(1, "order")}?=> o=orderBy)?
      ({is(1, "limit")}?=> IDENT l=number)?
      ({is(1, "offset")}?=> IDENT of=number)?
      ( t=FOR
        ( {is(1, "view")}?=> IDENT { tracking = TrackingType.FOR_VIEW; }
        | kw["reference"] { tracking = TrackingType.FOR_REFERENCE; }
        | UPDATE { opts.add(QueryOption._LockRows(loc(t))); }
        )
      | UPDATE u=IDENT { stats.add(parseUpdateStatsOption(id(u))); }
      | {is(1, "all")}?=> a=IDENT r=IDENT { opts.add(parseIncludeDeleted(id(a), id(r))); }
      )*
      {
          $q = Query._Query(loc(s), nn(se), ro(from), opt(sc), opt(wh), ro(with), opt(g), opt(h), nn(o), opt(l), opt(of),
                  opt(tracking), ro(stats), ro(opts));
      }
    ;

selectList returns [List<SelectExpr> l]
@init { List<SelectExpr> x = new ArrayList<>(); $l = ro(x); }
    : s=selectItem { add(x, s); } (COMMA s=selectItem { add(x, s); })*
    ;

selectItem returns [SelectExpr s]
@init { List<TypeOfWhen> l = new ArrayList<>(); }
    : p=LPAREN q=query RPAREN { $s = SelectExpr._SelectInnerQuery(loc(p), q); }
    | {is(1, "typeof") && input.LA(2) == IDENT && (is(3, "when") || input.LA(3) == DOT)}?=> t=IDENT r=fieldPath
      ({is(1, "when")}?=> IDENT n=word kw["then"] x=fieldExprs { l.add(TypeOfWhen._TypeOfWhen(n, x)); })+
      (ELSE e=fieldExprs)? kw["end"] { $s = SelectExpr._SelectTypeOf(loc(t), r, ro(l), opt(e)); }
    | f=fieldExpr ({alias()}?=> a=IDENT)? { $s = SelectExpr._SelectColumnExpr(f, opt(id(a))); }
    ;

fromExpr returns [FromExpr f]
    : p=fieldPath ({alias()}?=> a=IDENT)? { $f = FromExpr._FromExpr(p, opt(id(a))); }
    ;

// Name, Account.Owner.Name, COUNT(Id), FIELDS(ALL), DISTANCE(Location__c, GEOLOCATION(1, 2), 'mi')
fieldExpr returns [FieldExpr f]
@init { Token s = input.LT(1); List<FieldExpr> l = new ArrayList<>(); }
    : {is(1, "distance") && input.LA(2) == LPAREN}?=> IDENT LPAREN p=fieldPath COMMA g=geolocation COMMA u=STRING_LITERAL RPAREN
      { $f = FieldExpr._FieldDistance(DistanceFunctionExpr._DistanceFunctionExpr(loc(s), p, g, u.getText())); }
    | n=word LPAREN (x=fieldExpr { add(l, x); } (COMMA x=fieldExpr { add(l, x); })*)? RPAREN
      { $f = FieldExpr._FieldFunction(loc(s), n, ro(l)); }
    | p=fieldPath { $f = FieldExpr._FieldPath(p); }
    ;

fieldPath returns [FieldIdentifier f]
    : w=word { $f = FieldIdentifier._FieldIdentifier(Optional.empty(), w); }
      (DOT w=word { $f = FieldIdentifier._FieldIdentifier(opt($f), w); })*
    ;

geolocation returns [Geolocation g]
    : t=kw["geolocation"] LPAREN a=number COMMA b=number RPAREN { $g = Geolocation._GeolocationLiteral(loc(t), a, b); }
    | c=colonExpr { $g = Geolocation._GeolocationExpr(c); }
    ;

number returns [NumberClause n]
@init { Token s = input.LT(1); }
    : m=MINUS? t=(INTEGER_LITERAL | DECIMAL_LITERAL)
      { $n = NumberClause._NumberLiteral(loc(s), new BigDecimal((m == null ? "" : "-") + t.getText())); }
    | c=colonExpr { $n = NumberClause._NumberExpr(c); }
    ;

colonExpr returns [ColonExpr c]
    : t=COLON e=expression { $c = ColonExpr._ColonExpr(loc(t), e); }
    ;

// OR binds loosest, then AND, then NOT.
whereExpr returns [WhereExpr w]
@init { List<WhereExpr> l = new ArrayList<>(); }
    : x=whereAnd { add(l, x); } ({is(1, "or")}?=> IDENT x=whereAnd { add(l, x); })* { $w = where(WhereCompoundOp.OR, l); }
    ;

whereAnd returns [WhereExpr w]
@init { List<WhereExpr> l = new ArrayList<>(); }
    : x=whereUnary { add(l, x); } ({is(1, "and")}?=> IDENT x=whereUnary { add(l, x); })* { $w = where(WhereCompoundOp.AND, l); }
    ;

whereUnary returns [WhereExpr w]
@init { List<QueryValue> l = new ArrayList<>(); }
    : {is(1, "not")}?=> t=IDENT x=whereUnary { $w = WhereExpr._WhereNotExpr(tokenLoc(t), x); }
    | LPAREN x=whereExpr RPAREN { $w = WhereExpr._NestedWhereExpr(x); }
    | f=fieldExpr o=queryOperator
      ( {input.LA(1) == LPAREN && is(2, "select")}?=> LPAREN q=query RPAREN { $w = WhereExpr._WhereInnerExpr(f, o, q); }
      | LPAREN v=queryValue[false] { add(l, v); } (COMMA v=queryValue[false] { add(l, v); })* RPAREN
        { $w = WhereExpr._WhereOpExprs(f, o, ro(l)); }
      | v=queryValue[o == QueryOp.LIKE] { $w = WhereExpr._WhereOpExpr(f, o, v); }
      )
    ;

queryOperator returns [QueryOp o]
    : EQUALS { $o = QueryOp.EQUAL; }
    | NOT_EQUALS { $o = QueryOp.NOT_EQUAL; }
    | LESS_GREATER { $o = QueryOp.ALT_NOT_EQUAL; }
    | LESS_THAN { $o = QueryOp.LESS_THAN; }
    | LESS_THAN_EQUALS { $o = QueryOp.LESS_THAN_EQUAL; }
    | GREATER_THAN { $o = QueryOp.GREATER_THAN; }
    | GREATER_THAN_EQUALS { $o = QueryOp.GREATER_THAN_EQUAL; }
    | {is(1, "not")}?=> IDENT kw["in"] { $o = QueryOp.NOT_IN; }
    | t=IDENT { $o = queryOp(t); }
    ;

queryValue[boolean like] returns [QueryValue v]
@init { Token s = input.LT(1); }
    : m=MINUS? l=literal[true, like] { $v = queryLiteral(s, m, l); }
    | c=colonExpr { $v = QueryValue._QueryBind(c); }
    | w=IDENT (COLON n=INTEGER_LITERAL | d=DOT i=INTEGER_LITERAL)? { $v = queryWord(w, n, d, i); }
    ;

withClause returns [WithClause w]
@init { List<DataCategory> l = new ArrayList<>(); }
    : {is(2, "data") && is(3, "category")}?=> t=IDENT IDENT IDENT c=dataCategory { add(l, c); }
      ({is(1, "and")}?=> IDENT c=dataCategory { add(l, c); })* { $w = WithClause._WithDataCategories(loc(t), ro(l)); }
    | t=IDENT n=word
      ( EQUALS v=queryValue[false] { $w = WithClause._WithValue(loc(t), n, v); }
      | { $w = WithClause._WithIdentifier(loc(t), n); }
      )
    ;

// Geography__c AT usa__c, Product__c ABOVE_OR_BELOW (mobile__c, phone__c)
dataCategory returns [DataCategory d]
@init { List<Identifier> l = new ArrayList<>(); }
    : g=word o=IDENT (n=word { l.add(n); } | LPAREN n=word { l.add(n); } (COMMA n=word { l.add(n); })* RPAREN)
      { $d = DataCategory._DataCategory(g, dataCategoryOp(o), ro(l)); }
    ;

groupBy returns [GroupByClause g]
@init { Token s = input.LT(1); }
    : IDENT kw["by"]
      ( {(is(1, "rollup") || is(1, "cube")) && input.LA(2) == LPAREN}?=> r=IDENT LPAREN l=fieldExprs RPAREN
        { $g = "cube".equalsIgnoreCase(r.getText()) ? GroupByClause._GroupByCube(loc(s), l) : GroupByClause._GroupByRollup(loc(s), l); }
      | l=fieldExprs { $g = GroupByClause._GroupByExprs(loc(s), l); }
      )
    ;

fieldExprs returns [List<FieldExpr> l]
@init { List<FieldExpr> x = new ArrayList<>(); $l = ro(x); }
    : f=fieldExpr { add(x, f); } (COMMA f=fieldExpr { add(x, f); })*
    ;

orderBy returns [List<OrderByExpr> l]
@init { List<OrderByExpr> x = new ArrayList<>(); $l = ro(x); }
    : IDENT kw["by"] o=orderByItem { add(x, o); } (COMMA o=orderByItem { add(x, o); })*
    ;

orderByItem returns [OrderByExpr o]
@init { OrderDirection d = null; OrderNulls n = null; }
    : f=fieldExpr
      ( {is(1, "asc")}?=> IDENT { d = OrderDirection.ASC; }
      | {is(1, "desc")}?=> IDENT { d = OrderDirection.DESC; }
      )?
      ( {is(1, "nulls")}?=> IDENT
        ( {is(1, "first")}?=> IDENT { n = OrderNulls.FIRST; }
        | kw["last"] { n = OrderNulls.LAST; }
        )
      )?
      { $o = OrderByExpr._OrderByExpr(f, opt(d), opt(n)); }
    ;

// FIND 'x' IN ALL FIELDS RETURNING Account(Name WHERE ... ORDER BY ... LIMIT n), Contact WITH ... LIMIT n
search returns [Search r]
@init {
    Token s = input.LT(1);
    FindClause find = null;
    List<ReturningExpr> returning = new ArrayList<>();
    List<WithClause> with = new ArrayList<>();
    List<UpdateStatsOption> stats = new ArrayList<>();
}
    : IDENT
      ( t=STRING_LITERAL
        { find = FindClause._FindString(tokenLoc(t), StringToken.escape(tokenLoc(t), t.getText(), getVersion(), false, isNewSoqlParserEnabled())); }
      | t=COLON e=expression { find = FindClause._FindExpr(loc(t), ColonExpr._ColonExpr(loc(t), e)); }
      )
      ({is(1, "in")}?=> IDENT g=word kw["fields"])?
      ({is(1, "returning")}?=> IDENT x=returningExpr { add(returning, x); } (COMMA x=returningExpr { add(returning, x); })*)?
      ({is(1, "with")}?=> w=withClause { add(with, w); })*
      ({is(1, "limit")}?=> IDENT l=number)?
      (UPDATE u=IDENT { stats.add(parseUpdateStatsOption(id(u))); })*
      { $r = Search._Search(loc(s), find, opt(g), ro(returning), ro(with), opt(l), ro(stats)); }
    ;

returningExpr returns [ReturningExpr r]
    : n=word
      ( LPAREN f=selectList
        ({is(1, "where")}?=> IDENT w=whereExpr)?
        ({is(1, "order")}?=> o=orderBy)?
        ({is(1, "limit")}?=> IDENT l=number)?
        ({is(1, "offset")}?=> IDENT of=number)?
        RPAREN
      )?
      { $r = ReturningExpr._ReturningExpr(n, nn(f), opt(w), nn(o), opt(l), opt(of)); }
    ;

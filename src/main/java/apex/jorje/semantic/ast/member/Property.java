/*
 * Carries one property declaration through construction, member resolution, traversal, validation
 * and emission. The constructor builds an accessor method for each accessor that has a body, plus
 * a field info whose type is still unresolved. resolve then resolves those accessors and rebuilds
 * the field info with the resolved type. The field info is the state these stages share, and its
 * accessor entries come from the getter and setter methods. validate and emit read whichever field
 * info is current, so they see the unresolved type unless resolve has run first.
 */
package apex.jorje.semantic.ast.member;

import apex.jorje.data.Location;
import apex.jorje.data.ast.PropertyDecl;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.modifier.rule.Element;
import apex.jorje.semantic.ast.modifier.rule.FieldContext;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnresolvedTypeInfoFactory;

import java.util.Optional;

/**
 * A property: a field read and written through its accessors. An accessor with a body becomes a
 * compiler-made {@link Method} holding that body, which reads and writes of the property call; one
 * without ({@code get;}) reads or writes the backing field directly. The backing field's
 * declaration code is built by the enclosing type.
 */
public class Property implements AstNode {
    /**
     * Taken from the node that declares the property, and reused for the accessors and the field
     * info.
     */
    private final TypeInfo definingType;
    private final PropertyDecl decl;
    private final ModifierNode modifierNode;
    /**
     * Empty when the declaration has no getter or its getter has no body; the setter field follows
     * the same rule.
     */
    private final Optional<Method> getter;
    private final Optional<Method> setter;
    /**
     * Starts with an unresolved type; resolve replaces it once with the resolved one.
     */
    private FieldInfo fieldInfo;
    /**
     * Guards resolve so the accessors are resolved and the field info is rebuilt at most once.
     */
    private boolean resolved;

    public Property(Errors errors, AstNode definingNode, PropertyDecl decl) {
        this.definingType = definingNode.getDefiningType();
        this.decl = decl;
        this.modifierNode = new ModifierNode(this, decl.modifiers);
        // Only an accessor with a statement body becomes a method; the boolean is true for the
        // getter and false for the setter, and both share the property's name, modifiers and
        // written type.
        this.getter = decl.getter.filter(g -> g.stmnt.isPresent()).map(g -> Method.createAccessor(this, decl.name,
            modifierNode.getModifiers(), decl.type, g.loc, true, g.stmnt));
        this.setter = decl.setter.filter(s -> s.stmnt.isPresent()).map(s -> Method.createAccessor(this, decl.name,
            modifierNode.getModifiers(), decl.type, s.loc, false, s.stmnt));
        // Must come after getter and setter are assigned, because buildInfo reads them to fill the
        // accessor entries.
        this.fieldInfo = buildInfo(UnresolvedTypeInfoFactory.get());
    }

    /**
     * The field's location is the location of the property name; an accessor without a body gives
     * an empty accessor entry.
     */
    private FieldInfo buildInfo(TypeInfo type) {
        return StandardFieldInfo.builder()
            .setDefiningType(definingType)
            .setName(decl.name.getValue())
            .setType(type)
            .setModifiers(modifierNode.getModifiers())
            .setLoc(decl.name.getLoc())
            .setAccessors(getter.map(Method::getMethodInfo), setter.map(Method::getMethodInfo))
            .build();
    }

    /**
     * Member-resolve stage: resolves the property type and the accessors' signatures. Runs once.
     */
    public FieldInfo resolve(SymbolResolver symbols, Errors errors) {
        if (!resolved) {
            // Set before any resolving, so a repeated call made while resolution is under way
            // returns the current unresolved info instead of resolving again.
            resolved = true;
            // The accessor signatures are resolved before the field info is rebuilt, so the new
            // info references the accessors' resolved method infos.
            getter.ifPresent(method -> method.resolve(symbols, errors));
            setter.ifPresent(method -> method.resolve(symbols, errors));
            fieldInfo = buildInfo(MemberTypes.resolve(symbols, errors, definingType, decl.type));
        }
        return fieldInfo;
    }

    public FieldInfo getFieldInfo() {
        return fieldInfo;
    }

    public TypeRef getTypeRef() {
        return decl.type;
    }

    @Override
    public Location getLoc() {
        return decl.name.getLoc();
    }

    @Override
    public TypeInfo getDefiningType() {
        return definingType;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // The pop sits in finally, so the scope stays balanced even when a visitor throws.
        scope.push(this);
        try {
            // Modifiers and accessors are visited only when visit returns true; visitEnd runs
            // either way.
            if (visitor.visit(this, scope)) {
                modifierNode.traverse(visitor, scope);
                getter.ifPresent(method -> method.traverse(visitor, scope));
                setter.ifPresent(method -> method.traverse(visitor, scope));
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            modifierNode.validate(symbols, scope);
            // A second modifier check applies the property rules, using the current field info and
            // the version of the defining type's code unit.
            modifierNode.validate(new FieldContext(symbols, scope.getErrors(), definingType.getCodeUnitDetails().getVersion(),
                Element.PROPERTY, fieldInfo, this, modifierNode));
            getter.ifPresent(method -> method.validate(symbols, scope));
            setter.ifPresent(method -> method.validate(symbols, scope));
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // The backing field is declared first, then one method is written for each accessor that
        // has a body.
        Field.declare(emitter, fieldInfo);
        getter.ifPresent(method -> method.emit(emitter));
        setter.ifPresent(method -> method.emit(emitter));
    }

    @Override
    public String toString() {
        return fieldInfo.toString();
    }
}

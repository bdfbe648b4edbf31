/*
 * Models each name declared by one field declaration as a member. create builds one Field per kept
 * declarator. The first becomes the leader, owning the modifier node and the declaration's
 * initializer statements; the others share the leader's modifiers and type. Each Field starts with
 * a FieldInfo of unresolved type. resolve, run once, replaces it with one of the resolved type,
 * which followers get by resolving the leader. Traversal into children, validation and initializer
 * emission happen only on the leader, while emit declares every field in the class being written.
 */
package apex.jorje.semantic.ast.member;

import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.VariableDecl;
import apex.jorje.data.ast.VariableDecls;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.modifier.rule.Element;
import apex.jorje.semantic.ast.modifier.rule.FieldContext;
import apex.jorje.semantic.ast.statement.FieldDeclarationStatements;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnresolvedTypeInfoFactory;

import apex.jorje.semantic.symbol.type.naming.TypeEraser;

import com.google.common.collect.ImmutableList;

import org.objectweb.asm.Type;

import java.util.List;

/**
 * The member declaration of one field. The fields of one declaration ({@code Integer a, b = 1;})
 * share its modifiers; the first of them also owns the declaration's checks and its initializer
 * code, so that the initializers are validated inside the field's (static or instance) context.
 */
public class Field implements AstNode {
    private final TypeInfo definingType;
    private final VariableDecls decls;
    private final VariableDecl decl;
    /**
     * Refers to this object itself for the first field, so it is never null after construction.
     */
    private final Field leader;
    private final ModifierNode modifierNode;
    private final FieldDeclarationStatements initializers;
    private FieldInfo fieldInfo;
    private boolean resolved;

    private Field(AstNode definingNode, VariableDecls decls, VariableDecl decl, Field leader) {
        this.definingType = definingNode.getDefiningType();
        this.decls = decls;
        this.decl = decl;
        this.leader = leader == null ? this : leader;
        // Followers reuse the leader's modifier node, so all fields of one declaration carry the
        // same modifiers.
        this.modifierNode = leader == null ? new ModifierNode(this, decls.modifiers) : leader.modifierNode;
        // Only the leader builds initializer statements, from the whole declaration; followers
        // keep null, which is why traverse, validate and emitInitializer test leader == this.
        this.initializers = leader == null ? AstNodes.get().create(definingNode, decls) : null;
        // Provisional info with the unresolved placeholder type, so getFieldInfo has a value
        // before resolve runs.
        this.fieldInfo = buildInfo(UnresolvedTypeInfoFactory.get());
    }

    /**
     * One field per declared name, in source order.
     */
    public static List<Field> create(AstNode definingNode, VariableDecls decls) {
        ImmutableList.Builder<Field> fields = ImmutableList.builder();
        Field leader = null;
        // Null declarators and those failing VARIABLE_DECLS_FILTER are skipped. The leader is
        // therefore the first kept declarator, not necessarily the first written. A declaration
        // with none kept yields an empty list.
        for (VariableDecl decl : AstNodes.filterNotNull(decls.decls)) {
            if (!AstNodes.VARIABLE_DECLS_FILTER.test(decl)) {
                continue;
            }
            Field field = new Field(definingNode, decls, decl, leader);
            leader = leader == null ? field : leader;
            fields.add(field);
        }
        return fields.build();
    }

    private FieldInfo buildInfo(TypeInfo type) {
        return StandardFieldInfo.builder()
            .setDefiningType(definingType)
            .setName(decl.name.getValue())
            .setType(type)
            .setModifiers(modifierNode.getModifiers())
            .setLoc(decl.name.getLoc())
            .build();
    }

    /**
     * Member-resolve stage: resolves the field type (reported once per declaration) and builds
     * the final FieldInfo. Runs once.
     */
    public FieldInfo resolve(SymbolResolver symbols, Errors errors) {
        // The flag is set before resolving, so a re-entrant call returns the provisional info
        // instead of recursing.
        if (!resolved) {
            resolved = true;
            // Only the leader resolves the written type, so an unresolved type is reported once;
            // in Integer a, b, field b takes Integer from a.
            TypeInfo type = leader == this
                ? MemberTypes.resolve(symbols, errors, definingType, decls.type)
                : leader.resolve(symbols, errors).getType();
            fieldInfo = buildInfo(type);
        }
        return fieldInfo;
    }

    public FieldInfo getFieldInfo() {
        return fieldInfo;
    }

    public TypeRef getTypeRef() {
        return decls.type;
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
        scope.push(this);
        try {
            // Children are walked only through the leader, so the shared modifiers and
            // initializers are visited once per declaration.
            if (visitor.visit(this, scope) && leader == this) {
                modifierNode.traverse(visitor, scope);
                initializers.traverse(visitor, scope);
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        if (leader != this) {
            return;
        }
        scope.push(this);
        try {
            modifierNode.validate(symbols, scope);
            // A second check applies the field modifier rules, given the unit's version and this
            // field's info.
            modifierNode.validate(new FieldContext(symbols, scope.getErrors(), definingType.getCodeUnitDetails().getVersion(),
                Element.FIELD, fieldInfo, this, modifierNode));
            // Initializers are checked only when the type resolved; otherwise the field is just
            // marked invalid, the type error having come from resolve.
            if (fieldInfo.getType().isResolved()) {
                initializers.validate(symbols, scope);
            } else {
                scope.getErrors().markInvalid(this);
            }
        } finally {
            scope.pop(this);
        }
    }

    /** Declares the field in the current class; its initializer is emitted by the class's initializers. */
    @Override
    public void emit(Emitter emitter) {
        declare(emitter, fieldInfo);
    }

    /**
     * The initializers of the declaration, run by the constructors or the static initializer; only
     * the first field of a declaration has them.
     */
    public void emitInitializer(Emitter emitter) {
        if (leader == this) {
            initializers.emit(emitter);
        }
    }

    static void declare(Emitter emitter, FieldInfo field) {
        // Every field is declared with Method.access flags, so it is public and also static when
        // static. Its descriptor is the object type of its erased bytecode name, with no generic
        // signature or constant value.
        emitter.getClassWriter().visitField(Method.access(field.getModifiers()), field.getBytecodeName(),
            Type.getObjectType(TypeEraser.eraseBytecodeName(field.getType())).getDescriptor(), null, null).visitEnd();
    }

    @Override
    public String toString() {
        return fieldInfo.toString();
    }
}

/*
 * Holds one entry of a map literal as a child node of the enclosing map expression, with key and
 * value expressions built from the parsed pair. Validation checks both children first, then tests
 * each against the key and value types of the map's resolved type, which it reads through the
 * map's getTypeInfo. Emit expects the new map on the operand stack and leaves it there, so the
 * enclosing map expression can emit its entries one after another.
 */
package apex.jorje.semantic.ast.expression;

import org.objectweb.asm.Opcodes;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.MapLiteralKeyValue;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;

/**
 * One {@code key => value} entry of a map literal; the key must fit the map's key type and the
 * value its value type.
 */
public class MapEntryNode implements AstNode {

    /**
     * The enclosing map expression; it supplies the type the key and value are checked against,
     * the defining type and the checkElement test.
     */
    private final NewMapLiteralExpression map;
    private final Expression key;
    private final Expression value;

    MapEntryNode(NewMapLiteralExpression map, MapLiteralKeyValue pair) {
        this.map = map;
        // Both children are created with this entry as their parent node.
        this.key = AstNodes.get().create(this, pair.key);
        this.value = AstNodes.get().create(this, pair.value);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // The pop sits in finally so the scope stays balanced even if a visitor throws; visitEnd
        // runs whether or not the children were visited.
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                key.traverse(visitor, scope);
                value.traverse(visitor, scope);
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    /**
     * Checks key and value once the map's type is resolved; an unresolved map has already been
     * reported.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            key.validate(symbols, scope);
            value.validate(symbols, scope);
            // A broken key or value stops here, so no type mismatch is reported on top of its own
            // error.
            if (scope.getErrors().isInvalid(key, value)) {
                scope.getErrors().markInvalid(this);
                return;
            }
            TypeInfo mapType = map.getTypeInfo();
            if (mapType.isResolved()) {
                boolean keyFits = map.checkElement(key, CollectionTypeInfoUtil.getKeyType(mapType), this, scope);
                // Both checks run before the test, so a bad key and a bad value are each reported.
                boolean valueFits = map.checkElement(value, CollectionTypeInfoUtil.getValueType(mapType), this, scope);
                if (!keyFits || !valueFits) {
                    scope.getErrors().markInvalid(this);
                }
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // Puts the pair into the map on the stack, which stays there for the next pair.
        TypeInfo mapType = map.getType();
        // Stack trace for one entry: [map] becomes [map, map], then [map, map, key, value]; put
        // consumes three values and leaves its Object result, which the POP below drops, back to
        // [map].
        emitter.emit(getLoc(), Opcodes.DUP);
        key.emit(emitter);
        TypeConversion.emit(getLoc(), emitter, key.getType(), CollectionTypeInfoUtil.getKeyType(mapType));
        value.emit(emitter);
        TypeConversion.emit(getLoc(), emitter, value.getType(), CollectionTypeInfoUtil.getValueType(mapType));
        emitter.emit(getLoc(), AsmMethod.builder()
                .invokeVirtual()
                .setDefiningTypeAsBytecodeMethodName(mapType)
                .setFunction("put")
                .setSignature(TypeInfos.OBJECT, TypeInfos.OBJECT, TypeInfos.OBJECT)
                .build());
        emitter.emit(getLoc(), Opcodes.POP);
    }

    @Override
    public TypeInfo getDefiningType() {
        return map.getDefiningType();
    }

    @Override
    public Location getLoc() {
        // The location spans from the key to the value.
        return Locations.from(key.getLoc(), value.getLoc());
    }

    public Expression getKey() {
        return key;
    }

    public Expression getValue() {
        return value;
    }
}

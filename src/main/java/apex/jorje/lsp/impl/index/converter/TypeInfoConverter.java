/*
 * Converts a compiled TypeInfo into index records for one resource file: a type together with its
 * methods, fields, supertype and immediate interfaces. The constructor builds one TypeIdConverter
 * and shares it with the parameter, field and method converters, so all of them resolve type ids
 * through the same index. addType first resolves the type's id and its stored type, then fills in
 * type-level data and members, and links the parent and interfaces last.
 */
package apex.jorje.lsp.impl.index.converter;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.db.interfaces.IApexType;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.semantic.ast.modifier.Modifier;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.parent.ParentTable;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TypeInfoConverter {
    private static final Logger logger = LoggerFactory.getLogger(TypeInfoConverter.class);

    private final IApexResourceFile resourceFile;
    private final TypeIdConverter typeIdConverter;
    private final ParameterConverter parameterConverter;
    private final FieldConverter fieldConverter;
    private final MethodConverter methodConverter;
    private final IApexIndex apexIndex;

    /**
     * The resource file comes from Guice assisted injection, so each instance is tied to a single
     * file while the index is injected.
     */
    @Inject
    TypeInfoConverter(IApexIndex index,
                      @Assisted IApexResourceFile resourceFile) {
        this.resourceFile = resourceFile;
        typeIdConverter = new TypeIdConverter(index);
        parameterConverter = new ParameterConverter(typeIdConverter);
        fieldConverter = new FieldConverter(typeIdConverter);
        methodConverter = new MethodConverter(typeIdConverter, parameterConverter);
        this.apexIndex = index;
    }

    /**
     * Joins modifier names in lower case with single spaces, e.g. modifiers that print as PUBLIC
     * and STATIC become "public static".
     */
    static String stringifyModifiers(List<Modifier> modifiers) {
        return modifiers.stream()
                .map(Modifier::toString)
                .map(String::toLowerCase)
                .collect(Collectors.joining(" "));
    }

    public IApexType addType(TypeInfo typeInfo) {
        return addType(typeInfo, false);
    }

    /**
     * isSObject sets the type's own flag and also decides whether fields are stored as SObject
     * fields with key and category data.
     */
    public IApexType addType(TypeInfo typeInfo, boolean isSObject) {
        logger.debug("Adding typeinfo of " + typeInfo);
        IApexTypeId typeId = typeIdConverter.getOrCreateTypeId(typeInfo);
        IApexType type = getOrCreateType(typeId);

        type.setTypeId(typeId);
        type.setIsSObject(isSObject);
        // Nested types record the id of their outer type; top-level types leave the enclosing link
        // untouched.
        if (typeInfo.getEnclosingType() != null) {
            typeId.setEnclosingType(typeIdConverter.getOrCreateTypeId(typeInfo.getEnclosingType()));
        }

        List<Modifier> modifiers = typeInfo.getModifiers().copy().getModifiers();
        type.setModifiers(stringifyModifiers(modifiers));
        type.setUnitType(typeInfo.getUnitType().name());

        for (MethodInfo methodInfo : typeInfo.methods().all()) {
            methodConverter.addMethod(methodInfo, type);
        }

        for (FieldInfo fieldInfo : typeInfo.fields().all()) {
            fieldConverter.addField(fieldInfo, type, isSObject);
        }

        ParentTable parentTable = typeInfo.parents();

        TypeInfo superType = parentTable.superType();
        if (superType != null) {
            IApexTypeId parentTypeId = typeIdConverter.getOrCreateTypeId(superType);
            typeId.setParent(parentTypeId);
        }

        // Only directly declared interfaces are linked, and each link is recorded against this
        // resource file.
        Collection<TypeInfo> interfaces = parentTable.immediateInterfaces();
        for (TypeInfo interfaceInfo : interfaces) {
            IApexTypeId interfaceTypeId = typeIdConverter.getOrCreateTypeId(interfaceInfo);
            typeId.addInterface(resourceFile, interfaceTypeId);
        }
        return type;
    }

    /**
     * Reuses the type already attached to the id only when it came from a file with the same name,
     * ignoring case, e.g. Foo.cls and foo.cls; a type from any other file, or no type at all,
     * leads to a new type in this resource file.
     */
    private IApexType getOrCreateType(IApexTypeId typeId) {
        IApexType type = typeId.getType();

        if (type == null) {
            type = apexIndex.getDb().createApexType(resourceFile);
        } else if (!type.getFile().getFilename().equalsIgnoreCase(resourceFile.getFilename())) {
            // TODO  we probably don't want class/sobject name collisions
            type = apexIndex.getDb().createApexType(resourceFile);
        }
        return type;
    }

}

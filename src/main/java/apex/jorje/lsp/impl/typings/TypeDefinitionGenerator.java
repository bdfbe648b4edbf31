/*
 * Generates TypeScript declaration text for one Apex document. Only .cls documents that compile to
 * a class are handled. SObject URIs, as judged by SfdxProjects, yield schema constants for the
 * non-static fields. Other classes yield a function declaration for each static AuraEnabled method
 * the class declares itself. The result is one TypeDefinitionModule whose kind tells the writer
 * which folder it belongs in.
 */
package apex.jorje.lsp.impl.typings;

import apex.jorje.lsp.Configuration;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.impl.utils.SfdxProjects;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Builds the TypeScript declarations of one document: the static {@code @AuraEnabled} methods of
 * an Apex class, or the fields of an SObject faux class. Each method and each field becomes a
 * module with a default export, named {@code <scope>/apex/<Class>.<method>} or
 * {@code <scope>/schema/<Object>.<field>}.
 */
class TypeDefinitionGenerator {
    /**
     * Every module name begins with this scope followed by "/apex/" or "/schema/".
     */
    static final String MODULE_SCOPE = "@" + Configuration.TYPINGS_FOR_LWC_STORAGE_LOCATION;

    private final ApexCompilerService compilerService;
    private final SfdxProjects sfdxProjects;
    private final Document document;

    TypeDefinitionGenerator(ApexCompilerService compilerService, SfdxProjects sfdxProjects, Document document) {
        this.compilerService = compilerService;
        this.sfdxProjects = sfdxProjects;
        this.document = document;
    }

    /**
     * The module of the document's top-level type, or empty for a trigger, a unit that doesn't
     * compile to a class, or a class that exposes no method.
     */
    Optional<TypeDefinitionModule> buildModulesIfApplicable() {
        final String uri = document.getUri().toString();
        // The extension check ignores case, so ".CLS" passes too.
        if (!uri.toLowerCase().endsWith(".cls")) {
            return Optional.empty();
        }
        // Goes through the compiler service on each call, so the type reflects the document's
        // current text.
        final CodeUnit codeUnit = compilerService.compile(document);
        final TypeInfo type = codeUnit == null ? null : codeUnit.getType();
        // Interfaces, enums, triggers and units that fail to produce a type are left out.
        if (type == null || type.getUnitType() != UnitType.CLASS) {
            return Optional.empty();
        }
        return sfdxProjects.isSObject(uri) ? buildSObjectModule(type) : buildApexModule(type);
    }

    private Optional<TypeDefinitionModule> buildApexModule(TypeInfo type) {
        final String className = type.getApexName();
        // Static methods defined by another type are dropped. Sorting by name keeps the output in
        // the same order between runs.
        final List<MethodInfo> exposed = type.methods().getStatics().stream()
                .filter(method -> isDeclaredBy(method.getDefiningType(), type))
                .filter(method -> method.getModifiers().has(AnnotationTypeInfos.AURA_ENABLED))
                .sorted(Comparator.comparing(MethodInfo::getName))
                .collect(Collectors.toList());
        if (exposed.isEmpty()) {
            return Optional.empty();
        }
        final StringBuilder contents = new StringBuilder();
        for (MethodInfo method : exposed) {
            final String params = method.getParameters().stream()
                    .map(TypeDefinitionGenerator::declare)
                    .collect(Collectors.joining("; "));
            // For class Foo with "static Integer bar(String x)", this emits module
            // "<scope>/apex/Foo.bar" with "export default function bar(param: { x: string }):
            // Promise<number>;".
            contents.append(String.format("declare module \"%s/apex/%s.%s\" {%n", MODULE_SCOPE, className, method.getName()))
                    .append(String.format("    export default function %s(%s): Promise<%s>;%n",
                            method.getName(),
                            params.isEmpty() ? "" : "param: { " + params + " }",
                            toScriptType(method.getReturnType())))
                    .append(String.format("}%n"));
        }
        return Optional.of(TypeDefinitionModule.apex(className, contents.toString()));
    }

    private Optional<TypeDefinitionModule> buildSObjectModule(TypeInfo type) {
        final String objectName = type.getApexName();
        final StringBuilder contents = new StringBuilder();
        // The object itself gets a constant too, under its bare name.
        appendConstant(contents, objectName, objectName);
        for (FieldInfo field : type.fields().all()) {
            // Only instance fields become schema modules. For example, Account with field Name
            // adds "<scope>/schema/Account.Name" exporting a const Name.
            if (!field.getModifiers().has(ModifierTypeInfos.STATIC)) {
                appendConstant(contents, objectName + "." + field.getName(), field.getName());
            }
        }
        return Optional.of(TypeDefinitionModule.sObject(objectName, contents.toString()));
    }

    private static void appendConstant(StringBuilder contents, String path, String name) {
        contents.append(String.format("declare module \"%s/schema/%s\" {%n", MODULE_SCOPE, path))
                .append(String.format("    const %s: string;%n", name))
                .append(String.format("    export default %s;%n", name))
                .append(String.format("}%n"));
    }

    private static boolean isDeclaredBy(TypeInfo definingType, TypeInfo type) {
        // Compares Apex names ignoring case; a method without a defining type never counts.
        return definingType != null && definingType.getApexName().equalsIgnoreCase(type.getApexName());
    }

    private static String declare(Parameter parameter) {
        return parameter.getName().getValue() + ": " + toScriptType(parameter.getType());
    }

    private static String toScriptType(TypeInfo type) {
        if (type == null) {
            return "any";
        }
        switch (type.getBasicType()) {
            case VOID:
                return "void";
            case STRING:
            case ID:
                return "string";
            case BOOLEAN:
                return "boolean";
            case INTEGER:
            case LONG:
            case DOUBLE:
            case DECIMAL:
            case CURRENCY:
                return "number";
            case LIST:
            case SET:
                // Element types map recursively, so List<List<String>> becomes "string[][]"; an
                // unparameterised list or set becomes "any[]".
                return type.getTypeArguments().isEmpty() ? "any[]" : toScriptType(type.getTypeArguments().get(0)) + "[]";
            default:
                // Maps, SObjects, dates and any other type become "any".
                return "any";
        }
    }
}

/*
 * Declares the questions the semantic compiler asks about its surroundings: org and user
 * permissions, namespace reservation and access, whether tests are running, installed packages and
 * their versions, setup-entity visibility, and whether named static resources or Lightning web
 * components exist. Nearly every member is an abstract check that an implementation must answer.
 * Three checks default to false, one returns a list of strings, and one selects the SOQL parser
 * type.
 */
package apex.jorje.semantic.compiler.sfdc;

import apex.jorje.semantic.common.SfdcCalled;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.StructuredVersion;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;

public interface AccessEvaluator {

    // Checks to see if the owning org has a certain permission
    boolean hasPermission(PlaceholderOrgPerm perm);

    // Checks to see whether the current user has permission based on the perm-guard annotation.
    boolean hasPermissionForPermGuard(Namespace namespace, String permissionName);

    boolean hasPrivateApi();

    boolean hasLocalizedTranslation();

    boolean hasInternalSfdc();

    boolean isTrustedApplication(TypeInfo modifier);

    boolean isReservedNamespace(Namespace namespace);

    @SfdcCalled
    boolean isReservedNamespace(Namespace namespace, boolean ignoreLocalQualifier);

    boolean isAccessibleSystemNamespace(Namespace namespace);

    boolean isAccessibleOrTrustedNamespace(Namespace namespace);

    boolean isNamespaceGuardNamespace(Namespace namespace);

    boolean isRunningTests();

    boolean isReallyRunningTests();

    boolean isSfdc();

    boolean hasApexParameterizedTypes();

    boolean isValidPackageVersion(String pkg, StructuredVersion version);

    boolean isManagedPackageInstalled(String packageName);

    // Checks whether a setup entity is visible to the given application type
    boolean isSetupEntityVisibleToType(SObjectTypeInfo setupEntity, TypeInfo applicationTypeInfo);

    boolean hasConnectDeserializer(TypeInfo type);

    boolean hasRemoteAction(TypeInfo type);

    boolean hasRemoteActionPerm();

    boolean isGlobalComponent(TypeInfo type);

    /**
     * Defaults to false, so an implementation that does not override it reports the person-account
     * API as unavailable.
     */
    default boolean hasPersonAccountApiAvailable() {
        return false;
    }

    boolean useTestValueForAnonymousScriptLengthLimit();

    boolean isSecondGenerationPackage(String ns);

    /**
     * Defaults to false unless an implementation overrides it.
     */
    default boolean allowIdentifiersInSwitch() {
        return false;
    }

    boolean hasNamespaceGuardedAccess(Namespace namespace, String identifier);

    boolean doesLightningWebComponentExist(String light);

    /**
     * Defaults to false unless an implementation overrides it.
     */
    default boolean isHammer() {
        return false;
    }

    boolean doesStaticResourceExist(String resource);

    List<String> validateTypeWithCapabilityMetadata(MethodInfo methodInfo, String typeOption);

    /**
     * Selects which SOQL parser variant the parser engine uses.
     */
    ParserEngine.SoqlParserType getSoqlParserType();
}

/*
 * Answers every access question the compiler asks with a fixed value, so compiling against it
 * gives the same result on each run. Only hasPermission and the namespace checks look at their
 * input: the first compares the permission with PRIVATE_API, the others test membership in
 * SYSTEM_NAMESPACES, and the rest ignore their arguments. Nothing changes after class loading, so
 * one instance can be shared.
 */
package apex.jorje.semantic.common;

import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.StructuredVersion;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.compiler.sfdc.PlaceholderOrgPerm;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

/**
 * The access answers of an ordinary org seen from a local workspace: the user's code is neither
 * internal nor trusted and is not running tests, private APIs stay closed, and the platform
 * namespaces are the only system ones. What only the org knows (its features, components, static
 * resources, package versions) is taken to exist, so valid code is not flagged.
 */
public class TestAccessEvaluator implements AccessEvaluator {
    /**
     * Immutable set backing the reserved, accessible-system and accessible-or-trusted namespace
     * checks below; any namespace outside it answers false to each of them.
     */
    private static final Set<Namespace> SYSTEM_NAMESPACES = ImmutableSet.of(
        Namespaces.SYSTEM, Namespaces.SCHEMA, Namespaces.DATABASE, Namespaces.MESSAGING, Namespaces.APEX_PAGES);

    @Override
    public boolean hasPermission(PlaceholderOrgPerm perm) {
        // Grants every org permission except PRIVATE_API, in line with hasPrivateApi below; a null
        // perm is not PRIVATE_API and so is granted.
        return perm != PlaceholderOrgPerm.PRIVATE_API;
    }

    @Override
    public boolean hasPermissionForPermGuard(Namespace namespace, String permissionName) {
        // Permission guards always pass, whatever namespace or permission name is given.
        return true;
    }

    @Override
    public boolean hasPrivateApi() {
        return false;
    }

    @Override
    public boolean hasLocalizedTranslation() {
        return false;
    }

    @Override
    public boolean hasInternalSfdc() {
        return false;
    }

    @Override
    public boolean isTrustedApplication(TypeInfo modifier) {
        return false;
    }

    @Override
    public boolean isReservedNamespace(Namespace namespace) {
        return SYSTEM_NAMESPACES.contains(namespace);
    }

    @Override
    public boolean isReservedNamespace(Namespace namespace, boolean ignoreLocalQualifier) {
        // The ignoreLocalQualifier flag makes no difference here; both overloads answer from
        // SYSTEM_NAMESPACES alone.
        return isReservedNamespace(namespace);
    }

    @Override
    public boolean isAccessibleSystemNamespace(Namespace namespace) {
        return SYSTEM_NAMESPACES.contains(namespace);
    }

    @Override
    public boolean isAccessibleOrTrustedNamespace(Namespace namespace) {
        // Trusted namespaces add nothing beyond the system set, since isTrustedApplication answers
        // false for every type.
        return SYSTEM_NAMESPACES.contains(namespace);
    }

    @Override
    public boolean isNamespaceGuardNamespace(Namespace namespace) {
        return false;
    }

    @Override
    public boolean isRunningTests() {
        // Neither this nor the stricter isReallyRunningTests ever reports a test run.
        return false;
    }

    @Override
    public boolean isReallyRunningTests() {
        return false;
    }

    @Override
    public boolean isSfdc() {
        return false;
    }

    @Override
    public boolean hasApexParameterizedTypes() {
        return false;
    }

    @Override
    public boolean isValidPackageVersion(String pkg, StructuredVersion version) {
        // Any package name and version is accepted, since versions are known only to the org.
        return true;
    }

    /**
     * A local workspace has no installed packages, so package version checks never apply.
     */
    @Override
    public boolean isManagedPackageInstalled(String packageName) {
        return false;
    }

    @Override
    public boolean isSetupEntityVisibleToType(SObjectTypeInfo setupEntity, TypeInfo applicationTypeInfo) {
        // Setup entities are visible to every type, so references to them are not rejected.
        return true;
    }

    @Override
    public boolean hasConnectDeserializer(TypeInfo type) {
        return false;
    }

    @Override
    public boolean hasRemoteAction(TypeInfo type) {
        return false;
    }

    @Override
    public boolean hasRemoteActionPerm() {
        // The remote action permission is granted even though no type reports a remote action.
        return true;
    }

    @Override
    public boolean isGlobalComponent(TypeInfo type) {
        return false;
    }

    @Override
    public boolean useTestValueForAnonymousScriptLengthLimit() {
        return false;
    }

    @Override
    public boolean isSecondGenerationPackage(String ns) {
        return false;
    }

    @Override
    public boolean hasNamespaceGuardedAccess(Namespace namespace, String identifier) {
        // Namespace-guarded identifiers are always reachable, alongside isNamespaceGuardNamespace
        // answering false for every namespace.
        return true;
    }

    @Override
    public boolean doesLightningWebComponentExist(String light) {
        return true;
    }

    @Override
    public boolean doesStaticResourceExist(String resource) {
        return true;
    }

    @Override
    public List<String> validateTypeWithCapabilityMetadata(MethodInfo methodInfo, String typeOption) {
        // An empty list means no capability metadata errors for any method and type option.
        return ImmutableList.of();
    }

    @Override
    public ParserEngine.SoqlParserType getSoqlParserType() {
        // Always selects the NEW SOQL parser, so queries are parsed the same way on each run.
        return ParserEngine.SoqlParserType.NEW;
    }
}

/*
 * Builds a type's virtual method table by first making sure its visible super type's table is
 * built, recursing up the chain as needed. It then copies the inherited instance methods and
 * layers the type's own instance methods on top, checking override rules as it goes. If there is
 * no visible super type, Object's table is used as the base. Errors are collected into the shared
 * map keyed by the type rather than thrown. The table is marked resolved at the end, so later
 * calls for the same type return at once.
 */
package apex.jorje.semantic.ast.compilation;

import apex.common.base.Result;
import apex.jorje.semantic.bcl.ObjectMethods;
import apex.jorje.semantic.exception.SemanticException;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.InvocationType;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.VirtualMethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.SignatureFactory;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.visibility.Visibility;
import apex.jorje.semantic.symbol.visibility.VisibilityUtil;
import apex.jorje.semantic.symbol.visibility.VisibleApiVersionUtil;
import apex.jorje.services.I18nSupport;
import apex.jorje.services.exception.CompilationException;

import com.google.common.collect.Multimap;

/**
 * Resolves the virtual methods for a type. This involves merging the public virtual methods from
 * its parents with any overriding methods defined within the type itself. This is a recursive
 * procedure because the set of virtual methods that the parent defines includes the public
 * methods defined by its parents in addition to its own. If the parent's virtual methods
 * aren't resolved then we need to resolve them before we can resolve the type's virtual methods.
 */
public class VirtualMethodsCreator {
    private VirtualMethodsCreator() {}

    public static void create(Multimap<TypeInfo, CompilationException> errorsMap,
                              SymbolResolver symbols,
                              TypeInfo type) {
        MethodTable virtualMethods = type.virtualMethods();
        // This early return keeps repeated calls cheap and ends the recursion at any ancestor
        // whose table is already built.
        if (virtualMethods.isResolved()) {
            return;
        }

        // A super type counts only when the parents are resolved, it is non-null, and it is
        // visible from this type; in any other case the base falls back to Object.
        boolean hasVisibleSuperType = type.parents().isResolved() && type.parents().superType() != null && Visibility
                .isTypeVisible(symbols.getAccessEvaluator(), type, type.parents().superType(), Visibility.ReferencedFromTestMethod.NO, Visibility.CheckGenericTypeArguments.YES);

        TypeInfo superType;
        if (hasVisibleSuperType) {
            superType = type.parents().superType();
            if (!superType.virtualMethods().isResolved()) {
                // Resolving the parent first ensures its table already holds everything it
                // inherits before it is copied below.
                create(errorsMap, symbols, superType);
            }
        } else {
            superType = TypeInfos.OBJECT;
        }

        // Add the parents public methods. These are implicitly virtual, so no validation required here
        for (MethodInfo method : superType.virtualMethods().getInstance()) {
            // Each inherited method is wrapped as a VirtualMethodInfo; a clashing signature is
            // recorded as an error against this type, at the inherited method's location, and the
            // copy loop continues.
            Result<Void> result = virtualMethods.addNoDuplicatesAllowed(VirtualMethodInfo.create(method));
            if (result.hasError()) {
                errorsMap.put(type, new SemanticException(method.getLoc(), result.getError()));
            }
        }

        // Remove the clone method that has the super type's signature
        if (type.parents().isResolved() && type.parents().superType() != null) {
            // The inherited clone entry whose signature is built from the super type is dropped
            // whenever a super type exists, even one that failed the visibility test above.
            virtualMethods.remove(SignatureFactory.create("clone", type.parents().superType()));
        }

        boolean isApexSourceBased = type.getCodeUnitDetails().isApexSourceBased();

        // Add the methods defined in the type. This can override the parents methods, so
        // there is validation involved.
        for (MethodInfo method : type.methods().getInstance()) {
            // These removals run before the parent lookup. An equals, hashCode or toString whose
            // shape differs from the inherited one therefore finds no parent and does not trip the
            // override checks.
            removeObjectEqualsIfNecessary(virtualMethods, method);
            removeObjectHashCodeIfNecessary(virtualMethods, method);
            removeExceptionToStringIfNecessary(virtualMethods, method);

            MethodInfo parent = virtualMethods.get(method.getSignature());

            // For types that are not Apex-source based this is always false, so their methods skip
            // override validation and are only checked for a stray override modifier.
            boolean isVisible = isApexSourceBased && parent != null && Visibility.isMethodVisible(symbols.getAccessEvaluator(), method.getDefiningType(), parent, Visibility.ReferencedFromTestMethod.NO);

            // Parents with SPECIAL invocation type also bypass the checks below and fall to the
            // else branch.
            if (isVisible && !isSpecial(parent)) {

                boolean isNotMocked = !type.getCodeUnitDetails().isMocked();
                // Mocked types skip every check in this block. Otherwise, overriding a parent that
                // is neither virtual nor abstract is an error, and the method is not added to the
                // table.
                if (isNotMocked && parent.getModifiers().none(ModifierTypeInfos.VIRTUAL, ModifierTypeInfos.ABSTRACT)) {
                    errorsMap.put(type, new SemanticException(method.getLoc(), I18nSupport.getLabel("non.virtual.methods.cannot.override", method.getSignature())));
                    continue;
                }

                // Interfaces never need the override keyword, and overrideIsRequired exempts some
                // Object and Exception methods.
                boolean overrideIsRequired = overrideIsRequired(parent) && type.getUnitType() != UnitType.INTERFACE;

                if (isNotMocked && overrideIsRequired) {
                    if (method.getModifiers().not(ModifierTypeInfos.OVERRIDE)) {
                        errorsMap.put(type, new SemanticException(method.getLoc(), I18nSupport.getLabel("methods.must.override", method.getSignature())));
                        continue;
                    }

                    // An override may not narrow the parent's access modifier; the method is
                    // rejected and left out of the table.
                    if (VisibilityUtil.isLowerForOverride(parent.getModifiers(), method.getModifiers())) {
                        errorsMap.put(type, new SemanticException(method.getLoc(), I18nSupport.getLabel("cannot.reduce.method.visibility.override", method.getSignature())));
                        continue;
                    }

                    // The inherited method must also be visible at this type's API version.
                    Result<Void> isVisibleApiVersion = VisibleApiVersionUtil
                        .checkApiVisible(symbols.getAccessEvaluator(), type, parent.getName(), parent.getModifiers(), Member.Type.METHOD);

                    if (isVisibleApiVersion.hasError()) {
                        errorsMap.put(type, new SemanticException(method.getLoc(), isVisibleApiVersion.getError()));
                        continue;
                    }
                }
            } else if (method.getModifiers().has(ModifierTypeInfos.OVERRIDE)) {
                // Reached when there is no overridable, visible, non-special parent but the method
                // still claims to override one.
                errorsMap.put(type, new SemanticException(method.getLoc(), I18nSupport.getLabel("method.does.not.override", method.getSignature())));
                continue;
            }

            if (parent != null) {
                // An override takes the parent's canonical name. This also happens when the parent
                // was not visible or not validated, as long as one was found.
                method.setCanonicalName(parent.getCanonicalName());
            }

            // Duplicates are allowed here so the method can be added under a signature that
            // already holds the inherited entry; any error is still recorded.
            Result<Void> result = virtualMethods.addDuplicatesAllowed(method);
            if (result.hasError()) {
                errorsMap.put(type, new SemanticException(method.getLoc(), result.getError()));
            }
        }

        // Inject compiler errors when a non-abstract class has inherited abstract methods.
        if (type.getModifiers().not(ModifierTypeInfos.ABSTRACT) && (type.getUnitType() == UnitType.CLASS)) {
            for (MethodInfo method : virtualMethods.getInstance()) {
                // abstract methods that are defined in the class do not cause it to be abstract
                if (method.getDefiningType() != type && method.getModifiers().has(ModifierTypeInfos.ABSTRACT)) {
                    errorsMap.put(type, new SemanticException(method.getLoc(),
                        I18nSupport.getLabel("class.must.implement.abstract.method", type, method)));
                }
            }
        }

        // This runs even when errors were recorded, so the type is never processed twice.
        virtualMethods.resolve();
    }

    /**
     * Parents with SPECIAL invocation type are treated as not overridable by the checks in create.
     */
    private static boolean isSpecial(MethodInfo parent) {
        return parent.getInvocationType() == InvocationType.SPECIAL;
    }

    /**
     * The name is matched case-insensitively and must take one parameter. An inherited equals from
     * Object or ApexObject is always removed. One from Exception or ApexException is removed only
     * if the new method is not Boolean equals(Object). For example, equals(String) removes both
     * kinds, while Boolean equals(Object) keeps the Exception entry and is validated as an
     * override.
     */
    private static void removeObjectEqualsIfNecessary(MethodTable methodTable, MethodInfo method) {
        if (method == null) {
            return;
        }

        if (method.getName().equalsIgnoreCase("equals") && method.getParameterTypes().size() == 1) {
            MethodInfo equalsMethod = methodTable.get(ObjectMethods.EQUALS_METHOD.get().getSignature());

            if (equalsMethod != null) {
                if (isObjectOrApexObject(equalsMethod.getDefiningType())) {
                    methodTable.remove(equalsMethod.getSignature());
                } else if (isExceptionOrApexException(equalsMethod.getDefiningType())) {
                    if (!(method.getReturnType().equals(TypeInfos.BOOLEAN)) || !(method.getParameterTypes().get(0).equals(TypeInfos.OBJECT))) {
                        methodTable.remove(equalsMethod.getSignature());
                    }
                }
            }
        }
    }

    /**
     * Only a no-argument hashCode that does not return Integer triggers removal, and only for an
     * entry defined on Object or Exception (internal or public form). An Integer-returning
     * hashCode keeps the entry and is treated as an override.
     */
    private static void removeObjectHashCodeIfNecessary(MethodTable methodTable, MethodInfo method) {
        if (method == null) {
            return;
        }

        if (method.getName().equalsIgnoreCase("hashCode")
                && !method.getReturnType().equals(TypeInfos.INTEGER)
                && method.getParameterTypes().isEmpty()) {

            MethodInfo hashCodeMethod = methodTable.get(ObjectMethods.HASH_CODE_METHOD.get().getSignature());
            if (hashCodeMethod != null && (isObjectOrApexObject(hashCodeMethod.getDefiningType()) || isExceptionOrApexException(hashCodeMethod.getDefiningType()))) {
                methodTable.remove(hashCodeMethod.getSignature());
            }
        }
    }

    /**
     * Like the hashCode case, but only an inherited Exception toString is removed; an Object
     * toString entry is kept.
     */
    private static void removeExceptionToStringIfNecessary(MethodTable methodTable, MethodInfo method) {
        if (method == null) {
            return;
        }

        if (method.getName().equalsIgnoreCase("toString")
                && !method.getReturnType().equals(TypeInfos.STRING)
                && method.getParameterTypes().isEmpty()) {

            MethodInfo toStringMethod = methodTable.get(ObjectMethods.TO_STRING_METHOD.get().getSignature());
            if (toStringMethod != null && isExceptionOrApexException(toStringMethod.getDefiningType())) {
                methodTable.remove(toStringMethod.getSignature());
            }
        }
    }

    /**
     * Both the internal and public forms of Object are accepted, since inherited entries may come
     * from either.
     */
    private static boolean isObjectOrApexObject(TypeInfo type) {
        return TypeInfoEquivalence.isEquivalent(type, InternalTypeInfos.APEX_OBJECT) || TypeInfoEquivalence.isEquivalent(type, TypeInfos.OBJECT);
    }

    private static boolean isExceptionOrApexException(TypeInfo type) {
        return TypeInfoEquivalence.isEquivalent(type, InternalTypeInfos.APEX_EXCEPTION) || TypeInfoEquivalence.isEquivalent(type, TypeInfos.EXCEPTION);
    }

    /**
     * Worked cases: Object.equals gives false; Object.toString gives true; Exception.toString,
     * equals and hashCode give false; an equals declared on any other type gives true.
     */
    private static boolean overrideIsRequired(MethodInfo original) {
        boolean overrideRequired = !isObjectOrApexObject(original.getDefiningType()) || (!"equals".equalsIgnoreCase(original.getName()) && !"hashCode".equalsIgnoreCase(original.getName()));

        // toString, equals and hashCode inherited from Exception may be overridden without the override modifier
        boolean isExceptionOverride = isExceptionOrApexException(original.getDefiningType()) && ("toString".equalsIgnoreCase(original.getName()) || "equals".equalsIgnoreCase(original.getName()) || "hashCode".equalsIgnoreCase(original.getName()));

        return overrideRequired && !isExceptionOverride;
    }
}

package apex.jorje.semantic.bcl.validators;

import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.SObjectMetadata;
import apex.jorje.semantic.symbol.type.SObjectMetadata.CustomEntitySObjectType;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Set;

/**
 * Validators of the static accessors that every concrete sObject type resolves but only custom
 * settings and custom objects support. The kind comes from the type's metadata; a type whose
 * metadata does not say (OTHER or none, as for the types the index builds) is judged by its name:
 * a {@code __c} suffix may be either kind, a {@code __mdt} suffix is a custom object.
 */
public final class CustomEntityValidators {
    /** getInstance by name or Id. */
    public static final BuiltInMethodValidator CUSTOM_ENTITY_VALIDATOR = new Validator(
            Sets.immutableEnumSet(CustomEntitySObjectType.CUSTOM_OBJECT, CustomEntitySObjectType.CUSTOM_SETTING),
            "custom.entity.method.invalid");
    /** getInstance(), getValues and getOrgDefaults. */
    public static final BuiltInMethodValidator CUSTOM_SETTINGS_VALIDATOR = new Validator(
            Sets.immutableEnumSet(CustomEntitySObjectType.CUSTOM_SETTING),
            "custom.settings.method.invalid");
    /** getAll(). */
    public static final BuiltInMethodValidator GET_ALL_CUSTOM_ENTITY_VALIDATOR = new Validator(
            Sets.immutableEnumSet(CustomEntitySObjectType.CUSTOM_OBJECT, CustomEntitySObjectType.CUSTOM_SETTING),
            "custom.entity.method.invalid");

    private CustomEntityValidators() {
    }

    private static final class Validator implements BuiltInMethodValidator {
        private final Set<CustomEntitySObjectType> allowed;
        private final String labelKey;

        private Validator(Set<CustomEntitySObjectType> allowed, String labelKey) {
            this.allowed = allowed;
            this.labelKey = labelKey;
        }

        @Override
        public void validate(SymbolResolver symbols, ValidationScope scope, MethodCallExpression call) {
            // The Optional is read without a check, because validators run only once the call has
            // resolved to a method.
            TypeInfo type = call.getMethod().get().getDefiningType();
            if (!isAllowed(type)) {
                scope.getErrors().markInvalid(call, I18nSupport.getLabel(labelKey, call.getMethodName(), type.getApexName()));
            }
        }

        private boolean isAllowed(TypeInfo type) {
            // Types that are not SObjectTypeInfo have no metadata and fall through to the name
            // test.
            SObjectMetadata metadata = type instanceof SObjectTypeInfo ? ((SObjectTypeInfo) type).getMetadata() : null;
            // A known kind decides on its own; only a null or OTHER kind falls back to the name.
            if (metadata != null && metadata.getCustomEntitySObjectType() != null
                    && metadata.getCustomEntitySObjectType() != CustomEntitySObjectType.OTHER) {
                return allowed.contains(metadata.getCustomEntitySObjectType());
            }
            // Locale.ROOT keeps case folding independent of the default locale, so a name such as
            // "Foo__C" still matches.
            String name = type.getApexName().toLowerCase(Locale.ROOT);
            // Because && binds tighter, a __c name passes for either allowed set. A __mdt name
            // passes only when CUSTOM_OBJECT is allowed, so the custom settings validator rejects
            // Foo__mdt.
            return name.endsWith("__c") || name.endsWith("__mdt") && allowed.contains(CustomEntitySObjectType.CUSTOM_OBJECT);
        }
    }
}

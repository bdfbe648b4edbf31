package apex.jorje.lsp.impl.index.symbol;

import apex.common.base.MoreStrings;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.ModifierTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides function for converting IApex strings to ModifierTypeInfos
 */
public class Modifiers {
    private static final Logger logger = LoggerFactory.getLogger(Modifiers.class);
    private static final Map<String, ModifierTypeInfo> MODIFIERS_BY_NAME = mapModifiersByName();
    private static final TelemetryHandler telemetryHandler = TelemetryFactory.getTelemetryHandler();

    /**
     * Stores a mapping of all ModifierTypeInfos keyed with their lowercased
     * bytecode method names
     */
    @SuppressWarnings("squid:CallToDeprecatedMethod")
    private static Map<String, ModifierTypeInfo> mapModifiersByName() {
        Map<String, ModifierTypeInfo> modifiers = Maps.newHashMap();
        TelemetryData telemetryData = new TelemetryData("Modifiers");
        // get all ModifierTypeInfo fields of ModifierTypeInfos and map their values by name
        for (Field field : ModifierTypeInfos.class.getDeclaredFields()) {
            // Only fields whose type is ModifierTypeInfo or a subtype are taken; all other
            // declared fields are ignored.
            if (ModifierTypeInfo.class.isAssignableFrom(field.getType())) {
                try {
                    // Passing null works only for static fields. An instance field, or any other
                    // failure, lands in the catch, and the remaining fields are still mapped.
                    ModifierTypeInfo type = (ModifierTypeInfo) field.get(null);
                    // Keys are lowercased so they match the lowercase input that toModifierGroup
                    // expects.
                    modifiers.put(type.getBytecodeMethodName().toLowerCase(), type);
                } catch (Exception e) {
                    String errorTitle = "Failed to initialize modifiers by name";
                    logger.error(errorTitle, e);
                    telemetryData.addError(errorTitle, e);
                    // Telemetry is sent once per failing field, not once for the whole scan.
                    telemetryHandler.send(telemetryData);
                }
            }
        }
        return modifiers;
    }

    /**
     * Parses a string contain space delimited modifier names and returns
     * the corresponding ModifierTypeInfos
     *
     * @param modifiersSeparatedBySpaces Lowercase space delimited modifiers to parse
     * @return ModifierGroup of the ModifierTypeInfo instances representing input string
     */
    @SuppressWarnings("squid:CallToDeprecatedMethod")
    static ModifierGroup toModifierGroup(String modifiersSeparatedBySpaces) {
        // The assert runs only when assertions are enabled. Otherwise an uppercase name simply
        // finds no match and is dropped.
        assert MoreStrings.isLowerCase(modifiersSeparatedBySpaces);
        List<ModifierTypeInfo> typeInfos = Lists.newArrayList();
        // Splitting on single spaces turns "" or a doubled space into empty tokens. Those, like
        // unknown names, find no entry and are skipped, so an empty string gives an empty group.
        for (String modifier : modifiersSeparatedBySpaces.split(" ")) {
            Optional.ofNullable(MODIFIERS_BY_NAME.get(modifier)).ifPresent(typeInfos::add);
        }
        return ModifierGroup.builder().addModifierTypes(typeInfos).build();
    }
}

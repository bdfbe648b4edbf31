package apex.jorje.lsp.impl.utils;

import apex.jorje.lsp.Configuration;

import java.util.function.Predicate;
import java.util.regex.Pattern;

public class Predicates {
    /**
     * Matches all the generated SObjects folder paths
     */
    public static final Predicate<String> SOBJECTS_PREDICATE = Pattern.compile(".sfdx.tools.sobjects").asPredicate();
    /**
     * Used to constrain matching patterns to only standard SObjects source artifacts
     */
    public static final Predicate<String> STANDARD_SOBJECTS_PREDICATE = Pattern.compile(".sfdx.tools.sobjects.standardObjects").asPredicate();
    /**
     * Used to constrain matching patterns to only custom SObject source artifacts
     */
    public static final Predicate<String> CUSTOM_SOBJECTS_PREDICATE = Pattern.compile(".sfdx.tools.sobjects.customObjects").asPredicate();
    /**
     * Used to constrain matching patterns to only ApexLibrary sobject source artifacts
     */
    public static final Predicate<String> STANDARD_APEX_LIBRARY_PREDICATE = Pattern
            .compile(".sfdx.tools." + Configuration.VERSION + ".StandardApexLibrary").asPredicate();
}

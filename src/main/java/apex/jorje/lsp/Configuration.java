/*
 * Holds shared constants: the index database file names, storage folder names, project and package
 * file names, typing output folders, the launcher port parameter and the version number. It also
 * holds one mutable flag.
 */
package apex.jorje.lsp;

public final class Configuration {
	public static final String INDEX_FILENAME = "apex.db";
	public static final String SYSTEM_DB_FILENAME = "apex-system.db";
	public static final Integer VERSION = 252;
	public static final String LAUNCHER_PORT_PARAM = "apex-lsp.port";
	public static final String SFDX_STORAGE_LOCATION = ".sfdx";
	public static final String TOOLS_STORAGE_LOCATION = "tools";
	public static final String STANDARD_APEX_LIBRARY = "StandardApexLibrary";
	public static final String INSTALLED_PACKAGES = "installed-packages";
	public static final String SFDX_PROJECT_FILE = "sfdx-project.json";
	public static final String INSTALLED_PACKAGE_FILE = "installed-package.json";
	public static final String SOBJECTS_DIR = "sobjects";
	public static final String CUSTOM_FAUX_CLASSES_DIR = "customObjects";
	public static final String STANDARD_FAUX_CLASSES_DIR = "standardObjects";
	/**
	 * The marker that separates the parts of a custom SObject name.
	 */
	public static final String SOBJECT_CUSTOM_SEPARATOR = "__";
	public static final String TYPINGS_STORAGE_LOCATION = "typings";
	public static final String TYPINGS_FOR_LWC_STORAGE_LOCATION = "lwc";
	public static final String TYPINGS_FOR_APEX_STORAGE_LOCATION = "apex";
	public static final String TYPINGS_FOR_SOBJECT_STORAGE_LOCATION = "sobjects";
	/**
	 * This is public, static and not final, so any code can change it, and every later reader sees
	 * the new value.
	 */
	public static boolean INITIALIZE_WITH_SYSTEM_DB = true;
}

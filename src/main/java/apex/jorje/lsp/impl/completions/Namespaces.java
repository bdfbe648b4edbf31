/*
 * A fixed, immutable list of namespace names that SystemNamespaceCompletionStrategy turns into
 * completion items and filters by a case-insensitive prefix.
 */
package apex.jorje.lsp.impl.completions;

import com.google.common.collect.ImmutableList;

public class Namespaces {
  /**
   * Entries keep their own casing. The consumer lowercases both the item label and the prefix
   * before comparing, so casing here does not change which entries match a typed prefix.
   */
  public static final ImmutableList<String> NAMESPACES =
      new ImmutableList.Builder<String>()
          .add("ApexPages")
          .add("AppLauncher")
          .add("Approval")
          .add("Auth")
          .add("Cache")
          .add("Canvas")
          .add("ChatterAnswers")
          .add("CommerceExtension")
          .add("CommerceOrders")
          .add("CommercePayments")
          .add("CommerceTax")
          .add("Compression")
          .add("ConnectApi")
          .add("Context")
          .add("Database")
          .add("Datacloud")
          .add("DataRetrieval")
          .add("DataSource")
          .add("DataWeave")
          .add("Dom")
          .add("EventBus")
          .add("ExternalService")
          .add("Flow")
          .add("FormulaEval")
          .add("Functions")
          .add("Invocable")
          .add("IsvPartners")
          .add("KbManagement")
          .add("LxScheduler")
          .add("Messaging")
          .add("Metadata")
          .add("PlaceQuote")
          .add("Pref_center")
          .add("Process")
          .add("QuickAction")
          .add("Reports")
          .add("RichMessaging")
          .add("Schema")
          .add("Search")
          .add("Sfc")
          .add("Sfdc_Checkout")
          .add("sfdc_enablement")
          .add("sfdc_surveys")
          .add("Site")
          .add("Slack")
          .add("Support")
          .add("System")
          .add("TerritoryMgmt")
          .add("TxnSecurity")
          .add("UserProvisioning")
          .add("VisualEditor")
          .add("Wave")
          .build();
}

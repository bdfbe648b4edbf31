trigger InvoiceTrigger on Invoice__c (before insert, before update) {
    for (Invoice__c invoice : Trigger.new) {
        invoice.Name = InvoiceNamer.label(invoice.Name, invoice.Amount__c);
    }
}

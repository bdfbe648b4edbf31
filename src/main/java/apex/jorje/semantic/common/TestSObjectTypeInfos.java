/*
 * Builds a fixed set of resolved sObject types, each pairing an Apex name and a bytecode name with
 * metadata that decides which DML operations it allows and whether it can be triggered or edited.
 * Two metadata shapes are shared: RECORD for full record DML and READ_ONLY for none, while User
 * and Lead get their own DML sets. Types named by a string also get the Id and Name fields from
 * TestFields.RECORD_FIELDS; the two built from internal types get no fields set here.
 */
package apex.jorje.semantic.common;

import apex.jorje.semantic.bcl.DmlOperation;
import apex.jorje.semantic.symbol.type.InternalTypeInfo;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.SObjectMetadata;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Built-in sObject types for when no workspace describes them. They are named like the internal
 * User entity, and User and AggregateResult take the internal types' names, so each is equivalent
 * to its internal counterpart. Fields are initialized top to bottom.
 */
public final class TestSObjectTypeInfos {
    /**
     * Declared before RECORD, which reads it during class initialization; moved below, RECORD
     * would be built from a null set.
     */
    private static final Set<DmlOperation> RECORD_DML = Sets.immutableEnumSet(DmlOperation.INSERT,
        DmlOperation.UPDATE, DmlOperation.UPSERT, DmlOperation.DELETE, DmlOperation.UNDELETE, DmlOperation.MERGE);

    /**
     * A record type that supports DML and triggers.
     */
    private static final SObjectMetadata RECORD = record(RECORD_DML);

    /**
     * A type that can only be read: query results, feeds, shared records.
     */
    private static final SObjectMetadata READ_ONLY = SObjectMetadata.builder()
        .setSupportedDml(ImmutableSet.of())
        .setTriggerable(false)
        .setEditable(false)
        .build();

    /**
     * Every type below reads RECORD or READ_ONLY, so both must stay declared above them.
     */
    public static final SObjectTypeInfo ACCOUNT = create("Account", RECORD);
    /**
     * Built from the internal type so its Apex and bytecode names match
     * InternalTypeInfos.SOBJECT_AGGREGATE_RESULT exactly; TestSymbolProvider returns this instance
     * for aggregate results.
     */
    public static final SObjectTypeInfo AGGREGATE_RESULT = create(InternalTypeInfos.SOBJECT_AGGREGATE_RESULT, READ_ONLY);
    /**
     * User allows only insert, update and upsert, with no delete, undelete or merge, yet stays
     * triggerable and editable.
     */
    public static final SObjectTypeInfo USER = create(InternalTypeInfos.SOBJECT_USER,
        record(Sets.immutableEnumSet(DmlOperation.INSERT, DmlOperation.UPDATE, DmlOperation.UPSERT)));
    public static final SObjectTypeInfo BUSINESS_HOURS = create("BusinessHours", READ_ONLY);
    public static final SObjectTypeInfo USER_PREFERENCE = create("UserPreference", READ_ONLY);
    public static final SObjectTypeInfo USER_PROFILE_FEED = create("UserProfileFeed", READ_ONLY);
    public static final SObjectTypeInfo OPPORTUNITY = create("Opportunity", RECORD);
    public static final SObjectTypeInfo CASE = create("Case", RECORD);
    public static final SObjectTypeInfo NAME = create("Name", READ_ONLY);
    public static final SObjectTypeInfo CONTACT = create("Contact", RECORD);
    public static final SObjectTypeInfo KNOWLEDGE_ARTICLE_VERSION = create("KnowledgeArticleVersion", READ_ONLY);
    /**
     * Lead takes DmlOperation.ALL rather than RECORD_DML.
     */
    public static final SObjectTypeInfo LEAD = create("Lead", record(DmlOperation.ALL));

    private TestSObjectTypeInfos() {
    }

    /**
     * Every record-shaped type is both triggerable and editable; only the DML set varies.
     */
    private static SObjectMetadata record(Set<DmlOperation> dml) {
        return SObjectMetadata.builder()
            .setSupportedDml(dml)
            .setTriggerable(true)
            .setEditable(true)
            .build();
    }

    /**
     * Copies both names from the internal type and sets no field table.
     */
    private static SObjectTypeInfo create(InternalTypeInfo internalType, SObjectMetadata metadata) {
        return SObjectTypeInfo.builder()
            .setApexName(internalType.getApexName())
            .setBytecodeName(internalType.getBytecodeName())
            .setMetadata(metadata)
            .buildResolved();
    }

    private static SObjectTypeInfo create(String name, SObjectMetadata metadata) {
        // Borrows the package path of the internal User bytecode name: everything up to and
        // including the last '/' is kept and the Apex name appended, so for a/b/User and Account
        // the result is a/b/Account. With no '/', lastIndexOf gives -1, the prefix is empty and
        // the name stands alone.
        String userName = InternalTypeInfos.SOBJECT_USER.getBytecodeName();
        return SObjectTypeInfo.builder()
            .setApexName(name)
            .setBytecodeName(userName.substring(0, userName.lastIndexOf('/') + 1) + name)
            .setMetadata(metadata)
            .setFields(TestFields.RECORD_FIELDS)
            .buildResolved();
    }
}

/*
 * Holds one data category filter as a value: a group identifier, an operator and the list of
 * categories it applies to. All three take part in equality, hashing and toString.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Identifier;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

/**
 * One filter of a {@code WITH DATA CATEGORY} clause, e.g. {@code Geography__c AT usa__c} or
 * {@code Product__c ABOVE_OR_BELOW (mobile__c, phone__c)}.
 */
public final class DataCategory {
    public final Identifier group;
    public final DataCategoryOperator op;
    public final List<Identifier> categories;

    public DataCategory(Identifier group, DataCategoryOperator op, List<Identifier> categories) {
        this.group = group;
        this.op = op;
        // The given list itself is kept, not a copy, so equality and the hash follow whatever that
        // list holds when they are called.
        this.categories = categories;
    }

    public static DataCategory _DataCategory(Identifier group, DataCategoryOperator op, List<Identifier> categories) {
        return new DataCategory(group, op, categories);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DataCategory)) {
            return false;
        }
        DataCategory that = (DataCategory) o;
        // List equality depends on order, so a filter over (mobile__c, phone__c) is not equal to
        // one over (phone__c, mobile__c). The operator is an enum, so it compares by identity.
        return Objects.equals(group, that.group)
            && Objects.equals(op, that.op)
            && Objects.equals(categories, that.categories);
    }

    @Override
    public int hashCode() {
        return Objects.hash(DataCategory.class, group, op, categories);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("group", group)
            .add("op", op)
            .add("categories", categories)
            .toString();
    }
}

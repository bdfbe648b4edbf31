/*
 * Keeps a type's fields in a LinkedHashMap keyed by the lower-cased name, so lookups ignore case
 * and all() keeps insertion order. add refuses a name already present in any case, and resolve
 * only sets the flag that later adds assert against.
 */
package apex.jorje.semantic.symbol.member.variable;

import apex.common.base.Result;
import apex.common.base.VoidResult;
import apex.jorje.services.I18nSupport;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A field table that refuses a second field with the same name, in any case.
 */
public class StandardFieldTable implements FieldTable {
    private final Map<String, FieldInfo> fields = new LinkedHashMap<>();
    private boolean resolved;

    @Override
    public Result<Void> add(FieldInfo field) {
        assert !resolved : "can't add fields after field table is resolved";
        // Locale.ROOT keeps lower-casing the same under any default locale; adding "Name" then
        // "NAME" maps both to "name", so the second gets the error result and the first stays in
        // the table.
        String key = field.getName().toLowerCase(Locale.ROOT);
        if (fields.containsKey(key)) {
            return VoidResult.error(I18nSupport.getLabel("field.already.exists", field.getName(), field.getDefiningType()));
        }
        fields.put(key, field);
        return VoidResult.of();
    }

    @Override
    public FieldInfo get(String name) {
        return fields.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public FieldTable resolve() {
        resolved = true;
        return this;
    }

    @Override
    public boolean isResolved() {
        return resolved;
    }

    @Override
    public Collection<FieldInfo> all() {
        return Collections.unmodifiableCollection(fields.values());
    }
}

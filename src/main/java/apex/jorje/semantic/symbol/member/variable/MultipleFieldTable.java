package apex.jorje.semantic.symbol.member.variable;

import apex.common.base.Result;
import apex.common.base.VoidResult;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A field table that keeps every field, even several with the same name, so that the declarations
 * themselves can report the duplicates at their own location. A lookup finds the first one.
 */
public class MultipleFieldTable implements FieldTable {
    private final ListMultimap<String, FieldInfo> fields = LinkedListMultimap.create();
    private boolean resolved;

    @Override
    public Result<Void> add(FieldInfo field) {
        // Asserts run only with -ea. Without it, a late add still goes in.
        assert !resolved : "can't add fields after field table is resolved";
        // A linked multimap keeps insertion order across keys, so all() lists every field as
        // added, duplicates included.
        fields.put(field.getName().toLowerCase(Locale.ROOT), field);
        return VoidResult.of();
    }

    @Override
    public FieldInfo get(String name) {
        List<FieldInfo> matches = fields.get(name.toLowerCase(Locale.ROOT));
        // The earliest-added field with that name wins, matching a single-field table where the
        // first add is kept.
        return matches.isEmpty() ? null : matches.get(0);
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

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
 * The locals declared directly in one block or method, in declaration order, found by name
 * regardless of case.
 */
public class LocalVariableScope {
    private final Map<String, LocalInfo> locals = new LinkedHashMap<>();

    /** Refuses a second local with the same name in this scope. */
    public Result<Void> add(LocalInfo local) {
        // Root locale keeps the key independent of the default locale. Foo and FOO both map to foo
        // and so clash.
        String key = local.getName().toLowerCase(Locale.ROOT);
        if (locals.containsKey(key)) {
            // The first declaration stays in the map and the second is not stored.
            return VoidResult.error(I18nSupport.getLabel("variable.already.exists", local.getName()));
        }
        locals.put(key, local);
        return VoidResult.of();
    }

    /** The local with that name, ignoring case, or null. */
    public LocalInfo get(String name) {
        // The name must not be null.
        return locals.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<LocalInfo> all() {
        return Collections.unmodifiableCollection(locals.values());
    }
}

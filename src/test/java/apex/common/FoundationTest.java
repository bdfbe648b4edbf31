/*
 * Checks small shared helpers through their results: a memoizing initializer that runs its
 * function once and then ignores its input, the case-insensitive map, set and hash helpers, null
 * handling in equalsIgnoreCase, and dropping the last element of a list.
 */
package apex.common;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.common.base.MoreStrings;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.MoreLists;
import com.google.common.collect.MoreMaps;
import com.google.common.collect.MoreSets;
import org.testng.annotations.Test;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.sameInstance;

public class FoundationTest {

    @Test
    public void memoizeKeepsTheFirstValueWhateverTheInput() {
        // Counts how often the wrapped function runs, so the test can show that the second get did
        // not run it again.
        AtomicInteger calls = new AtomicInteger();
        Initializer<String, String> memo = Initializers.memoize(input -> {
            calls.incrementAndGet();
            return "table of " + input;
        });

        assertThat(memo.get("Account"), is("table of Account"));
        // A different input still gives the first result, so the memo holds one value: whatever
        // input comes first fixes it.
        assertThat(memo.get("Contact"), is("table of Account"));
        assertThat(calls.get(), is(1));
        // Memoizing an initializer that is already memoized is expected to return that same
        // instance, not a second wrapper.
        assertThat(Initializers.memoize(memo), sameInstance(memo));
    }

    @Test
    public void namesIgnoreCase() {
        Map<String, Integer> methods = MoreMaps.newCaseInsensitiveMap();
        methods.put("getName", 1);
        assertThat(methods.get("GETNAME"), is(1));
        assertThat(MoreMaps.<Object>toImmutableCaseInsensitiveMap(ImmutableMap.of("Account", 2)).get("account"), is(2));
        assertThat(MoreSets.toImmutableCaseInsensitiveSet(ImmutableSet.of("Foo")).contains("fOO"), is(true));
        // Names that differ only in case must hash alike, or they could not be found together
        // under the case-insensitive equality.
        assertThat(MoreStrings.lowerCaseHashCode("GetName"), is(MoreStrings.lowerCaseHashCode("getname")));
        assertThat(MoreStrings.equalsIgnoreCase(null, null), is(true));
        assertThat(MoreStrings.equalsIgnoreCase("a", null), is(false));
    }

    @Test
    public void removeLastDropsTheInnermostName() {
        assertThat(MoreLists.removeLast(MoreLists.asImmutableList("Outer", "Inner")), contains("Outer"));
        // An empty list gives an empty list instead of reaching subList(0, -1).
        assertThat(MoreLists.removeLast(MoreLists.asImmutableList()).isEmpty(), is(true));
    }
}

package apex.jorje.semantic.matchers;

import apex.jorje.services.exception.CompilationException;

import org.hamcrest.FeatureMatcher;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Hamcrest matchers on compile errors, comparing their message text without the location.
 */
public final class ErrorMatchers {
    private ErrorMatchers() {
    }

    /**
     * Matches a list holding exactly one error per message, in the same order.
     */
    public static Matcher<? super List<CompilationException>> containsErrors(List<String> messages) {
        List<Matcher<? super CompilationException>> matchers = messages.stream()
            .map(ErrorMatchers::hasMessage)
            .collect(Collectors.toList());
        // Same size and order are required, so an empty message list matches only an empty error
        // list.
        return Matchers.contains(matchers);
    }

    private static Matcher<CompilationException> hasMessage(String message) {
        return new FeatureMatcher<CompilationException, String>(Matchers.equalTo(message), "error message", "message") {
            @Override
            protected String featureValueOf(CompilationException actual) {
                // Only the text from getError() is compared, so locations never affect a match.
                return actual.getError();
            }
        };
    }
}

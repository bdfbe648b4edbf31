/*
 * Holds a location and a message for an unchecked compilation error; subclasses supply the message
 * text and may attach a cause.
 */
package apex.jorje.services.exception;

import apex.jorje.data.Location;

import java.util.Objects;

/**
 * An error in the compiled source, at a location. Errors are compared by value: class, location
 * and message.
 */
public class CompilationException extends RuntimeException {
    private final Location loc;
    private final String error;

    protected CompilationException(Location loc, String error) {
        this(loc, error, null);
    }

    protected CompilationException(Location loc, String error, Throwable cause) {
        super(error, cause);
        this.loc = loc;
        this.error = error;
    }

    public Location getLoc() {
        return loc;
    }

    public String getError() {
        return error;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison keeps equality symmetric, so instances of two different
        // subclasses never compare equal.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        CompilationException that = (CompilationException) o;
        // The cause and stack trace are ignored here.
        return Objects.equals(loc, that.loc) && Objects.equals(error, that.error);
    }

    @Override
    public int hashCode() {
        // The class is hashed too, to match the class check in equals.
        return Objects.hash(getClass(), loc, error);
    }

    @Override
    public String toString() {
        // The result is the simple class name, then the message, then " at " and the location's
        // text.
        return getClass().getSimpleName() + ": " + error + " at " + loc;
    }
}

/*
 * Models the two forms of a package version reference as a closed sum type: a major and minor
 * pair, or the version of the running request. Consumers take a value apart either with match,
 * which returns a result, or with _switch, which only runs side effects; each variant calls the
 * _case overload for its own class.
 */
package apex.jorje.data.ast;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * The version named by a package version expression: {@code Package.Version.Request} or
 * {@code Package.Version.<major>.<minor>}.
 */
public abstract class VersionRef {
    /**
     * Package-private, so only this package can add a variant, which keeps the set that MatchBlock
     * and SwitchBlock must cover in one place.
     */
    VersionRef() {}

    public static VersionRef _StructuredVersion(int major, int minor) {
        return new StructuredVersion(major, minor);
    }

    public static VersionRef _RequestVersion() {
        return new RequestVersion();
    }

    public abstract <R> R match(MatchBlock<R> b);

    public abstract void _switch(SwitchBlock b);

    public interface MatchBlock<R> {
        R _case(StructuredVersion x);

        R _case(RequestVersion x);
    }

    public interface SwitchBlock {
        void _case(StructuredVersion x);

        void _case(RequestVersion x);
    }

    /**
     * {@code Package.Version.1.2}: a major and a minor number.
     */
    public static final class StructuredVersion extends VersionRef {
        public final int major;
        public final int minor;

        public StructuredVersion(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public void _switch(SwitchBlock b) {
            b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof StructuredVersion)) {
                return false;
            }
            StructuredVersion that = (StructuredVersion) o;
            // Compares the numbers with ==, so StructuredVersion(1, 2) equals only another (1, 2)
            // and differs from (1, 20).
            return major == that.major
                && minor == that.minor;
        }

        @Override
        public int hashCode() {
            return Objects.hash(StructuredVersion.class, major, minor);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("major", major).add("minor", minor).toString();
        }
    }

    /**
     * {@code Package.Version.Request}: the version of the running request.
     */
    public static final class RequestVersion extends VersionRef {
        public RequestVersion() {}

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public void _switch(SwitchBlock b) {
            b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Carries no data, so any two RequestVersion instances are equal and share one hash.
            return o instanceof RequestVersion;
        }

        @Override
        public int hashCode() {
            return Objects.hash(RequestVersion.class);
        }

        @Override
        public String toString() {
            // With no fields added the output is just the class name with empty braces,
            // RequestVersion{}.
            return MoreObjects.toStringHelper(this).toString();
        }
    }
}

/*
 * Gson data holder for an SFDX project file, made of package directories, namespace and login URL,
 * with value equality over all three fields so two parsed projects compare equal when their
 * contents match.
 */
package apex.jorje.lsp.impl.index;

import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class SfdxProjectPOJO {
    /**
     * Each entry pairs a directory path with its optional default flag; equality here relies on
     * the collection's own equals.
     */
    public Collection<PackageDirectoriesPOJO> packageDirectories; //NOPMD
    public String namespace;
    String sfdcLoginUrl;

    /**
     * The no-argument constructor lets Gson create the object before it fills in the fields.
     */
    SfdxProjectPOJO() {} //NOPMD

    @Override
    public int hashCode() {
        return Objects.hashCode(packageDirectories, namespace, sfdcLoginUrl);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SfdxProjectPOJO that = (SfdxProjectPOJO) o;
        return Objects.equal(packageDirectories, that.packageDirectories) &&
                Objects.equal(namespace, that.namespace) &&
                Objects.equal(sfdcLoginUrl, that.sfdcLoginUrl);
    }

    public static final class PackageDirectoriesPOJO {
        public String path;
        /**
         * Bound to the JSON key "default", which is a Java keyword and cannot be a field name; it
         * is a Boolean rather than a boolean, so a missing key stays null.
         */
        @SerializedName("default")
        public Boolean isDefault;

        PackageDirectoriesPOJO() {} //NOPMD

        PackageDirectoriesPOJO(String path, Boolean isDefault) {
            this.path = path;
            this.isDefault = isDefault;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(path, isDefault);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PackageDirectoriesPOJO that = (PackageDirectoriesPOJO) o;
            return Objects.equal(path, that.path) &&
                    Objects.equal(isDefault, that.isDefault);
        }
    }
}

package apex.jorje.semantic.symbol.member;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Read-only view shared by every named member of a type: methods, fields, properties and locals.
 */
public interface Member {

    String getName();

    TypeInfo getDefiningType();

    Type getMemberType();

    Location getLoc();

    ModifierGroup getModifiers();

    /**
     * The kind of a member, with the label messages use for it.
     */
    enum Type {
        /**
         * Each label goes into error messages, so renaming one changes the message text.
         */
        LOCAL("local variable"),
        FIELD("field"),
        PROPERTY("property"),
        DYNAMIC("dynamic field"),
        METHOD("method");

        private final String nameForMessage;

        Type(String nameForMessage) {
            this.nameForMessage = nameForMessage;
        }

        public String getNameForMessage() {
            return nameForMessage;
        }
    }
}

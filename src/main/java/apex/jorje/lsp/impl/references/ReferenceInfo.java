package apex.jorje.lsp.impl.references;

import apex.jorje.data.Location;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.TypeInfo;

import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * One usage site found while indexing a code unit: the referenced type or member, and where it
 * is written.
 */
public final class ReferenceInfo {
    /**
     * Exactly one side is set, chosen by the constructor used.
     */
    private final Either<TypeInfo, Member> typeOrMember;
    private final Location location;

    public ReferenceInfo(TypeInfo type, Location location) {
        this.typeOrMember = Either.forLeft(type);
        this.location = location;
    }

    public ReferenceInfo(Member member, Location location) {
        this.typeOrMember = Either.forRight(member);
        this.location = location;
    }

    /**
     * The left side holds a type, the right side a field, method or variable.
     */
    public Either<TypeInfo, Member> getTypeOrMember() {
        return typeOrMember;
    }

    public Location getLocation() {
        return location;
    }
}

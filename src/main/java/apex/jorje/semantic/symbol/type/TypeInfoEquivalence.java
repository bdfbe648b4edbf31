/*
 * Decides whether two TypeInfo values denote the same type, so distinct instances describing one
 * type can be matched and used as keys through Guava equivalence wrappers. The two-argument
 * isEquivalent is the core: it rejects mixed resolved and unresolved types, sorts both sides into
 * kinds, and picks a comparison for each pair of kinds. Depending on the pair, that comparison
 * uses the bytecode name, the Apex name, Java class assignability, or the root type plus type
 * arguments. The list overloads and the version-aware overload build on it, and the Equivalence
 * overrides send Guava calls into it with the arguments swapped.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.common.SfdcCalled;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.SObjectTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.services.Version;

import com.google.common.base.Equivalence;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.MoreLists;
import com.google.common.collect.MoreSets;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Equivalence over TypeInfo that compares types by their names rather than by
 * instance, so that two different TypeInfo instances describing the same type
 * are treated as equivalent. Hashing is based on the bytecode name.
 *
 * @see TypeInfo
 * @see Equivalence
 */
public class TypeInfoEquivalence extends Equivalence<TypeInfo> {

	/**
	 * Lists match only when they have equal length and each pair at the same index passes the
	 * two-argument check, so order matters and two empty lists match.
	 */
	public static boolean isEquivalent(List<TypeInfo> one, List<TypeInfo> other) {
		if (one.size() != other.size()) {
			return false;
		}

		int s = one.size();
		for (int i = 0; i < s; i++) {
			if (!isEquivalent(one.get(i), other.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each step adds 31 times the running value plus the element's wrapper hash to the running
	 * value, which starts at 1; an empty list hashes to 1, and one element with wrapper hash 5
	 * gives 1 + 31 + 5 = 37.
	 */
	public static int doHash(List<TypeInfo> t) {
		int result = 1;
		for (int i = 0, s = t.size(); i < s; i++) {
			final TypeInfo e = t.get(i);
			result += 31 * result + e.getEquivalenceWrapper().hashCode();
		}
		return result;
	}

	private static boolean equivalentSObjectBytecodeNames(SObjectTypeInfo one, SObjectTypeInfo other) {
		return Objects.equals(one.getSubEntityBytecodeNameForCreation(), other.getSubEntityBytecodeNameForCreation());
	}

	private static boolean equivalentBytecodeName(TypeInfo one, TypeInfo other) {
		// If either of these are inner types of triggers, compare the apex
		// names instead of the bytecode names.
		if (!TypeInfoUtil.isInnerTypeOfTrigger(one) && !TypeInfoUtil.isInnerTypeOfTrigger(other)) {
			return Objects.equals(one.getBytecodeName(), other.getBytecodeName());
		}
		return Objects.equals(one.getApexName(), other.getApexName());
	}

	private static boolean equivalentApexName(TypeInfo one, TypeInfo other) {
		return Objects.equals(one.getApexName(), other.getApexName());
	}

	/**
	 * A wrapper with a known Java class matches by assignability, so a wrapper around a supertype
	 * accepts a Java type for any subtype; without a Java class the check falls back to comparing
	 * names.
	 */
	private static Boolean isStandardTypeEquivalentToJavaType(TypeInfo one, JavaTypeInfo other) {
		if (one instanceof WrapperTypeInfo) {
			Class<?> clazz = ((WrapperTypeInfo) one).getJavaType();
			if (clazz != null) {
				Class<?> oClass = other.getJavaType();
				return clazz.isAssignableFrom(oClass);
			}
		}

		return equivalentBytecodeName(one, other);
	}

	/**
	 * Each type becomes its equivalence wrapper before entering an immutable set, so inputs whose
	 * wrappers compare equal collapse into one entry.
	 */
	@SfdcCalled
	public static Set<Equivalence.Wrapper<TypeInfo>> wrapAll(Set<TypeInfo> types) {
		return types.stream()
				.map(TypeInfo::getEquivalenceWrapper)
				.collect(MoreSets.toImmutableSet());
	}

	/**
	 * The empty case returns an empty list without building a stream. The cast to T is unchecked,
	 * so an element of another class fails only where the caller uses it; the list keeps the
	 * collection's iteration order.
	 */
	public static <T extends TypeInfo> List<T> unwrapAll(Collection<Equivalence.Wrapper<TypeInfo>> types) {
		if (types.isEmpty()) {
			return ImmutableList.of();
		}
		return types.stream()
				.map(e -> (T) e.get())
				.collect(MoreLists.toImmutableList(types.size()));
	}

	@SuppressWarnings("null")
	public static boolean isEquivalent(Version version, TypeInfo type, TypeInfo other) {
		if (isEquivalent(type, other)) {
			return true;
		}

		// Before V160, types with the same number of type arguments are compared argument by
		// argument under this same version rule. After that, two inner types match by code unit
		// name ignoring case, and any other pair matches by the strict check on their root types.
		// Once this branch is entered its result is final, so the flow interview rule below is
		// never reached for such pairs.
		if (version.isLessThan(Version.V160) &&
				type.getTypeArguments().size() == other.getTypeArguments().size()) {
			final int s = type.getTypeArguments().size();
			for (int i = 0; i < s; i++) {
				boolean isTypeArgumentEquivalent = isEquivalent(version, type.getTypeArguments().get(i),
						other.getTypeArguments().get(i));
				if (!isTypeArgumentEquivalent) {
					return false;
				}
			}

			if (TypeInfoUtil.isInnerType(type) && TypeInfoUtil.isInnerType(other)) {
				return type.getCodeUnitDetails().getName().equalsIgnoreCase(other.getCodeUnitDetails().getName());
			}

			final TypeInfo i1 = GenericTypeInfoUtil.getRootType(type);
			final TypeInfo i2 = GenericTypeInfoUtil.getRootType(other);
			return isEquivalent(i1, i2);
		}

		// Before V210, any two flow interview types are interchangeable whatever their names.
		if (version.isLessThan(Version.V210) && type.getBasicType() == BasicType.FLOW_INTERVIEW &&
				other.getBasicType() == BasicType.FLOW_INTERVIEW) {
			return true;
		}

		return false;
	}

	/**
	 * Checks whether the two types are equivalent, based on the kinds of both
	 * types. The check is not required to be symmetric.
	 */
	public static boolean isEquivalent(TypeInfo one, TypeInfo other) {
		if (one == other) {
			// if identity conversion (references equal)
			return true;
		}

		if (one.isResolved() != other.isResolved()) {
			// cannot convert between resolved/unresolved types
			return false;
		}

		final TypeInfoType oneType = TypeInfoType.fromTypeInfo(one);
		final TypeInfoType otherType = TypeInfoType.fromTypeInfo(other);
		switch (oneType) {
		case STANDARD:
			switch (otherType) {
			case INTERNAL:
				return equivalentBytecodeName(one, other);
			case STANDARD:
				return equivalentBytecodeName(one, other);
			case JAVA:
				return isStandardTypeEquivalentToJavaType(one, (JavaTypeInfo) other);
			default:
				return false;
			}

		case INTERNAL:
			switch (otherType) {
			case INTERNAL:
				return equivalentBytecodeName(one, other);
			// An internal type against a standard one compares root types and type arguments,
			// whereas a standard type against an internal one compares names alone, which is one
			// way the check is not symmetric.
			case STANDARD:
			case GENERIC: {
				// compare the root types and the type arguments
				final TypeInfo oneRoot = GenericTypeInfoUtil.getRootType(one);
				final TypeInfo otherRoot = GenericTypeInfoUtil.getRootType(other);
				return equivalentBytecodeName(oneRoot, otherRoot) &&
						isEquivalent(one.getTypeArguments(), other.getTypeArguments());
			}
			case JAVA:
				return equivalentBytecodeName(one, other);
			case SOBJECT:
				return equivalentBytecodeName(one, other);
			default:
				return false;
			}
		case JAVA:
			switch (otherType) {
			case SCALAR:
				return equivalentBytecodeName(one, other);
			case JAVA:
				return equivalentBytecodeName(one, other);
			case SOBJECT:
				return equivalentBytecodeName(one, other);
			case STANDARD:
				// The arguments are swapped so that the standard side is the one inspected for a
				// wrapped Java class.
				return isStandardTypeEquivalentToJavaType(other, (JavaTypeInfo) one);
			case INTERNAL:
				return equivalentBytecodeName(one, other);
			default:
				return false;
			}
		case SCALAR:
			switch (otherType) {
			case JAVA:
				return equivalentBytecodeName(one, other);
			case SCALAR:
				return equivalentBytecodeName(one, other);
			default:
				return false;
			}
		case MODIFIER:
			switch (otherType) {
			case MODIFIER:
				// name should equal itself
				return equivalentApexName(one, other);
			default:
				return false;
			}
		case GENERIC:
			switch (otherType) {
			case INTERNAL:
			case GENERIC: {
				// compare the root types and the type arguments
				final TypeInfo oneRoot = GenericTypeInfoUtil.getRootType(one);
				final TypeInfo otherRoot = GenericTypeInfoUtil.getRootType(other);
				return equivalentBytecodeName(oneRoot, otherRoot) &&
						isEquivalent(one.getTypeArguments(), other.getTypeArguments());
			}
			default:
				return false;
			}
		case SOBJECT:
			switch (otherType) {
			case INTERNAL:
				return equivalentBytecodeName(one, other);
			case SOBJECT:
				// Both sides are first resolved to their SObjectTypeInfo and then matched by the
				// sub-entity bytecode name used for creation.
				return equivalentSObjectBytecodeNames(SObjectTypeInfoUtil.getSObjectTypeInfoFromType(one),
						SObjectTypeInfoUtil.getSObjectTypeInfoFromType(other));
			default:
				return false;
			}
		case ARGUMENT:
			switch (otherType) {
			case ARGUMENT:
				return equivalentApexName(one, other);
			default:
				return false;
			}
		case VF:
			switch (otherType) {
			case VF:
				return equivalentBytecodeName(one, other);
			default:
				return false;
			}
		case FLOW:
			switch (otherType) {
			case FLOW:
				return equivalentBytecodeName(one, other);
			default:
				return false;
			}
		}
		return false;
	}

	/**
	 * Guava's equivalent(a, b) reaches this only for distinct non-null references and evaluates
	 * isEquivalent(b, a); since the check is not symmetric, this order matters for pairs such as
	 * standard and internal types.
	 */
	@Override
	protected boolean doEquivalent(TypeInfo one, TypeInfo other) {
		return isEquivalent(other, one);
	}

	/**
	 * Guava hashes null as 0 without calling this, so only non-null types arrive here.
	 */
	@Override
	protected int doHash(TypeInfo t) {
		return t.getBytecodeName().hashCode();
	}

	@Override
	public String toString() {
		return "eq";
	}
}

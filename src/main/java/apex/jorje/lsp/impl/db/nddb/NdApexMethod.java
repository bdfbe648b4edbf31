/*
 * Stores a method or constructor in Nd. Each record is owned by its defining type, keyed by name
 * in the index's method list, linked to its return type id, and owns a list of parameter records.
 * Constructor and test status share one flag byte, and the source location is kept as four ints
 * that getLocation rebuilds. The name must be written before setIsTest, which copies the current
 * name into the test-methods key.
 */
package apex.jorje.lsp.impl.db.nddb;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.lsp.api.db.interfaces.IApexMethod;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.impl.utils.OptionalIString;

import java.util.List;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.field.FieldByte;
import org.eclipse.jdt.internal.core.nd.field.FieldInt;
import org.eclipse.jdt.internal.core.nd.field.FieldManyToOne;
import org.eclipse.jdt.internal.core.nd.field.FieldOneToMany;
import org.eclipse.jdt.internal.core.nd.field.FieldSearchKey;
import org.eclipse.jdt.internal.core.nd.field.FieldString;
import org.eclipse.jdt.internal.core.nd.field.StructDef;

/**
 * A method or constructor of an indexed type. Test methods also carry a key in the index's list of
 * test methods.
 */
public class NdApexMethod extends NdApexTreeNode implements IApexMethod {

    public static final StructDef<NdApexMethod> type = StructDef.create(NdApexMethod.class, NdApexTreeNode.type);

    public static final FieldManyToOne<NdApexType> DEFINING_TYPE = FieldManyToOne.createOwner(type, NdApexType.METHODS);
    /**
     * A search key that places the method in the index's METHODS list under its name, so methods
     * can be looked up by name.
     */
    public static final FieldSearchKey<NdApexIndex> METHOD_NAME = FieldSearchKey.create(type, NdApexIndex.METHODS);
    /**
     * A second search key, written only by setIsTest, so only test methods appear in the index's
     * test list.
     */
    public static final FieldSearchKey<NdApexIndex> TEST_METHOD = FieldSearchKey.create(type, NdApexIndex.TEST_METHODS);
    /**
     * Parameters link back through their OWNER field; this list is what getParameters returns.
     */
    public static final FieldOneToMany<NdApexMethodParameter> PARAMETERS = FieldOneToMany.create(type, NdApexMethodParameter.OWNER);
    public static final FieldManyToOne<NdApexTypeId> RETURN_TYPE = FieldManyToOne.create(type, NdApexTypeId.USED_AS_RETURN_TYPE);
    private static final FieldString MODIFIERS = type.addString();
    /**
     * One byte holds both flags defined below.
     */
    private static final FieldByte FLAGS = type.addByte();
    private static final FieldInt LINE = type.addInt();
    private static final FieldInt COLUMN = type.addInt();
    private static final FieldInt START_INDEX = type.addInt();
    private static final FieldInt END_INDEX = type.addInt();

    /**
     * Bit values within FLAGS; e.g., a constructor marked as a test stores 0x03.
     */
    private static final int FLG_CONSTRUCTOR = 0x01;
    private static final int FLG_TEST = 0x02;

    static {
        type.done();
    }

    public NdApexMethod(Nd nd, long address) {
        super(nd, address);
    }

    /**
     * A null location is stored as zeros.
     */
    public NdApexMethod(NdApexType definingType, Location loc) {
        // Allocated in the defining type's database, so the owner link below stays inside one Nd.
        super(definingType.getNd());
        DEFINING_TYPE.put(getNd(), this.address, definingType);
        if (loc != null) {
            LINE.put(getNd(), this.address, loc.getLine());
            COLUMN.put(getNd(), this.address, loc.getColumn());
            START_INDEX.put(getNd(), this.address, loc.getStartIndex());
            END_INDEX.put(getNd(), this.address, loc.getEndIndex());
        }
    }

    @Override
    public String getMethodName() {
        return OptionalIString.get(METHOD_NAME.get(getNd(), this.address));
    }

    @Override
    public void setMethodName(String methodName) {
        // A null name is stored and keyed as "".
        METHOD_NAME.put(getNd(), this.address, methodName == null ? "" : methodName);
    }

    @Override
    public String getModifiers() {
        return OptionalIString.get(MODIFIERS.get(getNd(), this.address));
    }

    @Override
    public void setModifiers(String modifiers) {
        MODIFIERS.put(getNd(), this.address, modifiers == null ? "" : modifiers);
    }

    @Override
    public boolean isConstructor() {
        // Tests only the constructor bit; the test bit does not affect the result.
        return (FLAGS.get(getNd(), this.address) & FLG_CONSTRUCTOR) != 0;
    }

    @Override
    public void setIsConstructor() {
        setFlag(FLG_CONSTRUCTOR);
    }

    /**
     * Keys the method by its name in the index's test methods; the name must be set first.
     */
    @Override
    public void setIsTest() {
        setFlag(FLG_TEST);
        // Copies the name at call time; a later setMethodName updates METHOD_NAME only, not this
        // test key.
        TEST_METHOD.put(getNd(), this.address, getMethodName());
    }

    @Override
    public NdApexTypeId getReturnType() {
        return RETURN_TYPE.get(getNd(), this.address);
    }

    @Override
    public void setReturnType(IApexTypeId returnType) {
        // The cast requires an NdApexTypeId; any other IApexTypeId implementation throws
        // ClassCastException.
        RETURN_TYPE.put(getNd(), this.address, (NdApexTypeId) returnType);
    }

    @Override
    public List<NdApexMethodParameter> getParameters() {
        return PARAMETERS.asList(getNd(), this.address);
    }

    @Override
    public NdApexType getDefiningType() {
        return DEFINING_TYPE.get(getNd(), this.address);
    }

    @Override
    public Location getLocation() {
        // Locations.loc takes start, end, line, column, which is not the order in which the fields
        // are declared.
        return Locations.loc(START_INDEX.get(getNd(), this.address), END_INDEX.get(getNd(), this.address),
                LINE.get(getNd(), this.address), COLUMN.get(getNd(), this.address));
    }

    private void setFlag(int flag) {
        // Only ORs bits in; nothing here clears a flag, so a method once marked as a constructor
        // or test stays marked.
        FLAGS.put(getNd(), this.address, (byte) (FLAGS.get(getNd(), this.address) | flag));
    }
}

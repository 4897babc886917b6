/*
 * Null-object IProps: every debug lookup returns null, zero or false, writes and resets do
 * nothing, and getProps hands out one shared NullOccProps.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class NullProps implements IProps {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared by every NullProps, since the null occupant props hold no state.
	 */
	public static final NullOccProps OCC_INSTANCE = new NullOccProps();

	@Override
	public boolean isNull() {return true;}

	@Override
	public IOccDbgProps getProps(Occupant occ) {
		// Always the shared null occupant-prop instance
		return OCC_INSTANCE;
	}

	@Override
	public Boolean getDbgBool(Occupant occ, String name) {return null;}

	/**
	 * The primitive return forces 0 here, where the boxed getters return null.
	 */
	@Override
	public double getDbgDouble(Occupant occ, String name) {return 0;}

	@Override
	public Integer getDbgInt(Occupant occ, String name) {return null;}
	
	/**
	 * Ignores missingVal and returns 0 for any name.
	 */
	@Override
	public int getDbgInt(Occupant occ, String name, int missingVal) {return 0;}

	@Override
	public Point3d getDbgP3D(Occupant occ, String name) {return null;}

	@Override
	public Vector3d getDbgV3D(Occupant occ, String name) {return null;}

	@Override
	public Serializable getDbgObj(Occupant occ, String name) {return null;}

	@Override
	public boolean isDbgDefined(Occupant occ, String name) {return false;}

	@Override
	public void resetDbg(Occupant occ) {}

	@Override
	public void setDbg(Occupant occ, String name, Serializable value) {}

	/**
	 * valueFunc is never called.
	 */
	@Override
	public void setDbgFunc(Occupant occ, String name,
			Supplier<Serializable> valueFunc) {
	}

}

/*
 * Declares a store of debug values for each occupant, keyed by string. It has typed getters for
 * the kinds of value the steering records, and a way to set a value lazily through a supplier.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Debug properties of occupants: values the steering records per occupant by key so that the
 * debug views can show them.
 */
public interface IProps extends Serializable {
	/** True if this keeps nothing */
	boolean isNull();
	/** The debug properties of one occupant */
	IOccDbgProps getProps(Occupant occ);
	void setDbg(Occupant occ, String key, Serializable value);
	/** Sets the value the function supplies */
	void setDbgFunc(Occupant occ, String key, Supplier<Serializable> fn);
	boolean isDbgDefined(Occupant occ, String key);
	Vector3d getDbgV3D(Occupant occ, String key);
	Point3d getDbgP3D(Occupant occ, String key);
	double getDbgDouble(Occupant occ, String key);
	/**
	 * Boxed, unlike the overload that takes a default.
	 */
	Integer getDbgInt(Occupant occ, String key);
	/** The integer value, or def if there is none */
	int getDbgInt(Occupant occ, String key, int def);
	Boolean getDbgBool(Occupant occ, String key);
	Serializable getDbgObj(Occupant occ, String key);
	/** Removes all debug values of the occupant */
	void resetDbg(Occupant occ);
}

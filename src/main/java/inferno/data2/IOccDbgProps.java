/*
 * Extends IPropertySet with a null-object check and with setting a typed Prop from a Supplier.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import thunderheadeng.util.IPropertySet;

public interface IOccDbgProps extends IPropertySet {
	
	boolean isNull();
	
	<T extends Serializable> void setFromFunc(Prop<T> prop, Supplier<T> valFn);
}

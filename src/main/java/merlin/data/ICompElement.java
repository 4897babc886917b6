package merlin.data;

import java.util.Optional;
import java.util.Set;

import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;
import merlin.data.property.PropertyDefs$ScenarioProps;
import merlin.util.MerlinUtil;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Nullable;

/**
 * Represents an entity with which one can modify certain properties which can be introspected and defaulted in a
 * composite.
 */
public interface ICompElement extends IMerlinObj, INamed {

	// markers returned by getProperty for non-uniform or unsupported values
	Object NON_UNIFORM = new Object();
	Object NOT_SUPPORTED = new Object();

	/**
	 * only include this object's local properties in the returned sets<br>
	 */
	public static final int OPT_LOCAL_ONLY = 0x0001;
	/**
	 * for props that take container arguments, include the intersection of the allowed values of the underlying types,
	 * rather than the union (default).
	 */
	public static final int OPT_INTERSECTION = 0x0002;

	/**
	 * In composite elements, there are 3 types of properties: local-only, wrapper, and defaulting. For local-only and
	 * wrapper, this method returns (a copy of) the whole set. For defaulting properties, it returns the union (or
	 * intersection) of all the descendent local property values.
	 */
	Set<Object> getPropTypes(int flags);

	/** This instance's local properties */
	PropertyDefs<? extends ICompElement> getAllLocalProperties();

	default boolean isSupportedLocally(Object type) {
		return getAllLocalProperties().contains(type);
	}

	default <T> boolean isWrapperProp(Object propType) {
		return getAllLocalProperties().isWrapperProp(propType);
	}

	/**
	 * set the local property, if supported
	 */
	<T> void setProperty(Object type, T value);

	/**
	 * get the property from the local declaration, if supported
	 *
	 * @return the value, or {@link #NON_UNIFORM} / {@link #NOT_SUPPORTED}
	 */
	Object getProperty(Object type);

	default <T> T getSupportedValue(IPropertySet.Prop<T> type) {
		// Unsupported and non-uniform both fall back to the value held by Nullable.getNull(), so
		// callers cannot tell either apart from a stored value equal to it.
		return getNullableProp(type).orElse(Nullable.getNull()).val;
	}

	/**
	 * get the property with possible wrapper/defaulting handling
	 *
	 * @return the value, or empty if unsupported/non-uniform
	 */
	default <T> Optional<T> getProp(IPropertySet.Prop<T> type) {
		Object o = getProperty(type);
		// The markers are compared by identity. A stored null also yields empty here, so a null
		// value looks the same as an unsupported one.
		return (o == NON_UNIFORM) || (o == NOT_SUPPORTED) ? Optional.empty() : Optional.ofNullable((T) o);
	}

	/**
	 * get the property with possible wrapper/defaulting handling
	 *
	 * @return the wrapped value, or empty if unsupported/non-uniform
	 */
	default <T> Optional<Nullable<T>> getNullableProp(IPropertySet.Prop<T> type) {
		Object o = getProperty(type);
		// Wrapping in Nullable keeps a supported null value distinguishable from the unsupported
		// and non-uniform markers, unlike getProp.
		return (o == NON_UNIFORM) || (o == NOT_SUPPORTED) ? Optional.empty() : Optional.of(Nullable.of((T) o));
	}

	/**
	 * set the property with possible wrapper/defaulting handling
	 */
	default <T> void setProp(IPropertySet.Prop<T> type, T value) {
		setProperty(type, value);
	}

	@Override
	default boolean isSetNameSupported() {
		// Renaming is offered only for elements that MerlinUtil.isNonRoot accepts.
		return MerlinUtil.isNonRoot(this);
	}

	default boolean getScenariosSupported() {
		return true;
	}

	default Set<IDisplayProp<?>> getSupportedScenarioProps(PropertyDefs$ScenarioProps p) {
		// Overriding getScenariosSupported to false hides scenario props even when the local
		// definitions declare some.
		if (!getScenariosSupported()) {
			return Set.of();
		}
		return getAllLocalProperties().getScenarioProps(p);
	}

	default void notifyProxyAdded(Proxy<? extends ICompElement> p) {
		// Checked only when assertions are enabled; the proxy must wrap this element.
		assert p.getObj() == this;
	}

	default void notifyProxyRemoved(Proxy<? extends ICompElement> p) {
		assert p.getObj() == this;
	}
}

package merlin.data.scenario;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.Icon;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepCallback.IReplaceDep;
import thunderheadeng.dependencies.DepCallback.ReplaceDep;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.gui.ColorIcon;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Property;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

//feature: allow multiple scenarios to be viewed at once?
//feature: instead of making custom values be component-specific, add new, scenario values to Feature or Profile
public class Scenario extends NamedMerlinObj implements ICompElement, IRestorable, IDirectDependent<MerlinData>, ICyclicSurrogate {
	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_NAME = Intl.intl("Default");
	
	public static final int BAR_HEIGHT = 16;
	public static final int BAR_WIDTH = 4;
	
	public static final DisplayProp<String> DESCRIPTION = DisplayProps.build("DESCRIPTION", "", Intl.intl("Description"), "")
		.attrToProp();
	public static final DisplayProp<Color> PROP_COLOR = DisplayProps.build("Scenario.COLOR", Color.class
		, Color.ORANGE, Intl.intl("Color"), "")
		.attrToProp();
	public static final DisplayProp<Map<ICompElement, Map<Object, Object>>> OBJ_VALUES = (DisplayProps
		.buildGeneric("OBJ_VALUES", Map.class, theUtil.<ICompElement, Map<Object, Object>>emptyMap(null, null)
			, Intl.intl("Description"), "")
		.attrCloneValue(Scenario::cloneObjValues))
		.attrToProp();
	
	private static final PropertyDefs<Scenario> PROPS = new PropertyDefs<>(Scenario.class, List.of()
		, NamedMerlinObj.NAME, DESCRIPTION, PROP_COLOR, OBJ_VALUES);


	private boolean d_isDefault = false;
	private String d_description = "";
	private Color d_color = Color.ORANGE;
	/**
	 * Identity-keyed map from element to (prop key to custom value). An entry exists only while it
	 * holds at least one value, and isOverridden(ICompElement) relies on that. Dependencies are
	 * taken by hand in takeDepSnapshot.
	 */
	@SkipDep
	Map<ICompElement, Map<Object, Object>> d_objValues = new LinkedIdentityHashMap<>();

	//dependency callback covering the set of customized objects
	@SuppressWarnings({"unchecked", "rawtypes", "assignment.type.incompatible"})
	private static final DepCallback<MerlinData, Scenario, Set<ICompElement>, ICompElement> OBJ_VALUES_CALLBACK = new DepCallback(DLink.WEAK, ICompElement.class
			, (data, refer, refs) -> ((Set<? extends ICompElement>) refs).stream()
			, (Predicate) null
			, new ObjValuesReplDep());
	
	/** Default constructor. */
	protected Scenario() {
		// The default scenario gets a fixed dark gray instead of the random midrange color picked
		// by this(name).
		this(DEFAULT_NAME);
		d_isDefault = true;
		d_color = Color.DARK_GRAY;
	}

	public Scenario(String name) {
		super(name);
		d_color = theUtil.newMidrangeColor();
	}
	
	/**
	 * Both branches use the same size so that default and custom decorators line up.
	 */
	public Icon newDecaratorIcon() {
		if (isDefault()) {
			// If we're the default scenario, we still want this icon to be functional by drawing a blank (clear) icon.
			return new ColorIcon(new Color(0,0,0,0), BAR_WIDTH, BAR_HEIGHT, 0);
		}
		else {
			return new ColorIcon(getColor(), BAR_WIDTH, BAR_HEIGHT, 0);
		}
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		//do normal deserialization
		in.defaultReadObject();
		
		//... then check that nonfinal elements initialized properly (ie account for old serial versions where the relevant field didn't exist)
		if (!isDefault() && d_color == null) {
			//initialize any fields that were added after initial release AND that had a non-null default
			d_color = theUtil.newMidrangeColor();
		}
	}
	
	private static Object key(IDisplayProp<?> prop) {
		return prop.getKey();
	}
	
	/**
	 * Props are reduced to their key, and any other object is taken as a key already. Stored keys
	 * are therefore never the prop objects themselves.
	 */
	private static Object key(Object obj) {
		return (obj instanceof IDisplayProp<?> ? key(((IDisplayProp<?>) obj)) : obj);
	}

	/**
	 * Clones are never default. A default clone starts with no custom values; any other clone gets
	 * copies of the inner maps.
	 */
	@Override
	public Scenario clone() {
		Scenario c = (Scenario) super.clone();
		if (c.d_isDefault) {
			//don't let clones of default mark themselves as default
			//(otherwise there would be duplicate, default scenarios in the same Merlin model)
			c.d_isDefault = false;
			
			//the default scenario doesn't store custom values, because by definition it contains the canonical values
			//so when it is cloned, we go ahead and set up the new one for custom values
			c.d_objValues = new LinkedIdentityHashMap<>();
		}
		else {
			//for clones of normal scenarios, clone custom values
			c.d_objValues = cloneObjValues(d_objValues);
		}
		return c;
	}
	
	/**
	 * Unlike clone(), this keeps d_isDefault, so restoreFrom can bring back the default scenario
	 * as it was.
	 */
	@Override
	public Object getRestoreObj() {
		//use super.clone() to skip clone()'s special handling of the default scenario
		Scenario c = (Scenario) super.clone();
		c.d_objValues = cloneObjValues(d_objValues);
		return c;
	}
	
	@Override
	public void restoreFrom(Object obj) {
		if (obj instanceof Scenario c) {
			// Updates are paused so the three setters' change events are held back until all
			// fields are restored.
			pauseUpdates();
			d_isDefault = c.d_isDefault;
			setDescription(c.d_description);
			setColor(c.d_color);
			setObjValues(c.d_objValues);
			resumeUpdates();
		}
	}
	
	private static Map<ICompElement, Map<Object, Object>> cloneObjValues(Map<ICompElement, Map<Object, Object>> objValues) {
		// The copy keeps identity keys and insertion order. Only the maps are copied; the custom
		// values themselves are shared.
		Map<ICompElement, Map<Object, Object>> ret = new LinkedIdentityHashMap<>(objValues);
		//also deep-clone the values of the map so the clone doesn't share sub-maps with the original
		ret.replaceAll((k,v) -> new LinkedHashMap<>(v));
		return ret;
	}
	
	@Override
	public boolean getScenariosSupported() {
		// Scenarios cannot themselves be customized by scenarios.
		return false;
	}

	@Override
	public boolean isSetNameSupported() {
		// The default scenario's name is fixed.
		return super.isSetNameSupported() && !isDefault();
	}

	/**
	 * Sets the value of a specific object prop
	 * @param <T> the type of value being set
	 * @param obj the object to customize
	 * @param prop <code>obj</code>'s prop to customize
	 * @param objValue the new value for <code>prop</code> on <code>obj</code>
	 */
	protected <T> boolean setObjValue(ICompElement obj, IDisplayProp<T> prop, T objValue) {
		return setObjValueImpl(obj, key(prop), objValue);
	}
	
	private <T> boolean setObjValueImpl(ICompElement obj, Object propKey, T objValue) {
		boolean uncustomizedObj = false;
		Map<Object,Object> objVals = d_objValues.computeIfAbsent(obj, k -> {
			return new LinkedHashMap<>();
		});
		// A map created just now counts as modified even when the new value equals put's null
		// result. For example, storing null on an uncustomized element still fires OBJ_VALUES.
		if (objVals.isEmpty()) {
			uncustomizedObj = true;
		}
		Object previousVal = objVals.put(propKey, objValue);
		boolean modified = uncustomizedObj || !Objects.equals(previousVal, objValue);
		if (modified) {
			//push a property change event out if the property actually changed
			changedEvt(OBJ_VALUES);
		}
		return modified;
	}
	
	/**
	 * Removes any custom value for the specified object prop
	 * @param obj the object to remove custom value from
	 * @param key the prop/key specifying the property to remove custom value from
	 */
	protected <T> boolean clearObjValue(ICompElement obj, IDisplayProp<T> key) {
		return clearObjValues(obj, Collections.singleton(key));
	}
	
	/**
	 * Removes any custom value for the specified object props
	 * @param obj the object to remove custom value from
	 * @param key the prop/key specifying the property to remove custom value from
	 */
	protected boolean clearObjValues(ICompElement obj, Set<? extends IDisplayProp<?>> key) {
		if (key.isEmpty()) {
			return false;
		}
		
		Map<Object, Object> objVals = d_objValues.get(obj);
		if (objVals == null) {
			//object is not currently customized, so nothing to do
			return false;
		}
		
		// Props are mapped to their keys, because the inner map is keyed by prop key.
		boolean removed = objVals.keySet().removeAll(theUtil.map(key, Scenario::key));
		if (removed) {
			//if no customizations remain on the object, remove its entry in the top-level map too
			if (objVals.isEmpty()) {
				// Keeps the rule that no element maps to an empty value map.
				d_objValues.remove(obj);
			}
			
			//post a generic changed event for object values
			changedEvt(OBJ_VALUES);
		}
		
		return removed;
	}
	
	/** Removes all custom values for the given object. */
	protected boolean clearObjValues(ICompElement obj) {
		if (d_objValues.remove(obj) != null) {
			//post a generic changed event for object values
			changedEvt(OBJ_VALUES);
			
			return true;
		}
		return false;
	}

	/**
	 * Whether a custom value is defined for the given object
	 * @param obj the object to check
	 * @param objProp an object prop or prop key (&lt;T&gt; type parameter ignored)
	 */
	protected <T> boolean isObjValueDefined(ICompElement obj, Object objProp) {
		// objProp may be a prop or a raw key; both are reduced by key().
		return d_objValues.getOrDefault(obj, Collections.emptyMap()).containsKey(key(objProp));
	}
	
	public boolean isOverridden(ICompElement c, Object objProp) {
		return isObjValueDefined(c, objProp);
	}
	
	public boolean isOverridden(ICompElement c) {
		// True only while at least one custom value exists, because empty entries are removed.
		return d_objValues.containsKey(c);
	}

	/**
	 * Returns the current value of an object's custom property
	 * @param <T> the type of object prop
	 * @param obj the object whose property custom value you want to get
	 * @param prop the property whose custom value you want to get
	 * @return the current custom value for the given prop on the given object, or an unsupported property
	 * 			if there is no custom value associated with the prop
	 */
	public <T> Property<T> getObjValue(ICompElement obj, IDisplayProp<T> prop) {
		Map<Object, Object> objVals = d_objValues.get(obj);
		if (objVals == null) {
			return Property.notSupported();
		}
		
		Object key = key(prop);
		if (objVals.containsKey(key)) {
			// The cast relies on setObjValue having stored a T under this prop's key.
			@SuppressWarnings("unchecked")
			T val = (T) objVals.get(key);
			return Property.of(val);
		}
		return Property.notSupported();
	}
	
	/** Removes all custom properties from all objects in this scenario. */
	protected <T> void clearAllObjValues() {
		// The event fires only if something was actually removed.
		boolean changed = !d_objValues.isEmpty();
		
		d_objValues.clear();
		if (changed) {
			changedEvt(OBJ_VALUES);
		}
	}

	public final boolean isDefault() {
		return d_isDefault;
	}

	@Override
	public PropertyDefs<Scenario> getAllLocalProperties() {
		return PROPS;
	}
	
	@Override
	public Set<Object> getPropTypes(int options) {
		return PROPS.props();
	}
	
	public void setDescription(String description) {
		if (d_description.equals(description)) {
			return;
		}
		
		d_description = description;
		changedEvt(DESCRIPTION);
	}
	
	public String getDescription() {
		return d_description;
	}
	
	public void setColor(Color color) {
		if (d_color.equals(color)) {
			return;
		}
		
		d_color = color;
		changedEvt(PROP_COLOR);
	}
	
	public Color getColor() {
		return d_color;
	}
	
	private void setObjValues(Map<ICompElement, Map<Object, Object>> objVals) {
		// Restored maps are copies, so content equality decides. An equal map leaves the current
		// instance in place and fires no event.
		if (d_objValues.equals(objVals)) {
			//the values are deep-cloned, so use equals, not == to compare
			return;
		}
		else {
			d_objValues = objVals;
		}

		changedEvt(OBJ_VALUES);
	}
	
	/** Returns the objects that are customized as part of this scenario. */
	public Set<ICompElement> getCustomizedObjects() {
		return Collections.unmodifiableSet(d_objValues.keySet());
	}
	
	/** Returns the custom props defined by the given object in this scenario. */
	public Stream<? extends IDisplayProp<?>> streamCustomProps(ICompElement obj) {
		@SuppressWarnings("null")
		Map<Object, Object> m = d_objValues.getOrDefault(obj, Collections.emptyMap());
		if (m.isEmpty()) {
			return Stream.empty();
		}
		
		// Keys with no matching scenario prop on the element are silently skipped.
		return m.keySet().stream().map(propKey -> getPropForKey(obj, propKey)).filter(d -> d != null);
	}
	
	private IDisplayProp<?> getPropForKey(ICompElement elem, Object propKey) {
		Object prop = elem.getAllLocalProperties().getProp(propKey);
		if (prop == null) {
			//no prop with this key on the object
			return null;
		}

		return (IDisplayProp<?>) ScenarioUtil.asScenarioProp(prop).orElse(null);
	}
	
	/** Returns a stream of (prop defined for <code>obj</code>, custom value) pairs. */
	public Stream<Pair<IDisplayProp<?>, Object>> streamCustomVals(ICompElement obj) {
		@SuppressWarnings("null")
		Map<Object, Object> m = d_objValues.getOrDefault(obj, Collections.emptyMap());
		if (m.isEmpty()) {
			return Stream.empty();
		}
		
		return (m.entrySet().stream().map(e -> {
			Object val = e.getValue();
			IDisplayProp<?> customizedProp = getPropForKey(obj, e.getKey());
			return customizedProp != null ? new Pair<IDisplayProp<?>, Object>(customizedProp, val) : null;
		}).filter(d -> d != null));
	}
	
	@Override
	public <T> void setProperty(Object propType, T val) {
		// OBJ_VALUES is not settable here; unknown props are ignored without error.
		if (propType == DESCRIPTION) {
			setDescription((String) val);
		}
		else if (propType == NamedMerlinObj.NAME) {
			setName((String) val);
		}
		else if (propType == PROP_COLOR) {
			setColor((Color) val);
		}
	}
	
	@Override
	public Object getProperty(Object propType) {
		if (propType == DESCRIPTION) {
			return getDescription();
		}
		else if (propType == NamedMerlinObj.NAME) {
			return getName();
		}
		else if (propType == PROP_COLOR) {
			return getColor();
		}
		else {
			return NOT_SUPPORTED;
		}
	}
	
	public boolean cyclicEquals(Object other, HashSet<UnorderedPair<Object, Object>> cyclicSurrogates) {
		if (other instanceof Scenario s) {
			// Scenarios match on set name alone; custom values are not compared.
			return getSetName().equals(s.getSetName());
		}
		return false;
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void takeDepSnapshot(DepList<MerlinData> snapshot) {
		//add callback for any change to any custom values
		snapshot.add(this, d_objValues.keySet(), OBJ_VALUES_CALLBACK);
		
		//create a restore entry for __each__ custom prop/value
		for (Map.Entry<ICompElement, Map<Object, Object>> eObj : d_objValues.entrySet()) {
			ICompElement obj = eObj.getKey();
			Map<Object, Object> objVals = eObj.getValue();
			
			//get each obj's dep callbacks, which it looks up by prop
			PropertyDefs l = obj.getAllLocalProperties();
			
			//add each 
			for (Map.Entry<Object, Object> e : objVals.entrySet()) {
				Object val = e.getValue();
				IDisplayProp<?> prop = getPropForKey(obj, e.getKey());
				if (prop == null) {
					//no matching prop on obj for this customized key
					continue;
				}
				
				//get all dependency callbacks; if any of them indicate dependency on changes to the custom row, add snapshot for it
				l.streamDependencies(obj, prop.asProp())
					.forEach(cb -> takeDepSnapshot(snapshot, obj, (IDisplayProp) prop, (DepCallback) cb, val));
			}
		}
	}
	
	//this is written as a separate method because we need a generic, captured type
	private <SrcT extends ICompElement, ValT, RefT> void takeDepSnapshot(DepList<MerlinData> snapshot, SrcT obj, IDisplayProp<ValT> prop
			, DepCallback<MerlinData, SrcT, ValT, RefT> cb, ValT restoreVal) {
		IReplaceDep<MerlinData, SrcT, ValT, RefT> replDep = cb.replDep();
		// get and set read and write the scenario's custom value instead of the element's own
		// property. Undo records the value seen at snapshot time. replace is delegated to the
		// original callback.
		IReplaceDep<MerlinData, SrcT, ValT, RefT> entryReplDep = new ReplaceDep<MerlinData, SrcT, ValT, RefT>(
			(data, src) -> {
				Property<ValT> customizedVal = getObjValue(src, prop);
				// Snapshot entries exist only for customized values, so a value should still be
				// present.
				assert customizedVal.isSupported();
				
				return customizedVal.orElse(null);
			}
			, (data, src, val) -> {
				Undo.insertEntry(data, new ScenarioPropRestore<SrcT, ValT>(this, src, prop, restoreVal));
			}
			, (data, src, val) -> {
				setObjValue(src, prop, val);
			}
			, replDep::replace
		);
	
		//add a restore entry for this custom prop
		//the intermediate entry created above will be used here
		snapshot.add(obj, restoreVal, new DepCallback<>(cb.link(), cb.refType(), cb.streamRefs(), cb.getReplFilter(), entryReplDep));
	}

	@Override
	public String toString() {
		return getName();
	}
}

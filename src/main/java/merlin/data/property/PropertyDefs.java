/*
 * Records, for one element class, the ordered set of properties it supports, a key-to-property
 * lookup, three scenario property subsets, composite wrapper and wrapped flags, and dependency
 * callbacks per property. Every property enters through add, which the constructors call for the
 * inherited defs' properties first and then the listed ones; add also copies dependency callbacks
 * and wrapper flags found in the inherited defs. A composite property must be added after the
 * properties it wraps: the wrapped ones then leave the DISPLAY set and the composite leaves the
 * STORAGE set. takeDepSnapshot later turns an element's present values and the registered
 * callbacks into DepList entries, and getCompositeValue and setCompositeValue read and write a
 * composite's wrapped values on an element.
 */
package merlin.data.property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.scenario.ScenarioUtil;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;

public class PropertyDefs<ObjT extends ICompElement> {
    private static final Logger LOGGER = Logger.getLogger(PropertyDefs.class.getSimpleName());

    private final Class<ObjT> d_type;

    /**
     * Parent defs consulted by add for dependency callbacks, dependency stream functions and
     * wrapper flags; for callbacks and stream functions the first parent in iteration order with a
     * result wins.
     */
    private final Collection<? extends PropertyDefs<? extends ICompElement>> d_inheritProps;
    /**
     * Insertion-ordered; add ignores an object already present, so each property is processed
     * once.
     */
    private final Set<Object> d_allProps = new LinkedHashSet<>();
    /**
     * A Prop is stored under its key, any other object under itself, so getProp(o) returns o for a
     * non-Prop entry.
     */
    private final Map<Object, Object> d_keyPropLookup = new HashMap<>();
    /**
     * ALL keeps every scenario property; DISPLAY drops properties wrapped by a composite; STORAGE
     * drops the composites themselves, keeping their parts.
     */
    private final Set<IDisplayProp<?>> d_allScenarioProps = new LinkedHashSet<>();
    private final Set<IDisplayProp<?>> d_displayScenarioProps = new LinkedHashSet<>();
    private final Set<IDisplayProp<?>> d_storageScenarioProps = new LinkedHashSet<>();
    private final Set<Object> d_wrapperProps = new HashSet<>();
    private final Set<Object> d_wrappedProps = new HashSet<>();

    /**
     * When a property has an entry in d_dependencyStreams, streamDependencies and takeDepSnapshot
     * use that function and ignore this list.
     */
    private final Map<IPropertySet.Prop<?>, List<DepCallback<MerlinData, ? super ObjT, ?, ?>>> d_dependencies = new LinkedHashMap<>();
    private final Map<IPropertySet.Prop<?>, Function<? super ObjT, ? extends Stream<? extends DepCallback<MerlinData, ? super ObjT, ?, ?>>>> d_dependencyStreams = new LinkedHashMap<>();

    public PropertyDefs(Class<ObjT> type, PropertyDefs<? super ObjT> inheritedDefs, Object... props){
        // List.of rejects null, so this overload needs a non-null parent.
        this(type, List.of(inheritedDefs), Stream.of(props));
    }

    /** Will add all inherited properties and then all listed properties, in order. */
    @SuppressWarnings("unchecked")
    public PropertyDefs(Class<ObjT> type, Collection<? extends PropertyDefs<? extends ICompElement>> inheritedDefs, Object... props){
        this(type, inheritedDefs, Stream.of(props));
    }

    /** Will add all inherited properties, then all listed items and then all listed properties, in order. */
    public PropertyDefs(Class<ObjT> type, Collection<? extends PropertyDefs<? extends ICompElement>> inheritedDefs, Collection<?> items, Object... props){
        this(type, inheritedDefs, items.stream(), Stream.of(props));
    }

    /** Will add all inherited properties and then all listed properties, in order. */
    @SuppressWarnings("unchecked")
    public PropertyDefs(Class<ObjT> type, Collection<? extends PropertyDefs<? extends ICompElement>> inheritedDefs, Stream<?> ...streams){
        // Inherited properties come first, parent by parent, then each stream in turn; the
        // LinkedHashSet keeps the first occurrence, so a parent with [a, b] and streams giving [b,
        // c] yield {a, b, c}. With no streams the reduce falls back to an empty stream.
        this(type, inheritedDefs, Stream.concat(
                inheritedDefs.stream().flatMap(PropertyDefs::stream),
                Stream.of(streams).reduce(Stream::concat).orElse(Stream.empty())
        ).collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    public static <ObjT extends ICompElement> PropertyDefs<ObjT> explicitProps(Class<ObjT> type, Collection<? extends PropertyDefs<? extends ICompElement>> inheritedDefs, Stream<?> ...streams){
        // Unlike the stream constructor, the parents' properties are not copied; the parents are
        // still kept, so a listed property they also define inherits their callbacks and wrapper
        // flag.
        return new PropertyDefs<>(type, inheritedDefs, Stream.of(streams).reduce(Stream::concat).orElse(Stream.empty()).collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    // This constructor is only meant for internal use
    private PropertyDefs(Class<ObjT> type, Collection<? extends PropertyDefs<? extends ICompElement>> inheritedDefs, Set<Object> props){
        d_type = type;
        d_inheritProps = inheritedDefs;
        // Properties are added in set order, which is why wrapped properties must precede their
        // composite.
        props.forEach(this::add);
    }

    public<PropT> PropT add(PropT o){
        return add(o, true);
    }

    public<PropT> PropT add(PropT o, boolean addToScenarios){
        // Guards against a whole Stream, Collection or PropertyDefs being passed where a single
        // property is expected.
        assert !new TypeFilter<>(Stream.class, Collection.class, PropertyDefs.class).test(o) : String.format("%s<%s>: Unexpected property type %s.", PropertyDefs.class.getSimpleName(), d_type.getSimpleName(), formatProp(o));
        if(!d_allProps.add(o)){
            return o; // The object has already been added. Don't repeat any extra steps.
        }
        if(addToScenarios) {
            // A scenario property enters all three sets here; markWrappedProp and the composite
            // step below later remove it from DISPLAY or STORAGE as needed.
            ScenarioUtil.asScenarioProp(o).ifPresent(scenarioProp -> {
                assert scenarioProp.getKey() instanceof Serializable : String.format("%s<%s>: All scenario properties must have serializable keys. Property=%s, Type=%s",
                        PropertyDefs.class.getSimpleName(), d_type.getSimpleName(), scenarioProp.getDisplayName(), scenarioProp.getKey().getClass().getSimpleName());

                d_allScenarioProps.add(scenarioProp);
                d_displayScenarioProps.add(scenarioProp);
                d_storageScenarioProps.add(scenarioProp);
            });
        }
        BiConsumer<Object, Object> consumer = (key, value) -> {
            // With assertions disabled a second property with the same key silently replaces the
            // earlier lookup entry.
            Object previous = d_keyPropLookup.put(key, value);
            assert previous == null : String.format("%s<%s>: Multiple properties assigned to the same key: %s.", PropertyDefs.class.getSimpleName(), d_type.getSimpleName(), key.toString());
        };
        if (o instanceof IPropertySet.Prop<?> prop) {
            consumer.accept(prop.key, prop);
        } else {
            consumer.accept(o, o);
        }
        if(o instanceof IPropertySet.Prop){
            IPropertySet.Prop depProp = (IPropertySet.Prop) o;
            // getDependencies returns an empty list when a parent has nothing, so the filter skips
            // to the next parent; registerDependency's assertion holds because the property was
            // added to d_allProps above.
            Optional<Collection> callbacks = d_inheritProps.stream().map(d -> d.getDependencies(depProp)).filter(Predicate.not(Collection::isEmpty)).findFirst();
            if(callbacks.isPresent()){
                callbacks.get().forEach(callback -> registerDependency(depProp, (DepCallback) callback));
            }
            // getDependencyStream returns null when a parent has no function for the property.
            Optional<Function> stream = d_inheritProps.stream().map(d -> d.getDependencyStream(depProp)).filter(Objects::nonNull).findFirst();
            if(stream.isPresent()){
                registerDependencyStream(depProp, stream.get());
            }
        }
        // A composite is always a wrapper; any other object becomes one only if a parent flagged
        // it, and markWrapperProps then asserts the element type is IRestorable.
        if(o instanceof CompositeProp || d_inheritProps.stream().anyMatch(d -> d.isWrapperProp(o))){
            markWrapperProps(o);
        }
        if (o instanceof CompositeProp composite) {
            assert IRestorable.class.isAssignableFrom(d_type) : String.format("%s must implement %s in order to restore composite properties.", d_type.getName(), IRestorable.class.getSimpleName());
            // Wrapped properties, including those nested inside wrapped composites, are flagged
            // and removed from DISPLAY.
            composite.props.forEach(p -> markWrappedProp(composite, p));
            d_storageScenarioProps.remove(composite);
        }
        return o;
    }

    private void markWrappedProp(CompositeProp composite, IDisplayProp<?> wrapped){
        assert d_allProps.contains(wrapped) : String.format("%s: Wrapped property must be added before registering the composite wrapper. Composite property=%s, Wrapped property=%s", this, formatProp(composite), formatProp(wrapped));
        // A scenario-marked composite needs every wrapped property scenario-marked too.
        assert !composite.testMarker(MerlinData.SCENARIO_MARKER) || wrapped.testMarker(MerlinData.SCENARIO_MARKER) : String.format("%s: If composite properties are marked for scenarios, their wrapped properties must be as well: Composite property=%s, Wrapped property=%s", this, formatProp(composite), formatProp(wrapped));
        d_wrappedProps.add(wrapped);
        d_displayScenarioProps.remove(wrapped);
        // Recurses so a composite nested inside another has its own parts flagged as wrapped.
        if(wrapped instanceof CompositeProp){
            ((CompositeProp)wrapped).props.forEach(p -> markWrappedProp((CompositeProp)wrapped, p));
        }
    }

    @Override
    public String toString() {
        return String.format("%s<%s>", PropertyDefs.class.getSimpleName(), d_type.getSimpleName());
    }

    private static String formatProp(Object o){
        return (o instanceof IPropertySet.Prop<?>) ? MerlinUtil.format((IPropertySet.Prop<?>) o) : o.toString();
    }

    public Class<ObjT> getObjType() {
        return d_type;
    }

    /**
     * Unknown objects are skipped and make the result false while the known ones are still marked,
     * e.g. (a, x) with only a added marks a and returns false.
     */
    public boolean markWrapperProps(Object ...props){
        boolean result = true;
        for(Object p : props){
            if(!d_allProps.contains(p)){
                result = false;
            }
            else {
                assert IRestorable.class.isAssignableFrom(d_type) : String.format("%s must implement %s in order to restore wrapper properties.", d_type.getName(), IRestorable.class.getSimpleName());
                d_wrapperProps.add(p);
            }
        }
        return result;
    }

    public boolean isWrapperProp(Object o){
        return d_wrapperProps.contains(o);
    }

    public boolean isWrappedProp(Object o){
        return d_wrappedProps.contains(o);
    }

    public Set<Object> props(){
        // Read-only view of the live set, so it reflects later add calls.
        return Collections.unmodifiableSet(d_allProps);
    }

    public Stream<Object> stream(){
        return d_allProps.stream();
    }

    public Set<IDisplayProp<?>> getScenarioProps(PropertyDefs$ScenarioProps props) {
        Set<IDisplayProp<?>> selected = switch (props) {
            case ALL -> d_allScenarioProps;
            case DISPLAY -> d_displayScenarioProps;
            case STORAGE -> d_storageScenarioProps;
        };
        return Collections.unmodifiableSet(selected);
    }

    /**
     * With assertions disabled an unknown key yields null.
     */
    public Object getProp(Object key) {
        assert d_keyPropLookup.containsKey(key) : String.format("%s: Trying to retrieve properties associated with an unknown property key: %s. Not fixing this may lead to unknown errors in the data model.", this, key);
        return d_keyPropLookup.get(key);
    }

    public boolean contains(Object o){
        return d_allProps.contains(o);
    }

    public CompositeProp registerCompositeScenarioProperty(IDisplayProp<?>... props){
        // Builds a composite from the given properties, marks it as scenario-supported and passes
        // it to attrStoreIn with this defs.
        return CompositeProps.build(props).attrMarkScenarioSupported().attrStoreIn(this);
    }

    public <T, RefT> void registerDependency(IPropertySet.Prop<T> prop, DepCallback<MerlinData, ? super ObjT, T, RefT> callback){
        assert d_allProps.contains(prop) : String.format("%s: Dependencies can only be registered for supported properties. Property=%s", this, formatProp(prop));
        // Callbacks accumulate in registration order; registering the same callback twice keeps
        // both.
        d_dependencies.computeIfAbsent(prop, p -> new ArrayList<>()).add(callback);
    }

    public <T, RefT> void registerDependencyStream(IPropertySet.Prop<T> prop, Function<? super ObjT, ? extends Stream<? extends DepCallback<MerlinData, ? super ObjT, T, RefT>>> function){
        assert d_allProps.contains(prop) : String.format("%s: Dependencies can only be registered for supported properties. Property=%s", this, formatProp(prop));
        // A later call replaces any earlier function for the same property.
        d_dependencyStreams.put(prop, function);
    }

    public <T> Stream<? extends DepCallback<MerlinData, ? super ObjT, T, ?>> streamDependencies(ObjT element, IPropertySet.Prop<T> prop){
        // Use the registered dependency stream function for the prop if there is one; otherwise stream the registered dependencies (empty if there are none).
        return (Stream<? extends DepCallback<MerlinData, ? super ObjT, T, ?>>) d_dependencyStreams.getOrDefault(prop, _d -> d_dependencies.getOrDefault(prop, List.of()).stream()).apply(element);
    }

    protected <T> Collection<DepCallback<MerlinData, ? super ObjT, T, ?>> getDependencies(IPropertySet.Prop<T> prop){
        // Cast through raw Collection to retype the stored wildcard list; an unregistered property
        // gives an empty immutable list.
        return (Collection<DepCallback<MerlinData, ? super ObjT, T, ?>>) (Collection) d_dependencies.getOrDefault(prop, List.of());
    }

    /**
     * Returns null when no stream function is registered for the property.
     */
    protected <T> Function<? super ObjT, ? extends Stream<? extends DepCallback<MerlinData, ? super ObjT, T, ?>>> getDependencyStream(IPropertySet.Prop<T> prop){
        return (Function<? super ObjT, ? extends Stream<? extends DepCallback<MerlinData, ? super ObjT, T, ?>>>) (Function) d_dependencyStreams.get(prop);
    }

    /**
     * Plain callback lists are processed first in registration order, then stream functions; a
     * property with a stream function is skipped in the first loop so its callbacks are never
     * added twice.
     */
    public void takeDepSnapshot(ObjT element, DepList<MerlinData> depList){
        for(var entry : d_dependencies.entrySet()){
            if(d_dependencyStreams.containsKey(entry.getKey())) continue;
            // Only a property for which the element returns a present Optional adds entries, each
            // carrying its wrapped val.
            Optional<? extends Nullable<?>> nullableVal = element.getNullableProp(entry.getKey());
            if(nullableVal.isPresent()){
                for(DepCallback<MerlinData, ? super ObjT, ?, ?> callback : entry.getValue()){
                    depList.add(element, nullableVal.get().val, callback);
                }
            }
        }
        for(var entry : d_dependencyStreams.entrySet()){
            Optional<? extends Nullable<?>> nullableVal = element.getNullableProp(entry.getKey());
            if(nullableVal.isPresent()){
                entry.getValue().apply(element).forEach(callback -> depList.add(element, nullableVal.get().val, callback));
            }
        }
    }

    public CompositeValue getCompositeValue(ObjT element, CompositeProp prop){
        // Collects each wrapped property's current value into a new set keyed by that wrapped
        // property.
        PropertySet values = new PropertySet();
        for(IDisplayProp wrapped : prop.props){
            Object val = element.getSupportedValue(wrapped.asProp());
            values.set(wrapped.asProp(), val);
        }
        return new CompositeValue(values);
    }

    public void setCompositeValue(ObjT element, CompositeProp prop, CompositeValue value){
        // Updates are paused while the wrapped properties are written one by one and resumed after
        // the last write.
        element.pauseUpdates();
        for(IDisplayProp wrapped : prop.props){
            element.setProp(wrapped.asProp(), value.vals().get(wrapped.asProp()));
        }
        element.resumeUpdates();
    }
}

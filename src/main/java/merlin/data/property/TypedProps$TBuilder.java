/*
 * Holds the key, value type, default and marker set for a typed property and builds a TypedProp
 * from them. The self-type parameter BuilderT lets fluent calls return the concrete subclass, and
 * init must run before attrToProp, as TypedProps.build does.
 */
package merlin.data.property;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import thunderheadeng.util.TypedProp;

public class TypedProps$TBuilder<T, PropT extends TypedProp<T>, BuilderT extends TypedProps$TBuilder<T, PropT, BuilderT>> implements IPropBuilder<T, PropT> {
    protected Object key;
    protected Class<T> type;
    protected T defVal;
    protected Set<Object> markers = new HashSet<>();

    @SuppressWarnings("unchecked")
    protected BuilderT init(Object key, Class<T> type, T defVal) {
        this.key = key;
        this.type = type;
        this.defVal = defVal;
        return (BuilderT) this;
    }

    /** Replaces all existing property markers with the new ones provided */
    public BuilderT attrMarkers(Object ...markers) {
        return this.attrMarkers(Arrays.asList(markers));
    }

    /** Replaces all existing property markers with the new ones provided */
    @SuppressWarnings("unchecked")
    public BuilderT attrMarkers(Collection<Object> markers) {
        // Copies into a new HashSet, so later changes to the passed collection do not reach the
        // builder and duplicate markers collapse.
        this.markers = new HashSet<>(markers);
        return (BuilderT) this;
    }

    @SuppressWarnings("unchecked")
    public BuilderT attrAddMarkers(Object ...markers) {
        // Adds to the current markers instead of replacing them.
        this.markers.addAll(Arrays.asList(markers));
        return (BuilderT) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public PropT attrToProp() {
        // Built with a raw TypedProp and cast unchecked to PropT.
        return (PropT) (new TypedProp(this.key, this.type, this.defVal, this.markers));
    }
}

/*
 * Reads and writes one property across many composite elements, with undo support and a shared
 * rule for merging values. Property objects implement IObjectProp: filterObjs chooses which
 * elements are touched, set writes a value, and get returns one merged value. TypedDefProp reads
 * and writes the element property directly. MappedProp wraps another IObjectProp and converts
 * values per element in each direction. The flatten helpers walk down the child tree to the
 * elements that accept a predicate. getValue merges per-element values into one value, NON_UNIFORM
 * or NOT_SUPPORTED.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.theUtil;

public class CompElementActions
{
    /**
     * Shorthand for a TypedDefProp whose object type is ICompElement itself.
     */
    public static class DefProp<PropT> extends TypedDefProp<ICompElement, PropT>
    {
        public DefProp(Object prop) { this(prop, false); }
        
        public DefProp(Object prop, boolean localOnly)
        {
            super(prop, ICompElement.class, localOnly);
        }
        
        public DefProp(IPropertySet.Prop<PropT> prop) { this(prop, false); }
        
        public DefProp(IPropertySet.Prop<PropT> prop, boolean localOnly)
        {
            super(prop, ICompElement.class, localOnly);
        }
    }
    
    @SuppressWarnings("unchecked")
    public static class TypedDefProp<ObjT extends ICompElement, PropT>
        implements IObjectProp<ObjT, PropT>
    {
        public final Object prop;
        public final Class<ObjT> objType;
        /**
         * When true, reads and writes go only to the elements where the property is defined
         * locally, found by walking down the tree; when false, the given objects are used as they
         * are.
         */
        public final boolean localOnly;

        public TypedDefProp(IPropertySet.Prop<PropT> prop, Class<ObjT> objType, boolean localOnly)
            { this((Object)prop, objType, localOnly); }
        
        public TypedDefProp(Object prop, Class<ObjT> objType, boolean localOnly)
        {
            this.prop = prop;
            this.objType = objType;
            this.localOnly = localOnly;
        }
        
        public Object getProp() { return prop; }
        
        /**
         * The undo entry always covers the locally defined elements under objs, even when
         * localOnly is false.
         */
        protected void saveState(
            MerlinData data, Object prop, Collection<? extends ObjT> objs, PropT value)
        {
            Undo.insertUndoEntry_propRestore(
                data, flattenToLocallyDefined(prop, objs), prop);
        }
        
        protected void set(MerlinData data, Object prop, ObjT comp, PropT value)
        {
            comp.setProperty(prop, value);
        }
        
        protected Object get(MerlinData data, Object prop, ObjT comp)
            { return comp.getProperty(prop); }
        
        protected boolean equal(MerlinData data, PropT a, PropT b) { return Objects.equals(a, b); }
        
        @Override
        public Collection<? extends ObjT> filterObjs(Collection<? extends ObjT> objs)
        {
            // With localOnly false the collection is returned unchanged, so nested children are
            // not visited.
            return localOnly ? flattenToLocallyDefined(prop, objs, objType) : objs;
        }
        
        @Override
        public void set(MerlinData data, Collection<? extends ObjT> objs, PropT value)
        {
            // State is saved before any element changes, so undo can restore every element the
            // loop below writes.
            saveState(data, prop, objs, value);
            for(ICompElement comp : filterObjs(objs))
                set(data, prop, (ObjT)comp, value);
        }
        
        @Override
        public Object get(MerlinData data, Collection<? extends ObjT> objs)
        {
            // Per-element reads are merged by getValue using this class's equal, so subclasses
            // that override equal change what counts as uniform.
            return CompElementActions.<ObjT, PropT>getValue(data, filterObjs(objs), obj -> get(data, prop, obj),
                (a, b) -> equal(data, a, b));
        }
    }
    
    public static class MappedProp<ObjT extends ICompElement, PropT, BaseT>
        implements IObjectProp<ObjT, PropT>
    {
        public final IObjectProp<ObjT, BaseT> wrappedProp;
        public final BiFunction<? super ObjT, ? super BaseT, ? extends PropT> fromBase;
        public final BiFunction<? super ObjT, ? super PropT, ? extends BaseT> toBase;
        
        public MappedProp(IObjectProp<ObjT, BaseT> wrappedProp,
            BiFunction<? super ObjT, ? super BaseT, ? extends PropT> fromBase,
            BiFunction<? super ObjT, ? super PropT, ? extends BaseT> toBase)
        {
            this.wrappedProp = wrappedProp;
            this.fromBase = fromBase;
            this.toBase = toBase;
        }

        @Override
        public Collection<? extends ObjT> filterObjs(Collection<? extends ObjT> objs)
        {
            return wrappedProp.filterObjs(objs);
        }

        @Override
        public void set(MerlinData data, Collection<? extends ObjT> objs, PropT value)
        {
            // Each element is written through the wrapped property on its own, so every element
            // gets its own converted value; the begin/end pair makes these writes one undo step.
            Undo.begin(Intl.intl("Set Property"));
            for(ICompElement comp : filterObjs(objs))
            {
                BaseT base = toBase.apply((ObjT)comp, value);
                wrappedProp.set(data, List.of((ObjT)comp), base);
            }
            Undo.end(data);
        }

        @Override
        public Object get(MerlinData data, Collection<? extends ObjT> objs)
        {
            BiPredicate<BaseT, BaseT> predicate = (a, b) -> Objects.equals(a, b);
            return CompElementActions.getValue(data, filterObjs(objs), obj ->
            {
                Object baseValue = wrappedProp.get(data, List.of(obj));
                // Sentinel values pass through unconverted, so fromBase only ever sees real base
                // values.
                if(baseValue == Composite.NON_UNIFORM || baseValue == Composite.NOT_SUPPORTED)
                    return baseValue;
                
                return fromBase.apply((ObjT)obj, (BaseT)baseValue);
            }, predicate);
        }
    }
    
    public interface IObjectProp<ObjT, PropT>
    {
        public void set(MerlinData data, Collection<? extends ObjT> objs, PropT value);
        
        public Object get(MerlinData data, Collection<? extends ObjT> objs);
        
        public Collection<? extends ObjT> filterObjs(Collection<? extends ObjT> objs);
    }
    
    public static void setProperty(Object prop, Collection<? extends ICompElement> comps,
        Object value)
    {
        // The MerlinData is taken from the elements themselves, so callers need not pass it.
        MerlinData data = Composite.getDomain(comps);
        new DefProp<>(prop).set(data, comps, value);
    }
    
    public static List<ICompElement> flattenToLocallyDefined(
        Object prop, Collection<? extends ICompElement> comps)
    {
        return flattenToLocallyDefined(prop, comps, ICompElement.class);
    }
    
    public static <T extends ICompElement> List<T> flattenToLocallyDefined(Object prop,
        Collection<? extends ICompElement> comps, Class<? extends T> cls)
    {
        // An element counts as locally defining prop when getPropTypes(1) contains it.
        return flattenToAccepted(comps, c -> c.getPropTypes(1)
            .contains(prop), cls);
    }
    
    public static <ObjT extends ICompElement> List<ObjT> flattenToAccepted(
        Collection<? extends ICompElement> objs,
        Predicate<? super ObjT> pred, Class<? extends ObjT> cls)
    {
        List<ObjT> list = new ArrayList<>();
        flattenToLocallyDefined(objs, pred, list, cls);
        return list;
    }
    
    /**
     * Walks the tree depth first in collection order: an element of type cls that passes the
     * predicate is added and its children are not visited; any other element is replaced by its
     * ICompElement children. An element of the right type that fails the predicate is therefore
     * also searched below.
     */
    private static <ObjT extends ICompElement> void flattenToLocallyDefined(
        Collection<? extends ICompElement> objs, Predicate<? super ObjT> pred,
        List<? super ObjT> added, Class<? extends ObjT> cls)
    {
        for(ICompElement elt : objs)
        {
            if(cls.isInstance(elt) && pred.test(cls.cast(elt))) added.add(cls.cast(elt));
            else
            {
                Collection<? extends ICompElement> subObjs = theUtil.filter(
                    elt.getChildren(), ICompElement.class);
                flattenToLocallyDefined(subObjs, pred, added, cls);
            }
        }
    }
    
    /**
     * Merges values: elements that report NOT_SUPPORTED are skipped, the first other value becomes
     * the reference, and any value unequal to it or NON_UNIFORM returns NON_UNIFORM at once. For
     * example NOT_SUPPORTED, 5, 5 gives 5; 5, 6 gives NON_UNIFORM; an empty collection or all
     * NOT_SUPPORTED gives NOT_SUPPORTED.
     */
    static <ObjT, T> Object getValue(MerlinData data, Collection<? extends ObjT> objs,
        Function<? super ObjT, Object> getFunc, BiPredicate<? super T, ? super T> equalFunc)
    {
        if(objs.isEmpty()) return ICompElement.NOT_SUPPORTED;
        
        Object value = ICompElement.NOT_SUPPORTED;
        for(Object basisObj : objs)
        {
            Object compObjValue = getFunc.apply((ObjT)basisObj);
            
            if(compObjValue == ICompElement.NON_UNIFORM) return ICompElement.NON_UNIFORM;
            else if(compObjValue != ICompElement.NOT_SUPPORTED)
            {
                if(value == ICompElement.NOT_SUPPORTED) value = compObjValue;
                else if(!equalFunc.test((T)value, (T)compObjValue)) return ICompElement.NON_UNIFORM;
            }
        }
        
        return value;
    }
}

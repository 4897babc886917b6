/*
 * Finds references between model objects and builds dependency callbacks that read, replace and
 * undo references held in component properties. The getObjReferences overloads merge a class
 * filter and an object filter into one predicate. They fill a dependency snapshot from either the
 * whole data tree or a given collection, then pass each source, link and reference to a consumer.
 * The newDependency family wraps a property in a DepCallback whose get, set and undo steps all go
 * through that property. Each variant supplies a replace function suited to the value's shape: a
 * single reference, a set, an urn or an array.
 */
package merlin.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.Scenario;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.Urn;

/** Utility methods related to dependencies within Objects */
public class Dependencies {
    
    /**
     * Get all references between {@link IMerlinObj MerlinObjs}.
     * @param data
     * @param scFilter Optional filter for {@link IMerlinObj MerlinObjs} that belong to a {@link Scenario}.
     * @param objFilter An {@link IMerlinObj} filter, it must allow both the source and referenced object
     * @param references receives each reference found
     */
    public static void getObjReferences(MerlinData data, Predicate<? super Scenario> scFilter, Predicate<? super IMerlinObj> objFilter,
            DepSnapshot.RefConsumer<? super IMerlinObj, ? super IMerlinObj> references) {
        // Passes an always-true class filter, so only objFilter narrows the objects.
        getObjReferences(data, scFilter, Predicates.alwaysTrue(), objFilter, references);
    }
    
    /**
     * Collects into a LinkedIdentityHashSet, so a reference found from several sources appears
     * once, in the order first seen.
     */
    public static <T extends IMerlinObj> LinkedIdentityHashSet<T> getObjReferences(MerlinData data, Predicate<? super Scenario> scFilter, Class<T> c, Predicate<? super T> refObjFilter) {
        LinkedIdentityHashSet<T> set = new LinkedIdentityHashSet<>();
        // The class test runs isAssignableFrom against the object's runtime class; the raw casts
        // adapt the T-typed filter and the set-adding consumer to the IMerlinObj-typed overload.
        getObjReferences(data, scFilter, (c2)->c.isAssignableFrom(c2), (obj)->((Predicate)refObjFilter).test(obj), (src,dLink,ref)->set.add((T)ref));
        return set;
    }
    
    /**
     * Same filtering as the collecting overload, but each source, link and reference goes to the
     * caller's consumer.
     */
    public static <T> void getObjReferences(MerlinData data, Predicate<? super Scenario> scFilter, Class<T> c, Predicate<? super T> refObjFilter,
            DepSnapshot.RefConsumer<? super IMerlinObj, ? super T> references) {
        getObjReferences(data, scFilter, (c2)->c.isAssignableFrom(c2), (obj)->((Predicate)refObjFilter).test(obj), (src,dLink,ref)->((DepSnapshot.RefConsumer)references).accept(src, dLink, ref));
    }
    
    /**
     * Filters that Predicates reports as always true or always false become constant predicates,
     * so the unfiltered case costs one instanceof test. For example, both filters always true
     * gives "obj instanceof IMerlinObj" and'd with alwaysTrue; an always-false class filter makes
     * the whole result false.
     */
    private static Predicate<Object> toPredicate(Predicate<Class<? extends IMerlinObj>> classFilter, Predicate<? super IMerlinObj> objFilter) {
        return Predicates.and(Predicates.alwaysTrue(classFilter) ? (obj)->obj instanceof IMerlinObj :
                                    Predicates.alwaysFalse(classFilter) ? Predicates.alwaysFalse() :
                                        (obj)->obj instanceof IMerlinObj && classFilter.test(((IMerlinObj)obj).getClass()),
                              Predicates.alwaysTrue(objFilter) ? Predicates.alwaysTrue() :
                                    Predicates.alwaysFalse(objFilter) ? Predicates.alwaysFalse() :
                                    (obj)-> objFilter.test((IMerlinObj)obj));
    }
    
    public static void getObjReferences(MerlinData data, Predicate<? super Scenario> scFilter, Predicate<Class<? extends IMerlinObj>> classFilter, Predicate<? super IMerlinObj> objFilter,
            DepSnapshot.RefConsumer<? super IMerlinObj, ? super IMerlinObj> references) {
        // The snapshot and the final query share this one predicate.
        Predicate<Object> predicate = toPredicate(classFilter, objFilter);
        
        MerlinDepSnapshot snapshot = new MerlinDepSnapshot(data, scFilter, predicate);
        // start must run before the query below, because the query reads this snapshot; the walk
        // begins at the data's children.
        snapshot.start(data, data.getChildren());
        
        snapshot.getObjReferences(IMerlinObj.class, IMerlinObj.class, predicate, references);
    }
    
    public static <T extends IMerlinObj> void getObjReferences(MerlinData data, Predicate<? super Scenario> scFilter, Collection<? extends IMerlinObj> col, Class<T> c, Predicate<? super T> refObjFilter,
            DepSnapshot.RefConsumer<? super IMerlinObj, ? super T> references) {
        getObjReferences(data, scFilter, col, (c2)->c.isAssignableFrom(c2), (obj)->((Predicate)refObjFilter).test(obj), (src,dLink,ref)->((DepSnapshot.RefConsumer)references).accept(src, dLink, ref));
    }
    
    public static void getObjReferences(MerlinData data, Predicate<? super Scenario> scFilter, Collection<? extends IMerlinObj> col, Predicate<Class<? extends IMerlinObj>> classFilter, Predicate<? super IMerlinObj> objFilter,
            DepSnapshot.RefConsumer<? super IMerlinObj, ? super IMerlinObj> references) {
        // Same flow as the tree-wide overload, but takeSnapshot covers only the objects in col.
        Predicate<Object> predicate = toPredicate(classFilter, objFilter);
        
        MerlinDepSnapshot snapshot = new MerlinDepSnapshot(data, scFilter, predicate);
        snapshot.takeSnapshot(col);
        
        snapshot.getObjReferences(IMerlinObj.class, IMerlinObj.class, predicate, references);
    }
    
    /**
     * Create a new {@link DepCallback}, that depends on a reference found within a {@link ICompElement} property.
     *
     * @param prop Property
     * @param refLink Link type.
     * @param refFilter
     * @return the resulting {@link DepCallback}
     */
    public static <SrcT extends ICompElement,ValT,RefT> DepCallback<MerlinData,SrcT,ValT,RefT>
    newDependency(Prop<ValT> prop, DLink refLink, Class<RefT> refType, DepCallback.StreamRefs<MerlinData,SrcT,ValT,RefT> refs, Predicate<? super RefT> refFilter, DepCallback.ReplaceDependencyVal<MerlinData,SrcT,ValT,RefT> replace) {
        // Wraps the plain filter in a GetReplacementFilter that ignores the data and the source; a
        // null refFilter stays null.
        return newDependency(prop, refLink, refType, refs, refFilter != null ? (d,s)->refFilter : null, replace);
    }
    public static <SrcT extends ICompElement,ValT,RefT> DepCallback<MerlinData,SrcT,ValT,RefT>
    newDependencyGeneric(Prop<ValT> prop, DLink refLink, Class refType, RefT ref, DepCallback.StreamRefs<MerlinData,SrcT,ValT,RefT> refs, DepCallback.GetReplacementFilter<MerlinData,SrcT,RefT> filter, DepCallback.ReplaceDependencyVal<MerlinData,SrcT,ValT,RefT> replace) {
        // Forwards to the base version with a ready GetReplacementFilter; the raw Class lets
        // callers pass a type whose generic form is not RefT.
        return newDependency(prop, refLink, refType, refs, filter, replace);
    }
    // Base version
    public static <SrcT extends ICompElement,ValT,RefT> DepCallback<MerlinData,SrcT,ValT,RefT>
    newDependency(Prop<ValT> prop, DLink refLink, Class<RefT> refType, DepCallback.StreamRefs<MerlinData,SrcT,ValT,RefT> refs, DepCallback.GetReplacementFilter<MerlinData,SrcT,RefT> filter, DepCallback.ReplaceDependencyVal<MerlinData,SrcT,ValT,RefT> replace) {
        // prop must be non-null, because the get, undo and set steps all read or write it.
        assert prop != null;
        return new DepCallback<>(refLink, refType, refs, filter,
            new DepCallback.ReplaceDep<>(
                // get
                (d,srcObj)->{
                    Optional<Nullable<ValT>> valueN = srcObj.getNullableProp(prop);
                    // The property must be present on the source; with assertions off, an absent
                    // property reads as null through the orElse below.
                    assert valueN.isPresent();
                    return valueN.orElse(Nullable.getNull()).val;
                },
                // undo restore
                (d,srcObj,oldVal)->defaultUndoPropRestore(d, srcObj, prop),
                // set
                (d,srcObj,newVal)->srcObj.setProp(prop, newVal),
                replace
            )
        );
    }
    /**
     * Records the undo entry that lets a property change be reverted.
     */
    public static <T> void defaultUndoPropRestore(MerlinData d, final ICompElement srcObj, Prop<T> prop) {
        // Wrapper properties are restored as a whole object, so the source must implement
        // IRestorable; otherwise the assert fires, and with assertions off the per-property entry
        // below is used.
        if (srcObj.isWrapperProp(prop)) {
            if (srcObj instanceof IRestorable) {
                Undo.insertUndoEntry_restore(d, (IRestorable)srcObj);
                return;
            } else
                assert false : String.format("%s must implement %s in order to use property, %s", srcObj.getClass().getSimpleName(), IRestorable.class.getSimpleName(),
                                                (prop instanceof IDisplayProp) ? ((IDisplayProp)prop).getDisplayName() : prop.toString());
        }
        Undo.insertUndoEntry_propRestore(d, srcObj, prop);
    }

    /**
     * Create a new {@link DepCallback} that depends on a reference stored directly as the value of a
     * {@link ICompElement} property.
     */
    public static <SrcT extends ICompElement,RefT> DepCallback<MerlinData,SrcT,RefT,RefT>
    newDependencyAsValue(Prop<RefT> prop, DLink refLink, Class<RefT> refType, Predicate<? super RefT> refFilter) {
        // The property holds the reference itself, so it is streamed as the only reference and
        // replacement simply yields newVal.
        return newDependency(prop, refLink, refType,
                (d,srcObj,value)->Stream.of(value),
                refFilter,
                // replace
                (d,srcObj,value,oldVal,newVal)->{
                    // Replacement only makes sense when the stored value is the very reference
                    // being replaced (identity).
                    assert oldVal == value;
                    return newVal;
                });
    }
    
    /** Create a new {@link DepCallback} that depends on a reference found within a {@link Set} within a {@link ICompElement} property.
     * Expects a {@link Set} at the property.
     */
    public static <SrcT extends ICompElement,RefT> DepCallback<MerlinData,SrcT,Set<RefT>,RefT>
    newDependencyInSet(Prop<Set<RefT>> prop, DLink refLink, Class<RefT> refType, Predicate<? super RefT> refFilter) {
        // Each set element is a reference; replacement builds a new set rather than changing the
        // stored one.
        return newDependency(prop, refLink, refType,
                (d,srcObj,value)->value.stream(),
                refFilter,
                // replace
                (d,srcObj,value,oldVal,newVal)->Dependencies.replaceSetValue(value, oldVal, newVal));
    }
    
    public static <RefT> boolean replaceSetValue(Prop<Set<RefT>> prop, ICompElement srcObj, RefT oldVal, RefT newVal) {
        // Writes a new set and returns true only when the property is present and its set contains
        // oldVal; otherwise the source is untouched and false is returned.
        if (srcObj.getProp(prop).isPresent() && srcObj.getProp(prop).get().contains(oldVal)) {
            srcObj.setProp(prop, replaceSetValue(srcObj.getProp(prop).orElse(Collections.emptySet()), oldVal, newVal));
            return true;
        }
        return false;
    }
    /** Replace a value in a {@link Set} */
    public static <RefT> Set<RefT> replaceSetValue(Set<RefT> val, RefT oldVal, RefT newVal) {
        // The identity-based copy leaves the original set unchanged, and removal compares by
        // identity.
        Set<RefT> newSet = new LinkedIdentityHashSet<>(val);
        // Proceeds if oldVal was removed or there is a newVal to add. So {a,b} with c→d gives
        // {a,b,d}, while c→null returns the original set itself.
        if (newSet.remove(oldVal) || newVal!=null) {
            if (newVal != null) {
                newSet.add(newVal);
            }
            // Empty and one-element results become emptySet and singleton; e.g. {a} with a→null
            // gives emptySet.
            if (newSet.isEmpty()) {
                newSet = Collections.emptySet();
            } else if (newSet.size() == 1) {
                newSet = Collections.singleton(newSet.iterator().next());
            }
            return newSet;
        }
        return val;
    }

    /**
     * Create a new {@link DepCallback} that depends on a reference found as a key within a {@link IUrn} property.
     */
    public static <SrcT extends ICompElement,RefT> DepCallback<MerlinData,SrcT,IUrn<RefT>,RefT>
    newDependencyInUrn(Prop<IUrn<RefT>> prop, DLink refLink, Class<RefT> refType, Predicate<? super RefT> refFilter) {
        return newDependency(prop, refLink, refType,
                (d,srcObj,value)->value.stream(),
                refFilter,
                // replace
                (d,srcObj,value,oldVal,newVal)->Dependencies.replaceUrnValue(value, oldVal, newVal));
    }
    /**
     * The property must be present, since get() throws otherwise; it is stored again only when a
     * different urn instance comes back.
     */
    public static <T> boolean replaceUrnValue(Prop<IUrn<T>> prop, ICompElement srcObj, T oldVal, T newVal) {
        IUrn<T> urn = srcObj.getProp(prop).get();
        IUrn<T> newUrn = replaceUrnValue(urn, oldVal, newVal);
        if (newUrn == urn) {
            return false;
        } else {
            srcObj.setProp(prop, newUrn);
            return true;
        }
    }
    /**
     * Returns the same urn when oldVal has no weight entry, so callers can detect "no change" by
     * identity.
     */
    public static <T> IUrn<T> replaceUrnValue(IUrn<T> urn, T oldVal, T newVal) {
        Map<T, Double> weights = urn.getWeights();
        if (!weights.containsKey(oldVal)) {
            return urn;
        } else {
            Map<T,Double> quantities = new LinkedIdentityHashMap<>(weights.size());
            Double oldQuantity = null;
            // True only when newVal already has non-zero weight; then oldVal's weight is merged
            // into it instead of adding a second entry.
            boolean newInUrn = newVal != null && weights.containsKey(newVal) && weights.get(newVal)!=0d;
            
            for (Map.Entry<T,Double> qty : weights.entrySet()) {
                // Zero-weight entries are dropped from the result.
                if (qty.getValue() == 0d)
                    continue;
                // Keys are compared by identity here.
                if (qty.getKey() == oldVal) {
                    if (newVal == null || newInUrn) {
                        oldQuantity = qty.getValue();
                        continue;
                    }
                    quantities.put(newVal, qty.getValue());
                    continue;
                }
                quantities.put(qty.getKey(), qty.getValue());
            }
            // If no weighted entry is left, an empty Urn is returned and the removed weight is
            // discarded.
            if (quantities.isEmpty()) {
                return new Urn<T>();
            } else {
                if (newInUrn && oldQuantity != null) {
                    // E.g. {a:2,b:1} with a→b: oldQuantity 2, quantities {b:1}, merged to {b:3}.
                    quantities.merge(newVal, oldQuantity, Double::sum);
                } else if (oldQuantity != null) {
                    // Spread the removed weight evenly over the remaining entries
                    double addTo = oldQuantity / quantities.size();
                    // E.g. {a:3,b:1,c:2} with a→null: addTo 3/2 = 1.5 gives {b:2.5,c:3.5}, keeping
                    // the total of 6. Weights with a→d (d absent) keep 3 under d instead.
                    quantities.replaceAll((t,qty)->(qty+addTo));
                }
                return new InfiniteUrn<>(quantities);
            }
        }
    }
    
    /**
     * Create a new {@link DepCallback} that depends on a reference found as an element within an array.
     */
    public static <SrcT extends ICompElement,RefT> DepCallback<MerlinData,SrcT,RefT[],RefT>
    newDependencyInArray(Prop<RefT[]> prop, DLink refLink, Class<RefT> refType, Predicate<? super RefT> refFilter, boolean unifromDropDups) {
        // Each array element is a reference; replacement works on a copy of the array.
        return newDependency(prop, refLink, refType,
                (d,srcObj,value)->Stream.of(value),
                refFilter,
                // replace
                (d,srcObj,value,oldVal,newVal)->replaceArrayValue(value, oldVal, newVal,unifromDropDups));
    }
    /** Replace a value in an array */
    public static <T> T[] replaceArrayValue(T[] val, T oldVal, T newVal, boolean unifromDropDups) {
        // copyOf keeps the runtime component type of val, which is why the cast on return matches,
        // and leaves the stored array unchanged.
        Object[] oldVals = Arrays.copyOf(val,val.length);
        // The list view writes through to the copy, replacing every identical occurrence of
        // oldVal.
        Arrays.asList(oldVals).replaceAll((elem)->( elem==oldVal ? newVal : elem));
        // With unifromDropDups, a result of several identical elements collapses to one; e.g.
        // [a,b] with b→a gives [a,a], then [a].
        if (unifromDropDups && oldVals.length>1 && MerlinUtil.isUniform(oldVals, (a,b)->a==b))
            oldVals = Arrays.copyOf(oldVals, 1);
        return (T[])oldVals;
    }

    public static final <SrcT,RefT> DepCallback<MerlinData,SrcT,RefT,RefT>
    newDependencyContainedBy(Class<RefT> type) {
        // A CONTAINED_BY link whose value is the reference itself, with no filter and no
        // replacement.
        return new DepCallback<>(DLink.CONTAINED_BY, type, (d,src,ref)->Stream.of(ref), (Predicate)null, null);
    }

    /**
     * Create a new strongly linked {@link DepCallback} dependency without a replacement.
     * @param type Type of object this dependency can depend on.
     */
    public static final <SrcT,RefT> DepCallback<MerlinData,SrcT,RefT,RefT>
    newDependencyNoReplace(Class<RefT> type) {
        // Same shape as the contained-by variant, but with a STRONG link.
        return new DepCallback<>(DLink.STRONG, type, (d,src,ref)->Stream.of(ref), (Predicate)null, null);
    }
}

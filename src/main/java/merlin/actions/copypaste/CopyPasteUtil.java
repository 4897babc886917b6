package merlin.actions.copypaste;

import inferno.elevator.ElevatorLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.TransformAction;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Warning;

/**
 * Shared paste utility methods.
 */
public class CopyPasteUtil {
    /**
     * Returns true for composite identifiers that are geom roots.
     * @param compos A composite identifier
     * @return true if it is a geom root, false otherwise.
     */
    public static boolean isGeomRoot(final String compos) {
        // Identifiers are fully qualified class names compared exactly, so subclasses of these
        // roots do not count. getGeomRoot must accept exactly this set.
        return GeomComposite.class.getName().equals(compos) ||
               FloorComposite.class.getName().equals(compos) ||
               ElevatorRoot.class.getName().equals(compos);
    }

    /**
     * Obtain the actual composite for the identifier of a geom root.
     * @param data The current MerlinData
     * @param compos A composite identifier accepted by {@link #isGeomRoot(String)}
     * @return The actual composite.
     */
    public static Composite<ICompElement> getGeomRoot(final MerlinData data, final String compos) {
        // Any identifier not accepted by isGeomRoot throws IllegalArgumentException, so callers
        // must check isGeomRoot first.
        final Composite<ICompElement> root;
        if (GeomComposite.class.getName().equals(compos)) {
            root=data.sceneGeom;
        } else if (FloorComposite.class.getName().equals(compos)) {
            root=(Composite) data.floors;
        } else if (ElevatorRoot.class.getName().equals(compos)) {
            root=data.elevators;
        } else {
            throw new IllegalArgumentException("No root for " + compos);
        }
        return root;
    }

    /**
     * Obtain the default root where pasted objects of the specified type
     * should be inserted.
     * @param data The current Merlin data
     * @param obj The object being pasted
     * @param compos The root identifier of the object being pasted
     * @return The default root
     */
    @SuppressWarnings("unchecked")
    public static Composite<ICompElement> getDefaultRoot(final MerlinData data, final IDomainObject obj, final String compos) {
        // Geom roots resolve to fixed fields of data. Every other identifier goes through the
        // entry point registered for the object's type.
        return isGeomRoot(compos) ? getGeomRoot(data, compos) : (Composite<ICompElement>)EntryPointFactory.get(obj).getRootComposite(data);
    }

    /**
     * Returns the class name of the second element of the root composite's hierarchy path, which
     * is the form isGeomRoot and isHandlerFor compare against. Returns an empty string when there
     * is no root composite or the path does not start at data.
     */
    public static String getRootString(final MerlinData data, final IDomainObject obj) {
        String root="";
        @SuppressWarnings("unchecked")
        final Composite<ICompElement> comp=(Composite<ICompElement>) EntryPointFactory.get(obj).getRootComposite(data);
        if (comp!=null) {
            final Object[] path=data.hierarchy.getPath(comp);
            if (path.length>1 && path[0]==data) {
                root=path[1].getClass().getName();
            }
        }
        return root;
    }
    /**
     * Insert an object into a composite at the specified position and record an Undo op.
     * An index of -1 will append to the end of members.
     * @param data The current MerlinData
     * @param target The target composite
     * @param index The index to insert into
     * @param obj The object to insert
     */
    public static void pasteInto(final MerlinData data, final Composite target, final int index, final IDomainObject obj) {
        // An index of -1 appends through AddOp, and any other index inserts at that position.
        // perform() runs the op before its result is recorded as the undo entry.
        Undo.insertEntry(data,(index!=-1
                ? new Undo.InsertOp(target,Collections.singleton(obj),index)
                : new Undo.AddOp(target,Collections.singleton(obj))).perform());
    }

    /**
     * Returns true if the target composite or heirarchy can contain the object to be inserted.
     * This method translates the oddities of structuring requirements into one location.
     * @param compos The target composite.
     * @param toInsert The target object.
     * @return true if the object may be inserted into the composite, false otherwise.
     */
    public static boolean compositeCanContain(final Composite compos, final IDomainObject toInsert) {
        // Occupant groups accept nothing. This is checked first so that no later rule can allow
        // it.
        if (OccGroupObj.class.isAssignableFrom(compos.getClass())) {
            return false;
        } else if (ElevatorGroup.class.isAssignableFrom(toInsert.getClass()) && !ElevatorRoot.class.isAssignableFrom(compos.getClass())) {
            return false;
        } else if (ElevatorGroup.class.isAssignableFrom(compos.getClass()) && !Elevator.class.isAssignableFrom(toInsert.getClass())) {
            return false;
        } else if (toInsert instanceof Attractor){
            if (((Attractor)toInsert).isTemplate()) {
                return compos instanceof AttractorTemplateComp;
            } else {
                return compos instanceof AttractorComp;
            }
        } else {
            // Each pair is enforced both ways: a composite of the key type accepts only the value
            // type, and an object of the value type goes only into the key type. For example, an
            // IBehaviorAction fits a Behavior and nothing else. Map order does not matter, because
            // any failing pair returns false. Types outside every pair are accepted.
            final Map<Class<?>,Class<?>> ll=new HashMap<>();
            ll.put(Behavior.class,IBehaviorAction.class);
            ll.put(Elevator.class,ElevatorLevel.class);
            ll.put(QueueObjectComp.class,QueueObject.class);
            ll.put(QueuePath.class,QueuePathNode.class);
            for (final Entry<Class<?>,Class<?>> e : ll.entrySet()) {
                final Class<?> compType=e.getKey();
                final Class<?> objType=e.getValue();
                if (compType.isAssignableFrom(compos.getClass()) && !objType.isAssignableFrom(toInsert.getClass())) {
                    return false;
                } else if (objType.isAssignableFrom(toInsert.getClass()) && !compType.isAssignableFrom(compos.getClass())) {
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Composite<ICompElement> getDeepestComposite(final IDomainObject object, final Object[] path) {
        Composite<ICompElement> c=null;

        for (final Object d : path) {
            if (d instanceof Composite<?> && compositeCanContain((Composite<?>)d,object)) {
                c=(Composite<ICompElement>)d;
            }
        }

        return c;
    }
    /**
     * The goal of this method is to get the deepest composite among a list of others.
     * Generally the point is to insert a pasted object as far down the hierarchy
     * as possible.
     * @param data The current Merlin Data
     * @param obj The object to be pasted or inserted
     * @param defaultRoot The default root
     * @param comps Other composites that are possible insertion points.
     * @param members Objects whose containing composites are possible insertion points.
     * @return The best insertion point, or null if none was found.
     */
    public static Composite getBestPasteTarget(final MerlinData data, final IDomainObject obj, final Composite defaultRoot, final Collection<Composite<ICompElement>> comps, final Collection<IMerlinObj> members) {
        // The set removes duplicate candidates. Members take part through their hierarchy paths,
        // which pass through their containing composites.
        final Set<Object> allComps=new HashSet<>();
        allComps.add(defaultRoot);
        allComps.addAll(comps);
        allComps.addAll(members);
        final Map<Composite<ICompElement>,Object[]> hits=new HashMap<>();
        for (final Object ic : allComps) {
            final Object[] heirarchyPath=data.hierarchy.getPath(ic);
            // Candidates that are not under defaultRoot, or that have no path, are ignored.
            if (heirarchyPath!=null && heirarchyPath.length>1 && heirarchyPath[1]==defaultRoot) {
                final Composite<ICompElement> deepest=getDeepestComposite(obj,heirarchyPath);
                if (deepest!=null) {
                    // Keyed by composite, so several candidates that resolve to the same composite
                    // count once.
                    hits.put(deepest,data.hierarchy.getPath(deepest));
                }
            }
        }

        final List<Composite<ICompElement>> keys=new ArrayList<>(hits.keySet());
        // longest hierarchy path first
        Collections.sort(keys,(k1, k2) -> {
            final Object[] v1=hits.get(k1);
            final Object[] v2=hits.get(k2);
            return Integer.compare(v2.length,v1.length);
        });
        // The entry with the longest path comes first. Composites of equal depth are ordered by
        // hash-map key order.
        return hits.isEmpty()?null:keys.get(0);
    }

    /**
     * For base "Room" this gives "Room - Copy", then "Room - Copy (2)", "Room - Copy (3)" and so
     * on. Translations must keep the %s and %d placeholders.
     */
    public static final CopyPasteUtil$INameGenerator DEFAULT_NAME_GEN=(base,index) ->
        index==null ? String.format(Intl.intl("%s - Copy"),base) :
                      String.format(Intl.intl("%s - Copy (%d)"),base,index);


    public static void renamePasteObj(final Collection<INamed> compChildren, final IDomainObject obj, final CopyPasteUtil$INameGenerator gen) {
        final Set<String> used=getInUseNames(compChildren);
        renamePasteObj(obj,used,gen);
    }

    /**
     * Automagically rename a pasted object to avoid collisions.
     * Objects that are not named are unaffected.
     * @param obj The object to be renamed.
     * @param inUse The names that are already taken.
     * @param gen Generates the candidate names.
     */
    public static void renamePasteObj(final IDomainObject obj, final Set<String> inUse, final CopyPasteUtil$INameGenerator gen) {
        // A name that is free is kept unchanged. Otherwise the null-index form is tried first,
        // then indexes from 2 upward. With {"Door", "Door - Copy"} in use, "Door" becomes "Door -
        // Copy (2)". The generator must give distinct names for distinct indexes, or this loop
        // never ends. inUse itself is not modified.
        if (obj instanceof INamed) {
            final INamed n=(INamed)obj;
            final String name=n.getName();
            String toTest=name;
            if (inUse.contains(toTest)) {
                toTest=gen.generate(name,null);
            }
            int count=2;
            while (inUse.contains(toTest)) {
                toTest=gen.generate(name,count);
                count++;
            }
            n.setName(toTest);
        }
    }

    /**
     * Obtains the names of the given objects.
     * @param chidlren The named objects.
     * @return The set of all in-use “INamed” names.
     */
    public static Set<String> getInUseNames(final Collection<INamed> chidlren) {
        // Duplicate names collapse to one entry.
        final Set<String> used=new HashSet<>();
        for (final INamed intl : chidlren) {
            used.add(intl.getName());
        }
        return used;
    }

    /**
     * Asks for a transform prompt only when the pasted object's bounds touch an existing egress
     * component, with a tolerance of 1e-6.
     */
    public static PasteHints getGeomPasteHints(final MerlinData data, final IDomainObject obj) {
        final PasteHints hints=new PasteHints();
        final AABoxTest test=new AABoxTest(getBounds(obj),1e-6);
        final List<IEgressComp> otherEC=new ArrayList<>();
        final IResult<IDisplayableGeomSrc> search=new IResult<IDisplayableGeomSrc>() {
            @Override
            public void mark(final IDisplayableGeomSrc node, final Containment c) {
                if (node instanceof IEgressComp) {
                    otherEC.add((IEgressComp)node);
                }
            }
        };
        data.geomLocation.getLocator().find(test,search,3);
        hints.geomTransformShouldPrompt=!otherEC.isEmpty();
        return hints;
    }

    /**
     * Union of the bounds of every geometry source inside obj. The box stays empty when there are
     * none.
     */
    private static AABox getBounds(final IDomainObject<MerlinData> obj) {
        final Collection<IMerlinGeomSrc> objs=flattenToType(obj,IMerlinGeomSrc.class);
        final AABox bb=new AABox();
        for (final IMerlinGeomSrc ms : objs) {
            bb.add(ms.getBounds());
        }
        return bb;
    }

    @SuppressWarnings("unchecked")
    public static <T> Collection<T> flattenToType(final IDomainObject<MerlinData> obj, final Class<T> type) {
        if (obj instanceof Composite<?>) {
            return ((Composite<?>)obj).flatten(type);
        } else if (obj!=null && type.isAssignableFrom(obj.getClass())) {
            return Arrays.asList((T)obj);
        } else {
            assert false : "Unknown geom element: " + (obj!=null?obj.getClass():"Null obj");
            return Collections.emptyList();
        }
    }

    public static void pasteIntoAndTransform(final MerlinData data, final MerlinApp app, final IDomainObject toPaste,
            final PasteHints hints, final Consumer<? super IDomainObject> onPasted, final Composite<ICompElement> target,
            final int index, final CopyPasteUtil$INameGenerator gen) {
        final Collection<IMerlinObj> obj=flattenToType(toPaste,IMerlinObj.class);
        // Rename, insert and transform share one write lock and one undo group, so a single undo
        // reverts all of them. The selection-restore entry is recorded before the changes.
        try (MerlinData.WriteLock lock=data.lockWrite()) {
            Undo.begin(Intl.intl("Set Offset"));
            Undo.insertUndoEntry_restoreSelection(data);
            // Renaming runs before the insert, so the pasted object's own name is not yet among
            // the target's members. A null generator skips renaming.
            if (gen!=null) {
                final Collection<INamed> existingNames=target.getMembers(INamed.class);
                CopyPasteUtil.renamePasteObj(existingNames,toPaste,gen);
            }
            CopyPasteUtil.pasteInto(data,target,index,toPaste);
            final Collection<EgressRoom> refresh=new ArrayList<>();
            // Composites are left out so that only non-composite objects are transformed.
            final Predicate<IMerlinObj> filter=(final IMerlinObj element) -> {
                return element instanceof Composite ? false : true;
            };
            final List<IMerlinObj> toTransform=obj.stream().filter(filter).collect(Collectors.toList());
            TransformAction.transform(app,data,refresh::add,toTransform,0,hints.geomTransform);
            // Rooms reported through refresh during the transform are cleaned up before the undo
            // group closes.
            EgressRoom.cleanup(data,refresh);
            Undo.end(data);
        }
        // Called after the write lock has been released.
        onPasted.accept(toPaste);

    }

    /**
     * Test to see if it is valid insert an object at the specified point in the hierarchy.
     * If it is null, a warning is emitted and the error is swallowed.
     * @param ddtarget For debugging purposes.
     * @param obj For debugging purposes.
     * @param insTarget The insertion composite.
     * @return true if the insert is valid, false otherwise.
     */
    @SuppressWarnings("rawtypes")
    public static boolean validInsertRoot(final Class ddtarget, final IDomainObject obj, final IDomainObject insTarget, final Consumer<? super Warning> onWarn) {
        // A null target emits a warning and returns false instead of throwing.
        if (insTarget==null) {
            onWarn.accept(getInsertRootWarning(ddtarget,obj));
        }
        return insTarget!=null;
    }

    public static Warning getInsertRootWarning(final Class ddtarget, final IDomainObject obj) {
        final String simpleName=String.format("%s:%s",MerlinUtil.getName(obj),obj.getClass().getSimpleName());
        // Every call also writes a line to standard error.
        System.err.printf("[WARN] [%s] unable to determine valid insert location: %s%n",ddtarget.getName(),obj);
        return new Warning(Intl.intl("Unable to determine valid insert location."),String.format(Intl.intl("%s object was not pasted."),simpleName));
    }

    public static Warning getPasteSupportWarning(final IDomainObject obj, final boolean copyStage) {
        final String simpleName=String.format("%s:%s",MerlinUtil.getName(obj),obj.getClass().getSimpleName());
        System.err.printf("[WARN] [%s] unsupported object skipped: %s%n",Paste.class.getName(),obj);
        // copyStage selects the "not copied" detail instead of "not pasted".
        return new Warning(String.format(Intl.intl("%s is not currently supported for copy/paste."),obj.getClass().getSimpleName()),copyStage?String.format(Intl.intl("%s was not copied."),simpleName):String.format(Intl.intl("%s was not pasted."),simpleName));
    }

    public static Warning getPasteDependencySupportWarning(final IDirectDependent parent, final IDomainObject depend) {
        final String simpleName=String.format("%s:%s",MerlinUtil.getName(depend),depend.getClass().getSimpleName());
        System.err.printf("[WARN] [%s] unresolved paste dependency %s%n",Paste.class.getName(),depend);
        return new Warning(String.format(Intl.intl("%s is not currently supported for copy/paste."),depend.getClass().getSimpleName()),String.format(Intl.intl("%1$s paste dependency: %2$s was removed."),parent.getClass().getSimpleName(),simpleName));
    }
}

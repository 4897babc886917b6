package merlin.util;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.vecmath.Point3d;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.MerlinHierarchy$FlattenedComparator;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.property.IDisplayProp;
import merlin.data.tag.Tag;
import merlin.geom.Geometry;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

/**
 * Frequently-used convenience methods.
 */
public class MerlinUtil extends theUtil{

	static public UnitPoint3D getUPoint3D(Point3d p3d){
		Unit unit = MerlinApp.getApp().getUnitSystem().getLength();
		// Converts from the geometry's internal length unit to the current display length unit.
		return UnitPoint3D.convert(p3d,Geometry.LENGTH_UNIT,unit);
	}

	static public <T> String format(IPropertySet.Prop<T> prop){
		if( prop instanceof IDisplayProp ){
			// Display properties show as key(displayName); others as the key alone.
			return String.format("%s(%s)",prop.key.toString(),((IDisplayProp)prop).getDisplayName()); //$NON-NLS-1$
		}else{
			return prop.key.toString();
		}
	}

	/**
	 * @param value the value to format
	 * @param valStdUnit the standard units of value
	 * @param dispUnit the desired display preference unit
	 * @return a formatted and unit converted string of value/dispUnit
	 */
	static public String format(double value, Unit valStdUnit, Unit dispUnit){
		// Converts to dispUnit before formatting so the number and its unit label agree.
		return Global.format(UnitDouble.convert(value,valStdUnit,dispUnit), dispUnit);
	}

	/**
	 * @param value the value to format
	 * @param valStdUnit the standard units of value
	 * @param src the source of the display preference unit
	 * @return a formatted and unit converted string of value/dispUnit
	 */
	static public String format(double value, Unit valStdUnit, IUnitSrc src){
		return format(value,valStdUnit,src.getUnit());
	}

	/**
	 * @param value the value to format
	 * @param valStdUnit the standard units of value
	 * @param unitType the type of the display preference unit
	 * @return a formatted and unit converted string of value/dispUnit
	 */
	static public String format(double value, Unit valStdUnit , int unitType){
		return format(value,valStdUnit,MerlinApp.getApp().getUnitSystem().getUnit(unitType));
	}

	/**
	 * @param val the value to format
	 * @param dispUnit the desired display preference unit
	 * @return a formatted and unit converted string of value/dispUnit
	 */
	static public String format(UnitDouble val, Unit dispUnit){
		return format(val.getValueNoUnit(), val.getUnit(), dispUnit);
	}

	/**
	 * @param val the value to format
	 * @param src the source of the display preference unit
	 * @return a formatted and unit converted string of value/dispUnit
	 */
	static public String format(UnitDouble val, IUnitSrc src){
		return format(val.getValueNoUnit(), val.getUnit(), src.getUnit());
	}

	/**
	 * @param val the value to format
	 * @param unitType the type of the display preference unit
	 * @return a formatted and unit converted string of value/dispUnit
	 */
	static public String format(UnitDouble val, int unitType){
		return format(val.getValueNoUnit(), val.getUnit(), unitType);
	}

	/**
	 * @param obj
	 * @return obj's name, or an empty string if obj is null
	 */
	static public String getName(IMerlinObj obj){
		if(obj==null){
			return ""; //$NON-NLS-1$
		}else{
			// Objects without a domain are named against the app data; with neither, the INamed
			// name or toString is used.
			MerlinData domain = (MerlinData)obj.getDomain();
			if( domain==null ){
				domain = MerlinApp.getAppData();
				if( domain==null ){
					return obj instanceof INamed ? ((INamed)obj).getName() : obj.toString();
				}
			}
			return EntryPointFactory.get(obj).tvEntryPoint.getName(domain,obj);
		}
	}

	static public String getName(Object v){
		// A null value gives an empty string.
		return v instanceof IMerlinObj ? getName((IMerlinObj)v) :
			v instanceof INamed ? ((INamed)v).getName() :
			(v==null ? "" : v.toString()); //$NON-NLS-1$
	}

	static public String getNameWithBreadcrumbs(Object v, IMerlinObj parent){
		MerlinData data = MerlinApp.getApp().getData();
		Object[] path = data.hierarchy.getPath(parent, v, false);
		StringBuilder buf = new StringBuilder();
		// Entries that aren't IMerlinObj or have empty names are skipped; the rest join with "->",
		// e.g. "Level 1->Room A".
		for( int x=0;x<path.length;x++ ){
			if( path[x] instanceof IMerlinObj ){
				String name = MerlinUtil.getName((IMerlinObj)path[x]);
				if(name==null || name.isEmpty()){
					continue;
				}
				if( buf.length()!=0 ) buf.append("->"); //$NON-NLS-1$
				buf.append(name);
			}
		}
		return buf.toString();
	}

	/**
	 * Return a set in the form [name1; name2; name3]
	 * @param coll
	 * @return the formatted string
	 */
	static public <T> String formatNamedSet(Collection<T> coll, String emptyCondition){
		if( coll!=null && !coll.isEmpty() ){
			// Names are sorted ignoring case, e.g. [alpha; Beta; gamma]. Null or empty input
			// returns emptyCondition as given.
			return "["+coll.stream().map(MerlinUtil::getName).sorted(String::compareToIgnoreCase).collect(Collectors.joining("; "))+"]"; //$NON-NLS-1$ //$NON-NLS-1$
		}else{
			return emptyCondition;
		}
	}

	/**
	 * @param data
	 * @param composite
	 * @param clazz
	 * @param deep
	 * @return a filtered list of the enabled members in a composite.
	 */
	static public <T> Collection<T> getEnabledMembers(MerlinData data, Composite<? extends ICompElement> composite, Class<T> clazz, boolean deep){
		// deep includes members of nested composites; enablement is decided per object by its
		// entry point.
		return getEnabledMembers(data, deep ? composite.getDeepMembers(clazz) : composite.getMembers(clazz), clazz);
	}

	/**
	 * @param data
	 * @param coll
	 * @param clazz
	 * @return a filtered list of the enabled members in a collection
	 */
	static public <T> Collection<T> getEnabledMembers(MerlinData data, Collection<?> coll, Class<T> clazz){
		return filter(coll, clazz, o->EntryPointFactory.get(o).tvEntryPoint.isEnabled(data,o));
	}

	/**
	 * @param data
	 * @param absPath
	 * @return given path relative to the data filename
	 * 		|| given path if path is not in absolute form, or if !data.hasFilename()
	 */
	static public Path relativizeFile(MerlinData data, Path absPath){
		try{
			// relativize throws IllegalArgumentException when the paths can't be related, such as
			// one relative and one absolute or different roots; the input is then returned
			// unchanged.
			return data.filename==null ? absPath : new File(data.filename).getParentFile().toPath().relativize(absPath);
		}catch(IllegalArgumentException e){
			return absPath;
		}
	}

	/**
	 * @see MerlinUtil#relativizeFile(MerlinData, Path)
	 */
	static public Path relativizeFile(MerlinData data, String absPath){
		return relativizeFile(data,new File(absPath).toPath());
	}

	/**
	 * @see MerlinUtil#relativizeFile(MerlinData, Path)
	 */
	static public Path relativizeFile(Path absPath){
		return relativizeFile(MerlinApp.getAppData(),absPath);
	}

	/**
	 * @see MerlinUtil#relativizeFile(MerlinData, Path)
	 */
	static public Path relativizeFile(String absPath){
		return relativizeFile(new File(absPath).toPath());
	}

	/**
	 * @param data
	 * @param relPath
	 * @return given path resolved to the data filename
	 * 		|| given path if path is not in relative form, or if !data.hasFilename()
	 */
	static public Path resolveFile(MerlinData data, Path relPath){
		try{
			// resolve returns relPath itself when it is already absolute. Any failure returns the
			// input unchanged.
			return data.filename==null ? relPath : new File(data.filename).getParentFile().toPath().resolve(relPath).toAbsolutePath();
		}catch(Exception e){
			return relPath;
		}
	}

	/**
	 * @see MerlinUtil#resolveFile(MerlinData, Path)
	 */
	static public Path resolveFile(MerlinData data, String relPath) throws InvalidPathException{
		return resolveFile(data,new File(relPath).toPath());
	}

	/**
	 * @see MerlinUtil#resolveFile(MerlinData, Path)
	 */
	static public Path resolveFile(Path relPath){
		return resolveFile(MerlinApp.getAppData(),relPath);
	}

	/**
	 * @see MerlinUtil#resolveFile(MerlinData, Path)
	 */
	static public Path resolveFile(String relPath){
		return resolveFile(MerlinApp.getAppData(),relPath);
	}

	/**
	 * @param coll to flatten
	 * @return a Collection of recursively-flattened values for the given Collection
	 */
	static public Collection<Object> flatten(Collection<?> coll){
		return new DeepCollection<>(coll,Object.class,Filters.acceptAll());
	}

	/**
	 * @param clazz
	 * @param coll to flatten
	 * @return a Collection of recursively-flattened values (which are instance of clazz) for the given Collection
	 */
	static public <T> Collection<T> flatten(Collection<?> coll, Class<T> clazz){
		return new DeepCollection<>(coll,clazz,Filters.acceptAll());
	}

	/**
	 * @param clazz
	 * @param coll to flatten
	 * @return a Collection of recursively-flattened values (which are instance of clazz) for the given Collection
	 */
	static public <T> Collection<T> flatten(Collection<?> coll, Class<T> clazz, Predicate<? super T> pred){
		return new DeepCollection<>(coll,clazz,pred);
	}

	/**
	 * @param obj to flatten
	 * @param clazz
	 * @return a Collection of recursively-flattened values (which are instance of clazz) for the given object
	 */
	static public <T> Collection<T> flatten(Object obj, Class<T> clazz){
		return flatten(Collections.singleton(obj),clazz);
	}

	/**
	 * @param obj to flatten
	 * @param clazz
	 * @param pred
	 * @return a Collection of recursively-flattened values (which are instance of clazz && match the predicate) for the given object
	 */
	static public <T> Collection<T> flatten(Object obj, Class<T> clazz, Predicate<? super T> pred){
		return flatten(Collections.singleton(obj),clazz,pred);
	}

	/**
	 * @param coll
	 * @return all found ICompElements in the hierarchy
	 */
	static public Collection<ICompElement> flattenComposites(Collection<? extends IMerlinObj> coll){
		return flatten(coll, ICompElement.class, CompositeFilter.INSTANCE);
	}

	/**
	 * Return true if all of the bits within mask are set within value
	 */
	static public boolean test(int value, int mask){
		// Example: value 0b1011 with mask 0b0011 gives true, with mask 0b0111 false. A zero mask
		// always gives true.
		return (value & mask)==mask;
	}

	static public boolean isConnected(IEgressComp comp, IEgressObj... objs){
		return isConnected(comp, Arrays.asList(objs));
	}

	static public boolean isConnected(IEgressComp comp, Collection<? extends IEgressObj> objs){
		return USE_ASTAR_SEARCH ? isConnectedAStar(comp,objs) : isConnectedBruteForce(comp,objs);
	}

	public static final boolean USE_ASTAR_SEARCH = false;

	/**
	 * Perform an A* search towards each of the given objects in turn
	 */
	static private boolean isConnectedAStar(IEgressComp comp, Collection<? extends IEgressObj> objs){
		// Each target gets its own search so the heuristic aims at one object at a time; the first
		// success wins.
		for(IEgressObj obj : objs){
			if(isConnectedAStarImpl(comp,Collections.singleton(obj)))
				return true;
		}
		return false;
	}

	static private boolean isConnectedAStarImpl(IEgressComp comp, Collection<? extends IEgressObj> objs){
		final Set<? extends IEgressObj> set = toSet(objs);
		Object result = AStar.getPath(new AStarNode(comp,comp.astarGetTestPoint()),
				(n)->{
					if(!(n.v1 instanceof IEgressComp))
						return Collections.emptyList();
					return map(filter(n.v1.getConnections(),(o)->{
							if(!(o instanceof AEgressComp)) return true;
							return((AEgressComp)o).isEnabled();
						}),
						(o)->new AStarNode(o,o.astarGetSharedPt(n.v1)));
				},
				(n)->{
					// Heuristic: straight-line distance to the nearest projected target point.
					// Squared distances are compared and one square root taken; if no target
					// projects, the estimate stays infinite.
					double dist = Double.POSITIVE_INFINITY;
					for(IEgressObj obj : objs){
						Point3d objPt = obj.astarProject(n.v1,n.v2);
						if( objPt==null ) continue;
						double cand = n.v2.distanceSquared(objPt);
						if( cand<dist )
							dist = cand;
					}
					return Double.isInfinite(dist) ? dist : Math.sqrt(dist);
				},
				(na,nb)->na.v2.distance(nb.v2),
				(n)->{
					// Goal test is membership in the target set built by toSet.
					return set.contains(n.v1);
				}
		);
		return result instanceof AStar.AStarSuccess;
	}

	/**
	 * An existing Set is used as is, with its own equality; other inputs become identity-based
	 * sets, with shortcuts for zero and one element.
	 */
	private static Set<? extends IEgressObj> toSet(Collection<? extends IEgressObj> coll){
		if(coll instanceof Set) return (Set<? extends IEgressObj>)coll;
		if(coll.isEmpty()) return Collections.emptySet();
		if(coll.size()==1){
			IEgressObj obj = coll.iterator().next();
			return Collections.singleton(obj);
		}
		return new IdentityHashSet<>(coll);
	}

	/**
	 * Perform a brute-force check; recurse
	 */
	static private boolean isConnectedBruteForce(IEgressComp comp, Collection<? extends IEgressObj> objs){
		for(IEgressObj obj : objs){
			if(isConnectedBruteForce(comp,obj))
				return true;
		}
		return false;
	}

	/**
	 * Perform a brute-force check; iterate
	 */
	static private boolean isConnectedBruteForce(IEgressComp comp, IEgressObj obj){
		// An object counts as connected to itself even when it is a disabled compartment.
		if(comp==obj)
			return true;

		Set<IEgressObj> visited = new IdentityHashSet<>();
		Deque<IEgressObj> stk = new ArrayDeque<>();

		stk.push(comp);
		visited.add(comp);
		while(!stk.isEmpty()){
			IEgressObj curr = stk.pop();
			for(IEgressObj o : curr.getConnections()){
				if(o instanceof AEgressComp && !((AEgressComp)o).isEnabled())
					continue;// Never pass through disabled compartments

				// Because the disabled check comes first, a disabled target is never reported as
				// reached. Only compartments are pushed for further search, and visited keeps
				// cycles from looping.
				if(o==obj)
					return true;
				else if( (o instanceof IEgressComp) && visited.add(o) )
					stk.push(o);
			}
		}

		return false;
	}

	static public Color newRandomOccColor(){
		return newRandomOccColor(new Random());
	}

	static public Color newRandomOccColor(Random rand){
		// Each component is drawn from 0 to 255 inclusive.
		return new Color(rand.nextInt(256),rand.nextInt(256),rand.nextInt(256));
	}

	/**
	 * Return a sorter based on the given coll, as the given potential target.
	 * @param data
	 * @param coll
	 * @return an appropriate Comparator for the given data to order the elements in the given coll
	 */
	static public <T extends IMerlinObj> Comparator<T> getSorter(MerlinData data, Collection<? extends T> coll){
		// Membership uses the given Set's own equality; any other collection is checked by
		// identity.
		Set<Object> set = coll instanceof Set ? (Set<Object>)(Set<?>)coll : new IdentityHashSet<>(coll);
		// If any element has an ancestor also in the collection, hierarchy order keeps parents and
		// descendants consistent; otherwise sort by name. Each element walks up to the root, so
		// cost grows with depth.
		if( coll.stream().anyMatch((obj)->{
			Object curr = obj;
			while(curr!=null){
				Object parent = data.hierarchy.getParent(curr);
				if( set.contains(parent) ) return true;
				curr = parent;
			}
			return false;
		}) ){
			return new MerlinHierarchy$FlattenedComparator<>(data.hierarchy);
		}else{
			return new SortByName<>();
		}
	}

	/**
	 * @param b
	 * @return true if every behavior reachable from b ends in a terminal action
	 */
	static public boolean isBehaviorTerminal(Behavior b){
		// Breadth-first over behaviors reached through a trailing ChangeBehavior; visited stops
		// cycles. A behavior with no actions fails at once. Behaviors that only change to each
		// other add nothing further to check, so they pass.
		Set<Behavior> visited = new IdentityHashSet<>();
		visited.add(b);
		Deque<Behavior> q = new ArrayDeque<>();
		// push puts the start at the head, targets go to the tail and removeFirst takes the head,
		// so the deque acts as a FIFO queue.
		q.push(b);
		while(!q.isEmpty()){
			Optional<IBehaviorAction> last = getLast(q.removeFirst().getMembers(IBehaviorAction.class));
			if( !last.isPresent() ) return false;
			if( last.get() instanceof ChangeBehavior ){
				ChangeBehavior cb = (ChangeBehavior)last.get();
				for( Behavior target : cb.getAllTargetBehaviors() ){
					if( visited.add(target) )
						q.add(target);
				}
			}else if( !last.get().isTerminal() ){
				return false;
			}
		}
		return true;
	}

	/**
	 * Shared across calls so successive seeds come from one sequence.
	 */
	private static final Random s_curveSeedGen = new Random();

	/**
	 * Return true if this element can be randomized (but doesn't imply it's non-null)
	 */
	static public boolean canRandomize(ICompElement element){
		return element.getPropTypes(1).contains(MerlinData.SEED);
	}

	static public long newSeed(){
		return randomSeed(s_curveSeedGen);
	}

	/**
	 * Return true if 'obj' is in a domain, but not a top-level element for that domain
	 */
	static public boolean isNonRoot(IMerlinObj obj){
		// Also true when obj has no domain at all.
		return obj.getDomain()==null || obj.getParent()!=obj.getDomain();
	}

	/**
	 * The unit system and preferred units are looked up once here, and the returned operator keeps
	 * using them.
	 */
	static public UnaryOperator<Unit> getDisplayUnitSupplier(int... preferredTypes){
		UnitSystem us = Optional.ofNullable(MerlinApp.getAppData()).map((d)->d.getUnitSystem()).orElse(null);
		// Without app data, units pass through unchanged.
		if(us==null){
			return (unit)->unit;
		}else if( preferredTypes.length==0 ){
			return (unit)->{
				int type = UnitSystem.getType(unit);
				return type!=-1 ? us.getUnit(type) : unit;
			};
		}else{
			List<Unit> pref = IntStream.of(preferredTypes).mapToObj(us::getUnit).collect(Collectors.toList());
			return (unit)->{
				// The first compatible preferred unit wins, in argument order; otherwise the
				// system unit for the unit's type is used, and a type of -1 leaves the unit
				// unchanged.
				Optional<Unit> result = pref.stream().filter((u)->UnitDouble.areCompatible(unit,u)).findFirst();
				if(result.isPresent()){
					return result.get();
				}else{
					int type = UnitSystem.getType(unit);
					return type!=-1 ? us.getUnit(type) : unit;
				}
			};
		}
	}

	static public String formatStrTags(Set<String> set, String separator, int maxlen){
		StringBuilder buf = new StringBuilder();
		buf.append('<');
		String tmp = String.join(separator, set);
		final String ELLIPSES = "..."; //$NON-NLS-1$
		// maxlen counts the joined text only, not the angle brackets, and must be at least 3 to
		// leave room for the ellipsis. Example: maxlen 10 and "alpha, beta, gamma" gives "<alpha,
		// ...>".
		if( tmp.length()>maxlen ){
			buf.append(tmp.substring(0,maxlen-ELLIPSES.length()));
			buf.append(ELLIPSES);
		}else{
			buf.append(tmp);
		}
		buf.append('>');
		return buf.toString();
	}

	static public String formatTags(Set<Tag> set, String separator, int maxlen){
		return formatStrTags(map(set,NamedMerlinObj::getName),separator,maxlen);
	}

	/**
	 * @param set Set from which to clone
	 * @param keyMapper
	 * @param valMapper
	 * @return the cloned PropertySet
	 */
	static public PropertySet clone(PropertySet set,
			Function<Object, IPropertySet.Prop<?>> keyMapper,
			BiFunction<IPropertySet.Prop<?>, Object, Object> valMapper){
		return set.clone((key, val)->{
			IPropertySet.Prop<?> prop = keyMapper.apply(key);
			// Keys the mapper can't resolve keep their value unchanged.
			return prop!=null ? valMapper.apply(prop,val) : val;
		});
	}

	static public <T> T execLongReadTask(Window owner, MerlinData data, String title, TaskProgress progTask, Callable<T> callable) throws ExecutionException{
		return (T)new guiProgressMonitor(owner,title,true,progTask,500,true).exec(()->{
			// The read lock is held for the whole callable and released on exit, including when it
			// throws.
			try( MerlinData.ReadLock lock = data.lockRead() ){
				return callable.call();
			}
		});
	}

	static public <T> T execLongTask(Window owner, String title, TaskProgress progTask, Callable<T> callable) throws ExecutionException{
		return (T)new guiProgressMonitor(owner,title,true,progTask,500,true).exec(callable::call);
	}

	static public <T> T execLongTaskNoThrow(Window owner, String title, TaskProgress progTask, Callable<T> callable){
		try{
			return execLongTask(owner,title,progTask,callable);
		}catch(ExecutionException e){
			// Runtime causes are rethrown unwrapped so callers see the original type; checked
			// causes are wrapped.
			if(e.getCause() instanceof RuntimeException){
				throw (RuntimeException)e.getCause();
			}else{
				throw new RuntimeException(e.getCause());
			}
		}
	}

	static public <T> T execLongReadTaskNoThrow(Window owner, MerlinData data, String title, TaskProgress progTask, Callable<T> callable){
		try{
			return execLongReadTask(owner,data,title,progTask,callable);
		}catch(ExecutionException e){
			// Same unwrapping as execLongTaskNoThrow.
			if(e.getCause() instanceof RuntimeException){
				throw (RuntimeException)e.getCause();
			}else{
				throw new RuntimeException(e.getCause());
			}
		}
	}

	static class AStarNode extends Pair<IEgressObj,Point3d>{
		private static final long serialVersionUID = 9187455415920842323L;
		public AStarNode(IEgressObj obj, Point3d pt){
			super(obj,pt);
		}

		/**
		 * Equality and hash use only the egress object, not the point, so the search keeps one
		 * node per object whichever shared point reached it.
		 */
		@Override
		public int hashCode(){
			return 0x3298FA^v1.hashCode();
		}

		@Override
		public boolean equals(Object obj){
			return obj==this || (obj instanceof AStarNode && ((AStarNode)obj).v1.equals(v1));
		}
	}

	public static class CompositeFilter<T> implements Predicate<T>{
		public static final CompositeFilter<Object> INSTANCE = new CompositeFilter<>();

		@Override
		public boolean test(T val){
			return !(val instanceof Composite);
		}
	}

	/**
	 * A Collection that wraps another Collection and automatically iterates over the hierarchy of any children found in the parent Collection
	 */
	public static class DeepCollection<T> extends AbstractCollection<T>{
		private final Class<T> d_typeFilter;
		private final Predicate<? super T> d_filter;
		private final Collection<?> d_objs;
		private int d_size = -1;

		public DeepCollection(Object obj, Class<T> typeFilter, Predicate<? super T> filter){
			this(Collections.singleton(obj),typeFilter,filter);
		}

		public DeepCollection(Collection<?> objs, Class<T> typeFilter, Predicate<? super T> filter){
			d_typeFilter = typeFilter;
			d_filter = filter;
			d_objs = objs;
		}

		@Override
		public Iterator<T> iterator(){
			return new DeepIterator<>(d_objs,d_typeFilter,d_filter);
		}

		@Override
		public int size(){
			// Counted once by a full walk and cached; later calls return the cached count even if
			// the wrapped collection or hierarchy has changed.
			if( d_size==-1 ){
				d_size=0;
				for( final Iterator<T> iter = iterator();iter.hasNext();iter.next() ){
					d_size++;
				}
			}
			return d_size;
		}

		@Override
		public boolean isEmpty(){
			// Only looks for the first match, so it avoids the full walk that size needs.
			return !iterator().hasNext();
		}
	}

	/**
	 * Pre-order walk: each object is offered before its children, and children of IMerlinObj
	 * values are visited whether or not the object itself passed the type and predicate filters. A
	 * non-empty stack means d_nextObj holds a match not yet returned.
	 */
	static class DeepIterator<T> implements Iterator<T>{
		private final Class<T> d_typeFilter;
		private final Predicate<? super T> d_filter;
		private final Stack<Iterator<?>> d_iteratorStack;
		private T d_nextObj;

		public DeepIterator(Collection<?> objs, Class<T> typeFilter, Predicate<? super T> filter){
			d_typeFilter = typeFilter;
			d_filter = filter;

			d_iteratorStack = new Stack<>();
			d_iteratorStack.push(objs.iterator());
			// Prefetching here makes hasNext correct before the first next call. An input with no
			// match leaves the stack empty.
			prefetchNext();
		}

		/**
		 * looks ahead in the collection to find the next object to provide
		 */
		private void prefetchNext(){
			// iterate through the stack hierarchy to find next object to provide
			while( !d_iteratorStack.isEmpty() ){
				Iterator<?> iter = d_iteratorStack.peek();
				while( iter.hasNext() ){
					boolean okayToBreak = false;
					Object obj = iter.next();
					if( d_typeFilter.isInstance(obj) && d_filter.test(d_typeFilter.cast(obj)) ){
						d_nextObj = d_typeFilter.cast(obj);
						okayToBreak = true;
					}
					// Children are pushed before returning so the next prefetch resumes inside
					// them. A rejected object, such as a Composite under CompositeFilter, still
					// has its children visited.
					if( obj instanceof IMerlinObj ){
						Collection<?> children = ((IMerlinObj)obj).getChildren();
						if( !children.isEmpty() ){
							iter = children.iterator();
							d_iteratorStack.push(iter);
						}
					}
					if( okayToBreak )
						return;
				}
				// Only exhausted iterators are popped, so an empty stack is the only end signal
				// hasNext relies on.
				d_iteratorStack.pop();
			}
		}

		@Override
		public boolean hasNext(){
			return !d_iteratorStack.isEmpty();
		}

		@Override
		public T next(){
			// The value is captured first because prefetchNext overwrites d_nextObj.
			final T tmp = d_nextObj;
			prefetchNext();
			return tmp;
		}

		@Override
		public void remove(){
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * A comparator that sorts a list of MerlinObjs based on their Name(s).
	 */
	public static class SortByName<T extends IMerlinObj> implements Comparator<T>{
		@Override
		public int compare(T val0, T val1){
			return getName(val0).compareToIgnoreCase(getName(val1));
			}
	}
}

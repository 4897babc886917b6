/*
 * Models a deprecated camera tour that holds CameraTourKeyFrame children, in their composite
 * order, plus start time, loop, repeat and spline-type settings kept in a PropertySet. add accepts
 * only key frames, and newGroup offers no subgroups. Any Prop key passed to
 * getProperty/setProperty goes to the tour's own property set, while other keys go to the
 * composite superclass. The tour has no drawable geometry, and clone and restoreFrom give the
 * receiver its own copy of the property set.
 */
package merlin.data.camera;

import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.property.PropertyDefs;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.CatmullRomSpline.Type;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;

/**
 * A camera tour type is represented by the set of its <code>CameraTourKeyFrame</code> elements.
 * Each <code>CameraTourKeyFrame</code> stores the camera settings that the view will have when it has reached that key
 * frame during the tour.
 */
@Deprecated
public class CameraTour extends GeomComposite<CameraTourKeyFrame> implements IRestorable, ICameraObj, IMerlinGeomSrc, IPropertySet {
	static final long serialVersionUID = 1L;

	/** Tour start time. */
	public static final Prop<UnitDouble> TSTART = new Prop<>(0, new UnitDouble(0.0, SI.SECOND));
	/** Whether the looping feature is enabled for this tour. */
	public static final Prop<Boolean> LOOP = new Prop<>(1, false);
	/** Repeat setting of this tour. */
	public static final Prop<Boolean> REPEAT = new Prop<>(2, false);
	/** Spline type of the tour. */
	public static final Prop<Type> CRSTYPE = new Prop<>(3, Type.CHORDAL);
	/** All local properties of a CameraTour object. */
	public static final PropertyDefs<CameraTour> LOCAL_PROPS = new PropertyDefs<>(CameraTour.class,PROP_TYPES, TSTART, LOOP, REPEAT, CRSTYPE);

	/** Camera tour settings. */
	private PropertySet d_props = new PropertySet();

	private CameraTour(String name) {
		super(name);		
	}

	private static final Predicate<ICompElement> s_filter = new TypeFilter<>(CameraTourKeyFrame.class);
	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		// Returns null, so no nested group can be created in a tour.
		return null;
	}

	public void add(ICompElement elem) {
		final Predicate<ICompElement> f = getFilter();
		// s_filter accepts only CameraTourKeyFrame, so any other element is dropped without
		// notice.
		if(!f.test(elem)) return;
		super.add(elem);
	}

	@Override
	public CameraTour clone() {
		CameraTour c = (CameraTour)super.clone();
		// Replaces the property-set reference copied by super.clone, so the copy and the original
		// do not share settings.
		c.d_props = d_props.clone();
		return c;
	}

	public void restoreFrom(Object x) {
		if(!(x instanceof CameraTour)) return;

		pauseUpdates();
		CameraTour c = (CameraTour)x;
		// The composite state is restored first, then the name and settings, all inside a single
		// pause/resume batch.
		super.restoreFrom(x);
		setName(c.getName());
		d_props = c.d_props.clone();
		changedEvt();
		resumeUpdates();
	}

	@Override
	public PropertyDefs<CameraTour> getAllLocalProperties() {
		return LOCAL_PROPS;
	}

	@Override
	public Set<Object> getPropTypes(int flags) {
		// LOCAL_PROPS is built with PROP_TYPES as its inherited definitions followed by TSTART,
		// LOOP, REPEAT and CRSTYPE; the flags argument is not consulted.
		return LOCAL_PROPS.props();
	}
	
	@Override
	public <T> void setProperty(Object type, T obj) {
		// Every Prop key is stored in d_props, not only the four tour properties; only keys that
		// are not Props reach the superclass.
		if (type instanceof Prop<?>) {
			@SuppressWarnings("unchecked")
			Prop<T> prop = (Prop<T>) type;
			set(prop, obj);
		} else
			super.setProperty(type, obj);
	}

	@Override
	public Object getProperty(Object type) {
		if (type instanceof Prop<?>) {
			@SuppressWarnings("unchecked")
			Prop<Object> prop = (Prop<Object>)type;
			return get(prop);
		} else
			return super.getProperty(type);
	}

	/* === IPROPERTYSET INTERFACE =============================================================== */
	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> p) { return (T)d_props.get(p); }

	public <T> boolean isDefined(Prop<T> p) { return d_props.isDefined(p); }

	/**
	 * Storing a value equal by Objects.equals is a no-op and fires no event.
	 */
	public <T> void set(Prop<T> p, T val) { if(!Objects.equals(val,get(p))) { d_props.set(p,val); changedEvt(p); } }

	public <T> void remove(Prop<T> p) { if(d_props.isDefined(p)) { d_props.remove(p); changedEvt(p); } }

	/* === IGEOMSRC INTERFACE =================================================================== */
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// A tour draws nothing, and setGeom discards any node it is given.
		return DisplayGeom.EMPTY;
	}
	public void setGeom(IGeomNode node) { }
	public IGeomNode getGeom() { return GeomNodeUtil.EMPTY_NODE; }
}

/*
 * Models a viewpoint whose settings live in a PropertySet keyed by Prop definitions, with
 * visibility kept in its own flag. Each setter fires a change event only when the value actually
 * changes. The constructor and deserialization both fill any missing local property with its
 * default. readObject also converts older streams, folding separate location, reference, up, clip,
 * zoom, type and FOV entries into one CameraRecord and turning array-valued pan/tilt/zoom ranges
 * into PTZSpec objects. getProperty/setProperty send local props to the property set and NAME and
 * VISIBILITY to the name and flag, while clone and restoreFrom give the receiver its own property
 * set instead of sharing the reference.
 */
package merlin.data.camera;

import static java.lang.Math.PI;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.NonSI;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps.Vertex;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.CameraRecord.IFrustumRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public class Camera extends NamedMerlinObj implements IRestorable, ICameraObj, IViewObj, IMerlinGeomSrc,
		IDirectDependent<MerlinData>, IPropertySet {
	static final long serialVersionUID = 1L;

	/** Camera projection types. */
	public static enum Type { ORTHO, PERSPECTIVE; }

	/** Deprecated properties, kept only to convert objects serialized in the older format. */
	@Deprecated public static final Prop<Type> PROP_TYPE = new Prop<>(1,Type.PERSPECTIVE);
	/**
	 * readObject uses the presence of this key as the sign of the older layout; it then builds
	 * PROP_CAMDATA from this and the other deprecated keys and removes them all.
	 */
	@Deprecated public static final Prop<Point3d> PROP_LOC = new Prop<>(2,new Point3d(0.0,0.0,1.0));
	@Deprecated public static final Prop<Point3d> PROP_REF = new Prop<>(3,new Point3d(0.0,0.0,0.0));
	@Deprecated public static final Prop<Vector3d> PROP_UP  = new Prop<>(4,new Vector3d(0.0,1.0,0.0));
	/**
	 * Index 0 is the near clip distance and index 1 the far one, in the order readObject passes
	 * them to CameraRecord.
	 */
	@Deprecated public static final Prop<double[]> PROP_CLIP  = new Prop<double[]>(5,new double[] {0.1,Double.POSITIVE_INFINITY});
	@Deprecated public static final Prop<Double> PROP_ZOOM = new Prop<>(6,1.0);
	@Deprecated public static final Prop<Point2d> PROP_ZOOM_LOC = new Prop<>(7,new Point2d(0.0,0.0));
	/**
	 * The default field of view is 65 degrees converted to the geometry angle unit. readObject
	 * passes this same value to the perspective and the ortho frustum alike.
	 */
	@Deprecated public static final Prop<Double> PROP_FOV = new Prop<>(8,
			UnitDouble.convert(65.0, NonSI.DEGREE_ANGLE,Geometry.ANGLE_UNIT));

	/** Security camera setting. */
	public static final DisplayProp<Boolean> PROP_SECURITY = DisplayProps.build(9, Boolean.FALSE,
			Intl.intl("Security Camera"),Intl.intl("Treats the camera as a security camera that can be controlled during the simulation.")).
			attrMarkScenarioSupported(MerlinApp.isFP()).attrToProp();

	/** Pan/tilt/zoom settings. */
	public static final Prop<PTZSpec>
	PROP_PAN_INFO = new Prop<>(10,new PTZSpec(Double.NEGATIVE_INFINITY,Double.POSITIVE_INFINITY,PI/4.0)),
	PROP_TILT_INFO = new Prop<>(11,new PTZSpec(-PI/2.0,0.0,PI/4.0)),
	PROP_ZOOM_INFO = new Prop<>(12,new PTZSpec(1.0,Double.POSITIVE_INFINITY,2.0));

	/** Orientation of a security camera. */
	public static final DisplayProp<Vector3d> PROP_PTZ_ORIENT = DisplayProps.build(13,Vector3d.class,
			GeomConstants.VEC3D_ZPOS,Intl.intl("Orientation"), "").
			attrMarkScenarioSupported(MerlinApp.isFP()).attrToProp();

	/** Camera orientation and FOV settings. */
	public static final Prop<CameraRecord> PROP_CAMDATA = new Prop<CameraRecord>(14, new CameraRecord(
			new Point3d(0.0,0.0,1.0),new Point3d(0.0,0.0,0.0),new Vector3d(0.0,1.0,0.0),
			1.0,new Point2d(0.0,0.0),0.1,Double.POSITIVE_INFINITY,
			new PerspectiveCamera.FrustumRecord(Math.toRadians(65.0))));
	
	/** All local properties of a Camera object. */
	public static final @SuppressWarnings("unchecked") Set<Prop<?>> LOCAL_PROPS = Sets.fromArrayLHS(new Prop<?>[] {
			PROP_CAMDATA,PROP_SECURITY,PROP_PAN_INFO,PROP_TILT_INFO,PROP_ZOOM_INFO,PROP_PTZ_ORIENT,MerlinData.TAGS
	});
	
	/** All properties of a Camera object. */
	public static final PropertyDefs<Camera> ALL_PROPS = new PropertyDefs<>(Camera.class,List.of(),LOCAL_PROPS,
			NAME,MerlinData.VISIBILITY);

	/** Registers the tag dependency of these properties. */
	static {
		// Static initializers run in source order, so this must stay after ALL_PROPS is assigned
		// or it would see null.
		TagsUtil.registerTagsDependency(ALL_PROPS);
	}
	
	/** Camera data. */
	private PropertySet d_props = new PropertySet();

	/** Visibility in view. */
	private boolean d_visible = true;

	/** Constructor.
	 * @param name A unique name for the Camera. */
	public Camera(String name) {
		super(name);
		// Runs after super(name) so that every property in LOCAL_PROPS holds a value before the
		// object is used.
		initDefaults();
	}

	/** Initializes default properties not set by the specification that must be present in this object. */
	@SuppressWarnings({"rawtypes","unchecked"})
	private void initDefaults() {
		// Writes straight into d_props rather than through set, so no change events fire, and
		// values already present, such as those just read from a stream, are left as they are.
		for(Prop p : LOCAL_PROPS) if(!d_props.isDefined(p)) d_props.set(p,p.defVal);
	}
	
	/** Reads this object from a previously written serialized stream. */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		// Restores d_props and d_visible first; every conversion below works on the map that was
		// just read back.
		s.defaultReadObject();

		/* Updates the format of older Camera objects */
		Map<Object,Object> data = d_props.getMap();

		/* Pan/tilt/zoom info */
		for(Prop<?> p : Arrays.asList(PROP_PAN_INFO,PROP_TILT_INFO,PROP_ZOOM_INFO)) {
			// Older streams stored a range as double[]{min,max}. For example, a tilt stored as
			// {-1.0, 0.0} becomes PTZSpec(-1.0, 0.0, PI/4), taking the max speed from that prop's
			// default.
			if(data.get(p.key) instanceof double[]) {
				double[] val = (double[])data.get(p.key);
				PTZSpec spec = new PTZSpec(val[0],val[1],((PTZSpec)p.defVal).maxSpeed);
				data.put(p.key,spec);
			}
		}

		/* Camera data */
		if(d_props.isDefined(PROP_LOC)) {
			/* Frustum */
			IFrustumRecord frust;
			// Only PERSPECTIVE gets a perspective frustum; any other stored type gets an ortho
			// frustum. Both are built from the stored FOV value.
			if(get(PROP_TYPE)==Type.PERSPECTIVE) frust = new PerspectiveCamera.FrustumRecord(get(PROP_FOV));
			else                                 frust = new OrthoCamera.FrustumRecord(get(PROP_FOV));

			/* Object */
			CameraRecord cd = new CameraRecord(get(PROP_LOC),get(PROP_REF),get(PROP_UP),get(PROP_ZOOM),get(PROP_ZOOM_LOC),
											   get(PROP_CLIP)[0],get(PROP_CLIP)[1], frust);
			set(PROP_CAMDATA,cd);

			/* Remove previous camera properties */
			for(Prop<?> p : Arrays.asList(PROP_LOC,PROP_REF,PROP_UP,PROP_CLIP,PROP_ZOOM,PROP_ZOOM_LOC,PROP_TYPE,PROP_FOV))
				d_props.remove(p);
		}

		/* Initialize any missing defaults (for backwards compatibility with previous serialized formats) */
		initDefaults();
	}

	public Camera clone() {
		Camera c = (Camera)super.clone();
		// super.clone copies the field reference, so it is replaced here with a cloned
		// PropertySet; otherwise edits on the copy would change the original.
		c.d_props = d_props.clone();
		return c;
	}

	/**
	 * The snapshot returned here is what restoreFrom later receives.
	 */
	public Object getRestoreObj() { return clone(); }
	public void restoreFrom(Object obj) {
		// Any object that is not a Camera is ignored without an error.
		if(!(obj instanceof Camera)) return;

		// Pausing updates groups the name change, the property swap and changedEvt into a single
		// batch; d_visible is not copied from the source.
		pauseUpdates();
		Camera c = (Camera)obj;
		setName(c.getName());
		d_props = c.d_props.clone();
		changedEvt();
		resumeUpdates();
	}

	// === IPROPERTYSET INTERFACE ======================================================================================
	@SuppressWarnings("unchecked") public <T> T get(Prop<T> p) { return (T)d_props.get(p); }
	/**
	 * Compares with Objects.equals, so storing an equal value does nothing and fires no event.
	 * PTZSpec values compare field by field.
	 */
	public <T> void set(Prop<T> p,T val) { if(!Objects.equals(val,get(p))) { d_props.set(p,val); changedEvt(p); } }
	/**
	 * Removing a property that is not defined does nothing and fires no event.
	 */
	public <T> void remove(Prop<T> p) { if(d_props.isDefined(p)) { d_props.remove(p); changedEvt(p); } }
	public <T> boolean isDefined(Prop<T> p) { return d_props.isDefined(p); }

	// === ICAMERAOBJ INTERFACE ========================================================================================
	public void setCameraState(CameraRecord rec)  { set(PROP_CAMDATA,rec); }
	public CameraRecord getCameraState() {
		return get(PROP_CAMDATA);
	}
	
	// === ICOMPELEMENT INTERFACE ======================================================================================
	public PropertyDefs<Camera> getAllLocalProperties() { return ALL_PROPS; }
	/**
	 * The flags argument is not consulted; every property in ALL_PROPS is returned.
	 */
	public Set<Object> getPropTypes(int flags) { return ALL_PROPS.props(); }
	@SuppressWarnings("unchecked") public <T> void setProperty(Object type, T obj) {
		// LOCAL_PROPS is checked first; NAME and VISIBILITY are not in it. Any other key is
		// silently ignored. The value is cast without a check, so a value of the wrong type is
		// stored as given.
		if(LOCAL_PROPS.contains(type)) set((Prop<T>)type,obj);
		else if(type==NAME) setName((String) obj);
		else if(type==MerlinData.VISIBILITY) setVisible((Boolean)obj);
	}
	@SuppressWarnings("unchecked") public Object getProperty(Object type) {
		// Unknown keys return the NOT_SUPPORTED marker rather than null.
		if(LOCAL_PROPS.contains(type))     return get((Prop<Object>)type);
		else if(type==NAME)                return getName();
		else if(type==MerlinData.VISIBILITY) return isVisible();
		else return ICompElement.NOT_SUPPORTED;
	}
	/**
	 * TAGS belongs to LOCAL_PROPS, so tags are read from and written to d_props.
	 */
	@SuppressWarnings("unchecked") public Set<Tag> getTags() { return (Set<Tag>)getProperty(MerlinData.TAGS); };
	public void setTags(Set<Tag> tags) { setProperty(MerlinData.TAGS,tags); };

	// === IDIRECTDEPENDENT INTERFACE ==================================================================================
	public void takeDepSnapshot(DepList<MerlinData> data) {
		ALL_PROPS.takeDepSnapshot(this, data);
	}

	// === IGEOMSRC INTERFACE ===========================================================================================
	@Override public DisplayGeom getDisplayGeom(IDisplayProps props) {
		IGeomNode node = getGeom();
		// The props argument is not consulted; the camera is always drawn as a pink Vertex built
		// with 10.0.
		Vertex     dispProps = new Vertex(Color.PINK,10.0);

		return new DisplayGeom(node,dispProps);
	}

	// === IVIEWOBJ INTERFACE ===========================================================================================
	@Override public boolean isVisible() { return d_visible; }
	@Override public void setVisible(boolean isVisible) {
		// Returning early keeps an unchanged value from firing a VISIBILITY event.
		if(d_visible==isVisible) return;
		d_visible = isVisible;
		changedEvt(MerlinData.VISIBILITY);
	}

	/** Pan/tilt/zoom settings.
	 * @param rangeMin Minimum in range [units dependent on object].
	 * @param rangeMax Maximum in range [units dependent on object].
	 * @param maxSpeed Maximum speed [units/second]. */
	public static class PTZSpec implements Serializable {
		static final long serialVersionUID = 1L;
		public final double rangeMin,rangeMax,maxSpeed;
		public PTZSpec(double rangeMin,double rangeMax,double maxSpeed) {
			this.rangeMin = rangeMin;
			this.rangeMax = rangeMax;
			this.maxSpeed = maxSpeed;
		}

		public			boolean equals(Object obj) {
			// Uses double ==, so a NaN field makes a spec unequal even to itself, and 0.0 equals
			// -0.0. Because set compares with Objects.equals, a spec containing NaN always counts
			// as a change.
			return obj==this || (obj instanceof PTZSpec &&
								 ((PTZSpec)obj).rangeMin==rangeMin &&
								 ((PTZSpec)obj).rangeMax==rangeMax &&
								 ((PTZSpec)obj).maxSpeed==maxSpeed);
		}
		public				int hashCode() {
			// Addition binds tighter than ^, so the constant is XORed with the sum of the three
			// field hashes.
			return 0xfe2323a9^
				theUtil.hashCode(rangeMin)+
				theUtil.hashCode(rangeMax)+
				theUtil.hashCode(maxSpeed);
		}
	}

}

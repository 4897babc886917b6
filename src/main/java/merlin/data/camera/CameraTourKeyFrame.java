package merlin.data.camera;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;

/** Camera tour element, containing the view settings to reach and how long to stay there. View tours are no longer supported.
 * The key frame index in its tour corresponds to the position in the tour. */
@Deprecated
public class CameraTourKeyFrame extends AMerlinObj implements IRestorable, ICameraObj, IViewObj, IMerlinGeomSrc {
	static final long serialVersionUID = 1;


	/** Time to reach this key frame, measured starting from the previous key frame. */
	public static final Prop<UnitDouble> TREACH = new Prop<>(0,new UnitDouble(10.0,SI.SECOND));
	/** Time to spend on this key frame in the tour.*/
	public static final Prop<UnitDouble> TWAIT = new Prop<>(1,new UnitDouble(0.0,SI.SECOND));
	/** Camera state at this key frame. */
	public static final Prop<CameraRecord> CAMDATA = new Prop<>(2,null);

	/**
	 * CAMDATA is not listed here, so it is not offered as a property type even though get and set
	 * accept it. Its default is null.
	 */
	public static final PropertyDefs<CameraTourKeyFrame> ALL_PROPS = new PropertyDefs<>(CameraTourKeyFrame.class, List.of(),
			TREACH,TWAIT,NamedMerlinObj.NAME);

	/** Key frame settings. */
	private PropertySet d_props = new PropertySet();

	public void setCameraState(CameraRecord rec) {
		set(CAMDATA, rec);		
	}

	public CameraRecord getCameraState() {
		return get(CAMDATA);
	}

	@Override
	public PropertyDefs<CameraTourKeyFrame> getAllLocalProperties() {
		return ALL_PROPS;
	}

	@Override
	public Set<Object> getPropTypes(int flags) {
		return ALL_PROPS.props();
	}
	
	@Override
	public <T> void setProperty(Object type, T obj) {
		// Setting NAME has no effect, because setName ignores its argument.
		if(type==NamedMerlinObj.NAME)  setName((String)obj);
		else if(type instanceof IPropertySet.Prop<?>) {
			@SuppressWarnings("unchecked")
			Prop<T> p = (Prop<T>)type;
			set(p,obj);
			return;
		}
	}

	@Override
	public Object getProperty(Object type) {
		if(type==NamedMerlinObj.NAME) return getName();
		else if(type instanceof IPropertySet.Prop<?>) {
			@SuppressWarnings("unchecked")
			Prop<Object> p = (Prop<Object>)type;
			return get(p);
		}
		// Only NAME and Prop keys are readable.
		return ICompElement.NOT_SUPPORTED;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> p) { return (T)d_props.get(p); }
	/**
	 * A change event fires only when the value actually changes.
	 */
	public <T> void set(Prop<T> p,T val) { if(!Objects.equals(val,get(p))) { d_props.set(p,val); changedEvt(p); } }
	public <T> void remove(Prop<T> p) { if(d_props.isDefined(p)) { d_props.remove(p); changedEvt(p); } }

	// === IRESTORABLE INTERFACE ========================================================================================
	public Object clone() {
		CameraTourKeyFrame ckf = (CameraTourKeyFrame)super.clone();
		ckf.d_props = d_props.clone();
		return ckf;
	}

	/**
	 * A clone is returned so later edits do not alter the saved snapshot.
	 */
	public Object getRestoreObj() { return clone(); }
	public void restoreFrom(Object x) {
		// Arguments of any other type are ignored. Only properties are restored; the name is
		// derived and cannot be set.
		if(!(x instanceof CameraTourKeyFrame)) return;
		CameraTourKeyFrame ckf = (CameraTourKeyFrame)x;
		d_props = ckf.d_props.clone();
		changedEvt();
	}

	// === INAMED INTERFACE ============================================================================================
	public String getName() {
		// The name is derived from position, not stored. It is empty when the frame has no domain
		// or no enclosing CameraTour.
		MerlinData dom = (MerlinData)getDomain();
		if(dom==null) return "";

		/* Get parent tour of this tour key frame */
		Object parent = dom.hierarchy.getParent(this);
		// Walks up through any intermediate parents to the nearest enclosing tour.
		while((parent!=null && !(parent instanceof CameraTour))) {
			parent = dom.hierarchy.getParent(parent);
		}
		if(parent==null) return "";

		/* Get the index of tour key frame within this tour */
		int idx = ((CameraTour)parent).indexOf(this);
		// The index is zero-based, so the first frame is shown as "Tour View 1". A frame that is
		// not a direct entry of the tour gets the unnumbered label.
		if(idx>=0 ) return String.format(Intl.intl("Tour View %d"),idx+1);

		return Intl.intl("Tour View");
	}

	// === IRENAMEABLE INTERFACE ===========================================================================================
	public void setName(String n) {
		/* Can not be changed! */
	}

	// === IVIEWOBJECT INTERFACE ===========================================================================================
	public boolean isVisible() {
		/* CameraTourKeyFrame should never be visible */
		return false;
	}

	/**
	 * Ignored: isVisible always returns false for key frames.
	 */
	public void setVisible(boolean flag) {
		/* CameraTourKeyFrame should never be set to visible */
	}

	// === IGEOMSRC INTERFACE ===========================================================================================
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return DisplayGeom.EMPTY;
	}
	public void setGeom(IGeomNode node) { }
	public IGeomNode getGeom() { return GeomNodeUtil.EMPTY_NODE; }
}

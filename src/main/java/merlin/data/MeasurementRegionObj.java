/*
 * Models a named, axis-aligned box region that can be shown, enabled, tagged and reshaped through
 * its geometry, and keeps a JSON description of itself in step. Each change to the box or the name
 * rebuilds that JSON through constructJson, so getJson reports the current corners and name.
 * getDisplayGeom draws the box as twelve edge segments plus the box solid, styled by twelve edge
 * entries and six face entries. The reported area covers only the XY footprint. Restore copies
 * every field from a clone while updates are paused, then raises both general and topology change
 * events.
 */
package merlin.data;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;

/**
 * Represents a rectangular area of interest.
 */
public class MeasurementRegionObj extends NamedMerlinObj implements Cloneable, ICompElement, IGetJson, IRestorable,
    IMerlinGeomSrc, IDirectDependent<MerlinData>
{
  static final long serialVersionUID = 1;
  
  //properties
  public static final DisplayProp<UnitDouble> MSR_AREA = DisplayProps
          .build("MeasurementRegionObj.MSR_AREA", new UnitDouble(0.0, Geometry.AREA_UNIT), Intl.intl("Area"), "", 4)
          .attrToProp();
  
  /**
   * MSR_AREA is a computed, read-only entry: getProperty answers it from getXYArea, and
   * setProperty has no branch for it.
   */
  public static final PropertyDefs<MeasurementRegionObj> PROP_TYPES = new PropertyDefs<>(
          MeasurementRegionObj.class,
          List.of(),
          NamedMerlinObj.NAME, 
          MerlinData.VISIBILITY, 
          MerlinData.ENABLED,
          MerlinData.TAGS,
          MSR_AREA);

  //AA Box of the corners
  private AABox d_box;
 
  static {
    PROP_TYPES.markWrapperProps(MerlinData.ENABLED);
    TagsUtil.registerTagsDependency(PROP_TYPES);
  }
  
  //END properties
  private boolean d_visible = true;
  private boolean d_enabled = true;
  /**
   * Tags start as the empty set rather than null, and readObject restores the same default after
   * deserialization.
   */
  private Set<Tag> d_tags = Collections.emptySet();
  
  /**
   * Cached JSON text, rebuilt by constructJson whenever the box or the name changes. It is never
   * assembled on demand in getJson.
   */
  private String d_json;
  
  /**
   * @param box
   * @param name
   */
  public MeasurementRegionObj(AABox box, String name)
  {
    super(name);
    d_box = box;
    // constructJson reads both d_box and the name, so the box must be assigned before this call. A
    // null box throws here.
    constructJson();
  }

  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException 
  {
    stream.defaultReadObject();
    
    // defaultReadObject leaves d_tags null when the stream holds no value for it. Resetting it to
    // the empty set keeps getTags from returning null.
    if(d_tags == null)
    {
      d_tags = Collections.emptySet();
    }
  }

  @SuppressWarnings("unchecked")
  private void constructJson()
  {
    // Builds {"density-regions":[{"min":…,"max":…,"name":…}]} holding exactly one region, with
    // each corner written in its toString form rather than as numbers.
    JSONObject dictionary = new JSONObject();
    dictionary.put("min", d_box.getMin().toString());
    dictionary.put("max", d_box.getMax().toString());
    dictionary.put("name", getName());
    JSONArray regions = new JSONArray();
    regions.add(dictionary);
    JSONObject toplevel = new JSONObject();
    toplevel.put("density-regions", regions);
    setJson(toplevel.toJSONString());
  }
  
  /**
   * This private setter raises no event; each caller decides which events to fire.
   */
  private void setJson(String json)
  {
    d_json = json;
  }
  
  @Override 
  public String getJson()
  {
    return d_json;
  }
  
  @Override
  public void setName(String name) 
  {
    super.setName(name);
    // The JSON is rebuilt after super.setName so that it carries the new name.
    constructJson();
    changedEvt();
  }

  @Override
  public void restoreFrom(Object other)
  {
    MeasurementRegionObj precOther = (MeasurementRegionObj)other;
    // All fields and both change events happen between pauseUpdates and resumeUpdates.
    // super.setName is used so the JSON is not rebuilt; the snapshot's own JSON is taken instead.
    // The box reference is shared with the snapshot.
    pauseUpdates();
    d_box = precOther.d_box;
    d_visible = precOther.d_visible;
    d_enabled = precOther.d_enabled;
    super.setName(precOther.getName());
    setJson(precOther.d_json);
    d_tags = precOther.d_tags;
    changedEvt();
    // The topology event is raised in addition to the general one, because the restored box may
    // differ in shape.
    changedEvt(MerlinData.TOPOLOGY);
    resumeUpdates();
  }

  @Override
  public Object getRestoreObj()
  {
    return clone();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MeasurementRegionObj clone()
  {
    return (MeasurementRegionObj)super.clone();
  }
  
  @Override
  public PropertyDefs<? extends ICompElement> getAllLocalProperties()
  {
    return PROP_TYPES;
  }

  @Override
  public Set<Object> getPropTypes(int flags)
  {
    return PROP_TYPES.props();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> void setProperty(Object type, T value)
  {
    if (type == NAME)
      setName((String)value);
    else if (type == MerlinData.VISIBILITY)
      setVisible((Boolean)value);
    else if (type == MerlinData.ENABLED)
      setEnabled((Boolean)value);
    else if (type == MerlinData.TAGS)
      setTags((Set<Tag>)value);
  }

  @Override
  public Object getProperty(Object type)
  {
    if (type == NAME)
      return getName();
    if (type == MerlinData.VISIBILITY)
      return isVisible();
    if (type == MerlinData.ENABLED)
      return isEnabled();
    if (type == MSR_AREA)
      return getXYArea();
    if (type == MerlinData.TAGS)
      return getTags();
    return NOT_SUPPORTED;
  }
  

  /**
   * Is this region enabled?
   */
  public boolean isEnabled()
  {
    return d_enabled;
  }

  public void setEnabled(boolean enabled)
  {
    // An event fires only on a real change. It also names VISIBILITY, because isVisible depends on
    // the enabled flag.
    if(enabled != d_enabled)
    {
      d_enabled = enabled;
      changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
    }
  }
  
  public Set<Tag> getTags()
  {
    return d_tags;
  }
  
  public void setTags(Set<Tag> tags)
  {
    // Objects.equals compares set contents, so passing an equal set raises no event.
    if(Objects.equals(tags, d_tags))
      return;
    d_tags = tags;
    changedEvt();
  }

  @Override
  public void setVisible(boolean visible)
  {
    if(visible == d_visible)
      return;
    d_visible = visible;
    changedEvt(MerlinData.VISIBILITY);
  }

  @Override
  public boolean isVisible()
  {
    // A disabled region reports itself invisible whatever d_visible holds.
    return d_visible && d_enabled;
  }
  
  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps properties)
  {
    // Twelve black edge styles come first, then six red faces with alpha 120 of 255. The counts
    // match the box's twelve edges and six faces.
    PropsBuilder builder = new PropsBuilder();
    for (int i = 0; i < 12; i++) {
      builder.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
    }
    Color lc = new Color(255, 0, 0, 120);
    for (int i = 0; i < 6; i++) {
      builder.add(new IPrimProps.Face(lc, null, 0));
    }

    AABoxGeom bGeom = getMeasureAreaGeom();

    //Get the rectangular geometry (corners)
    Point3d r_min = bGeom.min;
    Point3d r_max = bGeom.max;
    // Each corner's suffix names the axes taken from max: r_0 is the min corner, r_xyz the max
    // corner, and r_xz is (max.x, min.y, max.z).
    Point3d r_0 = bGeom.min;
    Point3d r_x = new Point3d(r_max.x, r_min.y, r_min.z);
    Point3d r_xy = new Point3d(r_max.x, r_max.y, r_min.z);
    Point3d r_y = new Point3d(r_min.x, r_max.y, r_min.z);
    Point3d r_z = new Point3d(r_min.x, r_min.y, r_max.z);
    Point3d r_xz = new Point3d(r_max.x, r_min.y, r_max.z);
    Point3d r_xyz = bGeom.max;
    Point3d r_yz = new Point3d(r_min.x, r_max.y, r_max.z);
    
    //Create the lines that make up the rectangular edges
    List<IGeom> straightConst = new ArrayList<>();
    // lines around the bottom
    straightConst.add(new LineSeg(r_0, r_x));
    straightConst.add(new LineSeg(r_x, r_xy));
    straightConst.add(new LineSeg(r_xy, r_y));
    straightConst.add(new LineSeg(r_y, r_0));

    // vertical lines connect bottom to top
    straightConst.add(new LineSeg(r_0, r_z));
    straightConst.add(new LineSeg(r_x, r_xz));
    straightConst.add(new LineSeg(r_xy, r_xyz));
    straightConst.add(new LineSeg(r_y, r_yz));

    // lines around the top
    straightConst.add(new LineSeg(r_z, r_xz));
    straightConst.add(new LineSeg(r_xz, r_xyz));
    straightConst.add(new LineSeg(r_xyz, r_yz));
    straightConst.add(new LineSeg(r_yz, r_z));
   
    List<IGeom> primList = new ArrayList<IGeom>();
    primList.addAll(straightConst);
    primList.add(bGeom);
    // The group holds the twelve line segments first and the box solid last.
    IGeom combinedRegion = GeomUtil.group(primList);
    
    return new DisplayGeom(GeomNodeUtil.newNode(combinedRegion), builder);
  }

  @Override
  public void setGeom(IGeomNode geom)
  {
    // Only geometry that flattens to an AABoxGeom is accepted. Any other shape leaves the region
    // unchanged and raises no event.
    IGeom rawGeom = geom.flatten().getLocalGeom();
    if (!(rawGeom instanceof AABoxGeom))
    {
      return;
    }
    Point3d min = ((AABoxGeom) rawGeom).min;
    Point3d max = ((AABoxGeom) rawGeom).max;
    d_box = new AABox(min, max);
    constructJson();
    changedEvt();
  }


  @Override
  public IGeomNode getGeom()
  {
    return GeomNodeUtil.newNode(getMeasureAreaGeom());
  }

  private AABoxGeom getMeasureAreaGeom()
  {
    return new AABoxGeom(d_box);
  }

  public UnitDouble getXYArea()
  {
    Unit<?> areaUnit = Geometry.AREA_UNIT;
    // An invalid box yields zero area instead of a product of its extents.
    if(!d_box.isValid())
    {
      // invalid box has no area
      return new UnitDouble(0.0, areaUnit);
    }
    // The Z extent is ignored: a box from (0,0,0) to (2,3,5) gives 2×3 = 6 in AREA_UNIT.
    double areaval = (d_box.getMaxX()- d_box.getMinX()) * (d_box.getMaxY()- d_box.getMinY());
    return new UnitDouble(areaval, areaUnit);
  }
  
  public void takeDepSnapshot(DepList<MerlinData> depList)
  {
    // Dependency snapshotting is delegated wholly to the property table.
    PROP_TYPES.takeDepSnapshot(this, depList);
  }
}

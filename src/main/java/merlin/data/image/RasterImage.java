package merlin.data.image;

import static merlin.data.MerlinData.ENABLED;
import static merlin.data.MerlinData.TAGS;
import static merlin.data.MerlinData.VISIBILITY;

import java.awt.Dimension;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.theUtil;

public class RasterImage extends NamedMerlinObj implements ICompElement, IRestorable,
    IMerlinGeomSrc, IDirectDependent<MerlinData> {

  static final long serialVersionUID = 1L;

  /**
   * The property list is the set setProperty and getProperty handle.
   */
  public static final PropertyDefs<RasterImage> PROP_TYPES = new PropertyDefs<>(
      RasterImage.class, List.of(), // implied types
      VISIBILITY, // from Merlin
      NAME, // from Named
      ENABLED, TAGS);
  static {
    PROP_TYPES.markWrapperProps(ENABLED);
    TagsUtil.registerTagsDependency(PROP_TYPES);
  }

  private Image d_image;

  private boolean d_enabled;

  private boolean d_visible;

  private Matrix4d d_lwXform;

  private Set<Tag> d_tags;

  /**
   * Construct a RasterImage from a name and an image.
   *
   * @param name
   *          A Name to be associated with this image - visible to the user in
   *          the document browser.
   * @param image
   *          the data for the raster image.
   */
  public RasterImage(String name, Image image) {
    super(name);
    d_image = image;
    d_enabled = true;
    d_visible = true;
    // An immutable empty set; tags are changed by replacing the set through setTags, never by
    // adding to it.
    d_tags = Collections.emptySet();
  }

  /**
   * Restore this RasterImage to the state of the provided object, which is
   * assumed to be the state of an RasterImage at an earlier time.
   *
   * @param obj
   *          a RasterImage from which to restore the current instance.
   */
  @Override
  public void restoreFrom(Object obj) {

    if (!(obj instanceof RasterImage))
      return;

    RasterImage that = (RasterImage) obj;

    /* Restore the fields of the geometry object that are in MerlinObject. */
    pauseUpdates();
    // Runs while updates are paused; the remaining fields are assigned directly and fire no event
    // of their own.
    setName(that.getName());
    // d_lwXform is not touched here; BGImage regenerates it from its transform info.
    d_image = that.d_image;
    d_enabled = that.d_enabled;
    d_visible = that.d_visible;
    // The tag set is shared with the memento, not copied.
    d_tags = that.d_tags;
    resumeUpdates();

  }

  @Override
  public Object getRestoreObj() {
    return clone();
  }

  /* tags may be missing from the stream, so initialize them first */
  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    // Deserialization skips the constructor, so a stream without the tags field would leave d_tags
    // null; defaultReadObject overwrites this value when the field is present.
    d_tags = Collections.emptySet();
    in.defaultReadObject();
  }

  /*
   * A plain raster image is always fully opaque.
   */
  public float getOpacity() {
    return 1.0f;
  }

  public boolean isEnabled() {
    return d_enabled;
  }

  public void setEnabled(boolean enabled) {
    if (enabled == d_enabled)
      return;
    d_enabled = enabled;
    // Disabling also changes the effective visibility, so VISIBILITY is reported together with
    // ENABLED.
    changedEvt(VISIBILITY, ENABLED, EventChannel.EVT_GENERAL);
  }

  @Override
  public boolean isVisible() {
    // Effective visibility: a disabled image reports false even after setVisible(true).
    return d_visible && d_enabled;
  }

  @Override
  public void setVisible(boolean visible) {
    if (d_visible == visible)
      return;
    d_visible = visible;
    changedEvt(VISIBILITY);
  }

  public void setImage(Image newImage) {
    d_image = newImage;
    changedEvt();
  }

  public Image getImage() {
    return d_image;
  }

  public void setTags(Set<Tag> tags) {
    // Objects.equals accepts null; an equal set fires no event.
    if (Objects.equals(tags, d_tags))
      return;
    d_tags = tags;
    changedEvt();
  }

  public Set<Tag> getTags() {
    return d_tags;
  }

  /**
   * Call this to get a reference to the RasterImage's LW transform
   */
  public Matrix4d getLWXform() {
    // Returns the stored matrix itself; changing it in place fires no event.
    return d_lwXform;
  }

  public void setLWXform(Matrix4d lwxform) {
    d_lwXform = lwxform;
    changedEvt();
  }

  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps props) {
    // Nothing is drawn through a DisplayGeom; the image is represented by the raster geom.
    return DisplayGeom.EMPTY;
  }

  /**
   * Gets the LW Composite Local IGeomNode for this object.
   */
  @Override
  public IGeomNode getGeom() {
    // getRasterGeom is overridden by BGImage, so its node carries a BGImageGeom.
    return GeomNodeUtil.newNode(getRasterGeom());
  }

  /**
   * This returns the RasterImageGeom without wrapping it in a IGeomNode.
   */
  public RasterImageGeom getRasterGeom() {
    return new RasterImageGeom(new Dimension(d_image.getWidth(), d_image.getHeight()), d_lwXform);
  }

  @Override
  public void setGeom(IGeomNode geomNode) {
    // Flattened first so the local geom includes any node transforms.
    setGeom(geomNode.flatten().getLocalGeom());
  }

  /**
   * Does no less than set the geom. This does not flatten the node or do
   * anything fancy with it. This can be used to make changes to the geom
   * directly, or as a helper. This is also not tolerant of other geoms, so they
   * should be converted to RasterImageGeom via getRasterGeom() first.
   */
  public void setGeom(IGeom geom) {

    // Any other geom type is ignored without an error.
    if (!(geom instanceof RasterImageGeom))
      return;

    RasterImageGeom bigeom = (RasterImageGeom) geom;
    setLWXform(bigeom.lwxform);
  }

  @Override
  public void getAll(Consumer<Object> acceptor, IIsectFilter filter) {
    // Nothing to collect.
  }

  @Override
  public void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull hull,
      IDisplayProps props) {
    // No-op. We aren't selectable.
  }

  @Override
  public PropertyDefs<RasterImage> getAllLocalProperties() {
    return PROP_TYPES;
  }

  @Override
  public Set<Object> getPropTypes(int type) {
    return PROP_TYPES.props();
  }


  @Override
  public <T> void setProperty(Object name, T value) {
    // Keys are compared by identity, so only the shared property constants match; unknown keys are
    // ignored. A value of the wrong type throws ClassCastException, and a null Boolean throws on
    // unboxing.
    if (name == VISIBILITY)
      setVisible((Boolean) value);
    else if (name == NAME)
      setName((String) value);
    else if (name == ENABLED)
      setEnabled((Boolean) value);
    else if (name == TAGS)
      setTags((Set<Tag>)value);
  }

  @Override
  public Object getProperty(Object name) {
    // VISIBILITY reports the effective value, which also depends on ENABLED.
    if (name == VISIBILITY)
      return isVisible();
    else if (name == NAME)
      return getName();
    else if (name == ENABLED)
      return isEnabled();
    else if (name == TAGS)
      return getTags();
    else
      return NOT_SUPPORTED;
  }

  public void takeDepSnapshot(DepList<MerlinData> deps) {
    PROP_TYPES.takeDepSnapshot(this, deps);
  }

  public static class RasterImageGeom implements IGeom {

    private static final long serialVersionUID = -2245365587792843008L;

    public final Dimension imgSize;

    public final Matrix4d lwxform;

    public RasterImageGeom(Dimension imgSize, Matrix4d lwxform) {
      this.imgSize = imgSize;
      this.lwxform = lwxform;
    }

    public IGeom optimize(IPointOptimizer optimizer) {
      return this; // nothing to optimize - no points & not selectable.
    }

    @Override
    public boolean isShell() {
      return true;
    }

    public boolean isAxisAlignedBlock(TransformInfo xformInfo) {
      return false;
    }

    public IDOF getDOF() {
      return IDOF.FREE;
    }

    public IDOF getRetainingDOF() {
      return IDOF.FREE;
    }

    @Override
    public IGeom transform(TransformInfo xformInfo, int mode) {
      if (xformInfo.isIdentity())
        return this;
      // Copied so mul does not change the matrix held by xformInfo.
      Matrix4d xform = new Matrix4d(xformInfo.getMatrix());
      // xform * lwxform: the existing local transform is applied first, then the new one.
      xform.mul(lwxform);
      return new RasterImageGeom(imgSize, xform);
    }

    // A raster image is a single primitive of type 1.
    @Override
    public int getNumPrims(int primMask) {
      // Counted only when bit 1 of the mask is set.
      return (primMask & 1) != 0 ? 1 : 0;
    }

    @Override
    public Iterator<Byte> iteratePrimTypes(int primMask) {
      return theUtil.iterate((byte) 1, 1);
    }

    public boolean canExplode() {
      return true;
    }

    public Collection<IGeom> explode(Collection<IGeom> to) {
      to.add(toQuad());
      return to;
    }

    public Quad toQuad() {
      return toQuad(this.lwxform);
    }

    protected Quad toQuad(Matrix4d lwxform) {
      // Corners are in pixel units at z=0; e.g. a 200×100 image at scale 0.05 becomes a 10×5 quad
      // in model space.
      return new Quad(
          new Point3d(0, 0, 0),
          new Point3d(imgSize.width, 0, 0),
          new Point3d(imgSize.width, imgSize.height, 0),
          new Point3d(0, imgSize.height, 0)).transform(new TransformInfo(lwxform), 0);
    }

    /**
     * The bounding box for a raster image is the quad representing the image in local space.
     */
    @Override
    public AABox getBoundingBox(AABox bb) {
      return toQuad().getBoundingBox(bb);
    }

    @Override
    public void pickBox(Object g3d, IElemSource<Boolean> quadSelector, IIsectFilter filter,
        ConvexHull hull, thunderheadeng.geometry.objs.IBoxCollector hits) throws CancelObjectPicking {
      toQuad().pickBox(g3d, quadSelector, filter, hull, hits);
    }

    @Override
    public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object g3d,
        IElemSource<Boolean> quadSelector, Point3d ptRay, Vector3d dirRay, double rayWidth,
        ITest<AABox> test) {
      toQuad().pickPoints(collector, filter, g3d, quadSelector, ptRay, dirRay, rayWidth, test);
    }

    @Override
    public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
      // The whole quad is reported as intersecting without evaluating the test.
      result.mark(new FoundPrimitive(0, toQuad()), Containment.INTERSECTS);
    }


    @Override
    public void getAll(IResult<? super IPrimitive> result) {
      result.mark(toQuad(), Containment.INSIDE);
    }

  }

}

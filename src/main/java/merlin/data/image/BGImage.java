package merlin.data.image;

import java.awt.Dimension;
import java.io.File;
import java.util.Set;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.geom.Geometry;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.image.Image;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.HashPool;

/**
 * A background image placed in the model by an anchor point and two image
 * points (a, b) whose distance and angle are given in model space.
 */
public class BGImage extends RasterImage {

  /**
   * Serialized with RasterImage's fields; changing the field set affects reading of streams
   * already written.
   */
  static final long serialVersionUID = 1L;

  /**
   * Event key passed to changedEvt by setOpacity, so listeners can tell an opacity change from
   * other changes.
   */
  public static final Object OPACITY = "BGImage.OPACITY";

  /** The name of the image file, possibly including a directory path. */
  private String d_filename;

  private Point2d d_anchorImage;

  private UnitPoint3D d_anchorModel;

  private Point2d d_aImage;

  private Point2d d_bImage;

  private UnitDouble d_distABModel;

  /** If this angle is not stored, then it is calculated as the angle between
   *  the actual (aImage, bImage) vector and (1.0, 0). */
  private UnitDouble d_abAngle;

  private float d_opacity = 1;


  public BGImage(String filename, Image image) {
    super(nameFromFile(filename), image);
    d_filename = filename;
  }

  /**
   * An image file may include a directory path. Use just the file name as the
   * image name.
   */
  private static String nameFromFile(String filepath) {
    // Keeps only the last path element, e.g. "plans/floor1.png" becomes "floor1.png".
    return new File(filepath).getName();
  }

  /**
   * Restore this BGImage to the state of the provided object, which is assumed
   * to be the state of a BGImage at an earlier time.
   *
   * @param mementoObj
   *          a BGImage from which to restore the current instance.
   */
  @Override
  public void restoreFrom(Object mementoObj) {

    if (!(mementoObj instanceof BGImage))
      return;

    BGImage that = (BGImage) mementoObj;

    // Batches the events fired by the setters below until resumeUpdates.
    pauseUpdates();

    /* Restore the data of the RasterImage. */
    super.restoreFrom(mementoObj);

    /* Restore the data specific to this class. */
    setImage(that.getImage());
    // Runs after the name was restored by super.restoreFrom, so if that name equals the current
    // file's default name it is replaced by the default name of the restored file.
    setFilename(that.d_filename);
    // The points are copied, but the UnitPoint3D and UnitDouble objects are shared with the
    // memento.
    setTransformInfo(that.d_anchorImage, that.d_anchorModel, that.d_aImage, that.d_bImage,
        that.d_distABModel, that.d_abAngle);

    setOpacity(that.d_opacity);

    resumeUpdates();

  }

  @Override
  public BGImageGeom getRasterGeom() {
    double angle;
    if (null != d_abAngle)
      angle = d_abAngle.getValue(Geometry.ANGLE_UNIT);
    else
      angle = Util2D.angle(new Vector2d(1, 0), Util2D.vector(d_aImage, d_bImage));
    // Requires d_anchorModel and d_distABModel to be set; when no angle is stored, the angle of
    // the image's own a→b vector is used.
    return new BGImageGeom(new Dimension(getImage().getWidth(), getImage().getHeight()),
        d_anchorImage, d_anchorModel.getPoint3dValue(Geometry.LENGTH_UNIT),
        d_aImage, d_bImage, d_distABModel.getValue(Geometry.LENGTH_UNIT), angle);
  }

  /**
   * Does no less than set the geom. This does not flatten the node or do anything
   * fancy with it. This can be used to make changes to the geom directly, or as a helper.
   * This is also not tolerant of other geoms, so they should be converted to BGImageGeom via
   * getRasterGeom() first.
   */
  @Override
  public void setGeom(IGeom geom) {

    if (!(geom instanceof BGImageGeom))
      return;

    BGImageGeom bigeom = (BGImageGeom) geom;

    Unit u = Geometry.LENGTH_UNIT;
    // Always stores an angle, so after this call getABAngle never returns null.
    setTransformInfo(bigeom.anchorImg, new UnitPoint3D(bigeom.anchorMdl, u),
        bigeom.aImg, bigeom.bImg, new UnitDouble(bigeom.distABMdl, u),
        new UnitDouble(bigeom.abAngle, Geometry.ANGLE_UNIT));

  }

  public String getFilename() {
    return d_filename;
  }

  public void setFilename(String filename) {

    pauseUpdates();
    // change the name of the bgImg if the bgImg has the default name
    if (getName().equals(nameFromFile(d_filename)))
      setName(nameFromFile(filename));
    d_filename = filename;
    changedEvt();

    resumeUpdates();
  }

  public void setTransformInfo(Point2d anchorImage, UnitPoint3D anchorModel,
      Point2d aImage, Point2d bImage, UnitDouble distABModel, UnitDouble abAngle) {
    // Points are copied so later changes to the caller's objects do not alter the stored
    // placement.
    d_anchorImage = new Point2d(anchorImage);
    d_anchorModel = anchorModel;
    d_aImage = new Point2d(aImage);
    d_bImage = new Point2d(bImage);
    d_distABModel = distABModel;
    d_abAngle = abAngle;
    // Regenerates the local-to-world transform, which fires a change event through setLWXform.
    updateXform();
  }

  public BGImageXform getTransformInfo() {
    double angle;
    if (null == d_abAngle)
      angle = Util2D.angle(new Vector2d(1, 0), Util2D.vector(d_aImage, d_bImage));
    else
      angle = d_abAngle.getValue(Geometry.ANGLE_UNIT);
    return new BGImageXform(d_anchorImage, d_anchorModel.getPoint3dValue(Geometry.LENGTH_UNIT),
        d_aImage, d_bImage, d_distABModel.getValue(Geometry.LENGTH_UNIT), angle);
  }

  private void updateXform() {

    Matrix4d xform = generateTransform(d_anchorImage, d_anchorModel, d_aImage, d_bImage, d_distABModel, d_abAngle);
    setLWXform(xform);

  }

  public static Matrix4d generateTransform(Point2d anchorImage, UnitPoint3D anchorModel,
      Point2d aImage, Point2d bImage, UnitDouble distABModel, UnitDouble abAngle) {

    Unit lengthUnit = Geometry.LENGTH_UNIT;
    Unit angleUnit = Geometry.ANGLE_UNIT;
    // Checked only with assertions enabled; anchorModel is dereferenced on the next line
    // regardless.
    assert(null != anchorImage && null != anchorModel);

    Point3d anchorMdl = anchorModel.getPoint3dValue(lengthUnit);

    // Without both image points and a distance, only the anchor placement can be derived, with
    // scale 1 and no rotation.
    if (null == aImage || null == bImage || null == distABModel)
      return BGImageGeom.generateTransform(anchorImage, anchorMdl);

    Double distAB = null==distABModel ? null : distABModel.getValue(lengthUnit);

    if (null == abAngle)
      return BGImageGeom.generateTransform(anchorImage, anchorMdl, aImage, bImage, distAB);
    else
      return BGImageGeom.generateTransform(anchorImage, anchorMdl, aImage, bImage, distAB, abAngle.getValue(angleUnit));

  }

  /**
   * Update the opacity of the image. If the provided opacity is the same as the
   * current value, it does nothing (in particular, it does not fire any change
   * events).
   *
   * @param opacity
   *          a transparency value between 0 and 1 which will be set to the
   *          image.
   */
  public void setOpacity(float opacity) {
    // Exact float comparison; an equal value fires no event.
    if (d_opacity == opacity)
      return;
    d_opacity = opacity;
    changedEvt(OPACITY);
  }

  @Override
  public float getOpacity() {
    return d_opacity;
  }

  public UnitPoint3D getAnchorModel() {
    return d_anchorModel;
  }

  /**
   * Returns the stored point, not a copy; changing it does not regenerate the transform.
   */
  public Point2d getAnchorImage() {
    return d_anchorImage;
  }

  public UnitDouble getDistABModel() {
    return d_distABModel;
  }

  public UnitDouble getABAngle() {
    return d_abAngle;
  }

  public Point2d getAImage() {
    return d_aImage;
  }

  public Point2d getBImage() {
    return d_bImage;
  }

  /**
   * See RasterImageGeom. This adds the requirement that rotations of the
   * local-local transform only be about the Z axis.
   */
  public static class BGImageGeom extends RasterImageGeom {
    private static final long serialVersionUID = -8664913704149564133L;


    final Point2d anchorImg;

    final Point3d anchorMdl;

    final Point2d aImg;

    final Point2d bImg;

    final double distABMdl;

    final double abAngle;

    public BGImageGeom(Dimension imgSize, Point2d anchorImg, Point3d anchorMdl, Point2d aImg, Point2d bImg,
        double distABMdl, double abAngle) {
      super(imgSize, generateTransform(anchorImg, anchorMdl, aImg, bImg, distABMdl, abAngle));
      this.anchorImg = anchorImg;
      this.anchorMdl = anchorMdl;
      this.aImg = aImg;
      this.bImg = bImg;
      this.distABMdl = distABMdl;
      this.abAngle = abAngle;
    }

    public IGeom optimize(HashPool<Point3d> pointPool) {
      // Returns this when the pool already holds this very instance; otherwise the copy shares the
      // pooled point, so equal anchors become one object.
      Point3d newAnchorMdl = pointPool.getExisting(anchorMdl);

      /* Create a new optimized copy of the geom. */
      return anchorMdl == newAnchorMdl ? this
          : new BGImageGeom(imgSize, anchorImg, newAnchorMdl, aImg, bImg, distABMdl, abAngle);
    }

    private static IDOF s_dof = new IDOF() {
      @Override
      public boolean accept(TransformInfo xform) {
        // A null rotation means the transform has no rotational part, so any translation is
        // allowed.
        AxisAngle4d aa = GeomUtil.getRotation(xform.getMatrix());
        // No rotation so we can move anywhere.
        if (aa == null)
          return true;
        // Only the nearest axis is checked, so an axis such as (0.1, 0, 1) counts as the Z axis.
        Vector3d rotAxis = new Vector3d(aa.x, aa.y, aa.z);
        rotAxis.normalize();
        // Only rotations about the Z axis are accepted.
        return Util3D.getClosestAxis(rotAxis) == 2;
      }

      public void describeRules(Set<String> rules) {
        rules.add(Intl.intl("Rotation may only be about the Z axis."));
      }
    };

    @Override
    public IDOF getDOF() {
      return s_dof;
    }

    @Override
    public IDOF getRetainingDOF() {
      return s_dof;
    }

    @Override
    public IGeom transform(TransformInfo xformInfo, int mode) {
      if (xformInfo.isIdentity())
        return this;
      Matrix4d xform = xformInfo.getMatrix();
      // Only the model anchor and the a-b distance and angle change; the image-space points stay
      // fixed and the new transform is rebuilt from them.
      Point3d newAnchorMdl = Util3D.xform(xform, anchorMdl);
      Matrix4d xformedByUs = new Matrix4d(xform);
      // xform * lwxform: the current image-to-model mapping is applied first, then the new
      // transform.
      xformedByUs.mul(lwxform);
      Point3d aMdl = Util3D.xform(xformedByUs, new Point3d(aImg.x, aImg.y, 0));
      Point3d bMdl = Util3D.xform(xformedByUs, new Point3d(bImg.x, bImg.y, 0));
      double distAB = aMdl.distance(bMdl);
      Vector3d vecAB = Util3D.vector(aMdl, bMdl);
      // The angle is measured from +X about +Z, the same convention abAngle uses when generating
      // the transform.
      double abAngle = Util3D.angle(GeomConstants.VEC3D_XPOS, vecAB, GeomConstants.VEC3D_ZPOS);
      return new BGImageGeom(imgSize, anchorImg, newAnchorMdl, aImg, bImg, distAB, abAngle);
    }

    public static Matrix4d generateTransform(Point2d anchorImage, Point3d anchorModel) {
      // With a=(0,0), b=(1,0), distance 1 and angle 0 the scale is 1 and the rotation 0, so the
      // image is only moved by anchorModel − anchorImage.
      return generateTransform(anchorImage, anchorModel, new Point2d(0, 0), new Point2d(1, 0), 1, 0);
    }

    public static Matrix4d generateTransform(Point2d anchorImage, Point3d anchorModel, Point2d aImage, Point2d bImage,
        double distAB) {
      // Using the image's own a→b angle makes the rotation zero, so the image keeps its
      // orientation and is only scaled and moved.
      double abAngle = Util2D.angle(new Vector2d(1, 0), Util2D.vector(aImage, bImage));
      return generateTransform(anchorImage, anchorModel, aImage, bImage, distAB, abAngle);
    }

    public static Matrix4d generateTransform(Point2d anchorImage, Point3d anchorModel, Point2d aImage, Point2d bImage,
        double distAB, double abAngle) {
      assert (null != anchorImage && null != anchorModel);

      Matrix4d xform = new Matrix4d();
      xform.setIdentity();

      // Coincident points would divide by zero in the scale, and a zero distance would collapse
      // the image; the identity is returned, without the anchor translation either.
      if (aImage.equals(bImage) || distAB == 0)
        return xform;

      double scale = getBackgroundImageScale(aImage, bImage, distAB);

      // the distance between any two points in model space should always be:
      // dist_model(aModel,bModel) = (scale * dist_image(ai, bi))
      // which should always be equal to distAB.
      xform.setTranslation(new Vector3d(anchorModel.x, anchorModel.y, anchorModel.z));
      // Applied to a point right to left: move anchorImage to the origin, rotate about Z, scale x
      // and y, then move to anchorModel. anchorImage therefore lands exactly on anchorModel. Z
      // keeps scale 1.0.
      xform.mul(Util.scaleMat(scale, scale, 1.0));
      xform.mul(Util.rotMat(0, 0, 1.0, getBGImageRotation(aImage, bImage, abAngle)));
      xform.mul(Util.translateMat(-anchorImage.x, -anchorImage.y, 0));

      return xform;
    }


    /**
     * Compute the scale from image pixels to model space: the model distance
     * distAB divided by the pixel distance between aImage and bImage.
     *
     * @return the scale of the background image from pixel space to model space.
     */
    private static double getBackgroundImageScale(Point2d aImage, Point2d bImage, double distAB) {
      // e.g. a=(0,0), b=(100,0), distAB=5 gives 0.05 model units per pixel.
      return (distAB / aImage.distance(bImage));
    }

    /**
     * Compute the rotation about the z axis that turns the vector from aImage to
     * bImage, measured from (1, 0), to the angle abAngle.
     *
     * @param aImage
     *          the first selected point on the background image.
     * @param bImage
     *          the second selected point on the background image.
     * @return the rotation in radians of the image.
     */
    private static double getBGImageRotation(Point2d aImage, Point2d bImage, double abAngle) {
      Vector2d vecAB = Util2D.vector(aImage, bImage);
      // Zero when abAngle already equals the image's own a→b angle.
      return abAngle - Util2D.angle(new Vector2d(1, 0), vecAB);
    }

  }

}

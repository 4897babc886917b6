// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Placement of a background image: the image point anchorImage lies at the model point
 * anchorModel; the image points aImage and bImage lie distABModel apart in the model, their line
 * at angle abAngle (radians) from the model x axis.
 */
public class BGImageXform implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final Point2d anchorImage;
	public final Point3d anchorModel;
	public final Point2d aImage;
	public final Point2d bImage;
	public final double distABModel;
	public final double abAngle;

	public BGImageXform(Point2d anchorImage, Point3d anchorModel, Point2d aImage, Point2d bImage, double distABModel, double abAngle)
	{
		this.anchorImage = anchorImage == null ? null : new Point2d(anchorImage);
		this.anchorModel = anchorModel == null ? null : new Point3d(anchorModel);
		this.aImage = aImage == null ? null : new Point2d(aImage);
		this.bImage = bImage == null ? null : new Point2d(bImage);
		this.distABModel = distABModel;
		this.abAngle = abAngle;
	}
}

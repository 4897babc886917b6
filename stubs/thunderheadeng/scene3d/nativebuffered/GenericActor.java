// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.io.nativexfer.ANativeObject;

/**
 * Lines and points drawn by a scene (guides of tools and the like). Data is built between
 * resetData and finalizeData.
 */
public class GenericActor extends ANativeObject implements IRenderable, IDisplayable {
	private static final long serialVersionUID = 1L;

	/** A line with its color (null: the edge color). */
	public static class Line {
		public final Point3d p1, p2;
		public final Color color;

		Line(Point3d p1, Point3d p2, Color color) {
			this.p1 = new Point3d(p1);
			this.p2 = new Point3d(p2);
			this.color = color;
		}
	}

	private Color d_faceColor = Color.WHITE;
	private Color d_edgeColor = Color.WHITE;
	private Color d_vertexColor = Color.WHITE;
	private double d_lineWidth = 1;
	private int d_stippleFactor = 1;
	private short d_stipplePattern = (short) 0xffff;
	private double d_pointSize = 1;
	private boolean d_visible = true;
	private final List<Line> d_lines = new ArrayList<>();
	private final List<Point3d> d_points = new ArrayList<>();
	private List<Line> d_shownLines = Collections.emptyList();
	private List<Point3d> d_shownPoints = Collections.emptyList();

	public GenericActor() {
	}

	@Override
	public Class<?> resolveNativeClass() {
		return GenericActor.class;
	}

	/** Sets the face, edge and vertex colors. */
	public void setColor(Color c) {
		d_faceColor = d_edgeColor = d_vertexColor = c;
	}

	public void setFaceColor(Color c) { d_faceColor = c; }

	public void setEdgeColor(Color c) { d_edgeColor = c; }

	public void setVertexColor(Color c) { d_vertexColor = c; }

	public void setLineWidth(double w) { d_lineWidth = w; }

	public void setLineStipplePattern(int factor, short pattern) {
		d_stippleFactor = factor;
		d_stipplePattern = pattern;
	}

	public void setPointSize(double s) { d_pointSize = s; }

	public void setVisible(boolean visible) { d_visible = visible; }

	/** Starts new data. */
	public synchronized void resetData() {
		d_lines.clear();
		d_points.clear();
	}

	public synchronized void addLine(Point3d p1, Point3d p2) {
		d_lines.add(new Line(p1, p2, null));
	}

	public synchronized void addLine(Point3d p1, Point3d p2, Color c) {
		d_lines.add(new Line(p1, p2, c));
	}

	public synchronized void addPoint(Point3d p) {
		d_points.add(new Point3d(p));
	}

	/** Makes the data built since resetData the data shown. */
	public synchronized void finalizeData() {
		d_shownLines = Collections.unmodifiableList(new ArrayList<>(d_lines));
		d_shownPoints = Collections.unmodifiableList(new ArrayList<>(d_points));
	}

}

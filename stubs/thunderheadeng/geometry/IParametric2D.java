// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** A curve p(t) in 2D running from t = 0 to t = 1. */
public interface IParametric2D
{
	Point2d get(double t);

	Vector2d getTangent(double t);

	double length();

	/** Crossings with the line p + s * dir, each as {t on this curve, s on the line}. */
	List<double[]> getLineIsects(Point2d p, Vector2d dir, double eps);
}

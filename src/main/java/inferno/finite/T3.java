/*
 * Builds a linear triangle element in the x-y plane: getK returns gradient products B^T B scaled
 * by signed area detJ/2, getF gives each vertex a third of that area, and the add methods sum both
 * into global arrays by vertex index. Clockwise vertices make detJ, K and F negative.
 */
package inferno.finite;

import java.util.Map;

import javax.vecmath.GMatrix;
import javax.vecmath.GVector;
import javax.vecmath.Point3d;

public class T3 {

	public static GMatrix getK(Point3d p1, Point3d p2, Point3d p3)
	{
		GMatrix B = getB(p1, p2, p3);
		GMatrix K = new GMatrix(3, 3);
		K.mulTransposeLeft(B, B);
		GMatrix scale = new GMatrix(3, 3);
		// With p1=(1,0), p2=(0,1), p3=(0,0), B is [[1,0,-1],[0,1,-1]] and detJ is 1, so K is half
		// of [[1,0,-1],[0,1,-1],[-1,-1,2]].
		scale.setScale(detJ(p1, p2, p3) / 2);
		K.mul(scale);
		return K;
	}
	
	public static GVector getF(Point3d p1, Point3d p2, Point3d p3)
	{
		double f = detJ(p1, p2, p3) / 6;
		return new GVector(new double[] {f, f, f}, 3);
	}
	
	public static void addKToGlobal(GMatrix K_global, GMatrix K_local, Point3d[] tri, Map<Point3d, Integer> p_index)
	{
		for (int i = 0; i < 3; ++i)
		{
			// Vertices absent from p_index add no row or column; lookup uses Point3d value
			// equality, and sums accumulate across triangles.
			if (!p_index.containsKey(tri[i]))
				continue;
			int I = p_index.get(tri[i]);
			for (int j = 0; j < 3; ++j)
			{
				if (!p_index.containsKey(tri[j]))
					continue;
				int J = p_index.get(tri[j]);
				K_global.setElement(I, J, K_global.getElement(I, J) + K_local.getElement(i, j));
			}
		}
	}
	
	public static void addFToGlobal(GVector F_global, GVector F_local, Point3d[] tri, Map<Point3d, Integer> p_index)
	{
		for (int i = 0; i < 3; ++i)
		{
			if (!p_index.containsKey(tri[i]))
				continue;
			int I = p_index.get(tri[i]);
			F_global.setElement(I, F_global.getElement(I) + F_local.getElement(i));
		}
	}
	
	private static GMatrix getB(Point3d p1, Point3d p2, Point3d p3)
	{
		GMatrix J = new GMatrix(2, 2, new double[] {
			p1.x - p3.x,
			p1.y - p3.y,
			p2.x - p3.x,
			p2.y - p3.y
		});
		GMatrix Jinv = new GMatrix(2, 2);
		Jinv.invert(J);
		GMatrix B = new GMatrix(2, 3);
		B.setElement(0, 0, Jinv.getElement(0, 0));
		B.setElement(0, 1, Jinv.getElement(0, 1));
		// The third column is minus the first two, so each row of B sums to zero.
		B.setElement(0, 2, -Jinv.getElement(0, 0) - Jinv.getElement(0, 1));
		B.setElement(1, 0, Jinv.getElement(1, 0));
		B.setElement(1, 1, Jinv.getElement(1, 1));
		B.setElement(1, 2, -Jinv.getElement(1, 0) - Jinv.getElement(1, 1));
		return B;
	}
	
	private static double detJ(Point3d p1, Point3d p2, Point3d p3)
	{
		return (p1.x - p3.x) * (p2.y - p3.y) - (p2.x - p3.x) * (p1.y - p3.y);
	}

}

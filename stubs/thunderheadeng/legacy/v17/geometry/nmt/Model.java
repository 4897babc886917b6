// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.legacy.v17.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * The old shape of a non-manifold model as old files hold it: its faces, each a list of loops of
 * points (the first loop the outer boundary), with a group number per face.
 */
public class Model implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<List<List<Point3d>>> d_faces = new ArrayList<>();
	private List<Integer> d_faceGroups = new ArrayList<>();
}

/*
 * Joins two vertices and links to the triangles on either side. The triangle links are transient;
 * ConnectedMesh writes and reads them through the adjacency methods after default serialization,
 * in matching order.
 */
package inferno.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util2D;
import thunderheadeng.util.theUtil;

public class ConnectedMesh$Edge implements Serializable {
	static final long serialVersionUID = 1L;

	public final int id;
	public ConnectedMesh$Vertex n1, n2;
	/**
	 * At most one of these is null on a boundary edge.
	 */
	public transient ConnectedMesh$Tri t1, t2;
	
	public ConnectedMesh$Edge(int id, ConnectedMesh$Vertex n1, ConnectedMesh$Vertex n2) {
		this.id = id;
		this.n1 = n1;
		this.n2 = n2;
	}

	/**
	 * readAdjacency must read in this same t1-then-t2 order.
	 */
	public void writeAdjacency(ObjectOutputStream oos) throws IOException {
		oos.writeObject(this.t1);
		oos.writeObject(this.t2);
	}
	
	public void readAdjacency(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		this.t1 = (ConnectedMesh$Tri) ois.readObject();
		this.t2 = (ConnectedMesh$Tri) ois.readObject();
	}
	
	public ConnectedMesh$Tri getAdjTri(ConnectedMesh$Tri tri) {
		return tri == this.t1 ? this.t2 : this.t1;
	}
	
	/**
	 * The cross product of the edge direction and v is snapped to 0 within eps; its sign tells
	 * which side v points toward.
	 */
	public double whichSide(Vector3d v, double eps) {
		double w = Util2D.cross(n2.p.x - n1.p.x, n2.p.y - n1.p.y, v.x, v.y);
		return theUtil.eq0(w, eps) ? 0 : w;
	}
	
	/**
	 * A zero or positive side maps to t1, a negative one to t2.
	 */
	public ConnectedMesh$Tri getTri(double whichSide) {
		return whichSide >= 0 ? this.t1 : this.t2;
	}
	
	public boolean isBoundary() {
		return this.t1 == null || this.t2 == null;
	}
	
}

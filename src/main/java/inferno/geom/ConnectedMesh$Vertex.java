/*
 * Mesh vertex holding its point and surrounding triangles. The tris array is transient and
 * restored by ConnectedMesh through the adjacency methods, so shared Tri objects keep their
 * identity.
 */
package inferno.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

public class ConnectedMesh$Vertex implements Serializable {
	static final long serialVersionUID = 1L;

	public final int id;
	public final Point3d p;
	public transient ConnectedMesh$Tri[] tris;
	
	public ConnectedMesh$Vertex(int id, Point3d p) {
		this.id = id;
		this.p = p;
	}
	
	@Override
	public String toString() {
		return this.p.toString();
	}

	/**
	 * Writes the whole array as one object; readAdjacency reads it back the same way.
	 */
	public void writeAdjacency(ObjectOutputStream oos) throws IOException {
		oos.writeObject(this.tris);
	}
	
	public void readAdjacency(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		this.tris = (ConnectedMesh$Tri[]) ois.readObject();
	}
	
}

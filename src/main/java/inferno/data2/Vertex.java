/*
 * Represents a mesh vertex: an id, a position shared by reference with the triangles that use it,
 * and the list of triangles that touch it. That list is transient and is saved and restored
 * separately through writeAdjacency and readAdjacency.
 */
package inferno.data2;

import java.io.IOException;
import java.io.Serializable;

import javax.vecmath.Point3d;

public class Vertex implements IIdentifiable, Serializable
{
	static final long serialVersionUID = 1L;
	public final int id;
	public final Point3d p;
	/**
	 * Empty until setAdjacency or readAdjacency runs.
	 */
	public transient Tri[] t = new Tri[0];
	
	public Vertex(int id, Point3d p)
	{
		this.id = id;
		this.p = p;
	}
	
	@Override
	public int getId()	{ return id; }
	
	public void setAdjacency(Tri[] t)
	{
		this.t = t;
	}
	
	private WingedEdgeUse eu(WingedEdgeUse e)
	{
		return e.n1() == this ? e : null;
	}
	
	public void writeAdjacency(java.io.ObjectOutputStream stream) throws IOException
	{
		stream.writeObject(t);
	}
	
	public void readAdjacency(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		t = (Tri[])stream.readObject();
	}
	
	@Override
	public String toString()
	{
		return super.toString() + ": " + p.toString();
	}
}

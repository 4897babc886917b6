/*
 * Groups meshes that are the same shape placed differently. MeshHash treats two meshes as equal
 * when they share primitive type, vertex count and index array, and a transform built from one
 * primitive's edge frames carries every vertex of one onto the other. addMesh counts such meshes
 * in the static s_instanceCount map, keeping the first mesh seen as the representative.
 * printInstanceCounts reports those counts.
 */
package merlin.geom;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class MeshTransformMapper
{
	/**
	 * Key is a mesh's shape class; the value holds the first mesh seen for that class and how many
	 * equal meshes have been added.
	 */
	private static Map<MeshHash, Pair<Mesh, Integer>> s_instanceCount = new HashMap<>();
	private static void addMesh(Mesh mesh)
	{
		// compute keeps v1 from the existing pair, so the stored mesh stays the first one added;
		// three equal meshes yield (first mesh, 3).
		s_instanceCount.compute(new MeshHash(mesh),
				(hash, pair) -> pair == null ?
						new Pair<>(mesh,1) :
						new Pair<>(pair.v1, pair.v2 + 1));
	}
	
	/**
	 * Orders by count times index-array length, descending: a 36-index mesh seen 3 times (108)
	 * prints before a 60-index mesh seen once (60). Each line is the key's toString, then "=",
	 * then the count.
	 */
	public static void printInstanceCounts()
	{
		// Largest total index count first
		s_instanceCount.entrySet().stream()
		.sorted((e1,e2) ->
			e2.getValue().v2*e2.getValue().v1.indices.length -
			e1.getValue().v2*e1.getValue().v1.indices.length)
		.forEachOrdered(e ->
			System.out.println(e.getKey() + "=" + e.getValue().v2));
	}
	
	
	static class MeshHash
	{
		public final Mesh mesh;
		public MeshHash(Mesh mesh)
		{
			this.mesh = mesh;
		}
		@Override
		public int hashCode()
		{
			// Uses no coordinates, so meshes that differ only in placement land in the same bucket
			// and equals decides. Equal keys always share primtype, index array and vertex count,
			// so they hash alike.
			return mesh.primtype + Arrays.hashCode(mesh.indices) + mesh.vertices.length;
		}
		@Override
		public boolean equals(Object obj)
		{
			// The cheap structural checks run first, and the transform search runs only when
			// primtype, vertex count and indices all match; it tests whether obj's mesh can be
			// carried onto this one.
			return obj instanceof MeshHash && ((MeshHash)obj).mesh.primtype == mesh.primtype
					&& ((MeshHash)obj).mesh.vertices.length == mesh.vertices.length
					&& Arrays.equals(((MeshHash)obj).mesh.indices, mesh.indices)
					&& getMappingTransform(((MeshHash)obj).mesh, mesh) != null;
		}
		
		private static boolean lengthsMatch(Mesh mesh1, Mesh mesh2)
		{
			// Only primtype 2 or 3 is compared; any other type is reported as not matching.
			if (mesh1.primtype != 2 && mesh1.primtype != 3)
			{
				return false;
			}
			
			int verts_per_prim = mesh1.getNumVertsPerPrim();
			
			for (int offset = 0; offset < mesh1.indices.length; offset += verts_per_prim)
			{
				for (int j = 0; j < verts_per_prim; ++j)
				{
					Point3d p1 = mesh1.vertices[mesh1.indices[j]];
					Point3d p2 = mesh1.vertices[mesh1.indices[(j+1)%verts_per_prim]];
					
					Point3d pr1 = mesh2.vertices[mesh2.indices[j]];
					Point3d pr2 = mesh2.vertices[mesh2.indices[(j+1)%verts_per_prim]];
					
					// Edge lengths and the angle between consecutive edges must agree within 1e-6;
					// indices are taken as j, j+1 and j+2, wrapped modulo verts_per_prim.
					if (!theUtil.eq(p1.distance(p2), pr1.distance(pr2), 1e-06))
					{
						return false;
					}
					
					Point3d p3 = mesh1.vertices[mesh1.indices[(j+2)%verts_per_prim]];
					Point3d pr3 = mesh2.vertices[mesh2.indices[(j+2)%verts_per_prim]];
					
					if (!theUtil.eq(Util3D.vector(p1, p2).angle(Util3D.vector(p2, p3)),
							Util3D.vector(pr1, pr2).angle(Util3D.vector(pr2, pr3)), 1e-06))
					{
						return false;
					}
				}
			}
			
			return true;
		}
		
		private static Matrix4d getMappingTransform(Mesh mesh1, Mesh mesh2)
		{
			// Returns null up front only when neither mesh has primtype 2.
			if (mesh1.primtype != 2 && mesh2.primtype != 2)
			{
				return null;
			}
			
			Matrix4d transform = calcMappingTransform(mesh1, mesh2);
			
			// Checks the candidate vertex by vertex, pairing mesh1 vertex i with mesh2 vertex i,
			// so mesh2 needs at least as many vertices as mesh1. A single vertex that theUtil.gt0
			// finds off by more than 1e-6 rejects the whole transform.
			for (int i = 0; i < mesh1.vertices.length; ++i)
			{
				Point3d p_mesh1 = mesh1.vertices[i];
				Point3d p_mesh2 = mesh2.vertices[i];
				
				if (theUtil.gt0(Util3D.xform(transform, p_mesh1).distance(p_mesh2), 1e-06))
				{
					return null;
				}
			}
			
			return transform;
		}
		
		
		private static Matrix4d calcMappingTransform(Mesh mesh1, Mesh mesh2)
		{
			final int verts_per_prim = mesh1.getNumVertsPerPrim();
			
			// Builds a local frame from the two edges of the given primitive
			BiFunction<Mesh, Integer, Matrix4d> create_frame = (mesh, index) ->
			{
				// A primitive index selects its first three index entries. The frame's columns are
				// edge p1-p0, edge p2-p0 and their cross product, so a degenerate primitive with a
				// zero normal throws.
				int offset = verts_per_prim*index;
				Point3d p0 = mesh.vertices[mesh.indices[0 + offset]];
				
				Point3d[] pts = new Point3d[]{GeomConstants.PNT3D_ORIGIN,
					Util3D.sub(mesh.vertices[mesh.indices[1 + offset]], p0),
					Util3D.sub(mesh.vertices[mesh.indices[2 + offset]], p0)};
				
				Vector3d v1 = Util3D.vector(pts[0], pts[1]);
				Vector3d v2 = Util3D.vector(pts[0], pts[2]);
				Vector3d n = Util3D.cross(v1, v2);
				
				if (n.equals(GeomConstants.VEC3D_ZERO))
				{
					throw new IllegalArgumentException();
				}
				
				return new Matrix4d(
						v1.x, v2.x, n.x, 0, 
						v1.y, v2.y, n.y, 0, 
						v1.z, v2.z, n.z, 0, 
						0, 0, 0, 1);
			};
			
			Matrix4d invFrame1 = null, frame2 = null;
			
			// Takes the first primitive whose mesh1 frame can be built and inverted; exceptions
			// from create_frame or invert are swallowed and the next primitive is tried. The same
			// primitive index is used for mesh2.
			for (int i = 0, size = mesh1.indices.length / verts_per_prim; i < size; ++i)
			{
				try 
				{
					Matrix4d frame1 = create_frame.apply(mesh1, i);
					
					frame1.invert();
					
					frame2 = create_frame.apply(mesh2, i);
					invFrame1 = frame1;
					break;
				}
				catch (Throwable ex) {}
			}
			
			if (invFrame1 == null || frame2 == null)
			{
				// With no usable frame, the result below falls back to a pure translation.
				System.err.println("Could not find a rotation mapping matrix between meshes.");
			}
			
			final Point3d p_mesh1 = mesh1.vertices[mesh1.indices[0]];
			final Point3d p_mesh2 = mesh2.vertices[mesh2.indices[0]];
			
			// Matrix4d.mul post-multiplies, so a point passes through T(-p1), then inverse frame1,
			// then frame2, then T(p2). The linear part maps mesh1's edges and normal onto mesh2's,
			// so it can scale or shear as well as rotate. Example: if mesh2 is mesh1 shifted by
			// (5,0,0), the frames match and the result is a translation by (5,0,0).
			Matrix4d transform = Util.translateMat(p_mesh2.x, p_mesh2.y, p_mesh2.z);
			
			if (frame2 != null && invFrame1 != null)
			{
				transform.mul(frame2);
				transform.mul(invFrame1);
			}
			
			transform.mul(Util.translateMat(-p_mesh1.x, -p_mesh1.y, -p_mesh1.z));
			
			return transform;
		}
	
		/**
		 * Builds a rotation about the cross product of a pair of corresponding edges, by the angle
		 * between them. The rotation sits between translations that move mesh1's chosen edge start
		 * onto mesh2's.
		 */
		private static Matrix4d calcMappingTransform2(Mesh mesh1, Mesh mesh2)
		{
			final int verts_per_prim = mesh1.getNumVertsPerPrim();
			
			Point3d p_mesh1 = mesh1.vertices[mesh1.indices[0]];
			Point3d p_mesh1b = mesh1.vertices[mesh1.indices[1]];
			Point3d p_mesh2 = mesh2.vertices[mesh2.indices[0]];
			Point3d p_mesh2b = mesh2.vertices[mesh2.indices[1]];
			
			outer:
			for (int i = 0; i < mesh1.indices.length; i += verts_per_prim)
			{
				for (int j = 0; j < verts_per_prim; ++j)
				{
					Point3d p1a = mesh1.vertices[mesh1.indices[j]];
					Point3d p1b = mesh1.vertices[mesh1.indices[(j + 1)%verts_per_prim]];
					Point3d p2a = mesh2.vertices[mesh2.indices[j]];
					Point3d p2b = mesh2.vertices[mesh2.indices[(j + 1)%verts_per_prim]];
		
					// Picks the first edge pair whose directions are not parallel within 1e-6; if
					// none is found, the edges through index entries 0 and 1 are kept.
					if (!Util3D.cross(Util3D.vector(p1a, p1b), Util3D.vector(p2a, p2b))
								.epsilonEquals(GeomConstants.VEC3D_ZERO, 1e-06))
					{
						p_mesh1 = p1a;
						p_mesh1b = p1b;
						p_mesh2 = p2a;
						p_mesh2b = p2b;
						break outer;
					}
				}
			}
			
			Vector3d v1 = Util3D.vector(p_mesh1, p_mesh1b);
			Vector3d v2 = Util3D.vector(p_mesh2, p_mesh2b);
			Vector3d rotation_axis = Util3D.cross(v1, v2);
			double angle = Util3D.angle(v1, v2, rotation_axis);
			
			Matrix4d transform = new Matrix4d();
			transform.setIdentity();
			transform.mul(Util.translateMat(p_mesh2.x, p_mesh2.y, p_mesh2.z));
			transform.mul(Util.rotMat(rotation_axis.x, rotation_axis.y, rotation_axis.z, angle));
			transform.mul(Util.translateMat(-p_mesh1.x, -p_mesh1.y, -p_mesh1.z));
			
			return transform;
		}
	
		@Override
		public String toString()
		{
			return String.format("[MeshHash: %d, type=%d, icount=%d]", mesh.hashCode(), mesh.primtype, mesh.indices.length);
		}
	}
}

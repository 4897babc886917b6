// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.cad.out;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.DisplayGeom;

/**
 * Writes the geometry of a model for visualization as a Wavefront OBJ text file: one object per
 * entry, named after it, with a comment giving its id, its parent's id and its type, and its faces
 * triangulated; background images become quads. The coordinates are those of the model (z up).
 */
public final class TeciGeomWriter
{
	private TeciGeomWriter()
	{
	}

	/** How an object is shown in the results. */
	public enum Type
	{
		/** Shown like any model geometry. */
		GENERIC,
		/** Reference geometry, shown when asked for. */
		REF_GEOM,
		/** A group of other objects, with no geometry of its own. */
		GROUP
	}

	/** An object to write. */
	public interface IObject
	{
		String getName();

		long getId();

		/** The id of the group holding this object (0: none). */
		long getParentId();

		Collection<Integer> getFDSRepIds();

		DisplayGeom getDisplay();

		Type getType();
	}

	/** A background image: its picture placed by a transform from image pixels to the model. */
	public interface BGImage
	{
		String getName();

		IImage getImage();

		Matrix4d getLWXform();

		float getOpacity();
	}

	/** The tolerances used to turn curved geometry into triangles. */
	public static class Options
	{
		public final double edgeError;
		public final double faceError;

		public Options(final double edgeError, final double faceError)
		{
			this.edgeError = edgeError;
			this.faceError = faceError;
		}
	}

	/** Writes objs and images to file. */
	public static void writeVis(final File file, final Options options, final List<? extends IObject> objs, final Collection<? extends BGImage> images)
		throws IOException
	{
		try (PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))))
		{
			out.println("# visualization geometry");
			int nextVertex = 1;
			for (final IObject obj : objs)
			{
				out.printf(Locale.ROOT, "o %s%n", clean(obj.getName()));
				out.printf(Locale.ROOT, "# id %d parent %d type %s fds %s%n", obj.getId(), obj.getParentId(), obj.getType(), obj.getFDSRepIds());
				final DisplayGeom dg = obj.getDisplay();
				if (dg == null || obj.getType() == Type.GROUP)
					continue;
				@SuppressWarnings({ "unchecked", "rawtypes" })
				final List<IFace> faces = (List<IFace>) (List) GeomUtil.explode(dg.node.flatten().getLocalGeom(), IFace.class);
				for (final IFace face : faces)
				{
					final Mesh mesh = face.triangulate(options.faceError);
					for (final Point3d p : mesh.vertices)
						out.printf(Locale.ROOT, "v %s %s %s%n", p.x, p.y, p.z);
					for (int i = 0; i + 2 < mesh.indices.length; i += 3)
						out.printf(Locale.ROOT, "f %d %d %d%n", nextVertex + mesh.indices[i], nextVertex + mesh.indices[i + 1], nextVertex + mesh.indices[i + 2]);
					nextVertex += mesh.vertices.length;
				}
			}
			for (final BGImage img : images)
			{
				final IImage image = img.getImage();
				out.printf(Locale.ROOT, "o %s%n", clean(img.getName()));
				out.printf(Locale.ROOT, "# background image %s opacity %s%n", image.getFilename(), img.getOpacity());
				final double w = image.getWidth();
				final double h = image.getHeight();
				final Matrix4d m = img.getLWXform();
				for (final Point3d p : new Point3d[] { new Point3d(0, 0, 0), new Point3d(w, 0, 0), new Point3d(w, h, 0), new Point3d(0, h, 0) })
				{
					m.transform(p);
					out.printf(Locale.ROOT, "v %s %s %s%n", p.x, p.y, p.z);
				}
				out.printf(Locale.ROOT, "f %d %d %d %d%n", nextVertex, nextVertex + 1, nextVertex + 2, nextVertex + 3);
				nextVertex += 4;
			}
		}
	}

	private static String clean(final String name)
	{
		return name == null || name.isBlank() ? "unnamed" : name.replaceAll("\\s+", "_");
	}
}

// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.cad.in;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.cad.in.IGeomImportSession.Node;
import thunderheadeng.cad.in.IGeomImportSession.NodeProps;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.ElementMesh;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.util.IPropertySet;

/**
 * Reads Wavefront OBJ (with the diffuse colors of its MTL library and the texture coordinates of its
 * faces) and STL (text or binary) files into nodes of triangle meshes. OBJ files have y up, so a point (x, y, z) of the file becomes (x, -z, y)
 * in the model, as the OBJ export writes it; STL files have z up. Points are scaled into the model's
 * length unit and moved by the offset.
 */
class GeomFileReader
{
	private static final Color DEFAULT_COLOR = new Color(200, 200, 200);

	private final double d_scale;
	private final Vector3d d_offset;
	private final BiFunction<String, IMatAttrs, ? extends IMaterial> d_matFactory;
	private long d_nextId = 1;

	GeomFileReader(final double scale, final Vector3d offset, final BiFunction<String, IMatAttrs, ? extends IMaterial> matFactory)
	{
		d_scale = scale;
		d_offset = offset;
		d_matFactory = matFactory;
	}

	private Point3d toModel(final double x, final double y, final double z)
	{
		return new Point3d(x * d_scale + d_offset.x, y * d_scale + d_offset.y, z * d_scale + d_offset.z);
	}

	/** Triangles with one material, growing as faces are read. */
	private static final class Part
	{
		final List<Point3d> verts = new ArrayList<>();
		final Map<Integer, Integer> index = new HashMap<>();
		final List<Integer> tris = new ArrayList<>();
		/** The texture coordinates of each vertex of each triangle, null where the face has none. */
		final List<Point2d> uvs = new ArrayList<>();

		int vertex(final int fileIndex, final List<Point3d> all)
		{
			return index.computeIfAbsent(fileIndex, (k) -> {
				verts.add(all.get(k));
				return verts.size() - 1;
			});
		}
	}

	private Node leaf(final String name, final List<Point3d> verts, final List<Integer> tris, final List<Point2d> uvs, final Color color, final IMaterial mat)
	{
		final int[] idx = new int[tris.size()];
		for (int i = 0; i < idx.length; i++)
			idx[i] = tris.get(i);
		final Mesh mesh = new Mesh(verts.toArray(new Point3d[0]), idx, Mesh.TRIANGLES);
		final IPropertySet elements = Elements.newElements();
		if (uvs != null && uvs.stream().anyMatch((uv) -> uv != null))
		{
			final int[] uvIdx = new int[uvs.size()];
			for (int i = 0; i < uvIdx.length; i++)
				uvIdx[i] = i;
			elements.set(Elements.UV, Map.<String, IElemSource<Point2d>> of("uv", new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, uvs.toArray(new Point2d[0]), uvIdx, 3)));
		}
		final DisplayGeom dg = new DisplayGeom(GeomNodeUtil.newNode(mesh, elements), new UniformProps(new IPrimProps.Face(color, mat, 0)));
		return new Node(d_nextId++, name, TransformUtil.IDENTITY, dg, new NodeProps(), new ArrayList<>());
	}

	private Node group(final String name, final List<Node> children)
	{
		return new Node(d_nextId++, name, TransformUtil.IDENTITY, DisplayGeom.EMPTY, new NodeProps(), children);
	}

	private static int objIndex(final String token, final int count)
	{
		final int slash = token.indexOf('/');
		final int i = Integer.parseInt(slash < 0 ? token : token.substring(0, slash));
		return i < 0 ? count + i : i - 1;
	}

	/** The texture coordinates of a face's vertex token (v/vt or v/vt/vn), null when it has none. */
	private static Point2d objTexCoord(final String token, final List<Point2d> texCoords)
	{
		final String[] f = token.split("/");
		return f.length < 2 || f[1].isEmpty() ? null : texCoords.get(objIndex(f[1], texCoords.size()));
	}

	/** Reads an OBJ file: one child node per object or group and material. */
	Node readObj(final File file) throws IOException
	{
		final List<Point3d> points = new ArrayList<>();
		final List<Point2d> texCoords = new ArrayList<>();
		final Map<String, Color> mtlColors = new HashMap<>();
		final Map<String, Map<String, Part>> objects = new LinkedHashMap<>();
		String object = baseName(file);
		String material = "";
		try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
		{
			int lineNo = 0;
			for (String line = in.readLine(); line != null; line = in.readLine())
			{
				lineNo++;
				final String[] t = line.trim().split("\\s+");
				if (t.length == 0 || t[0].isEmpty() || t[0].startsWith("#"))
					continue;
				try
				{
					switch (t[0])
					{
						case "v":
							final double x = Double.parseDouble(t[1]);
							final double y = Double.parseDouble(t[2]);
							final double z = Double.parseDouble(t[3]);
							points.add(toModel(x, -z, y));
							break;
						case "vt":
							texCoords.add(new Point2d(Double.parseDouble(t[1]), t.length > 2 ? Double.parseDouble(t[2]) : 0));
							break;
						case "o":
						case "g":
							if (t.length > 1)
								object = line.trim().substring(t[0].length()).trim();
							break;
						case "usemtl":
							material = t.length > 1 ? t[1] : "";
							break;
						case "mtllib":
							for (int i = 1; i < t.length; i++)
								readMtl(new File(file.getParentFile(), t[i]), mtlColors);
							break;
						case "f":
							final Part part = objects.computeIfAbsent(object, (k) -> new LinkedHashMap<>()).computeIfAbsent(material, (k) -> new Part());
							final int first = part.vertex(objIndex(t[1], points.size()), points);
							final Point2d firstUV = objTexCoord(t[1], texCoords);
							for (int i = 2; i + 1 < t.length; i++)
							{
								part.tris.add(first);
								part.tris.add(part.vertex(objIndex(t[i], points.size()), points));
								part.tris.add(part.vertex(objIndex(t[i + 1], points.size()), points));
								part.uvs.add(firstUV);
								part.uvs.add(objTexCoord(t[i], texCoords));
								part.uvs.add(objTexCoord(t[i + 1], texCoords));
							}
							break;
						default:
							break; // normals, smoothing groups and curves are not used
					}
				}
				catch (final RuntimeException e)
				{
					throw new IOException(file.getName() + ", line " + lineNo + ": cannot read \"" + line.trim() + "\"", e);
				}
			}
		}
		final Map<String, IMaterial> materials = new HashMap<>();
		final List<Node> children = new ArrayList<>();
		for (final Map.Entry<String, Map<String, Part>> obj : objects.entrySet())
		{
			final List<Node> parts = new ArrayList<>();
			for (final Map.Entry<String, Part> e : obj.getValue().entrySet())
			{
				final String mtl = e.getKey();
				final Color color = mtlColors.getOrDefault(mtl, DEFAULT_COLOR);
				final IMaterial mat = mtl.isEmpty() || d_matFactory == null ? null
					: materials.computeIfAbsent(mtl, (k) -> d_matFactory.apply(k, new MatAttrs(List.of(IMatAttrs.DIFFUSE_COLOR, color))));
				parts.add(leaf(obj.getValue().size() == 1 ? obj.getKey() : obj.getKey() + " " + mtl, e.getValue().verts, e.getValue().tris, e.getValue().uvs, color, mat));
			}
			children.add(parts.size() == 1 ? parts.get(0) : group(obj.getKey(), parts));
		}
		return group(file.getName(), children);
	}

	/** Reads the diffuse colors (Kd) of the materials of an MTL file; a missing file gives none. */
	private static void readMtl(final File file, final Map<String, Color> colors) throws IOException
	{
		if (!file.isFile())
			return;
		try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
		{
			String name = null;
			for (String line = in.readLine(); line != null; line = in.readLine())
			{
				final String[] t = line.trim().split("\\s+");
				if (t.length >= 2 && t[0].equals("newmtl"))
					name = t[1];
				else if (t.length >= 4 && t[0].equals("Kd") && name != null)
				{
					try
					{
						colors.put(name, new Color(clamp(t[1]), clamp(t[2]), clamp(t[3])));
					}
					catch (final NumberFormatException e)
					{
						// a color that cannot be read leaves the default color
					}
				}
			}
		}
	}

	private static float clamp(final String s)
	{
		return (float) Math.max(0.0, Math.min(1.0, Double.parseDouble(s)));
	}

	/** Reads an STL file, text or binary, as one node. */
	Node readStl(final File file) throws IOException
	{
		final byte[] data = Files.readAllBytes(file.toPath());
		final List<Point3d> verts = new ArrayList<>();
		if (isBinaryStl(data))
		{
			final ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			final long count = buf.getInt(80) & 0xffffffffL;
			for (long i = 0; i < count; i++)
			{
				final int at = 84 + (int) i * 50 + 12;
				for (int v = 0; v < 3; v++)
					verts.add(toModel(buf.getFloat(at + v * 12), buf.getFloat(at + v * 12 + 4), buf.getFloat(at + v * 12 + 8)));
			}
		}
		else
		{
			for (final String line : new String(data, StandardCharsets.US_ASCII).split("\\r?\\n"))
			{
				final String[] t = line.trim().split("\\s+");
				if (t.length >= 4 && t[0].equals("vertex"))
				{
					try
					{
						verts.add(toModel(Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3])));
					}
					catch (final NumberFormatException e)
					{
						throw new IOException(file.getName() + ": cannot read \"" + line.trim() + "\"", e);
					}
				}
			}
		}
		if (verts.size() % 3 != 0)
			throw new IOException(file.getName() + ": the facets do not all have three vertices");
		final List<Integer> tris = new ArrayList<>(verts.size());
		for (int i = 0; i < verts.size(); i++)
			tris.add(i);
		return leaf(baseName(file), verts, tris, null, DEFAULT_COLOR, null);
	}

	/** A binary STL has 84 + 50 bytes per facet, its count at byte 80. */
	private static boolean isBinaryStl(final byte[] data)
	{
		if (data.length < 84)
			return false;
		final long count = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(80) & 0xffffffffL;
		return 84 + count * 50 == data.length;
	}

	private static String baseName(final File file)
	{
		return thunderheadeng.io.FilenameManager.splitFilename(file.getName())[0];
	}
}

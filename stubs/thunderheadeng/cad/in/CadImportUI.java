// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.cad.in;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.cad.in.IGeomImportSession.Node;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.WarningReport;

/** The import of a geometry file: its options, its wizard card and the reading of the file into nodes. */
public final class CadImportUI
{
	private CadImportUI()
	{
	}

	/** The file to read. */
	public static final Prop<File> FILE = new Prop<>("CadImportUI.FILE", null);
	/** The length unit the file's coordinates are in. */
	public static final Prop<IUnitSrc> LENGTH_UNIT_SRC = new Prop<>("CadImportUI.LENGTH_UNIT_SRC", null);
	/** Added to every point read, in the model's length unit. */
	public static final Prop<Vector3d> DEF_OFFSET = new Prop<>("CadImportUI.DEF_OFFSET", new Vector3d());
	/** Makes the model's material for a material of the file, from its name and attributes. */
	public static final Prop<BiFunction<String, IMatAttrs, ? extends IMaterial>> MAT_FACTORY = new Prop<>("CadImportUI.MAT_FACTORY", null);
	/** Receives the problems found while reading. */
	@SuppressWarnings("rawtypes")
	public static final Prop<WarningReport> WARNINGS = new Prop<>("CadImportUI.WARNINGS", null);
	/** Whether the shapes that cut openings (doors, windows) are read too. */
	public static final Prop<Boolean> INCLUDE_ELEMENT_SUBTRACTIONS = new Prop<>("CadImportUI.INCLUDE_ELEMENT_SUBTRACTIONS", false);
	/** Whether a background rectangle is put under the geometry read. */
	static final Prop<Boolean> BACKGROUND_QUAD = new Prop<>("CadImportUI.BACKGROUND_QUAD", false);

	/** The card of the import wizard that asks for the options of the file in FILE. */
	public static AWizardCard<IPropertySet> getFirstWizardCard(final IPropertySet data)
	{
		return new CadImportCard(data.get(FILE));
	}

	/** Removes the options this class stores itself. */
	public static void cleanup(final IPropertySet data)
	{
		data.remove(INCLUDE_ELEMENT_SUBTRACTIONS);
		data.remove(BACKGROUND_QUAD);
	}

	/** Reads the file in FILE with the options in data; throws an IOException for a format not read here. */
	public static Collection<Node> finalizeResult(final IPropertySet data) throws IOException
	{
		final File file = data.get(FILE);
		if (file == null)
			throw new IOException("No file to import");
		final String ext = FilenameManager.getExtension(file.getName()).toLowerCase();
		final IUnitSrc src = data.get(LENGTH_UNIT_SRC);
		final Unit srcUnit = src != null && src.getUnit() != null ? src.getUnit() : SI.METER;
		final Unit dstUnit = data.get(IGeomImportSession.DST_LENGTH_UNIT) != null ? data.get(IGeomImportSession.DST_LENGTH_UNIT) : SI.METER;
		final double scale = UnitDouble.convert(1.0, srcUnit, dstUnit);
		final Vector3d offset = data.get(DEF_OFFSET) != null ? data.get(DEF_OFFSET) : new Vector3d();
		final GeomFileReader reader = new GeomFileReader(scale, offset, data.get(MAT_FACTORY));
		switch (ext)
		{
			case "obj":
				return List.of(reader.readObj(file));
			case "stl":
				return List.of(reader.readStl(file));
			default:
				throw new IOException("The ." + ext + " format is not supported in this build: reading it needs a CAD system");
		}
	}

	/** The nodes that pass filter, each with its children filtered the same way. */
	public static Collection<Node> filter(final Collection<Node> nodes, final Predicate<Node> filter)
	{
		final List<Node> res = new ArrayList<>();
		for (final Node n : nodes)
			if (filter.test(n))
				res.add(new Node(n.id, n.name, n.transform, n.dg, n.props, new ArrayList<>(filter(n.children, filter))));
		return res;
	}

	/**
	 * A background rectangle under the box that bounds supplies, when the user asked for one in the
	 * wizard; otherwise null.
	 */
	public static DisplayGeom createBackgroundQuad(final IPropertySet data, final Supplier<AABox> bounds)
	{
		if (!Boolean.TRUE.equals(data.get(BACKGROUND_QUAD)))
			return null;
		return createBackgroundQuad(bounds.get(), Color.BLACK);
	}

	/** A rectangle of color c covering the box bb at its lowest height. */
	public static DisplayGeom createBackgroundQuad(final AABox bb, final Color c)
	{
		final Point3d min = bb.getMin();
		final Point3d max = bb.getMax();
		final Point3d[] pts = { new Point3d(min.x, min.y, min.z), new Point3d(max.x, min.y, min.z), new Point3d(max.x, max.y, min.z),
			new Point3d(min.x, max.y, min.z) };
		final Mesh quad = new Mesh(pts, new int[] { 0, 1, 2, 3 }, Mesh.QUADS);
		return new DisplayGeom(quad, new UniformProps(new IPrimProps.Face(c, null, 0)));
	}
}

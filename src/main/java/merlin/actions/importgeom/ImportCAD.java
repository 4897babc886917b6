/*
 * Imports a CAD model as a tree of ImportedGeom and GeomComposite objects. getCard seeds the
 * shared property set with length units, a material factory tied to the import's material cache
 * and the chosen file, then hands control to the CAD import wizard. cleanup removes those keys
 * again. read takes the finished node trees from the wizard and first collects opening
 * (subtraction) geometry by node id. It then converts the roots left after filtering out
 * subtraction elements, attaching an opening to each door that refers to it, and may put a
 * background quad first. Everything ends up in one composite named after the file.
 */
package merlin.actions.importgeom;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.data.material.MaterialCache;
import merlin.geom.Geometry;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.cad.in.CadImporter;
import thunderheadeng.cad.in.IGeomImportSession;
import thunderheadeng.cad.in.IGeomImportSession.Node;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.theUtil;

public class ImportCAD implements IImporter {

	@Override
	public ExtensionFilter[] getFileFilters() {
		return CadImporter.getSupportedFileFormats();
	}

	@Override
	public void initDefaultOptions(MerlinData md, String fileCommandArg, IPropertySet data) {}
	
	@Override
	public boolean getAllowNewFile(MerlinData md, String fileCommandArg, IPropertySet data) {
		return true;
	}

	@Override
	public void update(MerlinData md, Events events, IPropertySet data) {}

	@Override
	public AWizardCard<IPropertySet> getCard(IPropertySet data) {
		// The target length unit is the app's geometry length unit, so every converted length and
		// coordinate below is in that unit.
		data.setIfNotDefault(
				IGeomImportSession.DST_LENGTH_UNIT,
				Geometry.LENGTH_UNIT);
		data.setIfNotDefault(
				CadImportUI.LENGTH_UNIT_SRC,
				UnitSystem.getType(0, false));
		data.setIfNotDefault(
				CadImportUI.MAT_FACTORY,
				(name, attrs) -> {
					Material mat = new Material(name, attrs);
					MaterialCache cache = data.get(ImportOptions.MAT_CACHE).get();
					return cache.add(mat);
				});
		// Copied under the wizard's own key, overwriting any earlier value.
		data.set(
				CadImportUI.FILE,
				data.get(ImportOptions.FILE));
		return CadImportUI.getFirstWizardCard(data);
	}

	@Override
	public void cleanup(IPropertySet data) {
		// Removes the keys getCard sets, plus DEF_OFFSET and WARNINGS, before the wizard clears
		// its own state.
		data.remove(IGeomImportSession.DST_LENGTH_UNIT);
		data.remove(CadImportUI.FILE);
		data.remove(CadImportUI.LENGTH_UNIT_SRC);
		data.remove(CadImportUI.DEF_OFFSET);
		data.remove(CadImportUI.MAT_FACTORY);
		data.remove(CadImportUI.WARNINGS);
		CadImportUI.cleanup(data);
	}
	
	/**
	 * Recursive; modelInfo accumulates every ancestor transform, so geometry lands in model
	 * coordinates. A node with geometry, or a building, and no children comes back as a bare
	 * ImportedGeom. Otherwise the result is a composite named after the node, holding its own geom
	 * if any and then its converted children. For example, a wall with two child nodes gives a
	 * composite of three members, while a non-building node with no geometry and no children gives
	 * an empty composite.
	 */
	private static IMerlinObj convert(IPropertySet data, Map<Long, IGeomNode> dopens, TransformInfo modelParentInfo, Node n) {
		List<IMerlinObj> ret = new ArrayList<>();
		TransformInfo modelInfo = modelParentInfo.concatenate(n.transform);
		
		// Buildings pass even without geometry so their evacuation properties are kept.
		if (n.dg != DisplayGeom.EMPTY || n.props.getBIMType().isDescendentOf(BIMType.Building)) {
			/* node with its own geometry or a building */
			DisplayGeom posdg = n.dg.transform(modelInfo);
			ImportedGeom geom = new ImportedGeom(n.name, posdg);

			/* general properties */
			geom.set(ImportedGeom.PROP_OBJECT_TYPE, n.props.nodeType);
			geom.setBIMType(n.props.getBIMType());

						
			/* doors */
			if (n.props.getBIMType().isDescendentOf(BIMType.Door)) {
				// NaN means the value was not supplied, so the property stays unset.
				if (!Double.isNaN(n.props.doorWidth)) geom.set(ImportedGeom.PROP_DOOR_WIDTH, new UnitDouble(n.props.doorWidth, Geometry.LENGTH_UNIT));
				if (!Double.isNaN(n.props.doorHeight)) geom.set(ImportedGeom.PROP_DOOR_HEIGHT, new UnitDouble(n.props.doorHeight, Geometry.LENGTH_UNIT));
			
				/* set door void geometry if doorOpening is valid. */
				if (n.props.doorOpening != -1) {
					// doorOpening is a node id into the map built by getHoleGeom; -1 means none,
					// and an id with no collected geometry is skipped.
					IGeomNode dvoid = dopens.get(n.props.doorOpening);
					if (dvoid != null) geom.set(ImportedGeom.PROP_DOOR_VOID, dvoid);
				}
				
				/* set door direction */
				Vector3d ddir = new Vector3d(n.props.getDoorDir());
				
				/* if door direction is valid */
				if (Util3D.safeNormalize(ddir, 0) != 0) {
					geom.set(ImportedGeom.PROP_DOOR_DIR, ddir);
				}
				
				geom.set(ImportedGeom.PROP_DOOR_IS_ACCESSIBLE, n.props.doorIsAccessible);
				
				// Only a positive flow rate is stored, in units of one per second.
				if (!Double.isNaN(n.props.doorFlowrate) && n.props.doorFlowrate > 0)
					geom.set(ImportedGeom.PROP_DOOR_FLOWRATE, new UnitDouble(n.props.doorFlowrate, Unit.ONE.divide(SI.SECOND)));
			}

			
			if (n.props.getBIMType().isDescendentOf(BIMType.Covering)) {
				geom.set(ImportedGeom.PROP_COVERING_TYPE, n.props.getBIMCoveringType());
			}
			
			if (n.props.getBIMType().isDescendentOf(BIMType.TransportElement)) {
				geom.set(ImportedGeom.PROP_TRANSPORT_TYPE, n.props.getBIMTransportType());
			}
			
			if (n.props.getBIMType().isDescendentOf(BIMType.Space)) {
				
				// Area per occupant, when positive, is stored in square metres per person.
				geom.set(ImportedGeom.PROP_SPACE_OCCUPANCY_NUMBER, n.props.spaceOccupancyNumber);
				if (!Double.isNaN(n.props.spaceAreaPerOccupant) && n.props.spaceAreaPerOccupant > 0)
					geom.set(ImportedGeom.PROP_SPACE_AREA_PER_OCCUPANT, new UnitDouble(n.props.spaceAreaPerOccupant, SI.METER.pow(2).divide(Unit.ONE.alternate("pers"))));
				
				// If area per occupant and both occupant counts are all -1, the space keeps its
				// properties but gets empty display geometry.
				geom.set(ImportedGeom.PROP_SPACE_OCCUPANCY_NUMBER_PEAK, n.props.spaceOccupancyNumberPeak);
				
				/* reject space without sensible properties */
				if (n.props.spaceAreaPerOccupant == -1 && n.props.spaceOccupancyNumber == -1 && n.props.spaceOccupancyNumberPeak == -1)
					geom.setDisplayGeom(DisplayGeom.EMPTY);
				
			}
			
			if (n.props.getBIMType().isDescendentOf(BIMType.Building)) {
				geom.set(ImportedGeom.PROP_BUILDING_PRE_EVACUATION_TIME, n.props.buildingPreEvacuationTime);
				geom.set(ImportedGeom.PROP_BUILDING_OCC_PROFILES_LIST, n.props.buildingOccProfilesList);
				
				// Buildings always end with empty display geometry; only their properties matter.
				geom.setDisplayGeom(DisplayGeom.EMPTY);
			}
						

			/* test floor extract */
			if (!testFloorExtract(n)) {
				// Nodes failing testFloorExtract are kept in the tree but marked IGNORED; the rest
				// take the import type their BIM type maps to.
				geom.setImportedType(ImportType.IGNORED);
			}
			else {
				geom.setImportedType(geom.getImportedTypeFromBIMType());
			}

			ret.add(geom);

			/* if no children, return as-is */
			if (n.children.isEmpty()) {
				// A leaf is returned directly rather than wrapped in a one-member composite.
				return ret.get(0);
			}
		}

		// Children inherit this node's accumulated transform, whether or not the node had geometry
		// of its own.
		for (Node childN : n.children) {
			ret.add(convert(data, dopens, modelInfo, childN));
		}

		GeomComposite addTo = new GeomComposite(n.name);
		addTo.addAll(ret);
		return addTo;
	}

	/**
	 * @return false if the node should be imported as ignored
	 */
	private static boolean testFloorExtract(Node n) {

		// Returns false for a space whose display node is the empty one and for a building whose
		// two evacuation strings are both "-1". It also returns false for a proxy element whose
		// name contains one of the listed markers, while an empty proxy name counts as importable.
		BIMType btype = n.props.getBIMType();

		if (btype.isDescendentOf(BIMType.Space))
			if (n.dg.node == DisplayGeom.EMPTY.node) { // return false if it's an empty space...
				return false;
			}

		if (btype.isDescendentOf(BIMType.Building))
			if (n.props.buildingPreEvacuationTime.equals("-1") && n.props.buildingOccProfilesList.equals("-1")) {
				return false;
			}

		if (btype.isDescendentOf(BIMType.BuildingElementProxy)) {

			String name = n.name;
			if (name.isEmpty()) {
				return true;
			} else if (name.contains("Path of Travel") || name.contains("RPC Male") || name.contains("RPC Female")) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Walks the whole tree, subtraction nodes included. It appends each subtraction node that has
	 * geometry to the list under its own id, after moving it into model coordinates, so two nodes
	 * sharing one id share one list.
	 */
	private void getHoleGeom(TransformInfo modelParentInfo, Collection<Node> nodes, Map<Long, ArrayList<IGeomNode>> map) {
		for (Node n : nodes) {
			TransformInfo modelInfo = modelParentInfo.concatenate(n.transform);

			if (n.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction)
					&& n.dg.node != DisplayGeom.EMPTY.node) {
				map.computeIfAbsent(n.id, id -> new ArrayList<>()).add(n.dg.node.transform(modelInfo));
			}

			getHoleGeom(modelInfo, n.children, map);
		}
	}
	
	/**
	 * Ids with one geometry map to it directly; ids with several get one node combining them, so a
	 * door lookup always yields a single IGeomNode.
	 */
	private Map<Long, IGeomNode> getHoleGeom(Collection<Node> roots) {
		Map<Long, ArrayList<IGeomNode>> map = new HashMap<>();
		getHoleGeom(TransformUtil.IDENTITY_INFO, roots, map);
		
		/* simplify lists */
		Map<Long, IGeomNode> nmap = new HashMap<>();
		for (Entry<Long, ArrayList<IGeomNode>> e : map.entrySet()) {
			if (e.getValue().size() == 1) {
				nmap.put(e.getKey(), e.getValue().get(0));
			}
			else {
				// Trims spare list capacity before the list is handed to the new node.
				e.getValue().trimToSize();
				nmap.put(e.getKey(), GeomNodeUtil.newNode(e.getValue()));
			}
		}
		return nmap;
	}

	/**
	 * INCLUDE_ELEMENT_SUBTRACTIONS must be set before finalizeResult so openings appear in the
	 * roots, and the hole map must exist before convert looks up door openings.
	 */
	@Override
	public Result read(MerlinApp mapp, String path, IPropertySet data)
			throws IOException, CancelledException {
		System.out.println("Converting CAD file: " + path);
		List<IMerlinObj> ret = new ArrayList<>();

		/* get data from import card */
		data.set(CadImportUI.INCLUDE_ELEMENT_SUBTRACTIONS, true);
		Collection<Node> roots = CadImportUI.finalizeResult(data);
		Map<Long, IGeomNode> hgeom = getHoleGeom(roots);

		/* get all non-hole (nhole) shapes */
		Collection<Node> nhole = CadImportUI.filter(roots, (n) -> !n.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction));

		/* convert and add to ret list */
		for (Node n : nhole) {
			// Each root starts from the identity transform.
			ret.add(convert(data, hgeom, TransformUtil.IDENTITY_INFO, n));
		}

		/* create background quad */
		DisplayGeom bg = CadImportUI.createBackgroundQuad(data, () -> {
			// The bounds cover only ImportedGeom found inside top-level composites; a root that
			// converted to a bare ImportedGeom adds nothing.
			AABox bb = new AABox();
			for (GeomComposite<?> gc : theUtil.filter(ret, GeomComposite.class)) {
				for (ImportedGeom ig : gc.getDeepMembers(ImportedGeom.class)) {
					ig.getGeom().getBoundingBox(bb);
				}
			}
			return bb;
		});

		if (bg != null) {
			ImportedGeom ibg = createBackgroundQuad(bg);
			// The quad is placed first in the list, and only when its bounds are not infinite.
			if (!ibg.getBounds().isInfinite())
				ret.add(0, ibg);
		}

		// Only the file name, without directories, names the result.
		String fileName = new File(path).getName();
		GeomComposite comp = new GeomComposite(fileName);
		comp.addAll(ret);
		return new Result(comp);
	}

	public static ImportedGeom createBackgroundQuad(AABox bb, Color c) {
		return createBackgroundQuad(CadImportUI.createBackgroundQuad(bb, c));
	}

	/**
	 * Background geometry is always IGNORED, so it is shown but not imported as a model element.
	 */
	public static ImportedGeom createBackgroundQuad(DisplayGeom dg) {
		String name = Intl.intl("background");
		ImportedGeom ret = new ImportedGeom(name, dg);
		ret.setImportedType(ImportType.IGNORED);
		return ret;
	}

}

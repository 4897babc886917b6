/*
 * Base operation for importing an Inferno file. run asks the user to save pending changes and pick
 * the file, then clears the current data under the data write lock. It then hands the stream to
 * the subclass's parse and fires the model-imported event. The protected helpers serve parse
 * implementations: findMergeGeom reuses or creates an EgressRoom for a polygon, toTempRoom builds
 * a standalone room from a point loop, and addOcc places an agent at a parsed position. Any
 * exception is shown in an error dialog, and the stream and wait cursor are released in every
 * case.
 */
package merlin.actions.importinferno;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.Undo;
import merlin.actions.importgeom.Import;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.SimParams;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.FileFilters;

public abstract class ImportInferno extends AMerlinOp {

	@Override
	public void run(MerlinApp app, MerlinData data) {

		// Returns without importing when promptSaveIfModified returns false.
		if (!app.promptSaveIfModified()) {
			return;
		}

		// get the inferno file to read
	    File f = new guiJFXFileChooser(null, (String)MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, false, false, false, FileFilters.EXT_FILTER_INFERNO).showOpenDialog(); 
	    // A null file means the chooser was closed without a selection; the directory preference
	    // is updated only for a chosen file.
	    if (f == null) {
	    	return;
	    }
	    MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());

		app.beginWaitCursor();
		InputStream stream = null;
		try {

			stream = new FileInputStream(f);

			// The undo entry, the reset, the parse and the change event all run while the write
			// lock is held. The try-with-resources releases the lock even when parse throws.
			try (final WriteLock lock = data.lockWrite()) {

				Undo.insertEntry_breakChain(data);
				data.reset();
				parse(stream, data);

				data.getEvents().changed(data, Import.MODEL_IMPORTED);
			}
			System.gc();
		} catch (Exception e) {

			// Any exception from opening, parsing or the event ends up here and is shown with the
			// file's absolute path.
			e.printStackTrace();

			String msg = String.format(
					Intl.intl("Could not open file: %s"), f.getAbsolutePath());
			JOptionPane.showMessageDialog(Application.getApp()
					.getActiveFrame(), msg, Intl.intl("File error"),
					JOptionPane.ERROR_MESSAGE);
		} finally {
			// Runs on success and failure alike, closing the stream if it was opened and ending
			// the wait cursor begun above.
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			app.endWaitCursor();
		}
	}

	protected abstract void parse(InputStream stream, MerlinData data);
	
	/**
	 * Returns the first existing room in the composite that has a face polygon coplanar with the
	 * given points within 1e-6, so coplanar polygons share one room. Face polygons come from each
	 * room's flattened local geometry, split using the EDGE_ERROR parameter. With no match, a new
	 * room named mesh is built from the polygon, all its edges are tagged with group 1, and it is
	 * added to the composite and returned.
	 */
	protected EgressRoom findMergeGeom(MerlinData data, Composite<IEgressComp> modelComposite, EgressType egressType, Point3d... points) {
		IPolygon poly = PolyUtil.newPoly(points);
		Plane3d poly_plane = poly.getPlane(true);
		for (EgressRoom otherRoom : modelComposite.getMembers(EgressRoom.class)) {
			for (Object face : GeomUtil.explode(otherRoom.getGeom().flatten().getLocalGeom(), IFace.class)) {
				for (IPolygon polytest : merlin.geom.GeomUtil.toPolys((IFace) face, (double) data.simParams
						.get(SimParams.EDGE_ERROR))) {
					// a face of this room lies in the same plane
					if (poly_plane.epsilonEquals(polytest.getPlane(true), 1e-6)) {
						return otherRoom;
					}
				}
			}
		}

	
		// didn't find any other room with a matching plane, so create a new room
		Model newRoomModel = new Model();
		merlin.geom.GeomUtil.addFaceToModel(poly, newRoomModel, 0, 0, 0);
		int[] gids = new int[] { 1 };
		for (Object e : newRoomModel.getEdges()) {
			((Edge) e).groups = gids;
		}
		EgressRoom newRoom = new EgressRoom("mesh", newRoomModel);
		modelComposite.add(newRoom);
		return newRoom;
	}

	
	/**
	 * Builds a one-face room from a point loop closed back to its first point, without adding it
	 * to any composite. Returns null when the face cannot be added to the model.
	 */
	protected static EgressRoom toTempRoom(Point3d...pts2d) {
		ArrayList<LineSeg3D> segs = new ArrayList<LineSeg3D>();
		for (int i = 0; i < pts2d.length; i++) {
			final Point3d pta = pts2d[i];
			final Point3d ptb = pts2d[(i + 1) % pts2d.length];
			segs.add(new LineSeg3D(pta, ptb));
		}
		final Model tempModel = new Model();
		if (merlin.geom.GeomUtil.addFaceToModel(tempModel, 0, new Plane3d(true, pts2d), segs)) {
			return new EgressRoom("", tempModel);
		}
		return null;
	}
	
	protected boolean addOcc(MerlinData data, EgressAgent agent, String xpos, String ypos, String zpos) {
		// Coordinates arrive as text; a malformed value throws NumberFormatException to the
		// caller.
		Point3d centroid = new Point3d(Double.parseDouble(xpos), Double.parseDouble(ypos), Double.parseDouble(zpos));
		final Predicate roomFilter = agent.getRoomFilter();
		final OccLocation loc = data.findValidOccLocation(agent.getProfile().getProperty(OccProfile.PROP_SHAPE),
				centroid, EgressAgent.AVG_SHOULDER_WIDTH, agent.getAngle().getValue(Geometry.ANGLE_UNIT),
				2, roomFilter);
		
		// When no location with a room is found, the agent is not added and false is returned.
		// Otherwise the agent gets the location and joins data.agents.
		if (loc.room == null) {
			return false;
		}
		agent.setLocation(loc);
		data.agents.add(agent);
		return true;
	}
	

}

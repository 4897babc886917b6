/*
 * Samples crowd measures inside an axis-aligned box. update gathers triangles and occupants in the
 * box through the KB. It computes a Voronoi-weighted density and area-weighted speed and seek
 * speed, and counts occupants positioned inside. It then replaces data with a new snapshot stamped
 * with the current sim time. getNodes reports the nodes of the triangles the box touches.
 */
package inferno.data2;

import inferno.geom.VorDensityField;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.LinkedIdentityHashSet;

public class MeasurementRegion implements Serializable{
	static final long serialVersionUID = 1L;
	
	public static class Data implements Serializable{
		private static final long serialVersionUID = 1L;
		/**
		 * count holds the occupant total as a double; velocity and seekVelocity carry the
		 * area-weighted sums from the Voronoi pass.
		 */
		public final double time, count, density, velocity, seekVelocity;
		public Data(){ this(0,0,0,0,0); }
		public Data(double time, double count, double density, double velocity, double seekVelocity){
			this.time = time;
			this.count = count;
			this.density = density;
			this.velocity = velocity;
			this.seekVelocity = seekVelocity;
		}
	}
	
	public final String name;
	public final AABox area;
	/**
	 * Replaced with a new object on each update rather than changed in place; it starts as all
	 * zeros.
	 */
	public Data data;
	public MeasurementRegion(final String name, final AABox area){
		this.data = new Data();
		this.name = name;
		this.area = area;
	}
	public void update(final KB kb){
		// Output slots filled by getVoronoiDensity, one per extractor below: index 0 for speed,
		// index 1 for seek speed.
		double[] vars = {0.0, 0.0};
		final double dens = getVoronoiDensity(kb, area, vars
				, (o)->(o).getVel().length() // velocity
				, (o)->{ // seek velocity
					final Vector3d vel = o.getVel();
					final IParametric3D curve = o.getSeekCurve();
					o.getSeekDir();
					if(curve == null) return vel.length();
					final Vector3d seekTan = curve.getTangent(0.0);
					Util3D.safeNormalize(seekTan, 0.0);
					return Math.max(0.0, vel.dot(seekTan));
				}
		);
		final Collection<OccAgent> occs_pos_ = new ArrayDeque<>();
		// Candidates from findOccs are checked again so that only occupants whose position lies
		// inside the box are counted.
		kb.findOccs((ITest) area, true, (occ,contain)->{
			final var o = (OccAgent) occ;
			if(area.contains(o.getPos())){
				occs_pos_.add(o);
			}
		});
		final int num = occs_pos_.size();
		data = new Data(kb.getCurrentSimTime(), num, dens, vars[0], vars[1]);
	}
	
	private double getClassicalDensity(final KB kb, final AABox box) {
		final List<OccAgent> occs_pos_ = new ArrayList<>();
		kb.findOccs((ITest) box, true, new IResult<OccAgent>(){
			@Override public void mark(OccAgent o, Containment containment) {
				if(box.contains(o.getPos())){
					occs_pos_.add(o);
				}
			}
		});
		// Uses the X-Y floor area, e.g. 3 occupants in a 2 by 3 box give 0.5; a box with zero
		// width or depth gives Infinity, or NaN when empty.
		final double area = (box.getWidth() * box.getDepth());
		final double dens = occs_pos_.size() / area;
		return dens;
	}
	public void getNodes(final KB kb, final Consumer<? super ANode> out){
		final AABox box = area;
		// Emits one node per triangle found, so a node with several triangles in the box reaches
		// out more than once.
		final List<Tri> tris_in_ = kb.getMesh().findTris((ITest) box);
		if(tris_in_.isEmpty()) return;
		for(Tri tri : tris_in_){
			out.accept(tri.node);
		}
	}
	@SafeVarargs
	private final double getVoronoiDensity(final KB kb, final AABox box, final double[] out
			, ToDoubleFunction<OccAgent>... others){
		// out and others must have equal lengths; out is zeroed so that totals start fresh even
		// when the caller reuses the array.
		assert out.length == others.length;
		Arrays.fill(out, 0.0);
		
		final List<Tri> tris_in_ = kb.getMesh().findTris((ITest) box);
		if(tris_in_.isEmpty()) return 0.0;
		
		// Keeps only nodes with a Voronoi density field, deduplicated so each node's cells are
		// visited once.
		final Set<ANode> nodes = new LinkedIdentityHashSet<>();
		for(Tri tri : tris_in_){
			if(!(tri.node.getDensityField() instanceof VorDensityField)) continue;
			nodes.add(tri.node);
		}
		if(nodes.isEmpty()) return 0.0;
		
		final double area = (box.getWidth() * box.getDepth());
		
		double dens = 0.0;
		// Box corners in order around the rectangle at z=0, added as the polygon that is
		// overlapped with each occupant's cell.
		final Point3d min_pos = new Point3d(box.getMinX(), box.getMinY(), 0);
		final Point3d max_pos = new Point3d(box.getMinX(), box.getMaxY(), 0);
		final Point3d max_pos2 = new Point3d(box.getMaxX(), box.getMaxY(), 0);
		final Point3d min_pos2 = new Point3d(box.getMaxX(), box.getMinY(), 0);
		final Point3d[] box_coarse = {min_pos,max_pos,max_pos2, min_pos2};
		final Plane3d splitPlane = new Plane3d(0, 0, -1, 0);
		
		// Admits occupants positioned within sqrt(2) of the box in X and Y, e.g. X from 0 to 4
		// admits about -1.414 to 5.414.
		final double box_max_r_length = Math.sqrt(2);
		final AABox oocc_pos_breg = new AABox(
				new Point3d(box.getMinX() - box_max_r_length, box.getMinY() - box_max_r_length, box.getMinZ())
				, new Point3d(box.getMaxX() + box_max_r_length, box.getMaxY() + box_max_r_length, box.getMaxZ()));
		// Flattened copy of the box at z=0, used to skip cells whose bounds miss it.
		final AABox ddens_pos_breg = new AABox(
				box.getMinX(), box.getMinY(), 0
				, box.getMaxX(), box.getMaxY(), 0);
		for(ANode node : nodes){
			var vdf = ((VorDensityField)node.getDensityField());
			for(Map.Entry<OccAgent, Face> fent : vdf.getOccAreas().entrySet()){
				final OccAgent o = fent.getKey();
				final Face df = fent.getValue();
				if(!oocc_pos_breg.contains(o.getPos())) continue;
				if(!ddens_pos_breg.intersects(df.getBounds())) continue;
				// Builds a new Model per cell, with the box polygon in group 0 and the cell face
				// in group 1; the faces in both groups are taken as their overlap.
				final Model model = new Model();
				final int fg_box = 0, fg_dregion = 1;
				model.addPolygonFace(fg_box, splitPlane, box_coarse);
				model.addFace(df, new int[]{fg_dregion});
				final Collection<Face> tmp = model.getFaces((f_)->f_.partOfGroup(fg_box) && f_.partOfGroup(fg_dregion));
				// Caps the cell area at 100; e.g. a 0.5 cell overlapping a 4-area box by 0.25 adds
				// (0.25/4)*(1/0.5) = 0.125 to the density.
				double hm = Math.min(100, df.getArea());
				for(Face ff_ : tmp){
					double mod = ff_.getArea() / area;
					dens += mod * (1.0/hm);
					for(int i = 0; i < out.length; i++){
						// Each extractor is weighted by the same overlap fraction, so out ends
						// with area-weighted sums.
						out[i] += mod * others[i].applyAsDouble(o);
					}
				}
			}
		}
		
		return dens;
	}
	
}

package merlin.actions.floorextract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.SimParams;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.Elements.Orient;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.Pair;

/**
 * Both maps are keyed by object identity, so two distinct ImportedGeom objects never share an
 * entry even if they are equal.
 */
class FaceCache {
	private final MerlinData md;

	/** Data cache so that we don't needlessly call getFaces() on expensive
	 * imported geometry. */
	private final Map<ImportedGeom,Collection<Pair<IPolygon,Orient>>> cache;
	private final Map<ImportedGeom,Collection<Pair<Triangle,Orient>>> triCache;
	
	/** Cache of faces and triangulated face meshes and their orientation per imported geometry
	 * (helps avoid doing expensive triangulation more than once on imported geom.)
	 * @param md */
	public FaceCache(MerlinData md) {
		this.md = md;
		
		cache = new IdentityHashMap<>();
		triCache = new IdentityHashMap<>();
	}
	
	/** Converts faces of the passed imported geometry into IPolygon or Triangle objects
	 * paired with their orientation. Results are cached per geometry. */
	public synchronized Collection<Pair<IPolygon,Orient>> getFaces(final ImportedGeom geom) {
		// Because the method is synchronized and uses computeIfAbsent, each geometry is converted
		// at most once. If the lambda throws, no entry is stored and a later call tries again.
		return cache.computeIfAbsent(geom, g ->  {
			final IGeomNode geomNode = g.getGeom().flatten();
			
			final IElemSource orients = (IElemSource)
					geomNode.getLocalElements().get(Elements.ORIENT);
			final Collection<IFace> faces = GeomUtil.explode(geomNode.getLocalGeom(), IFace.class);
			
			/* copy original faces into array that can be indexed as a list */
			Collection<Pair<IPolygon, Orient>> ret = new ArrayList<>(
					faces.size());

			/* If face is not a Polygon, convert to list of triangles. */
			int ix = 0;
			for (final IFace f : faces) {
				// The orientation is looked up by the face's position in explode order. ix
				// advances once per source face, not once per triangle, so every triangle split
				// from one face shares that face's orientation.
				final Elements.Orient o = (Orient) orients.getPrimElement(ix++);
				if (f instanceof IPolygon) {
					ret.add(new Pair<IPolygon,Orient>((IPolygon)f,o));
				} else {
					// Each triangle is stored as its own entry, so the result can hold more
					// entries than there are source faces.
					final Collection<Triangle> tris = GeomUtil
							.convertToTriangles(
									md.simParams.get(SimParams.FACE_ERROR), f);
					for (Triangle t : tris) {
						ret.add(new Pair<IPolygon,Orient>(t,o));
					}
				}
			}
			
			return ret;
		});
	}
	
	/** Return list of triangles for each face */
	public synchronized Collection<Pair<Triangle,Orient>> getTris(MerlinData md, ImportedGeom geom) {
		/* grab all faces of non-parametric geometry and throw them into one tris array */
		return triCache.computeIfAbsent(geom, g -> {
			// getFaces locks the same object, and the lock is reentrant, so calling it here does
			// not block.
			final Collection<Pair<IPolygon,Orient>> faces = getFaces(g);
			if (faces.isEmpty()) {
				return Collections.emptyList();
			} else {
				final List<Pair<Triangle,Orient>> tris = new ArrayList<>();
				for (final Pair<IPolygon,Orient> aFace : faces) {
					final Mesh ftri = aFace.v1.triangulate(md.simParams.get(SimParams.FACE_ERROR));
					int ix = 0;
					// Each pass consumes three indices as one triangle. For example, an index
					// length of 6 yields two triangles.
					while (ix < ftri.indices.length) {
						final Point3d p1 = ftri.vertices[ftri.indices[ix++]];
						final Point3d p2 = ftri.vertices[ftri.indices[ix++]];
						final Point3d p3 = ftri.vertices[ftri.indices[ix++]];
						tris.add(new Pair<Triangle,Orient>(new Triangle(p1, p2, p3), aFace.v2));
					}
				}
				return tris;
			}
		});
	}
}

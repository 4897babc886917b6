/*
 * Turns a Pyrosim data store into native scene objects. The constructor converts the store's
 * surfaces into materials registered with a material cache. convertObjects walks the geometry
 * sources into nested composites. convertGrids merges the grid boxes into one model, cuts vent
 * faces out of it and triangulates each grid's remaining faces. Each source is converted by a
 * depth-first walk of its node tree that accumulates transforms, memoizes shared geometry, and
 * slices element data and props by a running primitive offset; points, transforms, normals, UVs
 * and props are pooled in instance fields, so one converter shares them across all its calls.
 */
package merlin.actions.importgeom;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.material.Material;
import merlin.data.material.MaterialCache;

import org.jscience.physics.units.SI;

import pyroloader.IPyroDataStore;
import pyroloader.IPyroGeom;
import pyroloader.IPyroGeomNode;
import pyroloader.IPyroGeomSrc;
import pyroloader.IPyroPrimProps;
import pyroloader.IPyroSurface;
import pyroloader.PyroPoint2d;
import pyroloader.PyroPoint3d;
import pyroloader.PyroTexture;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.elem.ElementBuilder;
import thunderheadeng.geometry.objs.elem.ElementMesh;
import thunderheadeng.geometry.objs.elem.ElementPoly;
import thunderheadeng.geometry.objs.elem.ElementUniform;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.image.HashableImage;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FileSystem;
import thunderheadeng.io.streamsrc.ByteArrayStreamSrc;
import thunderheadeng.io.streamsrc.DecryptStreamSrc;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Converter for Pyrosim -> Native Objects/materials
 */
public class PyroGeomConverter {

    /**
     * Surface name that marks a vent as open in isOpenVent; only the vent's first surface is
     * compared against it.
     */
    private static final String OPEN_NAME = "OPEN"; //$NON-NLS-1$

    /**
     * Keyed by identity, so the same Pyrosim point instance always yields the same Point3d, while
     * distinct instances with equal coordinates get separate native points.
     */
    private final Map<PyroPoint3d, Point3d> d_pointMap = new IdentityHashMap<>();
    /**
     * Pools normals by value so equal normal vectors across all converted elements share one
     * instance.
     */
    private final HashPool<Vector3d> d_normalPool;
    /**
     * Pools UV points by value so equal coordinates across all converted UV sets share one
     * instance.
     */
    private final HashPool<Point2d> d_uvPool;
    /**
     * Filled once in the constructor in surface order; convertPrimProps reads it, so a surface
     * missing from this map gives a null material.
     */
    private final Map<IPyroSurface, Material> d_matMap;
    /**
     * Top-level geometry sources from the store; composites among them are expanded by filterObjs
     * and convertObjects.
     */
    private final Collection<IPyroGeomSrc> d_geomObjs;

    /** Prop combos from primitives -> Immutable IPrimProps */
    private final HashPool<IPrimProps> d_propsPool = new HashPool<>();
    /**
     * Memo for convert(IPyroGeom), keyed by identity: the converted geometry plus its ordered
     * pieces, each a piece geometry (null for types without a conversion) and the number of
     * primitives it covers.
     */
    private final Map<IPyroGeom, Pair<IGeom, List<Pair<IGeom, Integer>>>> d_geomMap = new IdentityHashMap<>();
    /**
     * Transforms pooled by matrix value; the constructor seeds the identity so identity nodes
     * reuse TransformUtil.IDENTITY instead of a new MatrixXform.
     */
    private final Map<Matrix4d, ITransform> d_transformPool = new HashMap<>();

    /**
     * White generic props used when no prop pool is supplied and for grids that carry no primitive
     * props.
     */
    private static IPropsSrc s_defProps = new UniformProps(new IPrimProps.GenericProps(Color.WHITE, null,
        1.0, IPrimProps.DEF_STIPPLE, 1.0, 0));

    /**
     * Materials are converted here, before any geometry, because convertPrimProps looks them up in
     * d_matMap; the MAT_CACHE option supplies the cache that receives them.
     */
    public PyroGeomConverter(IPropertySet options, IPyroDataStore cache) {
        d_transformPool.put(GeomConstants.IDENTITY4d, TransformUtil.IDENTITY);
        d_normalPool = new HashPool<>();
        d_uvPool = new HashPool<>();

        d_matMap = convertMaterials(options.get(ImportOptions.MAT_CACHE).get(), cache.getSurfaces());
        d_geomObjs = cache.getGeomObjs();
    }

    /**
     * Values come from a LinkedHashMap, so they iterate in the order the store listed its
     * surfaces.
     */
    public Collection<Material> getMaterials() {
        return d_matMap.values();
    }

    /**
     * Converts lazily and memoizes, so repeated references to one Pyrosim point instance share the
     * native point.
     */
    private Point3d getPoint(PyroPoint3d pt) {
        Point3d mypt = d_pointMap.get(pt);
        if (mypt == null) {
            mypt = convert(pt);
            d_pointMap.put(pt, mypt);
        }
        return mypt;
    }

    /**
     * Keeps index order; an empty input gives an empty array.
     */
    private Point3d[] getPoints(PyroPoint3d[] pts) {
        Point3d[] res = new Point3d[pts.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = getPoint(pts[i]);
        }
        return res;
    }

    private static Point3d convert(PyroPoint3d pt) {
        return new Point3d(pt.x, pt.y, pt.z);
    }

    /**
     * Pyrosim geometry types we can import
     */
    public static int[] getSupportedPyroGeomTypes() {
        // NOTE: must support all types, including the box type used for grids
        return new int[]{ 4, 1, 3, 7, 5, 6 };
    }

    /**
     * Converts grids into {@link ICompElement}s.
     * First merges all grids into a single grid removing overlaps and vents, then performs
     * triangulations and partitions into groups layered like the pyrosim grids.
     */
    public List<ICompElement> convertGrids() {
        // Collect all vents (for subtraction) and all grids
        final List<IPyroGeomSrc> vents = getVents();
        // Both lists come from filterObjs, flattened depth-first, so index i names the same grid
        // in grids, gridBoxes and the merged model's grid groups.
        final List<IPyroGeomSrc> grids = getGrids();

        // Create initial merger that collects all grid bboxes
        ArrayList<AABox> gridBoxes = new ArrayList<>(grids.size());
        // Each grid must be a single childless node whose box is given by its first two corners,
        // read through the shared point cache.
        for (IPyroGeomSrc grid : grids) {
            IPyroGeomNode root = grid.getGeomRoot();
            assert (root.getChildren().length == 0 && root.getGeom().getType() == 4);
            PyroPoint3d[] corners = root.getGeom().getCorners();
            gridBoxes.add(new AABox(getPoint(corners[0]), getPoint(corners[1])));
        }
        // The merged model holds one face group per grid index; faces are read back per index
        // below.
        Model merger = PyroUtil.mergeGrids(gridBoxes);

        // Subtract vents from grids
        subtractGridVents(merger, vents);

        // Convert back to GeomComposite (one per grid)
        List<ICompElement> res = new ArrayList<>(grids.size());
        // Iterates by index because getGridFaces addresses each grid by its position in gridBoxes.
        for (int i = 0, msz = gridBoxes.size(); i < msz; i++) {
            // Get faces and skip any empty grids
            List<Face> faces = PyroUtil.getGridFaces(merger, i);
            // An empty grid is skipped but still consumes index i, so later grids keep their
            // alignment with gridBoxes.
            if (faces.isEmpty()) {
                continue;
            }
            IPyroGeomSrc grid = grids.get(i);

            // Convert meta info
            GeomComposite<ICompElement> comp = new GeomComposite<>(grid.getName());
            // Only the first primitive prop set of the grid is used; with none, the default white
            // props and no UVs are returned.
            Pair<IPrimProps, IElemSource<Point2d>> meta = getGridMeta(grid, d_propsPool);
            final Map<String, IElemSource<Point2d>> uvMap;
            // With both a material and UVs, every UV set named by the material is bound to the
            // same UV source; otherwise the faces get no UVs.
            if (meta.v1.getMaterial() != null && meta.v2 != Elements.NO_UV) {
                uvMap = new ListMap<>();
                for (String uvSet : meta.v1.getMaterial().getAttributes().getUVSets()) {
                    uvMap.put(uvSet, meta.v2);
                }
            } else {
                uvMap = Collections.emptyMap();
            }

            // Face orientation is decided by which side of the face the grid's center lies on
            final Point3d origin = gridBoxes.get(i).getCenter();

            // All faces of a grid share the same uniform props
            UniformProps uprops = new UniformProps(meta.v1);

            // Create separate geom for each face
            int n = 1;
            // n advances only for faces that triangulate, so names run 1, 2, 3 with no gaps left
            // by skipped degenerate faces.
            for (Face face : faces) {
                Triangulation tri = face.triangulate(Face.NO_REFINEMENT);
                if (tri == null) {
                    continue; // (skip degenerate faces)
                }

                // Create elements with default creases (based on the orientation)
                Mesh mesh = new Mesh(tri.verts, tri.tris, (byte) 2);
                // A face plane whose dot product with the grid center is negative gets CW winding,
                // otherwise CCW; e.g. a dot of -2.5 gives CW and 0.0 gives CCW.
                IElemSource<Elements.Orient> orient = face.plane.dot(origin) < 0.0 ? Elements.CW : Elements.CCW;
                // Crease flags are derived from the mesh facets using the orientation chosen
                // above.
                IElemSource<Boolean> creases = Elements.generateCreasesFromFacets(mesh, orient);

                // Collect element properties
                IPropertySet props = Elements.newElements();
                // setIfNotDefault leaves default values unset, so an empty uvMap adds no UV
                // property.
                props.setIfNotDefault(Elements.UV, uvMap);
                props.setIfNotDefault(Elements.CREASE, creases);
                props.setIfNotDefault(Elements.ORIENT, orient);
                IPropertySet elements = Elements.finalizeElements(props);

                // Wrap in geom
                DisplayGeom geom = new DisplayGeom(GeomNodeUtil.newNode(mesh, elements), uprops);
                // Names look like "name face 3"; the format string passes through Intl for
                // translation.
                comp.add(new ImportedGeom(String.format(Intl.intl("%s face %d"), grid.getName(), n++), geom)); //$NON-NLS-1$
            }

            // Discard composite if it's empty
            if (!comp.isEmpty()) {
                // A grid whose faces all failed to triangulate leaves no composite in the result.
                res.add(comp);
            }
        }
        return res;
    }

    /**
     * Subtract all the vents from the grids
     * @param merger model containing the merged grids
     * @param vents vents to trim from the grids
     */
    private void subtractGridVents(Model merger, List<IPyroGeomSrc> vents) {
        // Add all vent faces to the model
        for (IPyroGeomSrc ventSrc : vents) {
            // Vents are converted without a prop pool, so they get the default props; only their
            // faces are used here.
            DisplayGeom ventNodes = convertGeomSrc(ventSrc, null);
            // Flattening bakes node transforms into one local geometry, so the faces are placed as
            // in the scene before insertion.
            IGeom ventGeom = ventNodes.node.flatten().getLocalGeom();
            for (IFace face : GeomUtil.explode(ventGeom, IFace.class)) {
                // Every vent face goes into group Integer.MAX_VALUE, an id apart from the grid
                // indices 0..n-1, using the edge and face tolerances from the display preferences.
                merlin.geom.GeomUtil.addFaceToModel(
                    face, merger, Integer.MAX_VALUE,
                    MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR),
                    MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));
            }
        }

        // Remove the faces belonging to the vents
        for (Face face : merger.getGroup(Integer.MAX_VALUE, true, false, false).faces) {
            merger.deleteFace(face, true, true);
        }
    }

    /**
     * Returns the props shared by every face of a grid and its UV source; pooling lets grids with
     * equal props share one instance.
     */
    private Pair<IPrimProps, IElemSource<Point2d>> getGridMeta(IPyroGeomSrc grid, HashPool<IPrimProps> pool) {
        IPyroPrimProps[] pyroProps = grid.getPrimProps();
        if (pyroProps.length == 0) {
            return new Pair<>(s_defProps.get(0), Elements.NO_UV);
        }

        // setOptions is applied before pooling, so the pooled instance is the one carrying those
        // options.
        IPrimProps props = pool.getExisting(convertPrimProps(pyroProps[0]).setOptions(2));

        // A grid with props always gets the default UV source, whatever its primitive props
        // contain.
        IElemSource<Point2d> uv = merlin.geom.GeomUtil.DEFUV;
        return new Pair<>(props, uv);
    }

    /**
     * Filter the given geometry objects removing all objects that do not match the filter.
     * First flattens the list to remove composites while filtering.
     * @param geoms
     * @param filter
     * @return list of objects matching the filter
     */
    public static List<IPyroGeomSrc> filterObjs(Collection<IPyroGeomSrc> geoms, Predicate<IPyroGeomSrc> filter) {
        // Result order is depth-first in source order.
        ArrayList<IPyroGeomSrc> res = new ArrayList<>();
        filterObjs(geoms, filter, res);
        return res;
    }
    /**
     * Type 1 sources are treated as containers: their children are searched, and the container
     * itself is never tested or added even if it would match.
     */
    private static void filterObjs(Collection<IPyroGeomSrc> geoms, Predicate<IPyroGeomSrc> filter, List<IPyroGeomSrc> res) {
        for (IPyroGeomSrc geom : geoms) {
            if (geom.getType() == 1) {
                filterObjs(geom.getChildren(), filter, res);
            } else if (  filter.test(geom)) {
                res.add(geom);
            }
        }
    }
    /**
     * Appends a key then its value, so attrs alternates keys and values; a missing attribute still
     * adds its key, paired with null.
     */
    private static <PyroT,NatT> void convert(IPyroSurface surf, List<Object> attrs, IPyroSurface.Prop<PyroT> pyroKey, IPropertySet.Prop<NatT> attrKey, Function<PyroT,NatT> conv) {
        PyroT pyroVal = surf.getAttribute(pyroKey);
        NatT val = pyroVal != null ? conv.apply(pyroVal) : null;
        attrs.add(attrKey);
        attrs.add(val);
    }
    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name of
     * the enum.
     */
    private static <T extends Enum<T>> void enumConvert(IPyroSurface surf, List<Object> attrs, IPyroSurface.Prop<String> pyroKey, IPropertySet.Prop<T> attrKey, Class<T> tclass) {
        convert(surf, attrs, pyroKey, attrKey, str -> Enum.valueOf(tclass, str));
    }

    /**
     * Converts the surface attributes into material attributes
     */
    private static <PyroT,NatT> MatAttrs convert(IPyroSurface props, Function<PyroTexture,Texture> texConv) {
        // Identity converters for value types that Pyrosim and the native attributes store the
        // same way.
        final Function<Double,Double> dblConv = d -> d;
        final Function<Color,Color> clrConv = c -> c;
        final Function<Integer,Integer> intConv = i -> i;

        // Copy over misc properties
        final ArrayList<Object> retAttrs = new ArrayList<>();
        // Each material property picks a converter by its value type and is read from the surface
        // under the property's string key; textures go through texConv, which yields null when no
        // image is found.
        for (IMatAttrs.MatProp<?> attr : IMatAttrs.ALL) {
            if (Texture.class.isAssignableFrom(attr.type)) {
                convert(props, retAttrs, new IPyroSurface.Prop<>(attr.strKey), (IMatAttrs.MatProp<Texture>) attr, texConv);
            } else if (Color.class.isAssignableFrom(attr.type)) {
                convert(props, retAttrs, new IPyroSurface.Prop<>(attr.strKey), (IMatAttrs.MatProp<Color>) attr, clrConv);
            } else if (Enum.class.isAssignableFrom(attr.type)) {
                enumConvert(props, retAttrs, new IPyroSurface.Prop<>(attr.strKey), (IPropertySet.Prop) attr, (Class) attr.type);
            } else if (Double.class.isAssignableFrom(attr.type)) {
                convert(props, retAttrs, new IPyroSurface.Prop<>(attr.strKey), (IMatAttrs.MatProp<Double>) attr, dblConv);
            } else if (Integer.class.isAssignableFrom(attr.type)) {
                convert(props, retAttrs, new IPyroSurface.Prop<>(attr.strKey), (IMatAttrs.MatProp<Integer>) attr, intConv);
            } else {
                assert(false); // should never happen
            }
        }
        // MatAttrs is built from the alternating key/value list, one pair per property.
        return new MatAttrs(retAttrs);
    }
    /**
     * Maps Pyrosim texture modes one-to-one; an unknown mode trips the assertion and, with
     * assertions disabled, falls back to MODULATE.
     */
    private static Texture.Mode convert(PyroTexture.Mode mode) {
        switch (mode) {
            case BLEND: return Texture.Mode.BLEND;
            case DECAL: return Texture.Mode.DECAL;
            case MODULATE: return Texture.Mode.MODULATE;
            case REPLACE: return Texture.Mode.REPLACE;
            default: assert(false); return Texture.Mode.MODULATE;
        }
    }
    /**
     * Maps wrap modes one-to-one; an unknown mode trips the assertion and, with assertions
     * disabled, falls back to REPEAT.
     */
    private static Texture.Wrap convert(PyroTexture.Wrap wrap) {
        switch (wrap) {
            case CLAMP: return Texture.Wrap.CLAMP;
            case CLAMP_TO_EDGE: return Texture.Wrap.CLAMP_TO_EDGE;
            case REPEAT: return Texture.Wrap.REPEAT;
            case MIRRORED_REPEAT: return Texture.Wrap.MIRRORED_REPEAT;
            default: assert(false); return Texture.Wrap.REPEAT;
        }
    }

    /**
     * Converts each surface into a Material registered with matCache; the map stores whatever
     * matCache.add returns, keyed by the source surface.
     */
    protected static Map<IPyroSurface, Material> convertMaterials(MaterialCache matCache, Collection<IPyroSurface> surfaces) {
        // Images are shared through a map in case of multiple references to each
        final Map<Pair<String,byte[]>,IImage> imageMap = new HashMap<>();
        final Map<IPyroSurface, Material> matMap = new LinkedHashMap<>(); // consistent ordering

        // Textures whose image cannot be obtained become null, which convert stores as a null
        // attribute value.
        Function<PyroTexture,Texture> texConv = pyroTex -> {
                IImage img = getImage(imageMap, pyroTex.filename, pyroTex.data);
                if (img == null) {
                    return null;
                }
                return new Texture(img, convert(pyroTex.mode), convert(pyroTex.wrapS), convert(pyroTex.wrapT), pyroTex.borderColor, pyroTex.uvset);
            };
        for (IPyroSurface surface : surfaces) {
            MatAttrs attrs = convert(surface, texConv);

            // Dimensions are in meters
            double[] dims = surface.getDimensions();
            if (dims == null) {
                dims = new double[] { 1, 1 }; // assign "same dimensions" if not otherwise specified
            }
            // Dimensions are wrapped in meters; e.g. dims {2.0, 0.5} give a 2 m by 0.5 m material,
            // and missing dims give 1 m by 1 m.
            UnitDouble dimX = new UnitDouble(dims[0], SI.METER);
            UnitDouble dimY = new UnitDouble(dims[1], SI.METER);

            // Add to pool
            matMap.put(surface, matCache.add(new Material(surface.getName(), attrs, dimX, dimY)));
        }

        return matMap;
    }
    /**
     * Resolves an image once per filename/data key. With embedded data, the decrypted embedded
     * image is used when no file exists at filename or when it differs from the file's image; if
     * they match, decoding throws IOException, or there is no data, the image comes from
     * ImageManager by filename. HashMap.computeIfAbsent stores nothing for a null result, so a
     * failed lookup is retried on the next request.
     */
    private static IImage getImage(Map<Pair<String,byte[]>,IImage> imageMap, String filename, byte[] data) {
        return imageMap.computeIfAbsent(new Pair<>(filename, data), imageKey -> {
            if (data != null) {
                try {
                    Image img = Image.load(filename, new DecryptStreamSrc(new ByteArrayStreamSrc(data))); // Pyrosim images are encrypted
                    assert(img != null); // sanity check
                    if (!new File(filename).exists()) {
                        return img;
                    }
                    // Use the embedded image if it differs from the file on disk
                    Image test = Image.loadUnchecked(filename, FileSystem.INSTANCE.getStreamSrc(filename, 3));
                    if (!new HashableImage(img).equals(test)) {
                        return img;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace(); // failure, just log error
                }
            }
            return ImageManager.getImage(filename, 3, 0);
        });
    }

    /**
     * Returns every type 5 source found by flattening composites.
     */
    public List<IPyroGeomSrc> getGrids() {
        return filterObjs(d_geomObjs, obj -> obj.getType() == 5);
    }
    /**
     * Returns every source that isOpenVent accepts, found by flattening composites.
     */
    public List<IPyroGeomSrc> getOpenVents() {
        return filterObjs(d_geomObjs, obj -> isOpenVent(obj));
    }
    /**
     * Returns every type 2 source, open or not, found by flattening composites.
     */
    public List<IPyroGeomSrc> getVents() {
        return filterObjs(d_geomObjs, obj -> obj.getType() == 2);
    }
    /**
     * Returns every type 3 source found by flattening the converter's own source list.
     */
    public List<IPyroGeomSrc> getObstructions(Collection<IPyroGeomSrc> colls) {
        return filterObjs(d_geomObjs, obj -> obj.getType() == 3);
    }

    public static boolean isHole(IPyroGeomSrc obj) {
        return obj.getType() == 4;
    }
    /**
     * A vent is open only when it has at least one surface and the first is named OPEN; a vent
     * with no surfaces counts as not open.
     */
    public static boolean isOpenVent(IPyroGeomSrc obj) {
        if (obj.getType() != 2) {
            return false;
        }
        IPyroSurface[] surfs = obj.getSurfaces();
        if (surfs == null || surfs.length == 0) {
            return false;
        }
        return surfs[0].getName().equals(OPEN_NAME);
    }

    /**
     * Wraps all top-level sources in one composite with the given name.
     */
    public ICompElement convertObjects(String name) {
        return convertObjects(name, d_geomObjs);
    }
    /**
     * Type 1 sources become nested composites, added even when empty; type 3 sources and non-open
     * type 2 sources become ImportedGeom children with pooled props; any other type, and open
     * vents, are left out.
     */
    private ICompElement convertObjects(String name, Collection<IPyroGeomSrc> geoms) {
        GeomComposite<ICompElement> comp = new GeomComposite<>(name);
        for (IPyroGeomSrc geom : geoms) {
            if (geom.getType() == 1) {
                comp.add(convertObjects(geom.getName(), geom.getChildren()));
            } else if (geom.getType() == 3 ||
                       (geom.getType() == 2 &&
                        !isOpenVent(geom))) {
                DisplayGeom geomObj = convertGeomSrc(geom, d_propsPool);
                // Geometry with no node or no primitives is dropped instead of being added as an
                // empty child.
                if (isEmpty(geomObj)) {
                    continue;
                }
                ImportedGeom centeredGeom = new ImportedGeom(geom.getName(), geomObj);
                comp.add(centeredGeom); // add child
            }
        }
        return comp;
    }

    /**
     * Converts an axis-aligned box
     */
    private IGeom convertAABox(IPyroGeom geom) {
        // Uses the first two corners through the point cache and passes the face order and winding
        // on unchanged.
        PyroPoint3d[] corners = geom.getCorners();
        return new AABoxGeom(getPoint(corners[0]), getPoint(corners[1]),
                             geom.getFaceSwizzle(), geom.isCW());
    }

    /**
     * Builds a per-primitive-vertex element mesh from equally sized value parts
     */
    private static <PType, NType> IElemSource<NType> getElemMesh(Class<NType> ntclass, List<PType[]> pyroIdxTris, Function<PType, NType> conv) {
        // Requires a non-empty list whose parts all have partSize entries, which convertElements
        // ensures by grouping runs of equal length; a longer part would overrun idxVals.
        assert(!pyroIdxTris.isEmpty());
        final int partSize = pyroIdxTris.get(0).length;
        assert (partSize > 0 && partSize <= 4);

        // Pool the distinct values and index them per primitive vertex
        Map<NType, Integer> valMap = new LinkedHashMap<>(); // values added in sequential order
        // computeIfAbsent calls this before inserting, so a new value gets the count of distinct
        // values seen so far; e.g. values A, B, A, C are indexed 0, 1, 0, 2.
        Function<NType, Integer> addFn = val -> valMap.size();
        int[] idxVals = new int[partSize * pyroIdxTris.size()];
        int n = 0;
        for (PType[] pyroIdxPart : pyroIdxTris) {
            for (final PType pyroIndex : pyroIdxPart) {
                NType nativeVal = conv.apply(pyroIndex);
                idxVals[n++] = valMap.computeIfAbsent(nativeVal, addFn);
            }
        }
        // Distinct values in first-seen order form the value table and idxVals holds partSize
        // indices per primitive; optimize may return a simpler equivalent source.
        ElementMesh<NType> elemMesh = new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX,
            theUtil.toArray(valMap.keySet(), ntclass), idxVals, partSize);
        return elemMesh.optimize(ntclass);
    }

    /**
     * Builds an element source for a single polygon, uniform if all values match
     */
    private static <PType, NType> IElemSource<NType> getElemPoly(Class<NType> ntclass, PType[] idxPoly, Function<PType, NType> conv) {
        // Converts each vertex value; if all are equal one uniform value is returned, e.g. five
        // identical normals collapse to one ElementUniform, otherwise the per-vertex array is
        // kept.
        final NType[] slowVals = (NType[]) Array.newInstance(ntclass, idxPoly.length);
        for (int i = 0; i < idxPoly.length; i++) {
            slowVals[i] = conv.apply(idxPoly[i]);
        }
        if (theUtil.isUniform(slowVals)) {
            return new ElementUniform<>(slowVals[0]);
        }
        return new ElementPoly<>(slowVals);
    }

    /**
     * Convert array of individual props into a single composite {@link IPropsSrc}
     */
    private IPropsSrc convertPrimProps(HashPool<IPrimProps> sharedProps, IPyroPrimProps[] propMap) {
        // With a pool, each prop set is converted, swapped for an equal pooled instance if one
        // exists, and added in primitive order; without a pool every primitive gets the default
        // white props and propMap is ignored.
        if (sharedProps != null) {
            // Convert + pool props then create a single prop source for the geoms
            PropsBuilder props = new PropsBuilder();
            for (int i = 0; i < propMap.length; i++) {
                props.add(sharedProps.getExisting(convertPrimProps(propMap[i])));
            }
            return props.finalizeProps();
        } else {
            // Uniform
            return s_defProps;
        }
    }

    /**
     * Convert single prop set for pyrosim -> merlin props
     */
    private IPrimProps convertPrimProps(IPyroPrimProps propMap) {
        final IPrimProps props;

        // Most props are generic - handle separate cases for efficiency
        IPyroPrimProps.Type type = propMap.getType();
        switch (type) {
        case VERTEX:
            props = new IPrimProps.Vertex(propMap.getColor(), propMap.getPointSize());
            break;

        case EDGE:
            props = new IPrimProps.Edge(propMap.getColor(), propMap.getEdgeWidth(), propMap.getEdgeStipple(), 0);
            break;

        default:
            // Lookup material
            IPyroSurface pyroMat = propMap.getMaterial();
            // No surface, or a surface absent from d_matMap, gives a null material.
            IMaterial mat = pyroMat != null ? d_matMap.get(pyroMat) : null;

            if (type == IPyroPrimProps.Type.FACE) {
                props = new IPrimProps.Face(propMap.getColor(), mat, 0);
            } else {
                // Generic props for any other type
                props = new IPrimProps.GenericProps(propMap.getColor(), mat,
                    propMap.getEdgeWidth(), propMap.getEdgeStipple(), propMap.getPointSize(), 0);
            }
        }
        return props;
    }

    /**
     * Returns EmptyGeom when there are no loops or the first loop has fewer than three points;
     * otherwise every loop is converted through the point cache and passed to PolyUtil in order.
     */
    private IGeom convertPolygon(IPyroGeom geom) {
        PyroPoint3d[][] pyroPolyLoops = geom.getLoops();
        if (pyroPolyLoops.length == 0 || pyroPolyLoops[0].length < 3) { // degenerate polygon
            return EmptyGeom.INSTANCE;
        }

        Point3d[][] nativePolyLoops = new Point3d[pyroPolyLoops.length][];
        for (int i = 0; i < pyroPolyLoops.length; i++) {
            nativePolyLoops[i] = getPoints(pyroPolyLoops[i]);
        }
        return PolyUtil.newPoly(nativePolyLoops);
    }

    /**
     * Children go through the memo; their pieces are concatenated in child order, null pieces
     * included, so piece counts keep matching the primitive numbering, while EmptyGeom children
     * are left out of the group.
     */
    private Pair<IGeom, List<Pair<IGeom, Integer>>> convertComposite(IPyroGeom geom) {
        final Collection<IPyroGeom> geoms = geom.getChildren();
        final List<Pair<IGeom, Integer>> primsOut = new ArrayList<>(geoms.size() /* estimate, some children may be holes */);
        final ArrayList<IGeom> geomsOut = new ArrayList<>(geoms.size());
        for (IPyroGeom pyroGeom : geoms) {
            Pair<IGeom, List<Pair<IGeom, Integer>>> retState = convert(pyroGeom);
            primsOut.addAll(retState.v2);
            if (retState.v1 != EmptyGeom.INSTANCE) {
                geomsOut.add(retState.v1);
            }
        }
        geomsOut.trimToSize();
        return new Pair<>(GeomUtil.group(geomsOut), primsOut);
    }

    private IGeom convertMesh(IPyroGeom geom) {
        // Map Pyrosim mesh subtypes to native mesh types
        int nativeType;
        // Subtypes 1 to 4 map to native mesh types 0 to 3; any other subtype gives EmptyGeom,
        // which is non-null and so still counts as a kept piece in convert.
        switch (geom.getSubType()) {
        case 1:
            nativeType = 0;
            break;
        case 2:
            nativeType = 1;
            break;
        case 3:
            nativeType = 2;
            break;
        case 4:
            nativeType = 3;
            break;
        default:
            return EmptyGeom.INSTANCE;
        }

        // Meshes map directly to native format
        Point3d[] nativeVerts = getPoints(geom.getVerts());
        // Indices are passed through unchanged and refer to positions in the converted vertex
        // array.
        int[] indices = geom.getIndices();

        return new Mesh(nativeVerts, indices, (byte) nativeType);
    }

    /**
     * Memoized by identity, so geometry referenced from several nodes converts once and shares one
     * IGeom. Non-composite types yield one piece covering all their prims; types without a case
     * get EmptyGeom as geometry but a null piece, which makes the node conversion cut out their
     * elements and props.
     */
    private Pair<IGeom, List<Pair<IGeom, Integer>>> convert(IPyroGeom geom) {
        return d_geomMap.computeIfAbsent(geom, pyroGeom -> {
            int numPrims = pyroGeom.getNumPrims();
            IGeom retGeom = null;

            switch (pyroGeom.getType()) {
            case 4:
                retGeom = convertAABox(pyroGeom);
                break;

            case 5:
                retGeom = convertPolygon(pyroGeom);
                break;

            case 1:
                return convertComposite(pyroGeom);

            case 3:
                retGeom = convertMesh(pyroGeom);
                break;

            default:
                break;
            }

            // Unsupported types keep a null piece so their prims are skipped later
            IGeom outGeom = retGeom == null ? EmptyGeom.INSTANCE : retGeom;
            return new Pair<>(outGeom, Collections.singletonList(new Pair<>(retGeom, numPrims)));
        });
    }

    /**
     * Matrix4d(double[]) reads 16 values row-major; equal matrices share one transform, and the
     * identity maps to the seeded TransformUtil.IDENTITY.
     */
    private ITransform convertTransform(double[] geomXform) {
        final Matrix4d xformm = new Matrix4d(geomXform);
        return d_transformPool.computeIfAbsent(xformm, m -> new MatrixXform(m));
    }

    /**
     * Builds one element source over all primitives by grouping consecutive cells of equal length,
     * e.g. lengths 3, 3, 0, 6, 6 give runs [3,3], [0], [6,6]. A length-0 run uses the default, a
     * run of length 1 to 4 becomes one indexed mesh, and longer cells are added one polygon each,
     * so every run accounts for its number of primitives.
     */
    private <PType extends Object, NType> IElemSource<NType> convertElements(PType[][] pyroVals, IElemSource<NType> defVal, Class<NType> nvclass, Function<PType,NType> conv) {
        List<PType[]> pcells = Arrays.asList(pyroVals);

        // Group sequential runs of cells with the same size
        Function<PType[],Integer> side = vals -> vals == null ? 0 : vals.length;

        ElementBuilder<NType> builder = new ElementBuilder<>(defVal);
        theUtil.groupSequentialMatches(pcells, side, (pieces, idx0, idx1) -> {
            int len = side.apply(pieces.get(0));
            if (len == 0) {
                // No values, use the default
                builder.add(defVal, pieces.size());
            } else if (len >=1 && len <= 4) {
                // We have a bundle of len-sized faces that we can put them into as an index mapper (local-vertex -> global-vertex mapper)
                builder.add(getElemMesh(nvclass, pieces, conv), pieces.size());
            } else {
                // Larger polygons are added individually
                for (PType[] poly : pieces) {
                    builder.add(getElemPoly(nvclass, poly, conv), 1);
                }
            }
        });
        return builder.finish();
    }

    /**
     * Reads one kind of per-primitive element under the accumulated parent transform and stores it
     * only when it differs from the target's default.
     */
    private <PType extends Object, NType> void convertElements(double[] geomXform, IPropertySet props, IPyroGeomNode root, IPyroGeomNode.Elem<PType> key, Elements.ElemProp<NType> target, Function<PType,NType> conv, List<IPyroPrimProps> primProps) {
        PType[][] pyroVals = root.getElements(geomXform, key, primProps);
        props.setIfNotDefault(target, convertElements(pyroVals, (IElemSource<NType>) target.defVal, target.type, conv));
    }

    /**
     * Each UV point is pooled by value; sets whose result equals NO_UV are dropped, and a node
     * with no UV sets gets an empty map.
     */
    private Map<String, IElemSource<Point2d>> convertUVElements(double[] geomXform, IPyroGeomNode root, List<IPyroPrimProps> primProps, IPropsSrc primProps2) {
        // Convert pyrosim -> pooled point
        Function<PyroPoint2d,Point2d> conv = pyroPoint -> {
            Point2d newPoint = new Point2d(pyroPoint.x, pyroPoint.y);
            return d_uvPool.getExisting(newPoint);
        };
        Map<String,PyroPoint2d[][]> pyroMap = root.getUVElements(geomXform, primProps);

        // Collect UV sets ignoring any empty sets
        if (pyroMap.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, IElemSource<Point2d>> retMap = new ListMap<>();
        for (Map.Entry<String,PyroPoint2d[][]> uvSet : pyroMap.entrySet()) {
            String textureSet = uvSet.getKey();
            IElemSource<Point2d> uvSetRet = convertElements(uvSet.getValue(), merlin.geom.GeomUtil.DEFUV, Point2d.class, conv);
            if (!uvSetRet.equals(Elements.NO_UV)) {
                retMap.put(textureSet, uvSetRet);
            }
        }
        return retMap;
    }
    /**
     * Converts crease, orientation, normal and UV elements for one node; true orientation flags
     * become CCW and false CW, and normals are pooled by value before finalizeElements seals the
     * set.
     */
    private IPropertySet convertElements(double[] geomXform, IPyroGeomNode root, List<IPyroPrimProps> primProps, IPropsSrc primProps2) {
        // Conversion methods
        Function<Boolean, Elements.Orient> orientConv = b -> b ? Elements.Orient.CCW : Elements.Orient.CW;
        Function<PyroPoint3d, Vector3d> normalConv = pyroPoint -> {
                Vector3d newPoint = new Vector3d(pyroPoint.x, pyroPoint.y, pyroPoint.z);
                return d_normalPool.getExisting(newPoint);
            };

        // Partially initialized props for migrating pyrosim elements during import
        final IPropertySet props = Elements.newElements();
        convertElements(geomXform, props, root, IPyroGeomNode.CREASE, Elements.CREASE, b -> b, primProps);
        convertElements(geomXform, props, root, IPyroGeomNode.CCW, Elements.ORIENT, orientConv, primProps);
        convertElements(geomXform, props, root, IPyroGeomNode.NORMAL, Elements.NORMAL, normalConv, primProps);

        props.setIfNotDefault(Elements.UV, convertUVElements(geomXform, root, primProps, primProps2));

        return Elements.finalizeElements(props);
    }

    /**
     * Flattens row-major, the order Matrix4d(double[]) reads, so this and new Matrix4d(array)
     * round-trip.
     */
    private static double[] getElements(Matrix4d xform) {
        double[] m = new double[16];
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                m[row*4 + col] = xform.getElement(row, col);
            }
        }
        return m;
    }

    /**
     * Converts one node and its subtree. geomXform is the product of all ancestor transforms and
     * is used when reading element data, while the node keeps only its own transform. primBase is
     * this node's first primitive in the source's depth-first order: the node's own prims first,
     * then each child subtree in turn.
     */
    private IGeomNode convert(double[] geomXform, IPyroGeomNode root, IPyroPrimProps[] primProps, IPropsSrc primProps2, int primBase, PropsBuilder primProps3) {
        // Convert transform into ITransform
        ITransform xform = convertTransform(root.getTransform());

        // Convert geometry
        Pair<IGeom, List<Pair<IGeom, Integer>>> geomVals = convert(root.getGeom());

        // Collect primitive attributes for this subnode in order. Usually, all the same but can differ based on tree structuring
        int numPrims = root.getGeom().getNumPrims();

        // Conversion converts geometry + indices and parallel attributes into IElemSources (shared over multiple geoms)
        IPropertySet propMap = convertElements(geomXform, root,
            primProps.length == 1 ? Collections.nCopies(numPrims, primProps[0]) : Arrays.asList(primProps).subList(primBase, primBase+numPrims),
            primProps2.subset(primBase, numPrims));

        // Scan pieces for holes, if any - add only the corresponding valid elements / props
        final IGeom nodeGeom = geomVals.v1;
        // Ends as the position in primProps2 just past this node's own prims, where the first
        // child starts.
        int propOffset;
        // Null pieces come from geometry types without a conversion; their ranges are cut out of
        // both the elements and the props.
        if (geomVals.v2.stream().anyMatch(p -> p.v1 == null)) {
            ElementsBuilder elemsOut = new ElementsBuilder();

            // Add all non-hidden pieces
            int offset = 0;
            propOffset = primBase;
            // E.g. pieces (g,3), (null,2), (g,1) at primBase 5 keep elements 0-2 and 5 and props
            // 5-7 and 10, leaving propOffset at 11 = 5 + 6.
            for (Pair<IGeom, Integer> part : geomVals.v2) {
                if (part.v1 != null) {
                    elemsOut.add(Elements.subset(propMap, offset, part.v2), part.v2);
                    primProps3.add(primProps2.subset(propOffset, part.v2), part.v2);
                }
                offset += part.v2;
                propOffset += part.v2;
            }
            assert (propOffset == primBase + numPrims);
            propMap = elemsOut.finish();
        } else {
            // With no null pieces the whole prop range is appended unchanged.
            primProps3.add(primProps2.subset(primBase, numPrims), numPrims);
            propOffset = primBase + numPrims;
        }

        // Convert children nodes - tracking prims to agree with getNumPrims()
        Matrix4d finalXform = new Matrix4d(geomXform);
        finalXform.mul(new Matrix4d(root.getTransform()));
        double[] xformRef = getElements(finalXform);

        // Convert children
        IPyroGeomNode[] children = root.getChildren();
        List<IGeomNode> nodeList = new ArrayList<>(children.length);
        for (int i = 0; i < children.length; i++) {
            IPyroGeomNode child = children[i];
            IGeomNode retnode = convert(xformRef, child, primProps, primProps2, propOffset, primProps3);
            // Empty child nodes are not kept in the node list.
            if (retnode != GeomNodeUtil.EMPTY_NODE) {
                nodeList.add(retnode);
            }
            // getNumPrims counts the child's whole subtree, so the next sibling starts right after
            // it even when the child was dropped.
            propOffset += getNumPrims(child);
        }

        // Wrap it up
        return GeomNodeUtil.newNode(xform, nodeGeom, propMap, nodeList);
    }

    /**
     * Counts prims in the node and all its descendants; e.g. a node with 4 prims and children
     * holding 2 and 3 gives 9.
     */
    private static int getNumPrims(IPyroGeomNode node) {
        int numPrims = node.getGeom().getNumPrims();
        IPyroGeomNode[] children = node.getChildren();
        for (IPyroGeomNode child : children) {
            numPrims += getNumPrims(child);
        }
        return numPrims;
    }

    /** Converts a geometry tree and its primitive props into a {@link DisplayGeom} */
    private DisplayGeom convertDisplay(IPyroGeomNode root, IPyroPrimProps[] primProps, HashPool<IPrimProps> sharedProps) {
        // First, convert all prop combinations into native props
        IPropsSrc primProps2 = convertPrimProps(sharedProps, primProps);

        PropsBuilder primProps3 = new PropsBuilder();
        // Starts at the identity transform and primitive 0; primProps3 collects props only for
        // kept pieces, in the same order as the kept elements, so the final props line up with the
        // converted primitives.
        IGeomNode convertedRoot = convert(getElements(GeomConstants.IDENTITY4d), root, primProps, primProps2, 0, primProps3);

        return new DisplayGeom(convertedRoot, primProps3.finalizeProps());
    }

    private DisplayGeom convertGeomSrc(IPyroGeomSrc geom, HashPool<IPrimProps> sharedProps) {
        // A null pool gives every primitive the default props.
        return convertDisplay(geom.getGeomRoot(), geom.getPrimProps(), sharedProps);
    }

    /**
     * Empty if there is no node or it contains no primitives
     */
    private static boolean isEmpty(DisplayGeom geom) {
        // Used by convertObjects to leave out geometry that has no node or counts no primitives.
        return geom == DisplayGeom.EMPTY ||
               geom.node == GeomNodeUtil.EMPTY_NODE ||
               geom.node.getNumPrims(7) == 0;
    }
}

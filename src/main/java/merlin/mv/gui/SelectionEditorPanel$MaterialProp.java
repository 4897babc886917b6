/*
 * Material property over elements that store an array of materials. Reads and writes first flatten
 * the selection to elements that define the property locally, then work per element. A read yields
 * the single material, a non-uniform marker, or null. A write replaces the array with one entry
 * and, for imported geometry, regenerates texture coordinates to match. Undo captures the
 * material, and the geometry where present, before a write.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.geom.GeomUtil;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IMaterial;

/**
 * Property handler for {@link IMaterial}s.
 *
 */
class SelectionEditorPanel$MaterialProp extends CompElementActions.DefProp<IMaterial> {

    public SelectionEditorPanel$MaterialProp() {
        super((Object) MerlinData.MATERIAL);
    }

    @Override
    public Object get(MerlinData md, Collection<? extends ICompElement> objs0) {
        // Flattening keeps reads on the elements that define the material locally rather than on
        // their containers.
        Collection<? extends ICompElement> objs = CompElementActions
                .flattenToLocallyDefined(getProp(), objs0);
        return super.get(md, objs);
    }

    private IMaterial[] getMats(MerlinData md, Object o, ICompElement e) {
        // The stored value is expected to be a non-null IMaterial array.
        IMaterial[] mats = (IMaterial[]) e.getProperty(o);
        // collapse a uniform material array to a single entry
        if (mats.length > 1 && MerlinUtil.isUniform(mats)) {
            mats = new IMaterial[] { mats[0] };
        }
        return mats;
    }

    @Override
    protected Object get(MerlinData md, Object o, ICompElement e) {
        IMaterial[] mats = getMats(md, o, e);
        // Zero entries give null and one entry gives that material. More than one, which after
        // collapsing means they differ, gives the non-uniform marker.
        if (mats.length != 0) {
            if (mats.length == 1) {
                return mats[0];
            }
            return ICompElement.NON_UNIFORM;
        } else {
            return null;
        }
    }

    @Override
    public void set(MerlinData md, Collection<? extends ICompElement> objs0, IMaterial val) {
        Collection<? extends ICompElement> objs = CompElementActions
                .flattenToLocallyDefined(getProp(), objs0);
        super.set(md, objs, val);
    }

    @Override
    protected void set(MerlinData md, Object o, ICompElement e, IMaterial val) {
        IMaterial[] mats = getMats(md, o, e);
        // The write is skipped only when the element already holds exactly this instance; the
        // comparison is by reference, so an equal but distinct material still rewrites.
        if (mats.length == 1 && mats[0] == val) {
            return;
        }
        // Only elements whose property types include imported geometry get their texture
        // coordinates finalised for the new material.
        if (e.getPropTypes(1).contains(ImportedGeom.PROP_GEOM)) {
            // update the texture coordinates of the imported geometry to suit
            // the new material
            IGeomNode geom = (IGeomNode) e.getProperty(ImportedGeom.PROP_GEOM);
            geom = GeomUtil.finalizeTexCoords(geom, needsTexCoords(val));
            e.setProperty(ImportedGeom.PROP_GEOM, geom);
        }
        // A fresh one-element array replaces the old one, even when the old array held several
        // materials.
        e.setProperty(o, new IMaterial[] { val });
    }

    /**
     * Determine whether supplied material should have texture coordinates
     * generated.
     */
    private static boolean needsTexCoords(IMaterial newMat) {
        // A null material never needs texture coordinates.
        if (newMat == null) {
            return false;
        } else {
            return newMat.getAttributes().hasTexture();
        }
    }

    @Override
    protected void saveState(MerlinData md, Object val,
            Collection<? extends ICompElement> objs, IMaterial curVal) {
        Undo.insertUndoEntry_propRestore(md, objs, MerlinData.MATERIAL);
        // Geometry is saved for undo only when the selection's property types include imported
        // geometry, matching the per-element geometry update in set.
        if (Composite.getPropTypes(0, objs)
                .contains(ImportedGeom.PROP_GEOM)) {
            Undo.insertUndoEntry_propRestore(md, objs,
                    ImportedGeom.PROP_GEOM);
        }
    }
}

/*
 * Pairs a mesh model with the group id assigned to each source geometry, so the faces built from
 * one geometry can be fetched as a model group; getGroup returns null for a geometry with no id.
 */
package merlin.actions.floorextract;

import java.util.Map;

import merlin.data.ImportedGeom;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Model.Group;

class FaceExtraction {
    private final Map<ImportedGeom, Integer> geomGroupidMap;
    private final Model model;

    public FaceExtraction(Map<ImportedGeom, Integer> geomGroupidMap, Model model) {
        this.geomGroupidMap = geomGroupidMap;
        this.model = model;
    }

    public Group getGroup(ImportedGeom geom) {
        Integer gidi = geomGroupidMap.get(geom);
        if (gidi == null) {
            return null;
        }
        return model.getGroup(gidi);
    }
}

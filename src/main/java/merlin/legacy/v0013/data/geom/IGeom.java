package merlin.legacy.v0013.data.geom;

import merlin.data.ICompElement;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;

/**
 * Legacy geometry object, replaced by its current form when a model is read (see
 * merlin.io.MerlinOIS.resolveObject).
 */
public interface IGeom {

    /**
     * Returns the current model object equivalent to this legacy geometry.
     *
     * @param propsPool pool of display props shared by all converted objects
     */
    ICompElement fromLegacy(HashPool<IPrimProps> propsPool);
}

package merlin.data.camera;

import merlin.data.ICompElement;
import merlin.geom.IMerlinGeomSrc;

/**
 * An element of the camera list shown in the 3D view: a camera, a camera tour or a key frame
 * of a tour.
 */
public interface ICameraObj extends ICompElement, IMerlinGeomSrc {
}

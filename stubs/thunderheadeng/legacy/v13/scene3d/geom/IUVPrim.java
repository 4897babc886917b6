// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.legacy.v13.scene3d.geom;

import java.io.Serializable;

/** The old marker of texture coordinate mappers saved with geometry; each converts itself to the current form. */
public interface IUVPrim extends Serializable
{
}

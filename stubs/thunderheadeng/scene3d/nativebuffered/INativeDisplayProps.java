// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IDisplayProps;

/** Display options as handed to the renderer with display geometry. */
public interface INativeDisplayProps extends IDisplayProps {
}

// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** Something a scene draws by itself (not through display geometry). */
public interface IRenderable {
}

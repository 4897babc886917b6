// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** Something a scene can hold as one of its displayed objects. */
public interface IDisplayable {
}

// Stand-in for the maker's native renderer (manipulation handles): keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.manip;

/** Hears of manipulations starting, changing and ending. */
public interface IManipListener {
	void manipChanged(ManipEvent e);
}

// Stand-in for the maker's native renderer (3D scene tools): keeps what it is handed, draws nothing; pure geometry is computed.
package thunderheadeng.scene3d.gui.materialdlg;

public interface IImageBtnListener {
}

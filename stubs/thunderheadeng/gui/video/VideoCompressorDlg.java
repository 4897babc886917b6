// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.video;

public class VideoCompressorDlg extends thunderheadeng.gui.guiDialog {
}

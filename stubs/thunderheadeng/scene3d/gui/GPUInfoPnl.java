// Stand-in for the maker's native renderer (its dialogs): plain Swing, nothing of the scene is drawn.
package thunderheadeng.scene3d.gui;

import java.awt.BorderLayout;
import java.util.function.Supplier;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;

/** Shows what is known of the graphics library. */
public class GPUInfoPnl extends guiPanel {
	private static final long serialVersionUID = 1L;

	public GPUInfoPnl(Supplier<IRenderSurface.OpenGLInfo> info, boolean scroll) {
		setLayout(new BorderLayout());
		IRenderSurface.OpenGLInfo i = info == null ? null : info.get();
		JTextArea text = new JTextArea(i == null ? "No graphics information." : i.toString(), 4, 40);
		text.setEditable(false);
		add(scroll ? new JScrollPane(text) : text, BorderLayout.CENTER);
	}
}

// Stand-in for the maker's native renderer (its dialogs): plain Swing, nothing of the scene is drawn.
package thunderheadeng.scene3d.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.util.Pair;

/**
 * Chooses a background image, where it lies in the model and how opaque it is. The stand-in
 * shows no preview of the image in the scene: the image is placed as the loader places it.
 */
public class BGImageDlg {
	private BGImageDlg() {
	}

	/** The colors the dialog's preview uses. */
	public enum Colors {
		AXIS,
		AXIS_BOX,
		AXIS_TEXT,
		BACKGROUND,
		ORIGIN
	}

	/** Chooses image files and reads them with their default placement. */
	public interface IImageLoader {
		/** Lets the user choose a file (starting at current); null when cancelled. */
		File choose(Component parent, File current);

		Pair<Image, BGImageXform> load(File file) throws IOException;
	}

	/** An image with its placement and opacity. */
	public static class ImageInfo {
		public final Image image;
		public final BGImageXform xform;
		public final float opacity;

		public ImageInfo(Image image, BGImageXform xform, float opacity) {
			this.image = image;
			this.xform = xform;
			this.opacity = opacity;
		}
	}

	/** Shows the dialog; gives the chosen image, or null when cancelled. */
	public static ImageInfo editImage(Window parent, Component renderComp, ColorMgr colors, Map<Colors, ?> colorKeys,
			IImageLoader loader, Unit lengthUnit, IntermediateGraphicsXfer<String> xfer, ImageInfo active) {
		final JDialog dlg = new JDialog(parent, "Background Image", JDialog.ModalityType.APPLICATION_MODAL);
		final ImageInfo[] cur = { active };
		final ImageInfo[] result = { null };
		final JLabel file = new JLabel();
		final JSlider opacity = new JSlider(0, 100, Math.round((active != null ? active.opacity : 1f) * 100));
		Runnable showFile = () -> file.setText(cur[0] == null ? "(no image)" : new File(cur[0].image.getFilename()).getName());
		showFile.run();

		JButton choose = new JButton("Choose Image...");
		choose.addActionListener(e -> {
			File current = cur[0] == null ? null : new File(cur[0].image.getFilename());
			File f = loader.choose(dlg, current);
			if (f == null) return;
			try {
				Pair<Image, BGImageXform> p = loader.load(f);
				cur[0] = new ImageInfo(p.v1, cur[0] != null ? cur[0].xform : p.v2, opacity.getValue() / 100f);
				showFile.run();
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(dlg, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			if (cur[0] != null) result[0] = new ImageInfo(cur[0].image, cur[0].xform, opacity.getValue() / 100f);
			dlg.dispose();
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dlg.dispose());

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(choose);
		top.add(file);
		JPanel mid = new JPanel(new FlowLayout(FlowLayout.LEFT));
		mid.add(new JLabel("Opacity (%):"));
		mid.add(opacity);
		JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		btns.add(ok);
		btns.add(cancel);
		dlg.getContentPane().setLayout(new BorderLayout());
		dlg.getContentPane().add(top, BorderLayout.NORTH);
		dlg.getContentPane().add(mid, BorderLayout.CENTER);
		dlg.getContentPane().add(btns, BorderLayout.SOUTH);
		dlg.pack();
		dlg.setLocationRelativeTo(parent);
		dlg.setVisible(true);
		return result[0];
	}
}

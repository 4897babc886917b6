// Stand-in for the maker's native renderer (its dialogs): plain Swing, nothing of the scene is drawn.
package thunderheadeng.scene3d.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * Chooses a background image, where it lies in the model and how opaque it is. The stand-in
 * shows no preview of the image in the scene: the user types the model point of the image's
 * anchor and the image's width in the model (in lengthUnit); placements hold meters.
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
		final JTextField[] anchor = { new JTextField(6), new JTextField(6), new JTextField(6) };
		final JTextField width = new JTextField(6);
		Runnable showFile = () -> file.setText(cur[0] == null ? "(no image)" : new File(cur[0].image.getFilename()).getName());
		showFile.run();
		if (active != null)
			showPlacement(active, lengthUnit, anchor, width);

		JButton choose = new JButton("Choose Image...");
		choose.addActionListener(e -> {
			File current = cur[0] == null ? null : new File(cur[0].image.getFilename());
			File f = loader.choose(dlg, current);
			if (f == null) return;
			try {
				Pair<Image, BGImageXform> p = loader.load(f);
				boolean first = cur[0] == null;
				cur[0] = new ImageInfo(p.v1, cur[0] != null ? cur[0].xform : p.v2, opacity.getValue() / 100f);
				if (first)
					showPlacement(cur[0], lengthUnit, anchor, width);
				showFile.run();
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(dlg, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			if (cur[0] != null) {
				try {
					result[0] = new ImageInfo(cur[0].image, complete(cur[0], lengthUnit, anchor, width), opacity.getValue() / 100f);
				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(dlg, "Enter numbers for the anchor and the width.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			dlg.dispose();
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dlg.dispose());

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(choose);
		top.add(file);
		JPanel mid = new JPanel(new FlowLayout(FlowLayout.LEFT));
		mid.add(new JLabel("Anchor X, Y, Z:"));
		for (JTextField f : anchor)
			mid.add(f);
		mid.add(new JLabel("Width:"));
		mid.add(width);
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

	/** Fills the fields from a placement: its model anchor, and the image's width in the model. */
	private static void showPlacement(ImageInfo info, Unit lengthUnit, JTextField[] anchor, JTextField width) {
		DecimalFormat fmt = new DecimalFormat("0.######");
		BGImageXform x = info.xform;
		Point3d a = x.anchorModel != null ? x.anchorModel : new Point3d();
		double[] v = { a.x, a.y, a.z };
		for (int i = 0; i < 3; i++)
			anchor[i].setText(fmt.format(UnitDouble.convert(v[i], SI.METER, lengthUnit)));
		double w = info.image.getWidth();
		if (x.aImage != null && x.bImage != null && !Double.isNaN(x.distABModel))
			w = x.distABModel * w / x.aImage.distance(x.bImage);
		width.setText(fmt.format(UnitDouble.convert(w, SI.METER, lengthUnit)));
	}

	/**
	 * The placement of the image with the typed anchor and width. The image points the placement
	 * lacks are its corner (0, 0) as anchor and its width along x; an empty field keeps the plain
	 * default: anchor at the origin, one meter per pixel.
	 */
	private static BGImageXform complete(ImageInfo info, Unit lengthUnit, JTextField[] anchor, JTextField width) {
		BGImageXform x = info.xform;
		double[] v = new double[3];
		for (int i = 0; i < 3; i++)
			v[i] = anchor[i].getText().isBlank() ? 0 : UnitDouble.convert(Double.parseDouble(anchor[i].getText().trim()), lengthUnit, SI.METER);
		double w = info.image.getWidth();
		double wModel = width.getText().isBlank() ? w : UnitDouble.convert(Double.parseDouble(width.getText().trim()), lengthUnit, SI.METER);
		Point2d anchorImage = x.anchorImage != null ? x.anchorImage : new Point2d(0, 0);
		boolean hasAB = x.aImage != null && x.bImage != null;
		Point2d a = hasAB ? x.aImage : new Point2d(0, 0);
		Point2d b = hasAB ? x.bImage : new Point2d(w, 0);
		return new BGImageXform(anchorImage, new Point3d(v), a, b, wModel * a.distance(b) / w, Double.isNaN(x.abAngle) ? 0 : x.abAngle);
	}
}

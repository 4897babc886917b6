// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * An off-screen surface for writing renderings of a component's scenes to image files. With this
 * stand-in the image holds only the background layer: nothing of the scene is drawn.
 */
public class RenderFile {
	/** The largest image side written. */
	private static final int MAX_SIDE = 16384;

	private final RenderComponent d_source;
	private final RenderPanel d_root = new RenderPanel();
	private int d_width = 800, d_height = 600;

	public RenderFile(RenderComponent source) {
		d_source = source;
		d_root.setOptions(source.getRootPanel().getOptions());
	}

	public RenderPanel getRootPanel() { return d_root; }

	/** The largest image size that can be written. */
	public Dimension getMaximumSize() {
		return new Dimension(MAX_SIDE, MAX_SIDE);
	}

	/** The size of the images written. */
	public void setSize(int width, int height) {
		d_width = Math.max(1, Math.min(width, MAX_SIDE));
		d_height = Math.max(1, Math.min(height, MAX_SIDE));
	}

	/** Writes a rendering to filename, in the image format of its extension (png when unknown). */
	public void writeFile(String filename) {
		BufferedImage img = new BufferedImage(d_width, d_height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			RenderComponent.paintBackground(g, d_root, d_width, d_height,
					d_source.getBackground() != null ? d_source.getBackground() : Color.DARK_GRAY);
		} finally {
			g.dispose();
		}
		int dot = filename.lastIndexOf('.');
		String ext = dot >= 0 ? filename.substring(dot + 1).toLowerCase() : "png";
		if (ext.equals("jpeg")) ext = "jpg";
		try {
			if (!ImageIO.write(img, ext, new File(filename))) ImageIO.write(img, "png", new File(filename));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;

import javax.swing.ImageIcon;

/**
 * Applies an AWT {@link ImageFilter} as a {@link BufferedImageOp}.
 */
public class ImageFilterToBufferedImageOp implements BufferedImageOp {
   private final ImageFilter d_filter;

   public ImageFilterToBufferedImageOp(ImageFilter filter) {
      d_filter = filter;
   }

   @Override
   public BufferedImage filter(BufferedImage src, BufferedImage dest) {
      final Image filtered = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(src.getSource(), d_filter));
      final Image loaded = new ImageIcon(filtered).getImage();
      final BufferedImage out = dest != null ? dest : createCompatibleDestImage(src, null);
      out.getGraphics().drawImage(loaded, 0, 0, null);
      return out;
   }

   @Override
   public Rectangle2D getBounds2D(BufferedImage src) {
      return src.getRaster().getBounds();
   }

   @Override
   public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM) {
      return new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
   }

   @Override
   public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
      final Point2D p = dstPt != null ? dstPt : new Point2D.Double();
      p.setLocation(srcPt);
      return p;
   }

   @Override
   public RenderingHints getRenderingHints() {
      return null;
   }
}

// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import thunderheadeng.image.IImage;

/**
 * A button showing a thumbnail of an image, for choosing textures.
 */
public class ImageBtn extends JButton implements Modifiable {
   private static final long serialVersionUID = 1L;

   private static final int THUMB = 48;

   private IImage d_image = null;
   private boolean d_modified = false;

   public ImageBtn() {
      setImage(null);
   }

   public IImage getImage() {
      return d_image;
   }

   /** Shows the image as a thumbnail; null shows "None". */
   public void setImage(IImage image) {
      d_image = image;
      final BufferedImage b = image == null || !image.isValid() ? null : image.getBufferedImage();
      if (b == null) {
         setIcon(null);
         setText(image == null ? "None" : new java.io.File(image.getFilename()).getName());
      } else {
         final double s = (double)THUMB / Math.max(b.getWidth(), b.getHeight());
         setIcon(new ImageIcon(b.getScaledInstance(Math.max(1, (int)(b.getWidth() * s)), Math.max(1, (int)(b.getHeight() * s)),
                                                   Image.SCALE_SMOOTH)));
         setText("");
      }
      setToolTipText(image == null ? null : image.getFilename());
   }

   @Override
   public boolean isModified() {
      return d_modified;
   }

   @Override
   public void setModified(boolean modified) {
      d_modified = modified;
   }
}

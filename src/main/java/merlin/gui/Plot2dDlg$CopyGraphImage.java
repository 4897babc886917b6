/*
 * Copies the current graph to the system clipboard as an image rendered at twice its on-screen
 * size.
 */
package merlin.gui;

import java.awt.Graphics2D;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import merlin.Intl;

import thunderheadeng.gui.Application;
import thunderheadeng.util.ImageTransferrable;

class Plot2dDlg$CopyGraphImage extends AbstractAction {
   private static final long serialVersionUID = -2688794358456913913L;
   final Plot2dDlg dlg;

   public Plot2dDlg$CopyGraphImage(Plot2dDlg dlg) {
      super(Intl.intl("Copy Graph Image"));
      // Ctrl+C: key code 67 is VK_C and modifier 2 is CTRL_MASK.
      this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(67, 2));
      this.dlg = dlg;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      Clipboard clip = this.dlg.getToolkit().getSystemClipboard();
      int mult = 2;
      // Type 2 is TYPE_INT_ARGB. Scaling the graphics by the same factor makes a 400 x 300 graph
      // paint into an 800 x 600 image at full detail.
      BufferedImage img = new BufferedImage(this.dlg.d_graph.getWidth() * mult, this.dlg.d_graph.getHeight() * mult, 2);
      Graphics2D gfx = (Graphics2D)img.getGraphics();
      gfx.scale(mult, mult);
      this.dlg.d_graph.paint(gfx);

      try {
         clip.setContents(new ImageTransferrable(img), null);
      } catch (IllegalStateException ex) {
         guiUtil.showError(Application.getApp(), Intl.intl("Clipboard Unavailable"), Intl.intl("The clipboard is unavailable."), ex);
      }

   }
}

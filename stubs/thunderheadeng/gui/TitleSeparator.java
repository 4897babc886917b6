// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JSeparator;

/**
 * A bold title followed by a line to the right edge, heading a section of a form.
 */
public class TitleSeparator extends guiPanel {
   private static final long serialVersionUID = 1L;

   private final JLabel d_label;

   public TitleSeparator(String title) {
      this(new guiLabel(title));
   }

   public TitleSeparator(Component titleComp) {
      super(new GridBagLayout());
      d_label = titleComp instanceof JLabel ? (JLabel)titleComp : null;
      if (d_label != null)
         d_label.setFont(d_label.getFont().deriveFont(java.awt.Font.BOLD));
      final GridBagConstraints g = new GridBagConstraints();
      g.gridx = 0;
      g.anchor = GridBagConstraints.WEST;
      add(titleComp, g);
      g.gridx = 1;
      g.weightx = 1.0;
      g.fill = GridBagConstraints.HORIZONTAL;
      g.insets = new Insets(0, 6, 0, 0);
      add(new JSeparator(), g);
   }

   public String getTitle() {
      return d_label == null ? "" : d_label.getText();
   }

   public void setTitle(String title) {
      if (d_label != null)
         d_label.setText(title);
   }

   @Override
   public void setToolTipText(String text) {
      super.setToolTipText(text);
      if (d_label != null)
         d_label.setToolTipText(text);
   }
}

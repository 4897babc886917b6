// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.video;

import java.awt.Component;
import java.awt.Window;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.video.IVideoCompressor;
import thunderheadeng.video.IVideoCompressors;

/**
 * Chooses a video encoder from those installed and, when asked, its quality, data rate and key
 * frame interval (for the encoders that support them).
 */
public class VideoCompressorDlg extends guiDialog {
   private static final long serialVersionUID = 1L;

   private final guiComboBox<IVideoCompressor> d_combo;
   private final guiLabel d_qualityLbl = new guiLabel("Quality:");
   private final guiLabel d_rateLbl = new guiLabel("Data rate:");
   private final guiLabel d_keyLbl = new guiLabel("Key frame every:");
   private final guiUnitDoubleField d_quality;
   private final guiUnitDoubleField d_rate;
   private final guiIntField d_key = new guiIntField(15);
   private final boolean d_showSettings;
   private final IVideoCompressors.Type d_type;

   /**
    * @param type the container format the encoders write
    * @param showSettings whether the encoder's settings can be edited
    */
   public VideoCompressorDlg(Window owner, String title, IVideoCompressors.Type type, List<IVideoCompressor> compressors,
                             boolean showSettings) {
      super(owner, title, OK | CANCEL);
      d_type = type;
      d_showSettings = showSettings;
      d_combo = new guiComboBox<>(compressors);
      d_combo.setRenderer(new DefaultListCellRenderer() {
         private static final long serialVersionUID = 1L;

         @Override
         public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                       boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof IVideoCompressor)
               setText(((IVideoCompressor)value).get(IVideoCompressor.DESCRIPTION));
            return this;
         }
      });
      d_quality = new guiUnitDoubleField(new UnitDouble(75, org.jscience.physics.units.NonSI.PERCENT));
      d_rate = new guiUnitDoubleField(new UnitDouble(0, org.jscience.physics.units.Unit.ONE));
      d_combo.addActionListener(e -> sync());

      final GridBagHelper h = new GridBagHelper(getDialogPane());
      h.addRow("Compressor:", d_combo, 1.0, 0);
      if (showSettings) {
         h.addRow(d_qualityLbl, d_quality, 0);
         h.addRow(d_rateLbl, d_rate, 0);
         h.addRow(d_keyLbl, d_key, "frames", 0);
      }
      h.finalizeRows();
      sync();
   }

   public IVideoCompressors.Type getContainerType() {
      return d_type;
   }

   private IVideoCompressor selected() {
      return d_combo.getSelectedItem();
   }

   /** Shows the settings the selected encoder supports. */
   private void sync() {
      final IVideoCompressor c = selected();
      final boolean q = c != null && c.isSupported(IVideoCompressor.QUALITY);
      final boolean r = c != null && c.isSupported(IVideoCompressor.DATARATE);
      final boolean k = c != null && c.isSupported(IVideoCompressor.KEYFRAME_INTERVAL);
      d_qualityLbl.setEnabled(q);
      d_quality.setEnabled(q);
      d_rateLbl.setEnabled(r);
      d_rate.setEnabled(r);
      d_keyLbl.setEnabled(k);
      d_key.setEnabled(k);
      if (q && c.get(IVideoCompressor.QUALITY) != null)
         d_quality.setValue(c.get(IVideoCompressor.QUALITY));
      if (r && c.get(IVideoCompressor.DATARATE) != null)
         d_rate.setValue(c.get(IVideoCompressor.DATARATE));
      if (k && c.get(IVideoCompressor.KEYFRAME_INTERVAL) != null)
         d_key.setValue(c.get(IVideoCompressor.KEYFRAME_INTERVAL));
   }

   /** Selects the encoder (one of the list, matched by description when not the same object). */
   public void load(IVideoCompressor c) {
      if (c == null)
         return;
      for (IVideoCompressor x : d_combo.getItems())
         if (x == c || String.valueOf(x.get(IVideoCompressor.DESCRIPTION)).equals(c.get(IVideoCompressor.DESCRIPTION)))
            d_combo.setSelectedItem(x);
      sync();
      if (c.isSupported(IVideoCompressor.QUALITY) && c.get(IVideoCompressor.QUALITY) != null)
         d_quality.setValue(c.get(IVideoCompressor.QUALITY));
      if (c.isSupported(IVideoCompressor.DATARATE) && c.get(IVideoCompressor.DATARATE) != null)
         d_rate.setValue(c.get(IVideoCompressor.DATARATE));
      if (c.isSupported(IVideoCompressor.KEYFRAME_INTERVAL) && c.get(IVideoCompressor.KEYFRAME_INTERVAL) != null)
         d_key.setValue(c.get(IVideoCompressor.KEYFRAME_INTERVAL));
   }

   /** The chosen encoder, with the entered settings. */
   public IVideoCompressor save() {
      final IVideoCompressor c = selected();
      if (c == null || !d_showSettings)
         return c;
      if (c.isSupported(IVideoCompressor.QUALITY) && d_quality.getValue() != null)
         c.set(IVideoCompressor.QUALITY, d_quality.getValue());
      if (c.isSupported(IVideoCompressor.DATARATE) && d_rate.getValue() != null)
         c.set(IVideoCompressor.DATARATE, d_rate.getValue());
      if (c.isSupported(IVideoCompressor.KEYFRAME_INTERVAL) && d_key.getValue() != null)
         c.set(IVideoCompressor.KEYFRAME_INTERVAL, d_key.getValue());
      return c;
   }
}

/*
 * Edits screenshot settings in a panel that the dialog wraps and passes load and save to: a
 * quality preset combo, a width and height pair, a level-of-detail checkbox and a
 * view-when-finished checkbox. Choosing a preset copies its size into the width and height fields
 * and hides them. Only CUSTOM shows them, along with a button that copies the current window size
 * in. load reads SIZE, LOD and VIEW_WHEN_FINISHED from a property set and selects the preset whose
 * size matches, and save writes the three values back from the widgets.
 */
package results.nativebuffered.gui;

import static results.Intl.intl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public class ScreenshotDlg extends guiDialog {
   private static final long serialVersionUID = 2096817224532083511L;

   /**
    * Holds all widgets and state; the dialog only places it in its content pane and forwards load
    * and save to it.
    */
   private final ScreenshotPnl d_pnl;

   public ScreenshotDlg(Window parent, String title, Supplier<Dimension> windowSizeProvider) {
      super(parent, title, 9);
      d_pnl = new ScreenshotPnl(windowSizeProvider);
      getDialogPane().setLayout(new BorderLayout());
      getDialogPane().add(d_pnl, BorderLayout.CENTER);
   }

   public void load(IPropertySet props) {
      d_pnl.load(props);
   }

   public void save(IPropertySet props) {
      d_pnl.save(props);
   }

   public static class ScreenshotPnl extends guiPanel {
      private static final long serialVersionUID = 5722107417432008536L;

      /**
       * Defaults to the HD_1080 size, 1920x1080, so a property set without SIZE loads with that
       * preset selected.
       */
      public static final TypedProp<Dimension> SIZE = TypedProps.newProp(1017850,
                                                                         Dimension.class,
                                                                         Quality.HD_1080.size);
      public static final TypedProp<Boolean> LOD = TypedProps.newProp(4401551, false);
      public static final TypedProp<Boolean> VIEW_WHEN_FINISHED =
         TypedProps.newProp(10060794, true);

      private final guiComboBox<Quality> d_qualityCombo =
         new guiComboBox<>(Quality.values());
      private final ValueField<Integer> d_widthFld;
      private final ValueField<Integer> d_heightFld;
      private final guiCheckBox d_lodCB;
      private final guiCheckBox d_watchCB;

      public ScreenshotPnl(Supplier<Dimension> windowSizeProvider) {
         d_qualityCombo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = -498276895895443835L;

            @Override
            public Component getListCellRendererComponent(JList<?> list,
                                                          Object val,
                                                          int idx,
                                                          boolean isSelected,
                                                          boolean haveFocus) {
               super.getListCellRendererComponent(list, val, idx, isSelected, haveFocus);
               // Shows the description instead of the enum name, for example "HD 1080 (1920x1080)"
               // for HD_1080, or just "Custom".
               setText(((Quality)val).description);
               return this;
            }
         });

         d_widthFld = format(ValueFields.intFld(IntVR.above(0, false)));
         d_heightFld = format(ValueFields.intFld(IntVR.above(0, false)));

         final JButton resizeBtn = new JButton(intl("Use window size"));
         // Copies the supplier's size into the fields; saving then stores it, and a later load of,
         // say, 1600x900 matches no preset and selects CUSTOM.
         resizeBtn.addActionListener(ev -> {
            final Dimension size = windowSizeProvider.get();
            d_widthFld.setValue(size.width);
            d_heightFld.setValue(size.height);
         });

         // Only the SELECTED half of a selection change is handled, so one switch resyncs once
         // rather than again on the DESELECTED event.
         d_qualityCombo.addItemListener(ev -> { if (ev.getStateChange() == ItemEvent.SELECTED) {syncQuality();} } );
         d_lodCB = new guiCheckBox(intl("Enabled Level of Detail"));
         d_watchCB = new guiCheckBox(intl("View screenshot when finished"));

         final GridBagHelper h = new GridBagHelper(this);
         h.addRow(intl("Quality:"), d_qualityCombo, 0);
         // Groups the size row under the name "quality" so syncQuality can show or hide it as one
         // unit.
         h.beginGroup("quality");
            h.addRow(intl("Video Size:"), d_widthFld, "x", d_heightFld, intl("pixels"), resizeBtn);
         h.endGroup();
         h.addRow(d_lodCB, 0);
         h.addRow(d_watchCB, 0);
         h.finalizeRows();

         // Applies the initial combo selection to the fields and to the group visibility.
         sync();
      }

      private static <T> ValueField<T> format(ValueField<T> f) {
         f.setColumns(6);
         return f;
      }

      private void sync() {
         syncQuality();
      }

      private void syncQuality() {
         final Quality selectedQuality = (Quality)d_qualityCombo.getSelectedItem();
         final boolean custom = selectedQuality == Quality.CUSTOM;
         // Width and height are editable only for CUSTOM; for a preset they are overwritten with
         // its size, which is never null there.
         setGroupVisible("quality", custom);
         if (!custom) {
            d_widthFld.setValue(selectedQuality.size.width);
            d_heightFld.setValue(selectedQuality.size.height);
         }
         // Showing or hiding the size row changes the preferred size, so the window is packed
         // again; before the panel sits in a window this does nothing.
         repack();
      }

      private void repack() {
         final Window wnd = SwingUtilities.getWindowAncestor(this);
         if (wnd != null) {
            wnd.pack();
         }
      }

      public void load(IPropertySet ps) {
         final Dimension curSize = ps.get(SIZE);
         d_widthFld.setValue(curSize.width);
         d_heightFld.setValue(curSize.height);
         d_lodCB.setSelected(ps.get(LOD));
         d_watchCB.setSelected(ps.get(VIEW_WHEN_FINISHED));
         // Fields are filled first, then the matching preset is chosen, and selecting a preset
         // writes the same size back. sync still runs, because setSelectedItem fires no SELECTED
         // event when that item is already selected.
         d_qualityCombo.setSelectedItem(Quality.get(curSize.width, curSize.height));
         sync();
      }

      public void save(IPropertySet ps) {
         // Writes the field values whatever the preset, so a preset's size and a custom size are
         // stored the same way.
         ps.setIfNotDefault(SIZE, new Dimension(d_widthFld.getValue(), d_heightFld.getValue()));
         ps.setIfNotDefault(LOD, d_lodCB.isSelected());
         ps.setIfNotDefault(VIEW_WHEN_FINISHED, d_watchCB.isSelected());
      }

      enum Quality {
         UHD_4k(intl("4k UHD"), 3840, 2160),
         HD_1080(intl("HD 1080"), 1920, 1080),
         HD_720(intl("HD 720"), 1280, 720),
         SD_480(intl("SD 480"), 640, 480),
         CUSTOM(intl("Custom"));

         public final String description;
         public final Dimension size;

         Quality(String desc, int width, int height) {
            description = String.format("%s (%dx%d)", desc, width, height);
            size = new Dimension(width, height);
         }

         Quality(String desc) {
            description = desc;
            size = null;
         }

         /**
          * Returns the first preset with exactly this width and height, or CUSTOM: 1280x720 gives
          * HD_720, and 1280x721 gives CUSTOM.
          */
         public static Quality get(int width, int height) {
            for (final Quality quality : values()) {
               // CUSTOM has no fixed size
               if (quality.size != null && quality.size.width == width && quality.size.height == height) {
                  return quality;
               }
            }
            return CUSTOM;
         }
      }
   }
}

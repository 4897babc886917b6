// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * A dialog that moves objects between the model (left) and a library file (right). A subclass
 * reads and writes libraries and builds the library panel ({@link #addLibPanel()}); this class
 * lays out the lists and the buttons and calls the subclass for each action.
 */
public abstract class ALibraryDlg<T> extends guiDialog {
   private static final long serialVersionUID = 1L;

   /** Renders a list cell through {@link ALibraryDlg#decorateCells}. */
   public class ManagerRenderer extends DefaultListCellRenderer {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                    boolean cellHasFocus) {
         super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         if (value != null)
            decorateCells(this, list, value, index, isSelected, cellHasFocus);
         return this;
      }
   }

   protected final JList<T> d_modelObjs = new JList<>();
   protected final JList<T> d_libObjs = new JList<>();
   protected final JScrollPane d_modelSP = new JScrollPane(d_modelObjs);
   protected final JScrollPane d_libSP = new JScrollPane(d_libObjs);
   protected final JLabel d_modelLbl = new JLabel("Model:");
   protected final JLabel d_libLbl = new JLabel("Library:");
   protected final JButton d_newLibBtn = new JButton("New Library");
   protected final JButton d_chooseLibBtn = new JButton("Open Library...");
   protected final JButton d_saveLibBtn = new JButton("Save Library...");
   protected final JButton d_deleteLibObjBtn = new JButton("Delete");
   protected final JButton d_deleteModObjBtn = new JButton("Delete");
   protected final JButton d_toLibBtn = new JButton(">>");
   protected final JButton d_fromLibBtn = new JButton("<<");
   /** The panel of the library side, made by {@link #addLibPanel()}. */
   protected guiPanel d_libPanel;
   /** Whether the library has changes not saved to its file. */
   protected boolean d_libUnsaved = false;

   protected ALibraryDlg(JFrame owner, String title) {
      super(owner, title, CLOSE);
      final ManagerRenderer r = new ManagerRenderer();
      d_modelObjs.setCellRenderer(r);
      d_libObjs.setCellRenderer(r);
      d_modelSP.setPreferredSize(new Dimension(220, 300));
      d_libSP.setPreferredSize(new Dimension(220, 300));

      d_newLibBtn.addActionListener(e -> {
         createLibrary();
         updateActions();
      });
      d_chooseLibBtn.addActionListener(e -> {
         if (loadLibraryModel())
            loadLibraryUI();
         updateActions();
      });
      d_saveLibBtn.addActionListener(e -> {
         saveLibrary();
         updateActions();
      });
      d_deleteLibObjBtn.addActionListener(e -> {
         deleteLibObjs();
         updateActions();
      });
      d_deleteModObjBtn.addActionListener(e -> {
         deleteModObjs();
         updateActions();
      });
      d_toLibBtn.addActionListener(e -> {
         saveToLibrary();
         updateActions();
      });
      d_fromLibBtn.addActionListener(e -> {
         loadFromLibrary();
         updateActions();
      });
      d_modelObjs.addListSelectionListener(e -> updateActions());
      d_libObjs.addListSelectionListener(e -> updateActions());

      final guiPanel model = new guiPanel(new GridBagLayout());
      final GridBagConstraints g = new GridBagConstraints();
      g.gridx = 0;
      g.fill = GridBagConstraints.HORIZONTAL;
      g.weightx = 1;
      g.insets = new Insets(0, 12, 6, 12);
      model.add(d_modelLbl, g);
      g.fill = GridBagConstraints.BOTH;
      g.weighty = 1;
      model.add(d_modelSP, g);
      g.fill = GridBagConstraints.HORIZONTAL;
      g.weighty = 0;
      model.add(d_deleteModObjBtn, g);

      final guiPanel arrows = new guiPanel(new GridLayout(2, 1, 0, 6));
      arrows.add(d_toLibBtn);
      arrows.add(d_fromLibBtn);
      final guiPanel mid = new guiPanel(new GridBagLayout());
      mid.add(arrows);

      addLibPanel();
      final guiPanel pane = getDialogPane();
      pane.setLayout(new BorderLayout());
      pane.add(model, BorderLayout.WEST);
      pane.add(mid, BorderLayout.CENTER);
      if (d_libPanel != null)
         pane.add(d_libPanel, BorderLayout.EAST);
      setResizable(true);
      updateActions();
   }

   /** Builds {@link #d_libPanel} from the library controls. */
   protected abstract void addLibPanel();

   /** Sets the text and look of a list cell. */
   protected abstract void decorateCells(ManagerRenderer renderer, JList objs, Object value, int indx, boolean isSelected,
                                         boolean cellHasFocus);

   /** Starts a new, empty library. */
   public abstract void createLibrary();

   /** Asks for a library file and reads it; false when nothing was read. */
   protected abstract boolean loadLibraryModel();

   /** Shows the library read. */
   protected abstract void loadLibraryUI();

   /** Writes the library to a file; false when not saved. */
   public abstract boolean saveLibrary();

   /** Copies the selected model objects into the library. */
   protected abstract void saveToLibrary();

   /** Copies the selected library objects into the model. */
   protected abstract void loadFromLibrary();

   protected abstract void deleteModObjs();

   protected abstract void deleteLibObjs();

   /** Enables the buttons that apply to the selections. */
   protected void updateActions() {
      d_toLibBtn.setEnabled(!d_modelObjs.isSelectionEmpty());
      d_fromLibBtn.setEnabled(!d_libObjs.isSelectionEmpty());
      d_deleteModObjBtn.setEnabled(!d_modelObjs.isSelectionEmpty());
      d_deleteLibObjBtn.setEnabled(!d_libObjs.isSelectionEmpty());
      d_saveLibBtn.setEnabled(d_libObjs.getModel().getSize() > 0 || d_libUnsaved);
   }

   /**
    * Offers to save a library with unsaved changes. False when the user cancels (or saving
    * failed), so the caller stops.
    */
   protected boolean checkSaveNewLib() {
      if (!d_libUnsaved)
         return true;
      final int r = JOptionPane.showConfirmDialog(this, "The library has unsaved changes. Save them?", getTitle(),
                                                  JOptionPane.YES_NO_CANCEL_OPTION);
      if (r == JOptionPane.YES_OPTION)
         return saveLibrary();
      if (r == JOptionPane.NO_OPTION) {
         d_libUnsaved = false;
         return true;
      }
      return false;
   }

   /** The objects of a list, in order. */
   protected List<T> getItems(JList<T> list) {
      final List<T> l = new ArrayList<>();
      for (int i = 0; i < list.getModel().getSize(); i++)
         l.add(list.getModel().getElementAt(i));
      return l;
   }
}

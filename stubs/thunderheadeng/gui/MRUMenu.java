// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import thunderheadeng.io.MRUFileList;

/**
 * A menu of the most recently used files; choosing one hands it to a handler.
 */
public class MRUMenu extends JMenu {
   private static final long serialVersionUID = 1L;

   /** Opens a chosen file; returns whether it was handled. */
   public interface IHandler {
      boolean open(int index, String filename);
   }

   private final MRUFileList d_list;
   private final IHandler d_handler;
   private int d_numItems = 10;

   public MRUMenu(String title, MRUFileList list, IHandler handler) {
      super(title);
      d_list = list;
      d_handler = handler;
      rebuild();
   }

   /** Moves a file to the top of the list. */
   public void usedFile(String filename) {
      d_list.add(filename);
      rebuild();
   }

   public void removeFile(String filename) {
      d_list.remove(filename);
      rebuild();
   }

   /** How many files the menu shows. */
   public int getNumMenuItems() {
      return d_numItems;
   }

   public void setNumMenuItems(int n) {
      d_numItems = Math.max(0, n);
      rebuild();
   }

   private void rebuild() {
      removeAll();
      final int n = Math.min(d_numItems, d_list.size());
      for (int i = 0; i < n; i++) {
         final String fn = d_list.get(i);
         final int index = i;
         final JMenuItem item = new JMenuItem((i + 1) + " " + new File(fn).getName());
         if (i < 9)
            item.setMnemonic('1' + i);
         item.setToolTipText(fn);
         item.addActionListener(e -> d_handler.open(index, fn));
         add(item);
      }
      setEnabled(n > 0);
   }
}

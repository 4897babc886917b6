// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.colorscheme;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A menu with one radio item per colour scheme of a {@link ColorMgr}; choosing one makes it
 * current.
 */
public class ColorMgrMenu extends JMenu {
   private static final long serialVersionUID = 1L;

   private final ColorMgr d_mgr;

   public ColorMgrMenu(String title, ColorMgr mgr) {
      super(title);
      d_mgr = mgr;
      rebuild();
      addMenuListener(new MenuListener() {
         @Override
         public void menuSelected(MenuEvent e) {
            rebuild();
         }

         @Override
         public void menuDeselected(MenuEvent e) {
         }

         @Override
         public void menuCanceled(MenuEvent e) {
         }
      });
   }

   private void rebuild() {
      removeAll();
      final ButtonGroup g = new ButtonGroup();
      for (ColorScheme s : d_mgr.getSchemes()) {
         final JRadioButtonMenuItem item = new JRadioButtonMenuItem(s.getName(), s == d_mgr.getCurrentColorScheme());
         item.addActionListener(e -> d_mgr.setCurrentColorScheme(s));
         g.add(item);
         add(item);
      }
   }
}

// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A menu of the installed look-and-feels; choosing one applies it to every window and keeps the
 * choice as the application's "Theme" preference.
 */
public class ThemeChooserMenu extends JMenu {
   private static final long serialVersionUID = 1L;

   public static final String PREF_THEME = "Theme";

   public ThemeChooserMenu(String title) {
      super(title);
      final ButtonGroup g = new ButtonGroup();
      final String current = UIManager.getLookAndFeel() == null ? "" : UIManager.getLookAndFeel().getClass().getName();
      for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
         final JRadioButtonMenuItem item = new JRadioButtonMenuItem(info.getName(), info.getClassName().equals(current));
         item.addActionListener(e -> apply(info.getClassName()));
         g.add(item);
         add(item);
      }
   }

   private void apply(String className) {
      try {
         UIManager.setLookAndFeel(className);
      } catch (Exception e) {
         java.awt.Toolkit.getDefaultToolkit().beep();
         return;
      }
      for (Window w : Window.getWindows()) {
         SwingUtilities.updateComponentTreeUI(w);
      }
      final Application app = Application.getApp();
      if (app != null)
         app.setPreference(PREF_THEME, className);
   }
}

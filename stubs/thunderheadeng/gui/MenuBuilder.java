// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.border.EmptyBorder;

/**
 * Collects menu entries (actions, selectable actions as check items, groups of mutually
 * exclusive actions as radio items, labels and separators) and builds a menu of them.
 */
public class MenuBuilder {
   private final List<Consumer<JMenu>> d_entries = new ArrayList<>();

   public MenuBuilder() {
   }

   /** A selectable action becomes a check item, any other action a plain item. */
   public void add(Action a) {
      if (a instanceof SelectableAction) {
         final SelectableAction s = (SelectableAction)a;
         d_entries.add(m -> {
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(s);
            item.addItemListener(s);
            m.add(item);
         });
      } else {
         d_entries.add(m -> m.add(a));
      }
   }

   /** A label (e.g. a group heading). */
   public void add(String label) {
      d_entries.add(m -> {
         final JLabel l = new JLabel(label);
         l.setBorder(new EmptyBorder(2, 8, 2, 8));
         m.add(l);
      });
   }

   /** Radio items of which one is selected at a time. */
   public void addMutuallyExclusive(SelectableAction[] actions) {
      d_entries.add(m -> {
         final ButtonGroup g = new ButtonGroup();
         for (SelectableAction a : actions) {
            final JRadioButtonMenuItem item = new JRadioButtonMenuItem(a);
            item.addItemListener(a);
            g.add(item);
            m.add(item);
         }
      });
   }

   public void addSeparator() {
      d_entries.add(JMenu::addSeparator);
   }

   public JMenu buildMenu(String title) {
      final JMenu m = new JMenu(title);
      for (Consumer<JMenu> e : d_entries)
         e.accept(m);
      return m;
   }
}

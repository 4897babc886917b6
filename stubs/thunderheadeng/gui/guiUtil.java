// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.FocusManager;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/**
 * Static Swing helpers: labels, HTML text, icons, error and confirm dialogs, button groups and
 * links, listener stripping, wait cursors and keyboard shortcut display.
 */
public class guiUtil {
   protected guiUtil() {
   }

   /** Filters applied to loaded icons. */
   public enum ImageFilter {
      NORMAL, DISABLED, SELECTED
   }

   /** Turns colours into the greyed colours of a disabled control. */
   public static final RGBImageFilter DISABLED_FILTER = new GrayFilter(true, 50);

   /** Renders an {@link Action} by its name and icon. */
   public static class ActionCellRenderer extends DefaultListCellRenderer {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                    boolean cellHasFocus) {
         super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         if (value instanceof Action) {
            final Action a = (Action)value;
            setText((String)a.getValue(Action.NAME));
            setIcon((Icon)a.getValue(Action.SMALL_ICON));
            setEnabled(a.isEnabled());
         }
         return this;
      }
   }

   //{{{ TEXT
   /** Escapes the characters that HTML gives a meaning to. */
   public static String escapeHTML(String s) {
      if (s == null)
         return "";
      final StringBuilder b = new StringBuilder(s.length() + 16);
      for (char c : s.toCharArray()) {
         switch (c) {
         case '<':
            b.append("&lt;");
            break;
         case '>':
            b.append("&gt;");
            break;
         case '&':
            b.append("&amp;");
            break;
         case '"':
            b.append("&quot;");
            break;
         default:
            b.append(c);
         }
      }
      return b.toString();
   }

   /**
    * Makes a text into HTML for a label or tooltip: escaped, with line breaks kept. A text that
    * already starts with {@code <html>} is returned as it is; null or empty stays so.
    */
   public static String encodeToHtmlLabel(String s) {
      if (s == null || s.isEmpty())
         return s;
      if (s.regionMatches(true, 0, "<html>", 0, 6))
         return s;
      return "<html>" + escapeHTML(s).replace("\n", "<br>") + "</html>";
   }

   /** A label text and its tooltip, both made into HTML. */
   public static Pair<String, String> encodeToHtmlLabel(String label, String tooltip) {
      return new Pair<>(encodeToHtmlLabel(label), encodeToHtmlLabel(tooltip));
   }

   /** Shortens a text with "..." so that it fits a width in pixels. */
   public static String shorten(String s, int maxWidth, FontMetrics fm) {
      if (s == null || fm == null || fm.stringWidth(s) <= maxWidth)
         return s;
      final String dots = "...";
      int n = s.length();
      while (n > 0 && fm.stringWidth(s.substring(0, n) + dots) > maxWidth)
         n--;
      return s.substring(0, n) + dots;
   }

   /** The message of an error and of its causes, one per line, after a description. */
   public static String formatError(String msg, Throwable t) {
      final StringBuilder b = new StringBuilder(msg == null ? "" : msg);
      for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
         final String m = c.getLocalizedMessage();
         b.append('\n').append(m != null && !m.isEmpty() ? m : c.getClass().getSimpleName());
      }
      return b.toString();
   }
   //}}}

   //{{{ LABELS
   /** A label with a tooltip (none when the description is empty). */
   public static guiLabel lbl(String name, String description) {
      final guiLabel l = new guiLabel(name);
      if (description != null && !description.isEmpty())
         l.setToolTipText(encodeToHtmlLabel(description));
      return l;
   }

   /** The label of a property editor: the name with a colon, the description as tooltip. */
   public static guiLabel lblProp(String name, String description) {
      return lbl(name != null && name.endsWith(":") ? name : name + ":", description);
   }

   /** A label whose text may span lines (shown as HTML), with a tooltip. */
   public static guiLabel lblHtml(String text, String description) {
      final guiLabel l = new guiLabel(encodeToHtmlLabel(text));
      if (description != null && !description.isEmpty())
         l.setToolTipText(encodeToHtmlLabel(description));
      return l;
   }

   /** A read-only HTML text whose links call the listener when clicked. */
   public static JEditorPane getHtmlLabel(String html, HyperlinkListener listener) {
      final JEditorPane p = new JEditorPane("text/html", html);
      p.setEditable(false);
      p.setOpaque(false);
      p.setBorder(null);
      p.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
      p.setFont(UIManager.getFont("Label.font"));
      if (listener != null)
         p.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
               listener.hyperlinkUpdate(e);
         });
      return p;
   }
   //}}}

   //{{{ DIALOGS
   private static Component owner(Object parent) {
      if (parent instanceof Component)
         return (Component)parent;
      if (parent instanceof Application)
         return ((Application)parent).getActiveFrame();
      return null;
   }

   /** Shows an error with the messages of its causes. */
   public static void showError(Component parent, String title, String msg, Throwable t) {
      final Runnable r = () -> JOptionPane.showMessageDialog(parent, formatError(msg, t), title, JOptionPane.ERROR_MESSAGE);
      if (SwingUtilities.isEventDispatchThread())
         r.run();
      else
         SwingUtilities.invokeLater(r);
   }

   /** Shows an error over the application's active frame. */
   public static void showError(Application app, String title, String msg, Throwable t) {
      showError(owner(app), title, msg, t);
   }

   /** Asks a question; the given option is the default button. Returns the option chosen. */
   public static int showConfirmDialog(Component parent, Object msg, String title, int optionType, int defaultOption) {
      final String[] labels;
      final int[] values;
      switch (optionType) {
      case JOptionPane.YES_NO_OPTION:
         labels = new String[] { UIManager.getString("OptionPane.yesButtonText"), UIManager.getString("OptionPane.noButtonText") };
         values = new int[] { JOptionPane.YES_OPTION, JOptionPane.NO_OPTION };
         break;
      case JOptionPane.OK_CANCEL_OPTION:
         labels = new String[] { UIManager.getString("OptionPane.okButtonText"), UIManager.getString("OptionPane.cancelButtonText") };
         values = new int[] { JOptionPane.OK_OPTION, JOptionPane.CANCEL_OPTION };
         break;
      default:
         labels = new String[] { UIManager.getString("OptionPane.yesButtonText"), UIManager.getString("OptionPane.noButtonText"),
                                 UIManager.getString("OptionPane.cancelButtonText") };
         values = new int[] { JOptionPane.YES_OPTION, JOptionPane.NO_OPTION, JOptionPane.CANCEL_OPTION };
         break;
      }
      Object initial = labels[0];
      for (int i = 0; i < values.length; i++)
         if (values[i] == defaultOption)
            initial = labels[i];
      final int r = JOptionPane.showOptionDialog(parent, msg, title, optionType, JOptionPane.QUESTION_MESSAGE, null, labels, initial);
      return r < 0 ? JOptionPane.CLOSED_OPTION : values[r];
   }

   /** Shows an HTML message whose links call the listener. */
   public static void showHTMLMessageDialog(Component parent, String title, String html, HyperlinkListener listener) {
      final JEditorPane p = getHtmlLabel(html.regionMatches(true, 0, "<html>", 0, 6) ? html : "<html>" + html + "</html>", listener);
      JOptionPane.showMessageDialog(parent, p, title, JOptionPane.INFORMATION_MESSAGE);
   }

   /** The window holding a component (the component itself when it is one). */
   public static Window getWindow(Component c) {
      if (c == null)
         return null;
      return c instanceof Window ? (Window)c : SwingUtilities.getWindowAncestor(c);
   }
   //}}}

   //{{{ ICONS
   /** Loads an image from the class path (or a file); null when there is none. */
   public static ImageIcon loadIcon(String path) {
      if (path == null)
         return null;
      URL url = ClassLoader.getSystemResource(path);
      if (url == null)
         url = guiUtil.class.getClassLoader().getResource(path);
      if (url != null)
         return new ImageIcon(url);
      final File f = new File(path);
      return f.exists() ? new ImageIcon(f.getAbsolutePath()) : null;
   }

   /** Loads an image scaled to a height in pixels (size &lt;= 0 keeps its size). */
   public static ImageIcon loadIcon(String path, int size) {
      final ImageIcon icon = loadIcon(path);
      if (icon == null || size <= 0 || icon.getIconHeight() == size || icon.getIconHeight() <= 0)
         return icon;
      final int w = Math.max(1, icon.getIconWidth() * size / icon.getIconHeight());
      return new ImageIcon(icon.getImage().getScaledInstance(w, size, Image.SCALE_SMOOTH));
   }

   /** Loads one of the library's own icons. */
   public static ImageIcon loadTeciIcon(String name) {
      final ImageIcon icon = loadIcon("thunderheadeng/icons/" + name);
      return icon != null ? icon : loadIcon(name);
   }

   /** Makes a cursor from an image on the class path; the default cursor when it is missing. */
   public static Cursor createCursor(String name, String path, int hotX, int hotY) {
      final ImageIcon icon = loadIcon(path);
      if (icon == null)
         return Cursor.getDefaultCursor();
      return Toolkit.getDefaultToolkit().createCustomCursor(icon.getImage(), new Point(hotX, hotY), name);
   }

   /** An icon of an image source drawn with a filter. */
   private static Icon filtered(Icon src, ImageFilter filter, int w, int h) {
      final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      final Graphics g = img.getGraphics();
      if (src != null) {
         if (src instanceof ImageIcon && (src.getIconWidth() != w || src.getIconHeight() != h))
            g.drawImage(((ImageIcon)src).getImage(), 0, 0, w, h, null);
         else
            src.paintIcon(null, g, 0, 0);
      }
      g.dispose();
      Image out = img;
      if (filter == ImageFilter.DISABLED)
         out = GrayFilter.createDisabledImage(img);
      return new ImageIcon(out);
   }

   /**
    * Icons of an object (an {@link Icon}, an {@link Image}, or a supplier of either), one per
    * filter. The result is returned at once and also handed to the callback on the event thread.
    */
   public static Icon[] getIconsAsync(Consumer<Icon[]> callback, Object src, int w, int h, int flags, ImageFilter[] filters) {
      Object o = src;
      if (o instanceof Supplier)
         o = ((Supplier<?>)o).get();
      Icon base = null;
      if (o instanceof Icon)
         base = (Icon)o;
      else if (o instanceof Image)
         base = new ImageIcon((Image)o);
      final Icon[] out = new Icon[filters.length];
      for (int i = 0; i < filters.length; i++)
         out[i] = filtered(base, filters[i], w, h);
      if (callback != null)
         SwingUtilities.invokeLater(() -> callback.accept(out));
      return out;
   }

   /** A tool bar button showing the media icon at the path (normal, rollover and pressed). */
   public static JButton newMediaBtn(String tooltip, String path, ActionListener action) {
      final JButton b = new JButton();
      b.setToolTipText(tooltip);
      b.setFocusable(false);
      setMediaIcons(b, path);
      if (action != null)
         b.addActionListener(action);
      return b;
   }

   /** Sets the icons of a media button from "path.png", with greyed icons when disabled. */
   public static void setMediaIcons(AbstractButton b, String path) {
      final String file = path.contains(".") ? path : path + ".png";
      final ImageIcon icon = loadTeciIcon(file);
      b.setIcon(icon);
      if (icon != null)
         b.setDisabledIcon(new ImageIcon(GrayFilter.createDisabledImage(icon.getImage())));
   }
   //}}}

   //{{{ BUTTONS AND LINKS
   /** Puts buttons into one group, so only one of them is selected. */
   public static ButtonGroup group(AbstractButton... buttons) {
      return new guiButtonGroup(buttons);
   }

   /** Adds an item listener to every button of a group. */
   public static void addItemListener(ButtonGroup group, ItemListener l) {
      for (Enumeration<AbstractButton> e = group.getElements(); e.hasMoreElements();)
         e.nextElement().addItemListener(l);
   }

   /** Enables the components only while the button is selected. */
   public static void link(AbstractButton ctrl, Component... comps) {
      LinkStatus.link2(ctrl, true, comps);
   }

   /** Enables the components only while the button's selection equals the flag. */
   public static void link(AbstractButton ctrl, boolean whenSelected, Component... comps) {
      LinkStatus.link2(ctrl, whenSelected, comps);
   }

   /** Enables the components of a group only while the button is selected. */
   public static void link(AbstractButton ctrl, ComponentGroup2 group) {
      if (group != null)
         LinkStatus.link2(ctrl, true, group.getComponents().toArray(new Component[0]));
   }

   /** A tool bar toggle button for a selectable action; it follows and sets the action's state. */
   public static JToggleButton createToolbarToggleButton(SelectableAction action) {
      final JToggleButton b = new JToggleButton(action);
      if (action.getValue(Action.SMALL_ICON) != null) {
         b.setText("");
         if (b.getToolTipText() == null)
            b.setToolTipText((String)action.getValue(Action.NAME));
      }
      b.setFocusable(false);
      b.addItemListener(action);
      return b;
   }

   /** Adds mutually exclusive toggle buttons for the actions to a tool bar. */
   public static void addMEToolbarItems(JToolBar tb, SelectableAction... actions) {
      final ButtonGroup g = new ButtonGroup();
      for (SelectableAction a : actions) {
         final JToggleButton b = createToolbarToggleButton(a);
         tb.add(b);
         g.add(b);
      }
   }

   /** Adds a check box item for the action to a menu. */
   public static void addSelectableMenuItem(javax.swing.JMenu menu, SelectableAction action) {
      final javax.swing.JCheckBoxMenuItem item = new javax.swing.JCheckBoxMenuItem(action);
      item.addItemListener(action);
      menu.add(item);
   }

   /** Adds mutually exclusive radio items for the actions to a menu. */
   public static void addMEMenuItems(javax.swing.JMenu menu, SelectableAction... actions) {
      final ButtonGroup g = new ButtonGroup();
      for (SelectableAction a : actions) {
         final javax.swing.JRadioButtonMenuItem item = new javax.swing.JRadioButtonMenuItem(a);
         item.addItemListener(a);
         menu.add(item);
         g.add(item);
      }
   }
   //}}}

   /**
    * A combo box of items, each shown by a label and a tooltip (the pair's first and second);
    * null shows as empty.
    */
   @SafeVarargs
   public static <T> guiComboBox<T> newCombo(Function<T, Pair<String, String>> display, T... items) {
      return newCombo(display, java.util.Arrays.asList(items));
   }

   /**
    * A combo box of items, each shown by a label and a tooltip (the pair's first and second);
    * null shows as empty.
    */
   public static <T> guiComboBox<T> newCombo(Function<T, Pair<String, String>> display, Collection<T> items) {
      final guiComboBox<T> cb = new guiComboBox<>(items);
      cb.setRenderer(new DefaultListCellRenderer() {
         private static final long serialVersionUID = 1L;

         @SuppressWarnings("unchecked")
         @Override
         public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                       boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            final Pair<String, String> p = display.apply((T)value);
            setText(p == null || p.v1 == null ? " " : p.v1);
            setToolTipText(p == null ? null : p.v2);
            return this;
         }
      });
      return cb;
   }

   /** Adds mutually exclusive radio items for the actions to a menu. */
   public static void addMEMenuItems(javax.swing.JMenu menu, Collection<? extends SelectableAction> actions) {
      addMEMenuItems(menu, actions.toArray(new SelectableAction[0]));
   }

   //{{{ LISTENERS
   /**
    * Takes listeners off through the given accessors and returns what puts them back.
    */
   public static <L> IListenerStripper stripListeners(Consumer<L> adder, Supplier<L[]> getter, Consumer<L> remover) {
      final L[] ls = getter.get();
      for (L l : ls)
         remover.accept(l);
      return () -> {
         for (L l : ls)
            adder.accept(l);
      };
   }

   /**
    * Takes the listeners that report user edits off a control: action, item and change
    * listeners of buttons and combo boxes, value listeners of formatted fields, and property
    * listeners of other components.
    */
   public static IListenerStripper stripListeners(Component c) {
      final List<IListenerStripper> all = new ArrayList<>();
      if (c instanceof AbstractButton) {
         final AbstractButton b = (AbstractButton)c;
         all.add(stripListeners(b::addActionListener, b::getActionListeners, b::removeActionListener));
         all.add(stripListeners(b::addItemListener, b::getItemListeners, b::removeItemListener));
         all.add(stripListeners(b::addChangeListener, b::getChangeListeners, b::removeChangeListener));
      } else if (c instanceof JComboBox) {
         final JComboBox<?> b = (JComboBox<?>)c;
         all.add(stripListeners(b::addActionListener, b::getActionListeners, b::removeActionListener));
         all.add(stripListeners(b::addItemListener, b::getItemListeners, b::removeItemListener));
      } else if (c instanceof guiFormattedFld) {
         final guiFormattedFld<?> f = (guiFormattedFld<?>)c;
         all.add(stripListeners(f::addValueCommitListener, f::getValueCommitListeners, f::removeValueCommitListener));
         all.add(stripListeners(f::addValueChangeListener, f::getValueChangeListeners, f::removeValueChangeListener));
         all.add(stripListeners(f::addActionListener, f::getActionListeners, f::removeActionListener));
      } else if (c instanceof JComponent) {
         final JComponent j = (JComponent)c;
         final java.beans.PropertyChangeListener[] ls = j.getPropertyChangeListeners();
         for (java.beans.PropertyChangeListener l : ls)
            j.removePropertyChangeListener(l);
         all.add(() -> {
            for (java.beans.PropertyChangeListener l : ls)
               j.addPropertyChangeListener(l);
         });
         if (c instanceof Container)
            for (Component child : ((Container)c).getComponents())
               if (child instanceof AbstractButton || child instanceof JComboBox || child instanceof guiFormattedFld)
                  all.add(stripListeners(child));
      }
      return () -> {
         for (IListenerStripper s : all)
            s.restore();
      };
   }
   //}}}

   //{{{ WAIT CURSOR
   private static final Map<Window, WaitCursorMgr> s_waitMgrs = new WeakHashMap<>();

   /** The wait cursor manager of the window holding a component; null without a window. */
   public static synchronized WaitCursorMgr getWaitMgr(Component c) {
      final Window w = getWindow(c);
      if (w == null)
         return null;
      return s_waitMgrs.computeIfAbsent(w, WaitCursorMgr::new);
   }
   //}}}

   //{{{ PREFERENCES
   /** Whether a preference should be loaded from the set: always when overriding, else when the set has it. */
   public static <T> boolean canLoadPref(IPropertySet set, boolean override, IPropertySet.Prop<T> prop) {
      return set != null && (override || set.isDefined(prop));
   }

   /** Selects the stored value of a preference in a combo box (or check box), when it can be loaded. */
   public static <T> void loadPref(IPropertySet set, boolean override, Component comp, IPropertySet.Prop<T> prop) {
      if (!canLoadPref(set, override, prop))
         return;
      final T v = set.get(prop);
      if (comp instanceof JComboBox)
         ((JComboBox<?>)comp).setSelectedItem(v);
      else if (comp instanceof AbstractButton && v instanceof Boolean)
         ((AbstractButton)comp).setSelected((Boolean)v);
      else if (comp instanceof guiFormattedFld)
         ((guiFormattedFld<?>)comp).setValue(v);
      else if (comp instanceof JTextComponent)
         ((JTextComponent)comp).setText(v == null ? "" : v.toString());
   }
   //}}}

   //{{{ KEYBOARD
   /** Adds the key of a shortcut to the tooltip of a tool bar button ("Name (Ctrl+N)"). */
   public static void keyboardShortcutUpdate(JComponent c, KeyStroke ks, String name) {
      if (c == null)
         return;
      final String key = ks == null ? null : keyText(ks);
      c.setToolTipText(key == null || key.isEmpty() ? name : name + " (" + key + ")");
   }

   /** Adds the key of a shortcut to the tooltip of a tool's button. */
   public static void keyboardShortcutUpdate(AbstractButton btn, KeyStroke ks, thunderheadeng.gui.tool.Tool tool) {
      if (btn == null)
         return;
      final Action a = btn.getAction();
      String name = a == null ? null : (String)a.getValue(Action.SHORT_DESCRIPTION);
      if (name == null && a != null)
         name = (String)a.getValue(Action.NAME);
      if (name == null)
         name = String.valueOf(tool);
      keyboardShortcutUpdate((JComponent)btn, ks, name);
   }

   /** Adds the key of a shortcut to the tooltips of the buttons of a tool bar named so. */
   public static void keyboardShortcutUpdate(JToolBar bar, KeyStroke ks, String name) {
      for (Component c : bar.getComponents()) {
         if (c instanceof AbstractButton) {
            final AbstractButton b = (AbstractButton)c;
            final Action a = b.getAction();
            final String n = a != null ? (String)a.getValue(Action.NAME) : b.getName();
            if (name != null && name.equals(n))
               keyboardShortcutUpdate(b, ks, name);
         }
      }
   }

   /** The text of a key stroke, e.g. "Ctrl+Shift+N". */
   public static String keyText(KeyStroke ks) {
      final String mods = KeyEvent.getModifiersExText(ks.getModifiers());
      final String key = ks.getKeyCode() != KeyEvent.VK_UNDEFINED ? KeyEvent.getKeyText(ks.getKeyCode())
                                                                   : String.valueOf(ks.getKeyChar());
      return mods.isEmpty() ? key : mods + "+" + key;
   }

   /**
    * Whether a shortcut needs guarding: a key without Ctrl, Alt or Meta could also be typing
    * into a text field.
    */
   public static boolean keyboardShortcutWrapperNeeded(KeyStroke ks) {
      if (ks == null)
         return false;
      final int m = ks.getModifiers();
      return (m & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK | KeyEvent.META_DOWN_MASK
            | KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK | KeyEvent.META_MASK)) == 0;
   }

   /** Whether such a shortcut is blocked now: the focus is in an editable text component. */
   public static boolean keyboardShortcutWrapperShouldBlock(KeyboardFocusManager fm) {
      final Component f = fm == null ? null : fm.getFocusOwner();
      return f instanceof JTextComponent && ((JTextComponent)f).isEditable() && f.isEnabled();
   }

   /** Same as {@link #keyboardShortcutWrapperShouldBlock(KeyboardFocusManager)}. */
   public static boolean keyboardShortcutWrapperShouldBlock(FocusManager fm) {
      return keyboardShortcutWrapperShouldBlock((KeyboardFocusManager)fm);
   }
   //}}}
}

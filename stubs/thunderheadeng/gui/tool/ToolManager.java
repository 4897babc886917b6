// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.tool;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import thunderheadeng.gui.SelectableAction;

/**
 * Keeps the tools of a view, each with an action and a tool bar toggle button, and the current
 * tool. The last tool made current that is not modal (the selection tool of a view) is the
 * default, taken again when a modal tool ends.
 */
public class ToolManager {
   /** Selects a tool; selected while its tool is current. */
   public class ToolAction extends SelectableAction {
      private static final long serialVersionUID = 1L;

      private final Tool d_tool;

      ToolAction(Tool tool, String name, String tooltip, Icon icon) {
         super(name, false, icon);
         d_tool = tool;
         putValue(Action.SHORT_DESCRIPTION, tooltip);
      }

      public Tool getTool() {
         return d_tool;
      }

      /** Sets the key that selects the tool. */
      public void addAccelerator(KeyStroke ks) {
         putValue(Action.ACCELERATOR_KEY, ks);
      }

      @Override
      protected void stateChanged() {
         if (isSelected() && d_current != d_tool)
            setCurrentTool(d_tool);
         else if (!isSelected() && d_current == d_tool && !d_switching)
            putValue(Action.SELECTED_KEY, Boolean.TRUE);   // the current tool stays selected
      }
   }

   /** What the manager keeps for one tool. */
   public static class ToolProps {
      public final Tool tool;
      public final ToolAction action;
      public final AbstractButton toolbarBtn;
      /** Whether ending the tool returns to the default tool. */
      public final boolean modal;
      /** Data the application attached to the tool. */
      public final Object meta;

      ToolProps(Tool tool, ToolAction action, AbstractButton toolbarBtn, boolean modal, Object meta) {
         this.tool = tool;
         this.action = action;
         this.toolbarBtn = toolbarBtn;
         this.modal = modal;
         this.meta = meta;
      }
   }

   /** A change of the current tool. */
   public static class ToolChangeEvent {
      private final Tool d_prev;
      private final Tool d_current;

      ToolChangeEvent(Tool prev, Tool current) {
         d_prev = prev;
         d_current = current;
      }

      public Tool getPrevTool() {
         return d_prev;
      }

      public Tool getCurrentTool() {
         return d_current;
      }
   }

   private final Component d_comp;
   private final Map<Tool, ToolProps> d_tools = new LinkedHashMap<>();
   private final List<ToolManager$ToolChangeListener> d_willChange = new ArrayList<>();
   private final List<Consumer<ToolChangeEvent>> d_changed = new ArrayList<>();
   private final IDeviceManager d_devices;
   private Tool d_current = null;
   private Tool d_default = null;
   /** The tool current before a temporary switch, while the temporary tool is current. */
   private Tool d_beforeTemp = null;
   private boolean d_switching = false;

   /**
    * @param comp the component (the view) the tools work on
    */
   public ToolManager(Component comp) {
      d_comp = comp;
      d_devices = () -> d_comp;
   }

   public IDeviceManager getDevices() {
      return d_devices;
   }

   public void addTool(Tool tool, String name, String tooltip, Icon icon) {
      addTool(tool, name, tooltip, icon, false, null, null);
   }

   /**
    * Adds a tool.
    *
    * @param modal whether ending the tool returns to the default tool
    * @param meta data the application keeps with the tool ({@link ToolProps#meta})
    * @param accelerator key that selects the tool, or null
    */
   public void addTool(Tool tool, String name, String tooltip, Icon icon, boolean modal, Object meta,
                       KeyStroke accelerator) {
      final ToolAction action = new ToolAction(tool, name, tooltip, icon);
      if (accelerator != null)
         action.putValue(Action.ACCELERATOR_KEY, accelerator);
      final JToggleButton btn = new JToggleButton(action);
      if (icon != null)
         btn.setText("");
      btn.setToolTipText(tooltip);
      btn.setFocusable(false);
      btn.addItemListener(action);
      d_tools.put(tool, new ToolProps(tool, action, btn, modal, meta));
   }

   public List<Tool> getTools() {
      return Collections.unmodifiableList(new ArrayList<>(d_tools.keySet()));
   }

   public ToolProps getProps(Tool tool) {
      return d_tools.get(tool);
   }

   public ToolAction getToolAction(Tool tool) {
      final ToolProps p = d_tools.get(tool);
      return p == null ? null : p.action;
   }

   public AbstractButton getToolbarButton(Tool tool) {
      final ToolProps p = d_tools.get(tool);
      return p == null ? null : p.toolbarBtn;
   }

   public Tool getCurrentTool() {
      return d_current;
   }

   public void setCurrentTool(Tool tool) {
      setCurrentTool(tool, false);
   }

   /**
    * Makes a tool current: the listeners are told, the old tool is deactivated and the new one
    * activated.
    *
    * @param temporary whether the switch is temporary: ending the new tool makes the old one current
    *                  again
    */
   public void setCurrentTool(Tool tool, boolean temporary) {
      if (tool == d_current || d_switching)
         return;
      d_switching = true;
      try {
         final Tool old = d_current;
         for (ToolManager$ToolChangeListener l : new ArrayList<>(d_willChange))
            l.toolWillChanged(old, tool);
         if (old != null)
            old.deactivate();
         d_current = tool;
         d_beforeTemp = temporary ? old : null;
         if (d_tools.containsKey(tool) && !d_tools.get(tool).modal)
            d_default = tool;
         if (tool != null)
            tool.activate();
         for (ToolProps p : d_tools.values())
            p.action.setSelected(p.tool == tool);
         final ToolChangeEvent e = new ToolChangeEvent(old, tool);
         for (Consumer<ToolChangeEvent> l : new ArrayList<>(d_changed))
            l.accept(e);
      } finally {
         d_switching = false;
      }
   }

   /** Cancels the current tool's operation and ends it ({@link #endTool}). */
   public void cancelCurrentTool() {
      if (d_current != null)
         endTool(d_current, false);
   }

   /**
    * Ends a tool: finishes (commit) or cancels its operation; a temporary tool then gives way to
    * the tool before it, a modal tool to the default tool.
    *
    * @return true when the tool was the current one
    */
   public boolean endTool(Tool tool, boolean commit) {
      if (tool == null || tool != d_current)
         return false;
      if (commit)
         tool.finish();
      else
         tool.cancel();
      final ToolProps p = d_tools.get(tool);
      final Tool back = d_beforeTemp != null ? d_beforeTemp : p != null && p.modal ? d_default : null;
      if (back != null && back != tool)
         setCurrentTool(back);
      return true;
   }

   /** Told just before the current tool changes. */
   public void addToolChangeListener(ToolManager$ToolChangeListener l) {
      d_willChange.add(l);
   }

   /** Told after the current tool changed. */
   public void addToolChangeListener(Consumer<ToolChangeEvent> l) {
      d_changed.add(l);
   }

   public void removeToolChangeListener(ToolManager$ToolChangeListener l) {
      d_willChange.remove(l);
   }

   public void removeToolChangeListener(Consumer<ToolChangeEvent> l) {
      d_changed.remove(l);
   }
}

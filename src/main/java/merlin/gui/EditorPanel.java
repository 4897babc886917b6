/*
 * Base for each settings tab: load fills the tab's controls from a SimParams, and store writes
 * them back.
 */
package merlin.gui;

import merlin.data.SimParams;

import thunderheadeng.gui.guiPanel;

abstract class EditorPanel extends guiPanel {
  private static final long serialVersionUID = 1L;

  public abstract void load(SimParams p);
  public abstract void store(SimParams p);
}

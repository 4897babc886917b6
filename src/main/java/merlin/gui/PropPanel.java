/*
 * Hosts one property editor at a time inside a scroll pane, swapping its component into a
 * BorderLayout holder. Each editor is registered once under a generated numeric name, and a null
 * editor is replaced by a blank placeholder. The reported preferred height only grows, and commit
 * and validation are forwarded to the editor currently shown.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Map;

import javax.swing.SwingUtilities;

import thunderheadeng.gui.PanPane;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * This is like a CardPanel, it shows any one of its registered PropEditors
 * at a time.
 */
public class PropPanel extends PanPane implements Validateable
{
  private static final long serialVersionUID = 1L;

  public static final int BORDER_SIZE = 3;

  private final guiPanel d_holder;

  private final Map<IPropEditor, String> d_panelNames;

  private IPropEditor d_editor;

  private Dimension d_maxPreferredSize;
  
  private final IPropEditor d_nullEditor;

  public PropPanel()
  {
    setBorder(null);
    
    d_holder = new guiPanel(new BorderLayout());
    d_panelNames = new LinkedIdentityHashMap<IPropEditor, String>();
    d_nullEditor = new NullEditor();
    
    setViewportView(d_holder);
  }
  
  /**
   * Null is registered as the placeholder editor, and registering an editor a second time does
   * nothing.
   */
  public void addEditor(IPropEditor editor)
  {
    if (editor == null)
      editor = d_nullEditor;
    
    // an editor can only be added once.
    if (d_panelNames.containsKey(editor))
      return;
    
    // generate a unique name
    int ix = 0;
    // Picks the smallest non-negative integer name not yet used; for example, with "0" and "1"
    // taken, the name is "2".
    String panelName = Integer.toString(ix);
    while (findEditor(panelName) != null)
    {
      ix++;
      panelName = Integer.toString(ix);
    }
      
    d_panelNames.put(editor, panelName);
  }
  
  private IPropEditor findEditor(String name)
  {
    for (Map.Entry<IPropEditor, String> e : d_panelNames.entrySet())
    {
      if (e.getValue().equals(name))
        return e.getKey();
    }
    
    return null;
  }

  @Override
  public Dimension getPreferredSize()
  {
    // Keeps the first width measured and the largest height seen; for example, 300x100 followed by
    // 250x150 reports 300x150.
    Dimension pref = super.getPreferredSize();
    
    if (d_maxPreferredSize == null)
      d_maxPreferredSize = pref;
    else if (pref.height > d_maxPreferredSize.height)
      d_maxPreferredSize = new Dimension(d_maxPreferredSize.width, pref.height);

    return d_maxPreferredSize;
  }
  
  /**
   * Attached to the shown editor's component while it is displayed; its resize handler is empty.
   */
  private final ComponentListener d_scrollListener = new ComponentAdapter()
  {
    @Override
    public void componentResized(ComponentEvent e)
    {
    }
  };
  
  /**
   * Show the given editor, registering it first if needed.
   */
  public void setEditor(IPropEditor editor)
  {
    if (editor == null)
      editor = d_nullEditor;
    
    // Showing the editor that is already current does nothing.
    if (d_editor != editor)
    {
      String panelName = d_panelNames.get(editor);
      if (panelName == null)
      {
        addEditor(editor);
        panelName = d_panelNames.get(editor);
      }
      
      // The old component and its listener are removed before the new ones are added, so the
      // holder contains only one editor.
      if (d_editor != null)
      {
        d_holder.remove(d_editor.getComponent());
        d_editor.getComponent().removeComponentListener(d_scrollListener);
      }

      if (editor != null)
      {
        d_holder.add(editor.getComponent());
        editor.getComponent().addComponentListener(d_scrollListener);
        scroll(ScrollDir.LEFT);
      }

      d_holder.revalidate();
      d_holder.repaint();

      d_editor = editor;

      // Refreshes the look and feel of the newly shown component tree.
      if (d_editor != null)
        SwingUtilities.updateComponentTreeUI(d_editor.getComponent());
    }
  }
  
  /**
   * Returns the editor currently shown.
   */
  public IPropEditor getEditor()
  {
    return d_editor;
  }
  
  public void commit()
  {
    IPropEditor p = getEditor();
    if (p == null)
      return;

    p.commit();
  }

  @Override
  public boolean validateData(boolean commit, boolean report)
  {
    IPropEditor p = getEditor();
    if (p == null)
      return true;

    return p.validateData(commit, report);
  }
  
  /**
   * Blank placeholder shown for a null editor; its activate and commit do nothing.
   */
  static class NullEditor extends guiPanel implements IPropEditor
  {
    private static final long serialVersionUID = 1L;
    
    @Override
    public void activate()
    {
    }

    @Override
    public void commit()
    {
    }
    
    @Override
    public Component getComponent()
    {
      return this;
    }
  }
}

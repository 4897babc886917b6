/*
 * Base panel for selection editor sections that passes each lifecycle call on to every registered
 * property connection and keeps the bound element collection. Subclasses register connections with
 * addConnection in their constructors. bind hands the selection to each connection in turn, and
 * update and commit forward the same way in registration order. release unbinds each connection
 * and resets the stored collection to empty.
 */
package merlin.mv.gui;

import java.awt.Container;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import merlin.data.ICompElement;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;

public class SelectionEditorPanel$EditorPanel extends guiPanel implements SelectionEditorPanel$IPropConnection {
   private static final long serialVersionUID = 475979557780107511L;
   
   /**
    * Connections in the order they were added; every lifecycle call walks this list in that order.
    */
   private List<SelectionEditorPanel$IPropConnection> d_conns = new LinkedList<>();
   /**
    * Current selection, held as an empty list rather than null before bind and after release.
    */
   private Collection<ICompElement> d_objs;
   
   public SelectionEditorPanel$EditorPanel() {
      d_objs = Collections.emptyList();
   }

   @Override
   public void setVisible(boolean aFlag) {
      super.setVisible(aFlag);
      
      // Let the parent editor panel do the work.
      Container parent = getParent();
      
      // The separator toggle happens only when the direct parent is an APropEditPanel; elsewhere
      // only this panel's visibility changes.
      if (parent instanceof APropEditPanel) {
         ((APropEditPanel)parent).setPriorSeparatorVisible(this, aFlag);
      }
   }
   
   @Override
   public void update(Events events) {
      for (SelectionEditorPanel$IPropConnection conn : d_conns) {
         conn.update(events);
      }
   }

   @Override
   public void commit() {
      for (SelectionEditorPanel$IPropConnection conn : d_conns) {
         conn.commit();
      }
   }
   
   protected void addConnection(SelectionEditorPanel$IPropConnection conn) {
      d_conns.add(conn);
   }

   @Override
   public void bind(Collection<ICompElement> objs) {
      d_objs = objs;
      
      for (SelectionEditorPanel$IPropConnection conn : d_conns) {
         conn.bind(objs);
      }
   }

   @Override
   public void release() {
      for (SelectionEditorPanel$IPropConnection conn : d_conns) {
         conn.release();
      }
      
      // Reset after the connections release, so getObjects stops exposing the old selection.
      d_objs = Collections.emptyList();
   }
   
   public Collection<ICompElement> getObjects() {
      return d_objs;
   }
}

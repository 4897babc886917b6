/*
 * Obstacle version of the NavMesh region tool. The superclass collects a dragged block or clicked
 * polygon and hands the finished node to the callback here. The callback wraps the node in an
 * EgressBlockage through an op run by UIHook. Under a write lock and inside one undo step, that op
 * names the obstacle, adds it to the model's blockages and advances the name generator. Key
 * handling adds Enter to finish, and maps the application's undo and redo shortcuts onto the
 * tool's own point history.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;
import java.util.Collections;

import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.MerlinActionMap;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg$ICustomKeyUIHelper;

/**
 * Version of the NavMesh region tool that adds an obstacle on right click.
 */
public class NewBlockageTool extends NewNavMeshRegionTool<MerlinProps>
{

//
//   Constructor:
//

   public NewBlockageTool(ModelView p, MerlinData md)
   {
      super(p, md, Intl.intl("Obstacle"),
         Intl.intl("Click+drag to create an axis-aligned block obstacle or single-click multiple points to create a polygonal obstacle."),
         Intl.intl("Release to create an axis-aligned block obstacle."),
         Intl.intl("Continue left-clicking to add more points, or right-click to close the polygon and create the obstacle."),
         (props, node) ->
         {
            // create op
            MerlinOpImpl op = new MerlinOpImpl((app, data) ->
            {
               try (MerlinData.WriteLock dl = data.lockWrite())
               {
                  Undo.begin(Intl.intl("Add Obstacle"));
                      // The name is read before the add, and the generator is advanced only after
                      // it, so the next obstacle gets a new name.
                      String bName = data.blockageNameGen.getCurrentName();

                      EgressBlockage obs = new EgressBlockage(bName);
                      obs.setSearchGeom(node);

                      AddObject.add(data, data.blockages, Collections.singleton(obs));
                      data.blockageNameGen.nextName();
                  // Undo.begin and Undo.end bracket the add so it becomes a single undo entry.
                  Undo.end(data);
               }

            });

            // The op runs through UIHook under the identifier "NewBlockageTool.finish".
            UIHook.run(null, "NewBlockageTool.finish", op, 4);
         });
   }


//
//   Implementation:
//

   @Override
   public void keyPressed(KeyEvent a0)
   {
   // also handles the tool's undo/redo keystrokes
      super.keyPressed(a0);

      switch (a0.getKeyCode())
      {
         // Enter finishes the shape being drawn.
         case KeyEvent.VK_ENTER: finish(); break;
         default: break;
      }

      // Undo and redo apply to the tool's own history only when the keystroke equals the
      // configured application shortcut and the tool has a step available; the surface is then
      // repainted to show it.
      if (isToolUndoEvent(a0, this))
      {
         undo();
         repaintSurface();
      }
      if (isToolRedoEvent(a0, this))
      {
         redo();
         repaintSurface();
      }
   }

   /**
    * The undo and redo keystrokes count as consumed only when the tool has history to act on;
    * otherwise the superclass decides.
    */
   @Override
   protected boolean consumeKeyEvent(KeyEvent a0)
   {
   // also consumes the tool's undo/redo keystrokes

      return super.consumeKeyEvent(a0) || isToolUndoEvent(a0, this) || isToolRedoEvent(a0, this);
   }


   private static boolean isToolUndoEvent(KeyEvent a0, NewNavMeshRegionTool tool)
   {
      // The shortcut is looked up again on each key event, so a remapped shortcut applies at once.
      CustomKeyAcceleratorDlg$ICustomKeyUIHelper auh = new MerlinActionMap.MerlinCustomUIHelper();
      KeyStroke undoKs = auh.getKeyStrokeForID(MerlinActionMap.Shortcut.UNDO.key);

      KeyStroke pressEvt = KeyStroke.getKeyStrokeForEvent(a0);

      // With no keystroke assigned to undo, the lookup gives null and no event matches.
      return (undoKs != null) && undoKs.equals(pressEvt) && tool.isUndoAvailable();
   }

   private static boolean isToolRedoEvent(KeyEvent a0, NewNavMeshRegionTool tool)
   {
      CustomKeyAcceleratorDlg$ICustomKeyUIHelper auh = new MerlinActionMap.MerlinCustomUIHelper();
      KeyStroke redoKs = auh.getKeyStrokeForID(MerlinActionMap.Shortcut.REDO.key);

      KeyStroke pressEvt = KeyStroke.getKeyStrokeForEvent(a0);

      return (redoKs != null) && redoKs.equals(pressEvt) && tool.isRedoAvailable();
   }

}

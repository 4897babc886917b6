/*
 * Undoable operation that applies a list of per-scenario property changes to one element: an
 * unsupported value clears that scenario's override, and any other value sets it. perform returns
 * an operation holding the prior values, so performing that operation restores them.
 */
package merlin.data.scenario;

import java.util.List;

import merlin.actions.Undo.UndoOp;
import merlin.data.ICompElement;

import thunderheadeng.util.Property;

record ApplyScenarioOverrides(ICompElement obj, List<ScenarioChange> scenarioChanges) implements UndoOp
{
   @Override
   public UndoOp perform()
   {
      // The prior values are read before anything is applied, so the reverse list holds the old
      // values and not the new ones.
      List<ScenarioChange> reverse = scenarioChanges.stream().map(e ->
      {
         Property<?> prop = e.scenario().getObjValue(obj, e.prop());
         return(new ScenarioChange(e.scenario(), e.prop(), prop));
      }).toList();
      
      for (ScenarioChange c: scenarioChanges)
      {
         if (!c.val().isSupported())
         {
            c.scenario().clearObjValue(obj, c.prop());
         }
         else
         {
            c.scenario().setObjValue(obj, c.prop(), c.val().get());
         }
      }
      
      var o = new ApplyScenarioOverrides(obj, reverse);
      return(o);
   }
   
   @Override
   public boolean isMajor() { return(true); }
}

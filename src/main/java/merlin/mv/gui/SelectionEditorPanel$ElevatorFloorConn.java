/*
 * Combo connection for an elevator floor property. Before loading, it narrows the combo to floors
 * every elevator in the selection can serve and gives companion components the combo's preferred
 * width. A plain floor connection commits by setting the property directly. A discharge connection
 * first finds the locally defined elevators that use a DistModel timing model and, if any do, asks
 * whether to replace that model. Yes opens a timing dialog, and cancelling at either step puts the
 * combo back to the current value. The floor change and any new model then go into one undo step.
 */
package merlin.mv.gui;

import common.data.IElevatorTimingModel;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.CreateElevator;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.gui.MerlinComboBox;
import merlin.gui.NewElevatorDlg;
import merlin.gui.guiUtil;

import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.IdentityHashSet;

/**
 * Restricts the selectable floors to only include serviced floors.<br>
 */
class SelectionEditorPanel$ElevatorFloorConn extends SelectionEditorPanel$ComboPropConn<Floor> {
   /**
    * Selects the discharge path in setProp; set once at construction.
    */
   private final boolean isDischargeConn;
   /**
    * Components given the combo's preferred width in initFromProp; may be empty.
    */
   private Component[] sameWidthComps;
   
   public SelectionEditorPanel$ElevatorFloorConn(CompElementActions.IObjectProp<ICompElement,Floor> prop, guiComboBox<Floor> comp,
                            boolean isDischarge, Component... widthComps) {
      super(prop, comp);
      isDischargeConn = isDischarge;
      sameWidthComps = widthComps;
   }
   
   @Override
   public void initFromProp(Object txtName, Collection<? extends ICompElement> objs, guiComboBox<Floor> combo) {
      // Stays null when the selection holds no elevators; otherwise it becomes the intersection of
      // all servable floor sets, compared by identity. Example: one elevator serving floors A, B,
      // C and another serving B, C, D leave B and C.
      IdentityHashSet availFloors = null;
      
      for (Elevator e : SelectionEditorPanel.getElevators(objs)) {
         Collection floors = e.getServableFloors();
         
         if (availFloors == null) {
            availFloors = new IdentityHashSet(floors);
         } else {
            availFloors.retainAll(floors);
         }
      }
      
      // Listeners are stripped while the filter is swapped, so the combo's own listeners do not
      // react to the change, and then put back.
      IListenerStripper strip = guiUtil.stripListeners(combo);
      ((MerlinComboBox)combo).setFilter(new SelectionEditorPanel$ElevatorFloorConn$1(this, availFloors));
      strip.restore();
      
      // Read after the filter is set; each companion keeps its own height and takes this width.
      int maxWidth = combo.getPreferredSize().width;
      for (Component c : sameWidthComps) {
         Dimension prefSize = c.getPreferredSize();
         c.setPreferredSize(new Dimension(maxWidth, prefSize.height));
      }
      
      // Base loading runs last, against the already filtered combo.
      super.initFromProp(txtName, objs, combo);
   }

   @Override
   public void setProp(Object txtName, Collection<? extends ICompElement> objs, guiComboBox<Floor> comp) {
      // No selection means nothing to write, so the property is left as is.
      if (comp.getSelectedIndex() < 0) {
         return;
      }
      
      if (!isDischargeConn) {
         super.setProp(txtName, objs, comp);
         return;
      }
      
      MerlinData data = MerlinApp.getApp().getData();
      
      final String TITLE = Intl.intl("Set Discharge Floor");
      final String MESSAGE = Intl.intl("%d selected elevators use a legacy timing model that might report incorrect<br>floor pickup/discharge times if the discharge floor is changed. Would you like<br>to update the timing models to work with any discharge floor?");
      final String BTN = Intl.intl("Update Floor Timing Model?");
      
      // Only elevators that define the timing model locally and hold a DistModel count here; their
      // number fills the %d in the message.
      List<? extends ICompElement> elevs = CompElementActions.flattenToLocallyDefined(Elevator.PROP_TIMING_MODEL, objs)
                                               .stream()
                                               .filter(c -> c.getProperty(Elevator.PROP_TIMING_MODEL) instanceof IElevatorTimingModel.DistModel)
                                               .collect(Collectors.toList());
      
      IElevatorTimingModel newModel = null;
      
      if (!elevs.isEmpty()) {
         try {
            // The <html> prefix lets Swing render the <br> breaks in the message; BTN is used as
            // the dialog title.
            int ret = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(), "<html>" + String.format(MESSAGE, elevs.size()), BTN, JOptionPane.YES_NO_CANCEL_OPTION);
            
            if (ret == JOptionPane.YES_OPTION) {
               guiDialog dlg = new guiDialog(MerlinApp.getApp().getActiveFrame(), Intl.intl("Elevator Timing"), 9);
               
               NewElevatorDlg.TimingPnl etPnl = new NewElevatorDlg.TimingPnl(objs);
               dlg.getDialogPane().add(etPnl);
               
               etPnl.load(CreateElevator.getLastTimingModel());
               
               // A doModal result of 1 takes the panel's model; any other result is treated as
               // cancel.
               if (dlg.doModal() == 1) {
                  newModel = etPnl.save();
               } else {
                  throw new CancellationException();
               }
            } else if (ret != JOptionPane.NO_OPTION) {
               throw new CancellationException();
            }
         } catch (CancellationException ex) {
            // Reloads the combo from the unchanged property, so it no longer shows the rejected
            // floor.
            initFromProp(txtName, objs, comp);
            return;
         }
      }
      
      Undo.begin(TITLE);
      
      // On this path the name passed in must itself be the property action, since it is cast and
      // used to set the selected floor.
      CompElementActions.IObjectProp dischargeProp = (CompElementActions.IObjectProp)txtName;
      dischargeProp.set(data, objs, comp.getSelectedItem());
      
      if (newModel != null) {
         CompElementActions.DefProp<IElevatorTimingModel> modelProp = new CompElementActions.DefProp<>(Elevator.PROP_TIMING_MODEL);
         // The new model goes only to the elevators counted above, not to the whole selection.
         modelProp.set(data, elevs, newModel);
      }
      
      // Reloads inside the undo block, so the combo shows the written floor and a fresh floor
      // filter.
      initFromProp(txtName, objs, comp);
      
      Undo.end(data);
   }
}

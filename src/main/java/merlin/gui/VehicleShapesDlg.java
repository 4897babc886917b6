/*
 * Builds a manager dialog for vehicle shapes. The constructor creates an editor panel and an array
 * of four actions: new, rename, delete and override. init passes the model, the parent manager,
 * that editor and the actions to the superclass, then selects a given shape. The new action's
 * callback opens another instance of this dialog modally and initializes it with the parent and
 * selection it receives. Action enablement is refreshed after construction and again after init.
 */
package merlin.gui;

import java.util.function.Function;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.NewObject;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;

/**
 * Vehicle Shapes dialog.
 *
 */
public class VehicleShapesDlg extends ManagerDlg<VehicleShape, ManagerDlg$IManager<VehicleShape>> {
  /**
   * Implementation required for this value.
   */
  private static final long serialVersionUID = -4469014429891811236L;

  // Action indices
  private static final int s_newActionIx = 0;
  private static final int s_renameActionIx = 1;
  private static final int s_deleteActionIx = 2;
  private static final int s_overridesActionIx = 3;
 /**
  * Panel that edits the selected shape; it is handed to the superclass in init.
  */
 private final IEditor<VehicleShape> d_editor;
  private ManagerDlg$IManager<VehicleShape> d_mgr;

 /**
  * Constructor.
  *@param parent             parent frame.
  *@param md                 MERLIN Data class.
  *@param unitSystem         Unit system.
  */
 public VehicleShapesDlg(JFrame parent, MerlinData md, UnitSystem unitSystem) {
  super(parent, Intl.intl("Edit Vehicle Shapes"),VehicleShape.class);
  d_editor = new VehicleShapesPanel(md);
  String newName = Intl.intl("New Vehicle Shape");

  // The order here fixes the index constants above: new at 0, rename 1, delete 2, override 3;
  // reordering the array without them breaks updateActions.
  d_actions = new Action[] {    // init the actions for this dialog
      newAction(new NewActionListener<>(new NewObject<>(VehicleShape.class,
          m -> m.vehicleShapes,
          m -> m.vehicleShapeNameGen,
          NewDlg::new,
          (parent2,sel)->{
            // Built from the running application's data and unit system, not from this dialog's
            // constructor arguments.
            VehicleShapesDlg cfgMgr = new VehicleShapesDlg(MerlinApp.getApp().getMainFrame(),MerlinApp.getApp().getData(),MerlinApp.getApp().getUnitSystem());
            cfgMgr.init(MerlinApp.getApp().getData(),parent2, sel);
            cfgMgr.doModal();
          },
          newName,
          VehicleShape.PROP_NAME,
          VehicleShapeComp.class,
          m->new VehicleShape(),
          (data, source)->source.clone(),
          true
          ))),
      new ManagerDlg.RenameAction(this, VehicleShape.PROP_NAME, newName,
          (Function<MerlinData, Composite>) m -> m.vehicleShapes),
      new ManagerDlg$DeleteAction(this),
      d_overrideAction};

  updateActions();
 }

 public void init(MerlinData model, ManagerDlg$IManager<VehicleShape> parent, VehicleShape selObj) {
  // remember the previous manager
  d_mgr = parent;
  // initialize this dialog and set the initial selection 
  super.init(model, d_mgr, d_editor, d_actions);
  // Refreshes enablement again once the superclass has the model and actions.
  updateActions();
  // select the given shape, if any
  if(selObj != null) {
    // A null selection skips this step and leaves the list selection as the superclass set it.
    getList().select(selObj);
  }
 }

 /**
  * Update state of actions.
  */
 @Override
 public void updateActions() {
   updateActionEnabled(s_newActionIx, shouldEnableNew());
   updateActionEnabled(s_renameActionIx, shouldEnableRename());
   updateActionEnabled(s_deleteActionIx, shouldEnableDelete());
   updateActionEnabled(s_overridesActionIx, shouldEnableOverride());
 }


}

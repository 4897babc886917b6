/*
 * Combo connection for the attractor location mode that keeps the fixed-location property in line
 * with the chosen mode. setProp wraps the whole change in one undo group. Choosing FIXED_LOCATION
 * records the fixed-location values of the elements that define it and gives any element without a
 * point a default Point3d. Any other mode clears the fixed location. Then the mode itself is set
 * and the controls are reloaded.
 */
package merlin.mv.gui;

import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.CreateAttractor;

import thunderheadeng.gui.guiComboBox;

class SelectionEditorPanel$CreateAttractorSect$1 extends SelectionEditorPanel$ComboPropConn<CreateAttractor.LocationMode>
{
	private final CompElementActions.IObjectProp<ICompElement, Point3d> d_fixedLocationProp =
		new CompElementActions.DefProp<Point3d>(CreateAttractor.PROP_FIXED_LOCATION);

	SelectionEditorPanel$CreateAttractorSect$1(SelectionEditorPanel$CreateAttractorSect sect,
			CompElementActions.IObjectProp prop, guiComboBox control) {
		super(prop, control);
	}

	@Override
	public void setProp(Object prop, Collection<? extends ICompElement> objs,
			guiComboBox<CreateAttractor.LocationMode> srcCombo)
	{
		// When a non-editable combo has no item chosen, nothing is written and nothing is recorded
		// for undo.
		if(!srcCombo.isEditable() && srcCombo.getSelectedIndex() < 0) {
			return;
		} else {
			@SuppressWarnings("unchecked")
			final CompElementActions.IObjectProp<ICompElement, CreateAttractor.LocationMode> procProp =
				(CompElementActions.IObjectProp<ICompElement, CreateAttractor.LocationMode>)prop;
			
			Undo.begin(Intl.intl("Set Property"));
			MerlinData senario = MerlinApp.getApp().getData();
			if(srcCombo.getSelectedItem() == CreateAttractor.LocationMode.FIXED_LOCATION) {
				// location special handling...
				@SuppressWarnings("unchecked")
				List<ICompElement> objsWithPoint = (List<ICompElement>)
					CompElementActions.flattenToLocallyDefined(CreateAttractor.PROP_FIXED_LOCATION, objs);
				// Restore entries are taken before the default points are filled in, so undo
				// brings back the earlier missing values.
				Undo.insertUndoEntry_propRestore(senario, objsWithPoint, d_fixedLocationProp);
				for(ICompElement obj : objsWithPoint) {
					Object setPt = obj.getProperty(CreateAttractor.PROP_FIXED_LOCATION);
					// Existing points are kept, and only missing ones become new Point3d(), which
					// is the origin.
					if(setPt == null)
						obj.setProperty(CreateAttractor.PROP_FIXED_LOCATION, new Point3d());
				}
			} else {
				// clear the fixed location when not in fixed location mode
				d_fixedLocationProp.set(senario, objs, null);
			}
			procProp.set(senario, objs, (CreateAttractor.LocationMode)srcCombo.getSelectedItem());
			
			Undo.end(MerlinApp.getApp().getData());
			// update all controls since the value may have changed
			initFromProp(prop, objs, srcCombo);
		}// end else
	}
}// end prop conn

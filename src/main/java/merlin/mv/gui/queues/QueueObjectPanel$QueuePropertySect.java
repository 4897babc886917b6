/*
 * Builds a one-row editor for a queue's occupant-profile restriction, with the same chooser,
 * filter editor and popup set-up as the path section. The SetChooser offers every profile in
 * data.profiles; each call of the supplier wraps that chooser in a new ObjsFilterEditor, and the
 * popup shows the chosen filter by its format(30) text. The row is labelled by lblOverride for the
 * same property.
 */
package merlin.mv.gui.queues;

import java.util.function.Supplier;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.gui.SetChooser;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.value.PopupValEditor;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.mv.gui.SelectionEditorPanel$EditorPanel;
import merlin.mv.gui.SelectionEditorPanel$ValEditorConn;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.util.Predicates;

class QueueObjectPanel$QueuePropertySect extends SelectionEditorPanel$EditorPanel
{

    private static final long serialVersionUID = 1L;
    
    @SuppressWarnings("unchecked")
	public QueueObjectPanel$QueuePropertySect( MerlinData data )
    {
		// SetChooser + PopupValEditor param = complex filter             
		// FILTER EDITOR FOR QUEUE WHITELIST
		final SetChooser<OccProfile> sections = new SetChooser<>(data, QueueObject.RESTRICTED_PROFILES.getDisplayName(), Intl.intl( "none" ), 0, data.profiles, OccProfile.class, Predicates.alwaysTrue() );
		Supplier<ObjsFilterEditor<OccProfile>> supplyQueueQualificationEditor =()-> new ObjsFilterEditor<OccProfile>(
                new ObjsFilterEditorComponents<>(null, OccProfile.class, sections ) );
		final PopupValEditor<ObjsFilter> queueQualificationEditor = new PopupValEditor<ObjsFilter>(PopupValEditor.Mode.HTML,
		ObjsFilter.class, Intl.intl( "Allow Occupants with Profiles" ),
				(Supplier) supplyQueueQualificationEditor, v -> v.format( 30 ) );
		// The popup is bound to QueueObject.RESTRICTED_PROFILES through a DefProp action, so edits
		// reach the selection only through this connection.
		addConnection( new SelectionEditorPanel$ValEditorConn<>( new CompElementActions.DefProp( QueueObject.RESTRICTED_PROFILES ), queueQualificationEditor ) );

    
		GridBagHelper gbh = new GridBagHelper( this );
		gbh.rowSpace = 1;
		gbh.addRow( new Object[] { SelectionEditorPanel.lblOverride( this, QueueObject.RESTRICTED_PROFILES ), queueQualificationEditor } );
        
    }

}

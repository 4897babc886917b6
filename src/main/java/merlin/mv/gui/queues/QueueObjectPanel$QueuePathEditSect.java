/*
 * Builds the editor for queue paths: a spacing value, a follow-path check box and an
 * occupant-profile filter, each tied to a property through a connection added to the panel. The
 * section keeps no state of its own, so after construction all binding and updating goes through
 * the registered connections. Rows are laid out in that order, each headed by an override label or
 * an override check box.
 */
package merlin.mv.gui.queues;

import java.util.function.Supplier;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.gui.SetChooser;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.gui.value.PopupValEditor;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.mv.gui.SelectionEditorPanel$BoolPropConnection;
import merlin.mv.gui.SelectionEditorPanel$CurveConn;
import merlin.mv.gui.SelectionEditorPanel$EditorPanel;
import merlin.mv.gui.SelectionEditorPanel$ValEditorConn;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.util.Predicates;

/**
 * Editor panel for a QueuePath
 */
class QueueObjectPanel$QueuePathEditSect extends SelectionEditorPanel$EditorPanel
{
	private static final long serialVersionUID = -322309099661378044L;
	
	public QueueObjectPanel$QueuePathEditSect( MerlinData data )
	{	
		CompactDistributedValPnl spacingField = new CompactDistributedValPnl( QueuePath.CUSTOM_SPACING.getNameWithColon(), 0 );
		// The curve connection ties the distributed-value panel to QueuePath.CUSTOM_SPACING for
		// the bound objects.
		addConnection( new SelectionEditorPanel$CurveConn<>( QueuePath.CUSTOM_SPACING, spacingField ) );
		
		// simple check-box override
		guiUtil.ScenarioComp<guiMultiStateCheckBox> followPathChkBox =
				SelectionEditorPanel.checkBoxOverride( this, QueuePath.FOLLOW_PATH, false );
		// The check box comes from checkBoxOverride, and its edits go through a DefProp action for
		// FOLLOW_PATH.
		addConnection( new SelectionEditorPanel$BoolPropConnection( new CompElementActions.DefProp( QueuePath.FOLLOW_PATH ), followPathChkBox.comp ) );

		// SetChooser + PopupValEditor param = complex filter             
		// FILTER EDITOR FOR QUEUE WHITELIST
		final SetChooser<OccProfile> sections = new SetChooser<>(data, QueueObject.RESTRICTED_PROFILES.getDisplayName(), Intl.intl( "none" ), 0, data.profiles, OccProfile.class, Predicates.alwaysTrue() );
		// The chooser lists every entry of data.profiles, since its predicate accepts all of them;
		// each call of this supplier builds a new ObjsFilterEditor that reuses the same chooser.
		Supplier<ObjsFilterEditor<OccProfile>> supplyQueueQualificationEditor =()-> new ObjsFilterEditor<OccProfile>(
                new ObjsFilterEditorComponents<>(null, OccProfile.class, sections ) );
		// The current filter is summarised by its format(30) text and shown in HTML mode.
		final PopupValEditor<ObjsFilter> queueQualificationEditor = new PopupValEditor<ObjsFilter>(PopupValEditor.Mode.HTML,
		ObjsFilter.class, Intl.intl( "Allow Occupants with Profiles" ),
				(Supplier) supplyQueueQualificationEditor, v -> v.format( 30 ) );
		// The filter value is read and written under the RESTRICTED_PROFILES key declared on
		// QueueObject.
		addConnection( new SelectionEditorPanel$ValEditorConn<>( new CompElementActions.DefProp( QueueObject.RESTRICTED_PROFILES ), queueQualificationEditor ) );

		GridBagHelper gbh = new GridBagHelper( this );
		gbh.rowSpace = 1;
		gbh.addRow( new Object[] { SelectionEditorPanel.lblOverride( this, QueuePath.CUSTOM_SPACING ) , spacingField } );
		gbh.addRow( new Object[] { followPathChkBox } );
		gbh.addRow( new Object[] { SelectionEditorPanel.lblOverride( this, QueueObject.RESTRICTED_PROFILES ), queueQualificationEditor } );
	}
}

/*
 * Editor section that shows the selected behavior's name, the selected action's name and the
 * scenario overrides, with arrow buttons to step between the actions of one behavior.
 * updateBinding stores the bound objects and binds each connection. It then sets editability,
 * visibility and button enablement from how many behaviors and actions are selected.
 * getActionIndex and getAction walk the behavior's IBehaviorAction members in iteration order, and
 * ChangeAction uses the two to move the selection by one position.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicArrowButton;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.property.PropertyDefs$ScenarioProps;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.ScenarioSetupEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

class SelectionEditorPanel$BehaviorSect extends SelectionEditorPanel$ABehaviorSect {
	private static final long serialVersionUID = 59958309108072690L;

	private final Component d_actionLbl;

	private final guiTextField d_behaviorFld;

	private final guiTextField d_actionFld;

	private final JButton d_leftBtn, d_rightBtn;
	
	private final SelectionEditorPanel$NamePropConnection d_behaviorConn;
	private final SelectionEditorPanel$NamePropConnection d_actionConn;

	private final Component d_overridesLbl;
	private final ScenarioSetupEditor d_overrideChooser;
	private final SelectionEditorPanel$ScenarioOverridePropConn d_overrideConn;
	/**
	 * Last bound objects. The field starts empty, and the override chooser's supplier reads it
	 * each time it runs, so the scenario properties it offers follow the latest binding.
	 */
	private Collection<ICompElement> d_allObjects = List.of();

	public SelectionEditorPanel$BehaviorSect( ScenarioRoot scenarioRoot) {
		// both text fields share a fixed preferred width
		d_behaviorFld = new guiTextField();
		// Only the width is fixed at 150; the height stays the field's natural preferred height.
		Dimension dim = new Dimension(150, d_behaviorFld.getPreferredSize().height);
		d_behaviorFld.setPreferredSize(dim);
		d_behaviorConn = new SelectionEditorPanel$NamePropConnection(d_behaviorFld);
		addConnection(d_behaviorConn);

		d_actionFld = new guiTextField();
		d_actionFld.setPreferredSize(dim);
		// The action name is shown here but not edited; whether the behavior field can be edited
		// is decided in updateBinding.
		d_actionFld.setEditable(false);
		d_actionConn = new SelectionEditorPanel$NamePropConnection(d_actionFld);
		addConnection(d_actionConn);

		d_actionLbl = SelectionEditorPanel.newCommonLabel(Intl.intl("Action:"), null);

		d_leftBtn = new BasicArrowButton(SwingConstants.WEST);
		d_rightBtn = new BasicArrowButton(SwingConstants.EAST);
		guiPanel moveActionPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
		moveActionPnl.add(d_leftBtn);
		moveActionPnl.add(d_rightBtn);

		// Each button gets its own listener, holding a step of -1 for left or +1 for right.
		d_leftBtn.addActionListener( new SelectionEditorPanel$BehaviorSect$ChangeAction(this, -1));
		d_rightBtn.addActionListener( new SelectionEditorPanel$BehaviorSect$ChangeAction(this, 1));

		d_overridesLbl = SelectionEditorPanel.newScenarioSetupLabel();
		d_overrideChooser = new ScenarioSetupEditor( 
				() -> ScenarioUtil.getSupportedScenarioProps(d_allObjects, PropertyDefs$ScenarioProps.DISPLAY));
		d_overrideChooser.setBorder(new EmptyBorder(0,6,0,6));
		d_overrideConn = new SelectionEditorPanel$ScenarioOverridePropConn( scenarioRoot, d_overrideChooser);
		addConnection(d_overrideConn);

		GridBagHelper gpb = new GridBagHelper(this);
		gpb.rowSpace = 1;

		gpb.addRow(SelectionEditorPanel.newCommonLabel(Intl.intl("Behavior:"), null), d_behaviorFld, 2);
		gpb.addRow(d_actionLbl, d_actionFld, moveActionPnl);
		gpb.addRow(d_overridesLbl, d_overrideChooser, 2);
	}

	@Override
	protected void updateBinding( Collection<ICompElement> objects) {
		super.updateBinding(objects);

		// Stored before the override connection is bound, so the chooser's supplier already sees
		// the new objects.
		d_allObjects = objects;

		d_actionConn.bind((Collection) d_actions);
		d_behaviorConn.bind((Collection) d_behaviors);
		d_overrideConn.bind(objects);

		// While any action is selected, the behavior name is read-only, and the action row appears
		// only when at least one action is selected.
		d_behaviorFld.setEditable(d_actions.isEmpty());
		d_actionFld.setVisible(!d_actions.isEmpty());
		d_actionLbl.setVisible(!d_actions.isEmpty());

		// only one behavior and one action needs to be selected to show the
		// next/prev buttons.
		boolean visible = d_behaviors.size() == 1 && getBehavior().getMembers().size() > 1 && d_actions.size() == 1;
		d_leftBtn.setVisible(visible);
		d_rightBtn.setVisible(visible);
		if (visible) {
			int index = getActionIndex();
			// If the current action is not found (-1), the buttons keep their previous enabled
			// state. Example: with three members and the action at index 2, left is enabled, and
			// right is disabled because 2 < 3 - 1 is false.
			if (index >= 0) {
				d_leftBtn.setEnabled(index > 0);
				d_rightBtn.setEnabled(index < getBehavior().getMembers().size() - 1);
			}
		}

	}

	/** returns -1 if not found */
	final int getActionIndex() {
		// Matches by identity against the selected action and counts only IBehaviorAction members,
		// so the positions line up with getAction(int).
		Iterator<IBehaviorAction> acts = getBehavior().getMembers(IBehaviorAction.class).iterator();
		int index = 0;
		while (acts.hasNext()) {
			IBehaviorAction act = acts.next();
			if (act == getAction())
				return index;
			index++;
		}
		return -1;
	}

	/**
	 * Returns the IBehaviorAction member at the given position. A negative or too-large index
	 * walks the whole list and returns null.
	 */
	final IBehaviorAction getAction( int index) {
		Iterator<IBehaviorAction> acts = getBehavior().getMembers(IBehaviorAction.class).iterator();
		int pos = 0;
		while (acts.hasNext()) {
			IBehaviorAction act = acts.next();
			if (pos == index)
				return act;
			pos++;
		}
		return null;
	}
}

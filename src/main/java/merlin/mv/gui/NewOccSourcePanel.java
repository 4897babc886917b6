/*
 * Builds the panel for creating occupant sources from a rectangle, a door or a room. Three radio
 * buttons choose which card of a CardLayout is shown. A shared listener class shows the matching
 * card, sizes the card panel to it, and records the choice as the state of the current
 * OccSourceProps. setProps keeps the props in a weak reference and then copies their state into
 * the card's controls. The door and room cards each offer a filtered combo box and a Create button
 * that adds one occupant source in an undoable write operation. Non-null props must be set before
 * a radio button fires, because the listener calls setState on props() directly.
 */
package merlin.mv.gui;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddOccupantSourceAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;
import merlin.gui.guiUtil;
import merlin.util.MerlinProps;
import merlin.util.OccSourceProps;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;

/**
 * New OccSource Panel
 * 
 * Panel for creating new occupant sources.
 * 
 *
 */
public class NewOccSourcePanel extends APropEditPanel<OccSourceProps>
{
	private static final long serialVersionUID = 6852839832673403317L;
	/** Box Panel */
	final NewRectPanel d_rectPanel; 
	/** Door Panel */
	final CompPanel<EgressDoor> d_doorPanel; 
	/** Room Panel */
	final CompPanel<IEgressOccupiable> d_roomPanel; 
	/** Box Radio Button */
	private final guiRadioButton d_boxRB; 
	/** Door Radio Button */
	private final guiRadioButton d_doorRB; 
	/** Room Radio Button */
	private final guiRadioButton d_roomRB; 
	/** Model Properties */
	private final MerlinProps.WeakRef<OccSourceProps>  d_props = new MerlinProps.WeakRef<OccSourceProps>(this);

	/**
	 * Constructor
	 * 
	 * @param data Model Data
	 */
	public NewOccSourcePanel(MerlinData data)
	{
		super(OccSourceProps.COMP_SET);
		
		d_rectPanel=new NewRectPanel(data); 
		// Both component cards use the same filter from OccSourceObj and differ only in the
		// component class listed: EgressDoor here, IEgressOccupiable below.
		d_doorPanel=new CompPanel<EgressDoor>(this,data,EgressDoor.class,OccSourceObj.occsAllowedFilter()); 
		d_roomPanel=new CompPanel<IEgressOccupiable>(this,data,IEgressOccupiable.class,OccSourceObj.occsAllowedFilter()); 
		
		guiPanel stateTypePanel = new guiPanel(); 
		GridBagHelper gbh = new GridBagHelper(stateTypePanel); 
		// The rectangle button starts selected, which matches the rectangle card being added
		// first, since CardLayout initially shows its first card.
		d_boxRB=new guiRadioButton(Intl.intl("From rectangle"),true); 
		d_doorRB=new guiRadioButton(Intl.intl("From door"),false); 
		d_roomRB=new guiRadioButton(Intl.intl("From room"),false); 
		// The listener assumes exactly one of the three buttons is selected at a time.
		guiUtil.group(new AbstractButton[]{d_boxRB,d_doorRB,d_roomRB}); 
		gbh.addRow(new Object[] {d_boxRB}); 
		gbh.addRow(new Object[] {d_doorRB}); 
		gbh.addRow(new Object[] {d_roomRB}); 
		CardLayout cl=new CardLayout(); 
		guiPanel cardPanel = new guiPanel(cl); 
		// Card names are the enum constants' strings, the same keys the listener passes to
		// CardLayout.show, so the two must stay in step.
		cardPanel.add(d_rectPanel,NewOccSourcePanelOptions.FROM_RECTANGLE.toString()); 
		cardPanel.add(d_doorPanel,NewOccSourcePanelOptions.FROM_DOOR.toString()); 
		cardPanel.add(d_roomPanel,NewOccSourcePanelOptions.FROM_ROOM.toString()); 
		// Each button gets its own listener instance, but every instance checks all three buttons,
		// so any of them handles a click on any button.
		d_boxRB.addActionListener(new NewOccSourceActionListener(this,d_boxRB,d_doorRB,d_roomRB,cl,cardPanel)); 
		d_doorRB.addActionListener(new NewOccSourceActionListener(this,d_boxRB,d_doorRB,d_roomRB,cl,cardPanel)); 
		d_roomRB.addActionListener(new NewOccSourceActionListener(this,d_boxRB,d_doorRB,d_roomRB,cl,cardPanel)); 
		
		addSection(stateTypePanel); 
		addSeparator();
		addSection(cardPanel); 
	}


	/**
	 * Set props
	 */
	@Override
	public void setProps(OccSourceProps props)
	{
		d_props.set(props); 
		// Null props are still stored, which clears the reference, but the controls are left
		// untouched.
		if (props==null) return; 
		updateFromProps(props); 
	}
	
	/**
	 * Get props
	 */
	@Override
	public OccSourceProps props()
	{
		return d_props.val(); 
	}

	@Override
	protected void updateFromProps(OccSourceProps props)
	{
		// Rectangle state hands the whole props to the rectangle panel; door and room state only
		// select props.component in that card's combo box.
		switch (props.state)
		{
		case FROM_RECTANGLE:
			d_rectPanel.setProps(props);
			break;
		case FROM_DOOR:
			d_doorPanel.compCB.setSelectedItem(props.component); 
			break;
		case FROM_ROOM:
			d_roomPanel.compCB.setSelectedItem(props.component); 
			break;
		}
	}
	
	
	/**
	 * These constants serve both as CardLayout card names and as the state value stored through
	 * setState.
	 */
	public enum NewOccSourcePanelOptions
	{
		FROM_RECTANGLE,
		FROM_DOOR,
		FROM_ROOM,
	}
	
	/**
	 * Action Listener for Radio Buttons
	 */
	class NewOccSourceActionListener implements ActionListener
	{
		final NewOccSourcePanel owner; 
		private final CardLayout cardLayout;
		private final guiPanel cardPanel;
		private final guiRadioButton boxRB,doorRB,roomRB;


		/**
		 * Create ActionListener for Source Type Radio Buttons
		 * 
		 * @param self owning panel
		 * @param boxRB rectangle radio button
		 * @param doorRB door radio button
		 * @param roomRB room radio button
		 * @param cl card layout of the card panel
		 * @param panel2 card panel
		 */
		public NewOccSourceActionListener(NewOccSourcePanel self,
				guiRadioButton boxRB, guiRadioButton doorRB, guiRadioButton roomRB,
				CardLayout cl, guiPanel panel2)
		{
			owner=self; 
			this.boxRB=boxRB; 
			this.doorRB=doorRB; 
			this.roomRB=roomRB; 
			this.cardLayout=cl; 
			this.cardPanel=panel2; 
		}

		/**
		 * Pinning the card panel's preferred size to the visible card matters because CardLayout
		 * otherwise reports the largest card's size, so the panel would not shrink to, say, the
		 * smaller door card.
		 */
		@Override
		public void actionPerformed(ActionEvent arg0)
		{
			if (boxRB.isSelected())
			{
				cardLayout.show(cardPanel,NewOccSourcePanelOptions.FROM_RECTANGLE.toString()); 
				cardPanel.setPreferredSize(owner.d_rectPanel.getPreferredSize() ); 
				owner.props().setState(NewOccSourcePanelOptions.FROM_RECTANGLE); 
			}
			else if (doorRB.isSelected())
			{
				cardLayout.show(cardPanel,NewOccSourcePanelOptions.FROM_DOOR.toString()); 
				cardPanel.setPreferredSize(owner.d_doorPanel.getPreferredSize() ); 
				owner.props().setState(NewOccSourcePanelOptions.FROM_DOOR); 
			}
			else
			{
				// The assertion runs only when assertions are enabled; otherwise any state not
				// matched above is treated as the room choice.
				assert roomRB.isSelected(); 
				cardLayout.show(cardPanel,NewOccSourcePanelOptions.FROM_ROOM.toString()); 
				cardPanel.setPreferredSize(owner.d_roomPanel.getPreferredSize() ); 
				owner.props().setState(NewOccSourcePanelOptions.FROM_ROOM); 
			}
		}
	} 


	/**
	 * Generic panel for creating sources from comp type. 
	 *
	 * @param <T> Component type
	 */
	class CompPanel<T extends IEgressComp> extends guiPanel
	{
		private static final long serialVersionUID = 1418367488414789391L;
		/**
		 * Package-private so updateFromProps can set its selected item.
		 */
		MerlinComboBox<T>  compCB; 
		final NewOccSourcePanel owner; 
		
		/**
		 * Panel contains a combo box with the component selection, and a button to create. 
		 * 
		 * @param self owning panel
		 * @param data model data
		 * @param util component class
		 * @param filter component filter
		 */
		public CompPanel(NewOccSourcePanel self, MerlinData data, Class util, Predicate filter)
		{
			super();
			this.owner=self; 
			compCB=new MerlinComboBox<T>(data, util, filter);
			Dimension dim=compCB.getPreferredSize(); 
			// Only the width is fixed, at 100 pixels, so long component names do not widen the
			// panel; the natural height is kept.
			dim.width=100; 
			compCB.setPreferredSize(dim); 
			JButton createButton=new JButton(Intl.intl("Create")); 
			dim=createButton.getPreferredSize(); 
			dim.height-=4; 
			createButton.setPreferredSize(dim); 
			createButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The selection is read at click time and captured for the operation; with
					// nothing selected the click does nothing.
					final IEgressComp comp=(IEgressComp)compCB.getSelectedItem(); 
					if (comp==null) return ; 		
					UIHook.run(null, "NewOccSourcePanel.addOccSource", new AMerlinOp(){
						@Override
						public void run(MerlinApp app, MerlinData data)
						{
							INameGenerator occSourceNames=data.occSourceNameGen; 
							// The write lock spans the whole undo group and is released by
							// try-with-resources only after Undo.end has run.
							try(MerlinData.WriteLock lock = data.lockWrite()) 
							{
								// A restore-selection entry is recorded first, so undoing also
								// puts back the selection as it was before the add.
								Undo.begin(Intl.intl("New Occupants Source")); 
								Undo.insertUndoEntry_restoreSelection(data); 
								try 
								{
									// A singleton set means exactly one source is created, for the
									// chosen component, named by the model's occupant-source name
									// generator.
									AddOccupantSourceAction.addOccSources(data,occSourceNames,Collections.singleton(comp)); 
								} 
								finally 
								{
									// In a finally block so the undo group is closed even if
									// adding the source throws.
									Undo.end(data); 
								} 
							} 
						}}, 4); 
					}
			});
			GridBagHelper gbh = new GridBagHelper(this); 
			gbh.addRow(new Object[] {compCB,createButton}); 
		}
	}
	
}

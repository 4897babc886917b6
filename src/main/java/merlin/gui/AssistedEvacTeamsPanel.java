/*
 * Edits one assisted-evacuation team: its read-only name, an editable description, how clients are
 * prioritised, and three occupant lists (priority order, assistants, clients). init reads the team
 * and every scenario agent, derives assistants and clients by scanning each agent's behavior for
 * AssistOccupants and WaitForAssistance actions, and loads the list editors. commit writes the
 * description and the ordered client list back under a write lock, inside one undo step. Each list
 * editor wraps a FilteredListModel, which keeps an unfiltered master list and shows only the
 * elements that pass the active predicates. The Add command opens AddOccDlg, which reuses the
 * all-agents editor to pick occupants not already in the priority list, and edits set the shared
 * d_isModified flag.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.property.IDisplayProp;

import thunderheadeng.gui.AbstractCommand;
import thunderheadeng.gui.CmdButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Implements the editor contract: init fills the controls from a team, commit writes them back,
 * and isModified/setModified track unsaved edits across both the inner flag and the base panel.
 */
public class AssistedEvacTeamsPanel extends guiPanel implements IEditor<AssistedEvacTeam> {

	private static final long serialVersionUID = 2301484831104927628L;
	/**
	 * A list box of agents with optional Add/Remove and Move Up/Down buttons and an optional
	 * "requests assistance" filter checkbox; as an inner class its commands can set the outer
	 * panel's d_isModified and reach d_owner, d_dataObj and d_md.
	 */
	public class guiListEditor extends guiPanel {

		private static final long serialVersionUID = 2300576624701571051L;

		/**
		 * Opens the occupant picker; the picker itself appends the chosen agents to
		 * d_agentOrderList, so this command only records the modification when the dialog returns
		 * 1 (accepted).
		 */
		public class Add extends AbstractCommand {
			public Add() {
				super(Intl.intl("Add..."), "");
			}

			@Override
			public void execute() {
				super.execute();
				
				AddOccDlg dlg = new AddOccDlg(d_owner, Intl.intl("Add occupants to be assisted"), d_dataObj);

				int result = dlg.doModal();
				if( result == 1 ) {
					AssistedEvacTeamsPanel.this.d_isModified = true;
				}
			}
		}
		public class MoveRowUp extends AbstractCommand {
			private JList<?> d_list;
			private DefaultListModel<Object> d_model;
	
			public MoveRowUp( JList list, DefaultListModel model) {
				super(Intl.intl("Move Up"), "graphics/Up16.gif");
				d_list = list;
				d_model = model;
			}
	
			@Override
			public void execute() {
				super.execute();
				int index = d_list.getSelectedIndex();
				if( index == -1) {
					return;
				}
				// Example: with row 2 selected, rows 2 and 1 swap and the selection follows to row
				// 1, so repeated clicks keep moving the same agent; row 0 cannot move up and is
				// left alone.
				if( index > 0 ) {
					int index1 = index;
					int index2 = index-1;
					Object ob1 = d_model.getElementAt(index1);
					Object ob2 = d_model.getElementAt(index2);
					// The swap goes through DefaultListModel.set, which FilteredListModel does not
					// override, so it reorders the displayed elements that save returns, not the
					// master list d_all.
					d_model.set(index1, ob2);
					d_model.set(index2, ob1);
					d_list.setSelectedIndex(index - 1); // select the new row
					d_list.ensureIndexIsVisible(index - 1); 
					AssistedEvacTeamsPanel.this.d_isModified = true;
				}
			}
		}
	
		public class MoveRowDown extends AbstractCommand {
			private JList<?> d_list;
			private DefaultListModel<Object> d_model;
	
			public MoveRowDown( JList list, DefaultListModel model) {
				super(Intl.intl("Move Down"), "graphics/Down16.gif");
				d_list = list;
				d_model = model;
			}
	
			@Override
			public void execute() {
				super.execute();
				int index = d_list.getSelectedIndex();
				if( index == -1) {
					return;
				}
				// The bound is the visible size of the model; the last visible row has nothing
				// below it and stays in place.
				if( index < d_listModel.getSize()-1) {
					int index1 = index;
					int index2 = index+1;
					Object ob1 = d_model.getElementAt(index1);
					Object ob2 = d_model.getElementAt(index2);
					d_model.set(index1, ob2);
					d_model.set(index2, ob1);
					d_list.setSelectedIndex(index + 1); // select the new row
					d_list.ensureIndexIsVisible(index + 1); 
					AssistedEvacTeamsPanel.this.d_isModified = true;
				}
			}
		}
	
		public class Remove extends AbstractCommand {
			public Remove() {
				super(Intl.intl("Remove"), "");
			}
	
			@Override
			public void execute() {
				super.execute();
				// Removal goes through FilteredListModel.removeElement, which drops each selected
				// agent from the master list and, if shown, from the visible list; index-based
				// removal would throw.
				getSelectedItems().forEach( occ -> d_listModel.removeElement(occ));
				AssistedEvacTeamsPanel.this.d_isModified = true;
			}
		}
		
		/**
		 * Visible contents are the filtered subset; getAllItems exposes the unfiltered master
		 * list.
		 */
		final FilteredListModel<EgressAgent> d_listModel;
		private JList<EgressAgent>  d_list;
		private CmdButton d_rowUp;
		private CmdButton d_rowDown;
		private CmdButton d_removeBtn;
		private JButton d_addBtn;
		/**
		 * Package-visible so AddOccDlg can tick it before showing the all-agents editor.
		 */
		guiCheckBox d_ckFilterToRequests;
		private boolean d_filterEnabled;
		
		/**
		 * d_agentFilter is rebuilt by load for the current team; d_additionalFilter is set by
		 * callers through setFilter. syncFilter ANDs them, using d_agentFilter only while the
		 * checkbox is ticked.
		 */
		private Predicate<EgressAgent> d_agentFilter = Predicates.alwaysTrue();
		private Predicate<EgressAgent> d_additionalFilter = Predicates.alwaysTrue();
		
		public guiListEditor(String header, boolean moveBtns, boolean addRemoveBtns, boolean filterWithRequests) {
			this( new guiLabel(header), moveBtns, addRemoveBtns, filterWithRequests);
		}		
		/**
		 * The checkbox is always created but only laid out and listened to when filterWithRequests
		 * is true; nothing here ticks it for other editors, so their syncFilter ignores
		 * d_agentFilter.
		 */
		public guiListEditor(Component header, boolean moveBtns, boolean addRemoveBtns, boolean filterWithRequests) {
			super();
			d_filterEnabled = filterWithRequests;
			d_listModel = new FilteredListModel<>(EgressAgent.class, Predicates.alwaysTrue());
			d_list = new JList<EgressAgent>(d_listModel);
			d_list.setCellRenderer( new  JLabelWithColor());
			d_ckFilterToRequests = new guiCheckBox("<html>"+Intl.intl("Only show occupants who request assistance<br>from this team"));
			if( d_filterEnabled) {
				d_ckFilterToRequests.addItemListener(e -> syncFilter());
			}
			
			JScrollPane sp = new JScrollPane(d_list);
			sp.setPreferredSize(new Dimension(150,150));

			this.setLayout( new GridBagLayout());
			int row= 0;
			// Layout: header in row 0, the list from row 1 (row then skips past the rows it
			// spans), then the checkbox; createActions puts buttons in column 1 from row 1
			// downward beside the list.
			GridBagUtil.add(this, header, 0,row++,1,1,0,0,0,0,0,0.0,0.0,GridBagConstraints.NORTH);

			GridBagUtil.add(this, sp, 0,row++,1,4,0,0,0,0,GridBagConstraints.BOTH,1.0,1.0,GridBagConstraints.NORTH);
			row += 4;
			
			if( d_filterEnabled ) {
				GridBagUtil.add(this, d_ckFilterToRequests, 0,row++,1,1,0,0,0,0,0,0.0,0.0,GridBagConstraints.NORTH);
			}
			createActions(moveBtns,addRemoveBtns);
		}
		
		public Predicate<EgressAgent>	getFilter() {
			return d_additionalFilter;
		}
		
		public class JLabelWithColor extends DefaultListCellRenderer {
			private static final long serialVersionUID = 538053496624961872L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Styling of each agent row is delegated to guiUtil.decorateCellRenderer with the
				// scenario data, passing list::repaint as a callback.
				guiUtil.decorateCellRenderer( d_md, list::repaint, value, this, isSelected, cellHasFocus, true, true);
				return comp;
			}
		}
		
		/**
		 * Add a filter, in addition to those previously established by load()
		 */
		public void setFilter(Predicate<EgressAgent> filter) {
			// The identity check avoids rebuilding the visible list when the same predicate
			// instance is set again.
			if( d_additionalFilter == filter )
				return;
			d_additionalFilter = filter;
			syncFilter();
		}
		
		/**
		 * Replaces the master list with newAgentList and rebuilds the request filter for team; a
		 * null list leaves the editor and its filters unchanged.
		 */
		public void load(Collection<EgressAgent>	newAgentList, AssistedEvacTeam team) {
			if( newAgentList == null) {
				return;
			}

			//  Set up filter so that only agents who can request assistance from this team will be shown.
			Predicate<Behavior> behavFilter = Filters.cache (b -> {
				for( WaitForAssistance w : b.flatten(WaitForAssistance.class)) {
					if( w.getTeamFilter().test(team) ) {
						return true;
					}
				}
				return false;
			});
			d_agentFilter = agent -> behavFilter.test(agent.getBehavior());
			
			// Clear first, so the checkbox change below, which can trigger syncFilter through the
			// listener, rebuilds over an empty list rather than the previous team's agents.
			d_listModel.clear();
			if( d_filterEnabled) {
				d_ckFilterToRequests.setSelected(true); // -> syncFilter()
			}
			// Each addElement tests the model's current filter; the syncFilter call that follows
			// re-applies the filters built for this team.
			newAgentList.forEach( a -> d_listModel.addElement(a));

			syncFilter();
		}
		
		/**
		 * Apply current filters.
		 */
		private void syncFilter() {
			boolean buFiltered = d_ckFilterToRequests.isSelected();

			// Example: in the all-agents editor with the box ticked and AddOccDlg's reject filter
			// set, an agent is shown only if its behavior waits for this team and it is not
			// already in the priority list.
			Predicate<EgressAgent> filter = Predicates.and( buFiltered ? d_agentFilter : Predicates.alwaysTrue(), d_additionalFilter);
			d_listModel.setFilter(filter);
		}
		
		/**
		 * Reads toArray of the visible model, so only elements passing the current filter are
		 * saved, in displayed order.
		 */
		public List<EgressAgent> save() {
			List<EgressAgent> list = // convert ListModel[] -> List<EgressAgent> 
					Stream.of(d_listModel.toArray())
					.map( o -> (EgressAgent) o)
					.collect(Collectors.toList());
			return list;
		}
		
		public List<EgressAgent> getSelectedItems() {
			return d_list.getSelectedValuesList();
		}

		/**
		 * Returns the model's master list itself, not a copy, so it includes filtered-out agents
		 * and reflects later adds and removes.
		 */
		public List<EgressAgent> getAllItems() {
			return d_listModel.getAllItems();
		}
		public Object[] getAllItemsArray() {
			return d_listModel.toArray(); 
		}		
			
		public void addItem(EgressAgent occ) {
			d_listModel.addElement(occ);
		}

		/**
		 * Buttons stack in column 1 from row 1, add/remove first and then move up/down, each pair
		 * only if its flag is set.
		 */
		private void createActions( boolean buShowMoveControls, boolean buShowAddRemove) {
			int x = 1;
			int y = 1;
			
			if( buShowAddRemove) {
				d_addBtn =  new CmdButton(new Add() );
				d_removeBtn = new CmdButton(new Remove());
				GridBagUtil.add(this, d_addBtn, x,y++,1,1,5,11,0,0,2,0.0,0.0,GridBagConstraints.NORTH);
				GridBagUtil.add(this, d_removeBtn, x,y++,1,1,5,11,0,0,2,0.0,0.0,GridBagConstraints.NORTH);
			}
			if(buShowMoveControls) {
				d_rowUp = new CmdButton(new MoveRowUp(d_list, d_listModel));
				d_rowDown = new CmdButton(new MoveRowDown(d_list, d_listModel));
				GridBagUtil.add(this, d_rowUp, x,y++,1,1,5,11,0,0,2,0.0,0.0,GridBagConstraints.NORTH);
				GridBagUtil.add(this, d_rowDown, x,y++,1,1,5,11,0,0,2,0.0,0.0,GridBagConstraints.NORTH);
			}	
		}

	}
	/**
	 * A DefaultListModel whose displayed elements are the subset of d_all accepted by d_filter.
	 * Index-based add and remove throw because a visible index does not map to a position in
	 * d_all; use addElement, removeElement and clear, which keep both lists in step.
	 */
	public static class FilteredListModel<T> extends DefaultListModel {
		private static final long serialVersionUID = 7527165985890393986L;

		private final List<T>	d_all = new ArrayList<>();
		private Predicate<T> d_filter;
			
		
		@SuppressWarnings("unchecked")
		public	FilteredListModel(Class<T> cls, Predicate<T> filter) {
			super();
			d_filter = filter;
		}
		
		/**
		 *  Don't allow direct [size-changing] manipulation of the list.
		 *  Operate on the unfiltered "master" list instead of the filtered list.
		 */
        public void add(int index, Object element) {assert false; throw new UnsupportedOperationException();}
        public Object remove(int index) {assert false; throw new UnsupportedOperationException(); }
        public void removeElementAt(int index) {assert false; throw new UnsupportedOperationException(); }
        public void removeRange(int fromIndex, int toIndex) {assert false; throw new UnsupportedOperationException(); }
        
        /**
         * Returns whether obj was in the master list; the visible list is only touched when the
         * current filter accepts obj, which holds whenever it is displayed.
         */
        public boolean removeElement(Object obj) {
        	boolean buRet = d_all.remove(obj); // remove from master list regardless
        	
        	if( d_filter.test((T) obj)) { // if the element is accepted -> it is present in the filtered list.
        		super.removeElement(obj);
        	}
        	return buRet;
        }
        public void addElement(Object obj) {
        	d_all.add((T) obj); // add to backing list
        	if( d_filter.test((T) obj)) {
        		super.addElement(obj);
        	}
        }
        
        public void clear() {
        	removeAllElements();
        }
        /**
         * Clears both the visible and the master list; clear routes here so neither is left stale.
         */
        public void removeAllElements() {
        	super.removeAllElements();
        	d_all.clear();
        }
		/**
		 * Get the full list of "master" elements (unfiltered)
		 */
		public List<T> getAllItems() {
			return d_all;
		}

		/**
		 * Specify a new filter.   Unfiltered "master" list is untouched.
		 */
		public void setFilter(Predicate<T> filter) {
			// A same-instance check skips the rebuild; any new predicate instance triggers a full
			// rebuild, even one that accepts the same elements.
			if( filter == d_filter) 
				return;
			d_filter = filter;
			syncFilter();
		}

		/**
		 * Empty the list and add all elements that satisfy the current filter.
		 */
		private void syncFilter() {
			// Calls the super methods directly, because this class's addElement would also append
			// to d_all and duplicate every element.
			super.removeAllElements();
			for( T a : theUtil.filter(d_all, d_filter)) {
				super.addElement(a);
			}
		}
		
		public void showAll() {
			setFilter(Predicates.alwaysTrue());
		}
		
	}

	/**
	 * A modal picker shown by the Add command; it uses d_allAgentsList as its content, so that
	 * list's selection decides which agents are appended to the priority list.
	 */
	class AddOccDlg extends guiDialog {

		private static final long serialVersionUID = 274142287731916959L;

		AddOccDlg(Window owner, String title, AssistedEvacTeam dataObj) {
			super(owner, title, 9);
			// Ticking the box, through the editor's item listener, restricts the picker to agents
			// that request this team.
			d_allAgentsList.d_ckFilterToRequests.setSelected(true);			
			setDialogComponent(d_allAgentsList);
			this.setResizable(true);

			// Agents already in the priority list, compared by identity, are hidden so they cannot
			// be picked again; the set is taken when the dialog is built.
			IdentityHashSet<EgressAgent> doNotShow = new IdentityHashSet<>(d_agentOrderList.getAllItems());

			d_allAgentsList.setFilter( Filters.reject( doNotShow));
		}

		@Override
		public int doModal() {
			int result = super.doModal();

			// Result 1 means accepted; the selected agents are appended to the end of the priority
			// list in list order.
			if( result == 1) {
				d_allAgentsList.getSelectedItems().forEach(occ -> { 
					d_agentOrderList.addItem(occ);
					AssistedEvacTeamsPanel.this.d_isModified = true;
				});
			}
			// Runs on every close, accepted or not, resetting the priority list's extra filter to
			// accept everything.
			d_agentOrderList.setFilter(Predicates.alwaysTrue());
			return result;
		}
	}
	

	/**
	 * name is the localized caption shown in the combo box and also the CardLayout key of the
	 * panel shown for that choice; tt is its tooltip.
	 */
	enum Priority {
		LIST(Intl.intl("Specified in the list below"),
				"<html>"+Intl.intl("Listed clients are assisted in the listed order.<br>Unlisted clients are assisted afterward based on distance.")),
		DISTANCE(Intl.intl("Distance to assistants"),
				Intl.intl("Clients closest to assistants are assisted first."));

		public final String name;
		public final String tt;
		Priority( String name, String tt) {
			this.name = name;
			this.tt = tt;
		}
	}
	final JFrame d_owner;

	private final guiTextField  d_name;
	
	
	final guiTextField d_desc;

	/**
	 * Scenario data used by the list cell renderers.
	 */
	final MerlinData d_md;
	final guiComboBox<Priority> d_cbOccsOrder;
	final guiListEditor	d_agentOrderList;  //  Assisted occupants in the order in which they are to be assisted, if applicable 
	final guiListEditor	d_allAgentsList;   //   Every occupant in the scenario for which this team could assist
	private final guiListEditor d_assistants;      // List of occupants who are assigned to this team
	private final guiListEditor d_clients;   // list of occupants requesting evacuation assistance

	/**
	 * Set by init only after the lists are loaded; the scenario labels read it lazily through
	 * suppliers.
	 */
	AssistedEvacTeam	d_dataObj; // instance to which this panel corresponds.
	boolean				d_isModified = false;

	
	/**
	 * Builds the fixed layout: name and description rows, then tabs for priority, assistants and
	 * clients. The Priority tab holds the ordering combo and a CardLayout that shows the priority
	 * list only for LIST.
	 */
	public AssistedEvacTeamsPanel(JFrame owner) {
		super();

		this.setLayout( new GridBagLayout());
		d_md = MerlinApp.getApp().getData();
		d_owner = owner;
		// name
		d_name = new guiTextField();
		// The name is display-only; commit never writes it.
		d_name.setEditable(false);
		
		
		//  Description
		d_desc = new guiTextField();
		d_desc.getDocument().addDocumentListener( d_comm);
		
		guiUtil.ScenarioComp<guiLabel> lblName = lbl(AssistedEvacTeam.PROP_NAME);
		guiUtil.ScenarioComp<guiLabel> lblDesc = lbl( AssistedEvacTeam.PROP_DESC);
		guiUtil.ScenarioComp<guiLabel> lblOccOrder = lbl(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER);
		guiUtil.ScenarioComp<guiLabel> lblOccOrderList = lbl( AssistedEvacTeam.PROP_OCC_ASSIST_ORDER,  Intl.intl("Client Priority"), "");
		guiUtil.ScenarioComp<guiLabel> lblOccListAll = lbl( AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, Intl.intl("Select occupants to be added"),"");

		guiUtil.ScenarioComp<guiLabel> lblOccListClients = lbl( AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, Intl.intl("Occupants requesting assistance from this team"),"");
		guiUtil.ScenarioComp<guiLabel> lblOccListAssistants = lbl( AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, Intl.intl("Occupants assisting this team"),"");
		
		// Flags are moveBtns, addRemoveBtns and filterWithRequests: the priority list can be
		// reordered and edited, the all-agents list (used by AddOccDlg) has the request filter,
		// and the client and assistant lists are read-only views.
		d_agentOrderList = new guiListEditor(lblOccOrderList,true, true, false);
		d_allAgentsList = new guiListEditor(lblOccListAll,false, false, true);
		
		d_clients = new guiListEditor( lblOccListClients, false, false, false);
		d_assistants = new guiListEditor( lblOccListAssistants,false, false, false);
		
		d_cbOccsOrder = new guiComboBox<>(Priority.values());
		d_cbOccsOrder.setRenderer( new DefaultListCellRenderer() {

			private static final long serialVersionUID = 8827736446601217852L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				Priority vv = (Priority) value;
				setText( vv.name);
				setToolTipText(vv.tt);
				return this;
			}	 
		});
		// Keeps the combo's tooltip in step with the chosen item; deselect events are ignored, so
		// each change is handled once.
		d_cbOccsOrder.addItemListener( e -> {
			if( e.getStateChange() != ItemEvent.SELECTED )
				return;
			Priority ptay =(Priority)d_cbOccsOrder.getSelectedItem();
			d_cbOccsOrder.setToolTipText(ptay.tt);
		});

		guiPanel pnlGeneral = new guiPanel( new GridBagLayout());
		guiPanel pnlOccsOrder = new guiPanel(new BorderLayout());  // Just holds the list; accepts center.
		pnlOccsOrder.add(this.d_agentOrderList, BorderLayout.CENTER);

		CardLayout card = new CardLayout();
		guiPanel pnl = new guiPanel( card);
		// DISTANCE shows an empty panel and LIST shows the ordered occupant list; the keys must
		// match Priority.name for card.show below.
		pnl.add( pnlGeneral, Priority.DISTANCE.name);
		pnl.add( pnlOccsOrder, Priority.LIST.name);

		JTabbedPane tabbee = new JTabbedPane();
		guiPanel pnlOccs = new guiPanel( new GridBagLayout());
		GridBagHelper gbh;
		
		gbh = new GridBagHelper( pnlOccs);
		gbh.addRow( lblOccOrder, this.d_cbOccsOrder, 0);
		gbh.addFilledRow( new guiSeparator());
		gbh.addRow( pnl, new double[] {1.0, 1.0}, new int[] { 0, 0});		
		pnlOccs.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		
		Function<guiListEditor, guiPanel> helpertame = (ed -> {
			guiPanel pn = new guiPanel( new GridBagLayout());
			GridBagHelper gbhh = new GridBagHelper(pn);
			gbhh.addRow(ed, new double[] {1.0, 1.0}, 0);
			pn.setBorder( BorderFactory.createEmptyBorder(12, 12, 12, 12));
			return pn;
		});
		tabbee.addTab( Intl.intl("Priority"), pnlOccs);
		tabbee.addTab( Intl.intl("Assistants"), helpertame.apply(d_assistants));
		tabbee.addTab( Intl.intl("Clients"), helpertame.apply(d_clients) );
		
		gbh = new GridBagHelper( this);
		gbh.addRow( lblName, this.d_name, 1.0, GridBagHelper.REMAINING);
		gbh.addRow( lblDesc, this.d_desc, 1.0, GridBagHelper.REMAINING);
		gbh.addRow( tabbee, new int[] {0,0}, new double[] {1.0,1.0});

		// Switches the card and marks the panel modified when the choice changes.
		d_cbOccsOrder.addItemListener( e -> {
			if( e.getStateChange() != ItemEvent.SELECTED )
				return;
			Priority prty = (Priority) d_cbOccsOrder.getSelectedItem();
			card.show( pnl, prty.name);
			d_isModified = true;
		});
		// Selected after both listeners are registered, so the card and tooltip match the initial
		// choice; init later clears any modified flag this sets.
		d_cbOccsOrder.setSelectedItem(Priority.DISTANCE);
	}


	/**
	 * Labels reach d_dataObj through a supplier, so they follow whichever team init loaded last.
	 */
	private guiUtil.ScenarioComp<guiLabel> lbl( IDisplayProp<?> prop) {
		return guiUtil.newScenarioLbl(() -> d_dataObj, prop);
	}
	private guiUtil.ScenarioComp<guiLabel> lbl(Object key, String label,String ttip) {
		return guiUtil.newScenarioLbl( () -> d_dataObj, key, label, ttip);
	}
	@Override
	public void init(AssistedEvacTeam team) {

		// A null team leaves the controls as they are and only clears the modified state.
		if( team != null) {

			MerlinData md = MerlinApp.getApp().getData();

			d_name.setText(team.getProperty(AssistedEvacTeam.PROP_NAME));
			d_desc.setText(team.getProperty(AssistedEvacTeam.PROP_DESC));

			List<EgressAgent> occsOrder = team.getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER); // list of occupants (possibly empty)

			// An empty stored order means distance-based priority, matching commit, which stores
			// an empty list for DISTANCE.
			if( occsOrder.isEmpty()) {
				d_cbOccsOrder.setSelectedItem(Priority.DISTANCE);
			} else {
				d_cbOccsOrder.setSelectedItem(Priority.LIST);
			}
			
			// Every EgressAgent in the scenario, found by flatten, is the pool for clients,
			// assistants and the picker.
			Collection<EgressAgent> allOccs = md.agents.flatten(EgressAgent.class);  // list of all agents
			
			loadClients(allOccs, occsOrder, team);
			loadAssistants(allOccs, team);
			d_dataObj = team;
		}
		// Cleared after loading, because selecting a priority above marks the panel modified.
		setModified(false);
		this.repaint();
	}


	/**
	 * Writes only the description and the client order; the name and the assistant and client
	 * lists are not saved.
	 */
	@Override
	public AssistedEvacTeam commit(AssistedEvacTeam team) {
		if( team != null) {
			UIHook.run(this, "AssistedEvacTeamsPanel.commit", new AMerlinOp() {
				
				@Override
				public void run(MerlinApp app, MerlinData md) {
					// All writes happen under the write lock, and the team is snapshotted with
					// Undo.insertUndoEntry_restore before any property changes, so the undo step
					// can restore it.
					try( WriteLock wl = md.lockWrite()) {
						Undo.begin(Intl.intl("Edit Assisted Evacuation Team"));
						Undo.insertUndoEntry_restore(md, team);

						team.setProperty(AssistedEvacTeam.PROP_DESC, d_desc.getText());
						
						// DISTANCE stores an empty order list, dropping any agents still in the
						// priority editor; LIST stores that editor's displayed order.
						if( d_cbOccsOrder.getSelectedItem() ==  Priority.DISTANCE) {
							team.setProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, new ArrayList<EgressAgent>());
						} else {
							team.setProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, d_agentOrderList.save());
						}
						
						Undo.end(MerlinApp.getApp().getData());
					}
				}
			}, 0);
		}
		setModified(false);
		return team;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}
	
	@Override
	public boolean isModified() {	
		// Combines the panel's own flag, set by list and combo edits, with the base panel's
		// modified state.
		return d_isModified || super.isModified();
	}

	@Override
	public void	setModified(boolean b) {
		d_isModified = b;
		super.setModified(b);
	}


	/**
	 * Load the given list into the "clients" list box.
	 */
	public void loadClients(Collection<EgressAgent> allAgents, List<EgressAgent> listedAssisted, AssistedEvacTeam dataObj) {

		List<EgressAgent>	possibles = new ArrayList<>();
		// Keyed by Behavior identity, so agents sharing a behavior are checked once: 100 agents
		// using 3 behaviors run referencesThisTeam 3 times.
		IdentityHashMap<Behavior, Boolean > behvSeen = new IdentityHashMap<>(); // used as cache

		//  "possible" clients are those that have one or more wait-for-assistance script 
		//  actions that applies to this team.
		Function<Behavior, Boolean> referencesThisTeam = b -> {
			for( WaitForAssistance w : b.flatten(WaitForAssistance.class)) {
				if( w.getTeamFilter().test(dataObj) ) {
					return true; // found one.
				}
			}
			return false;
		};
		allAgents.forEach( a-> {
			if( behvSeen.computeIfAbsent( a.getBehavior(), referencesThisTeam)) {
				possibles.add(a);
			}
		});
		d_clients.load( possibles,dataObj); // clients is all possible clients, regardless whether they're listed in assisted
		
		// The priority list gets the stored order as-is, and the all-agents list gets every agent,
		// later narrowed inside AddOccDlg.
		d_agentOrderList.load(listedAssisted,dataObj);
		d_allAgentsList.load(allAgents,dataObj);
	}
	
	/**
	 * Load the agents assisting this team into the "assistants" list box.
	 */
	private void loadAssistants(Collection<EgressAgent> allAgents, AssistedEvacTeam dataObj) {

		List<EgressAgent>	possibles = new ArrayList<>();
		IdentityHashMap<Behavior, Boolean > behvSeen = new IdentityHashMap<>(); // used as cache

		//  assistants are those that have one or more assist-occupants script 
		//  actions assigned to this team.
		Function<Behavior, Boolean> assignedToThisTeam = b -> {
			for( AssistOccupants w : b.flatten(AssistOccupants.class)) {
				// Matches by reference: an AssistOccupants action counts only if its TEAM value is
				// this very team object.
				if( w.get(AssistOccupants.TEAM) == dataObj) {
					return true;
				}
			}
			return false;
		};
		allAgents.forEach( a-> {
			if( behvSeen.computeIfAbsent( a.getBehavior(), assignedToThisTeam)) {
				possibles.add(a);
			}
		});

		d_assistants.load(possibles,dataObj);
		
	}
	
}

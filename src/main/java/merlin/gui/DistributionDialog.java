package merlin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.table.leanGuiTable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * a dialog for letting the user distribute {@link IMerlinObj}s and store
 * the associated distribution as a percentage. The dialog must show
 * a table where the first column 
 * is for the distribution % and the second column is for a {@link IMerlinObj}.
 */
public class DistributionDialog<T extends IMerlinObj> extends guiDialog implements Validateable{

	private static final long serialVersionUID = 1L;
	final leanGuiTable d_table;
	final Composite<? extends ICompElement> d_root;
	final SearchField<T> d_searchFld;
	final guiCheckBox d_showOnlyNonZero;
	private final guiCheckBox d_showPathBox;
	private final HTMLBtn d_showingCountLbl;
	private final guiLabel d_statusMsg;
	TableRowSorter<TableModel> d_nonZeroRowSorter;
	
	/**
	 * construct a dialog to distribute the items in the supplied modelData
	 * @param parent if not null, the dialog is "owned" by the parent
	 * @param valueColLabel the label for the column of values
	 * @param modelData a list of value-item pairs to populate and initialize the dialog
	 * @param root the node at the root of the composite containing the items
	 * @param afterTransfer if not NULL, items contained in the collection it returns will appear in a different font
	 * @param showZeroSkills initial state of the "display only non-zero rows" option
	 */
	public DistributionDialog(Window parent, String valueColLabel, List<Pair<Double, T>> modelData,
			Composite<? extends ICompElement> root, 
			Function<MerlinData, Collection<T>> afterTransfer,
			boolean showZeroSkills){
		
		super(parent, valueColLabel, 9);
		d_root = root;
		d_showOnlyNonZero = new guiCheckBox(Intl.intl("Display only non-zero rows"), showZeroSkills);
		d_showOnlyNonZero.setToolTipText(Intl.intl("If checked, only rows with non-zero distributions are displayed. "
				+ "Uncheck to display all available rows."));
		d_showPathBox = new guiCheckBox(Intl.intl("Show group labels"), false);
		d_showPathBox.setToolTipText(Intl.intl("If checked, group labels are shown with the names of the objects."));
		/*
		 * the table holds the values as percentages
		 */
		List<Pair<Double, T>> tmodelData = new ArrayList<>();
		// The table works in percentages while callers pass fractions, so each value is scaled by
		// 100 here (0.25 becomes 25.0); getDistributionData divides by 100 on the way out.
		tmodelData = modelData.stream().map(v -> new Pair<>(v.v1*100, v.v2)).collect(Collectors.toList());

		ObjTableModel<T> tmodel = new ObjTableModel<>(tmodelData);

		d_table = new leanGuiTable(tmodel, 0);
		d_table.setRowSelectionAllowed(true);
		d_table.setColumnSelectionAllowed(true);
		d_table.getColumnModel().getColumn(0).setHeaderValue(Intl.intl("%"));
		// Changing the group-label option changes only the rendered text, so every row is marked
		// updated to make the renderer call format() again.
		d_showPathBox.addItemListener(_e -> getModel().fireTableRowsUpdated(0, getModel().getRowCount()-1));

		JButton dstrButton = new JButton(Intl.intl("Distribute Evenly..."));
		dstrButton.addActionListener(_e -> distributeEvenly(dstrButton));
		JButton clearDstrButton = new JButton(Intl.intl("Clear..."));
		clearDstrButton.addActionListener(_e -> clearDistribution(clearDstrButton));

		d_searchFld = new SearchField<T>(() -> tmodel.getAllModelObjects().stream(), this::format);
		d_searchFld.addObserver((_o,arg)->{
			// next line does not really belong since the checkbox does not affect the search. 
			// However, if showing all rows only because search matches every row, need to make sure table does not show non-matching, 
			// zero rows, which have been forced to show.
			// If search has other than showing all matches, checkboxes setting will determine their visibility.
			if(arg.equals(SearchField.SHOW_ALL_MATCHES)) d_showOnlyNonZero.setSelected(false);
			// A search change can alter which rows pass, so the filter is rebuilt and the row
			// count label refreshed.
			updateRowFilter();
			updateTableHyperlink(); // update # rows visible msg			
		}, false);
		d_nonZeroRowSorter = new TableRowSorter<>(tmodel);
		// Sorting the item column compares the displayed text from format(), so the order follows
		// the group labels when they are shown.
		d_nonZeroRowSorter.setComparator(1, (_o1, _o2)->format((T) _o1).compareTo(format((T) _o2)));
		d_table.setRowSorter(null);
		d_table.setRowSorter(d_nonZeroRowSorter);
		d_showOnlyNonZero.addActionListener(_e->{
			updateRowFilter();
			updateTableHyperlink(); // update # rows visible msg
		});
		d_showingCountLbl = new HTMLBtn("");
		d_showingCountLbl.setToolTipText(Intl.intl("Click to display all."));
		d_showingCountLbl.addActionListener(e -> {
			// The search is cleared only when some filter is active; the non-zero option is then
			// turned off as well, so every row is shown.
			if(d_showOnlyNonZero.isSelected() || !d_searchFld.isEmpty()) d_searchFld.clear();
			d_showOnlyNonZero.setSelected(false);
			updateRowFilter();
			updateTableHyperlink(); // update # rows visible msg
		});

		TableColumn col = d_table.getColumnModel().getColumn(1);
		col.setHeaderValue(valueColLabel);

		col.setCellRenderer(new DefaultTableCellRenderer(){
			private static final long serialVersionUID = 1L;

			@SuppressWarnings("unchecked")
			@Override
			public Component getTableCellRendererComponent(JTable _table, Object _value, boolean _isSelected, boolean _hasFocus, int _row, int _column) {
				Component ret = super.getTableCellRendererComponent(_table, _value, _isSelected, _hasFocus, _row, _column);
				// afterTransfer is called again for every rendered cell; items in the collection
				// it returns are drawn in italics.
				if(afterTransfer!=null && afterTransfer.apply((MerlinData) d_root.getDomain()).contains(_value)) 
					ret.setFont(ret.getFont().deriveFont(Font.ITALIC));
				// The text comes from format() rather than from the item's toString(), so it
				// follows the group-label option.
				setText(format((T)_value));
				return ret;
			}
		});
		d_statusMsg = new guiLabel("");
		d_statusMsg.setForeground(Color.BLACK);
		d_statusMsg.setFont(d_statusMsg.getFont().deriveFont(Font.BOLD));
		// refresh the total shown whenever the model changes
		d_table.getModel().addTableModelListener(e->updateTableStatusMessage());
		JScrollPane scrollPane = new JScrollPane(d_table);
		scrollPane.setPreferredSize(new Dimension(150, 120));
		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addFilledRow(d_searchFld);
		gb.addRow(scrollPane, new double[] {1,1}, 0);
		gb.addFilledRow(d_statusMsg);
		gb.addRow(clearDstrButton, dstrButton);
		gb.addFilledRow(d_showingCountLbl);
		gb.addRow(d_showOnlyNonZero, 0);
		gb.addRow(d_showPathBox, 0);
		updateTableHyperlink();
		updateTableStatusMessage();
		setResizable(true);

		// The filter is applied only after the layout is built, so the count label is refreshed
		// again to show the filtered count.
		updateRowFilter();
		updateTableHyperlink();

	}

	private void updateTableStatusMessage() {
		double sum = getModel().getSum();
		d_statusMsg.setText(String.format(Intl.intl("Total distribution: %.1f%%"), sum));
	}

	/**
	 * apply the filter for the non-zero row filtering
	 */
	private void updateRowFilter() {
		d_nonZeroRowSorter.setRowFilter(new RowFilter<TableModel, Integer>(){

			@Override
			public boolean include(Entry<? extends TableModel, ? extends Integer> _entry) {
				//if no filters set, fast return true
				if(!(d_showOnlyNonZero.isSelected() || !d_searchFld.isEmpty())) return true;
				boolean ret = true;
				if(d_showOnlyNonZero.isSelected()){
					// Only a Double equal to exactly 0 hides a row; any other value in column 0
					// stays visible.
					if(_entry.getValue(0) instanceof Double && ((Double)_entry.getValue(0)).doubleValue()==0){
						ret = false;
					}
				}
				//if the item is not included in the search; exclude it
				if(!d_searchFld.isEmpty() && ! theUtil.filter(getModel().getAllModelObjects(), d_searchFld.getFilter()).contains(_entry.getValue(1)))
					ret = false;
				return ret;
			}

		});	
	}

	/**
	 * get the table model, properly cast
	 */
	final DistributionDialog<T>.ObjTableModel<T> getModel() {
		return (ObjTableModel<T>) d_table.getModel();
	}

	/** 
	 * Validate the data being entered.
	 * Give an error warning, if this is appropriate.
	 * 
	 * @param _clickedOK true iff the user has tried to change state by clicking OK].
	 * @param _reportInvalid true iff a message should be issued when the data is invalid.
	 * 
	 * @return true iff the data is valid.
	 */
	public boolean validateData(boolean _clickedOK, boolean _reportInvalid) {
		if(!super.validateData(_clickedOK, _reportInvalid)) return false;
		return getModel().validateDistData(this, _clickedOK, _reportInvalid);
	}

	/**
	 * get the selected items, converting view rows to model rows
	 */
	private List<T> getSelectedItems(){
		List<T> ret = new ArrayList<>(d_table.getSelectedRows().length);
		// Selected indexes are view rows and are converted through the sorter, because sorting and
		// filtering change the row order.
		for (int r : d_table.getSelectedRows())
			ret.add((T)getModel().getValueAt(d_nonZeroRowSorter.convertRowIndexToModel(r), 1));
		return ret;
	}

	private List<T> getViewItems(){
		List<T> ret = new ArrayList<>(d_table.getRowCount());
		for (int r = 0;r<d_table.getRowCount();r++)
			ret.add((T)getModel().getValueAt(d_nonZeroRowSorter.convertRowIndexToModel(r), 1));
		return ret;
	}	

	/**
	 * insert selected, view and all items into the actionlist and display the popup menu; 
	 * the "selected" and "view" option is included only if relevant
	 */
	private void getActionItems(Component c, List<Action> actionlist, String selectedLabl, String viewlabl, String alllabl, Consumer<Collection<T>> func) {
		List<Action> actionlist2 = new ArrayList<>();
		actionlist2.addAll(actionlist);
		if(d_table.getSelectedRowCount()>0)
			actionlist2.add(new guiAction(selectedLabl, _e->func.accept(getSelectedItems())));
		// The "displayed rows" choice is offered only when the filter hides at least one row.
		if(d_table.getRowSorter().getViewRowCount()<d_table.getRowSorter().getModelRowCount())
			actionlist2.add(new guiAction(viewlabl, _e2->func.accept(getViewItems())));
		actionlist2.add(new guiAction(alllabl, _e2->func.accept(getModel().getAllModelObjects())));			
		// show the menu only if there is more than one choice
		if(actionlist2.size()>1){
			JPopupMenu pop = new JPopupMenu();
			for(Action a : actionlist2) pop.add(a);
			// The menu opens just below the button that was pressed.
			pop.show(c, 0, c.getHeight());
		}else actionlist2.get(0).actionPerformed(null);
	}	

	/**
	 * evenly distribute the remaining value to each object on the specified collection
	 */
	@SuppressWarnings("unchecked")
	private void distributeEvenly(Component source) {
		List<Action> actionlist = new ArrayList<>();
		double currSum = getModel().getSum();

		BiConsumer<Collection<T>, Double> func = (_skills, _dist)->{
			if(_skills.isEmpty()) return;
			List<Integer> updatedRows = new ArrayList<>();
			List<Integer> zeroedRows = new ArrayList<>();
			// A 100% request replaces values: each chosen item gets 100/n and every other item is
			// set to 0, so 4 chosen rows get 25.0 each. Any other amount is split and added, so
			// 30% remaining across 3 rows adds 10.0 to each.
			boolean wipe = theUtil.eq(_dist, 100, 1e-6);
			Double dstr = _dist/_skills.size();
			if (wipe){
				updatedRows = getModel().setDistributionsForEachObject(_skills, dstr);
			}
			else {
				updatedRows = getModel().addDistributionsForEachObject(_skills, dstr);
			}
			Collection<T> currSkills = new ArrayList<>(getModel().getAllModelObjects());
			
			// removeAll reports true when some chosen items were removed from the list; only the
			// 100% case zeroes the items left over.
			if(currSkills.removeAll(_skills) && wipe){
				zeroedRows = getModel().setDistributionsForEachObject(currSkills, (double) 0);
			}
			// Only rows that are currently visible come back from the model, so cell events are
			// fired for those rows alone.
			updatedRows.forEach(i->getModel().fireTableCellUpdated(i, 0));
			zeroedRows.forEach(i->getModel().fireTableCellUpdated(i, 0));
		};

		final double remVal = 100 - currSum;
		// The "remaining" choices are offered only when the total is above 0 and below 100. At a
		// total of 0 the remainder equals 100, so only the 100% choices appear.
		if(theUtil.lt(currSum, 100, 1e-6) && currSum > 0){
			if(d_table.getSelectedRowCount()>0)
				actionlist.add(new guiAction(String.format(Intl.intl("Distribute remaining %.1f%% to selected rows"), remVal),
					_e2->func.accept(getSelectedItems(), remVal)));
			if(d_table.getRowSorter().getViewRowCount()<d_table.getRowSorter().getModelRowCount())
				actionlist.add(new guiAction(String.format(Intl.intl("Distribute remaining %.1f%% to displayed rows"), remVal),
						_e2->func.accept(getViewItems(), remVal)));
		}
		
		getActionItems(source, actionlist, Intl.intl("Distribute 100.0% to selected rows"),
				Intl.intl("Distribute 100.0% to displayed rows"),
				Intl.intl("Distribute 100.0% to all rows"), _t->func.accept(_t, (double) 100));
	}

	/**
	 * set the distribution of the chosen rows to zero
	 */
	private void clearDistribution(Component source) {
		getActionItems(source, Collections.emptyList(), Intl.intl("Clear selected rows"),
				Intl.intl("Clear displayed rows"),
				Intl.intl("Clear all rows"), _t->{
					if(_t.isEmpty()) return;
					getModel().setDistributionsForEachObject(_t, 0.0).forEach(i->getModel().fireTableCellUpdated(i, 0));
					}
				);
	}
	
	/**
	 * format according to the state of the cbox
	 */
	final String format(T item){
		if(d_showPathBox.isSelected()) return MerlinUtil.getNameWithBreadcrumbs(d_root, item);
		return MerlinUtil.getName(item);
	}

	/**
	 * map each object with a non-zero distribution to the value entered by the user, as a fraction
	 */
	public Map<T,Double> getDistributionData() {
		return getModel().getDistributionData();
	}

	@SuppressWarnings("unchecked")
	public class ObjTableModel<T> extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		/**
		 * setValueAt and modDistributionForEachObject replace entries with set(), so a list that
		 * has rows must allow set().
		 */
		List<Pair<Double, T>> d_modelData;

		public ObjTableModel() {
			this(Collections.emptyList());
		}

		@SuppressWarnings({ "rawtypes" })
		public ObjTableModel(List modelData){ 
			super();
			d_modelData = modelData;
			fireTableDataChanged();
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch(columnIndex){
			case 0: return Double.class;
			case 1: return Object.class;
			}
			return super.getColumnClass(columnIndex);
		}

		/**
		 * @return TRUE iff the given col/row is editable; only the distribution column is.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if(columnIndex == 0)
				return true; 
			return false;
		}

		public int getRowCount() {
			return d_modelData.size();
		} 

		public int getColumnCount() {
			return 2;
		}

		/**
		 * output a map of the distribution data
		 * as fractions (percentage / 100)
		 * @return the distribution map (T-obj -> fraction)
		 */
		final Map<T, Double> getDistributionData() {
			Map<T, Double> ret = new HashMap<>();
			for(Pair<Double,T> val : d_modelData) {
				// A zero share is left out of the map, so callers can treat a missing key and a
				// zero share as the same.
				if(val.v1 == 0) continue; // 0 entries are not allowed and can be interpreted as not being present
				// Stored as a fraction, so 25.0 becomes 0.25.
				ret.put(val.v2, val.v1 /100.0);
			}
			return Collections.unmodifiableMap(ret);
		}

		protected Collection<T> getAllModelObjects() {
			return d_modelData.stream().map(v->v.v2).collect(Collectors.toList());
		}

		/**
		 * @return the distribution entered by the user is a legal configuration. 
		 * If clickedOK is set, a message is sent to the user when false is returned. 
		 */
		protected boolean validateDistData(Component c, boolean clickedOK, boolean notifyErrors){
			// The first row outside 0 to 100 fails validation before the total is checked; the
			// message is shown only when clickedOK is true.
			for (Pair<Double, T> pair : d_modelData) 
				if(pair.v1.doubleValue() < 0 || pair.v1.doubleValue() > 100){
				if(clickedOK) guiDialog.showInvalidEntryMessage(c, 
						Intl.intl("Each percentage must be >= 0 and <= 100."));
				return false;
			}
			// The total may differ from 100 by at most 1e-6, which allows for rounding when
			// sharing evenly, such as 100/3 per row.
			if(!theUtil.eq(getSum(), 100, 1e-6)){
				if(clickedOK){
					guiDialog.showInvalidEntryMessage(c, Intl.intl("The total distribution must add to 100%."));		
				}
				return false;
			}
			return true;
		}
		
		/**
		 * @param row the row number (model rnumber)
		 * @return true iff the table is filtered and the row is within the visible row count
		 */
		private boolean isTableFiltered(int row) {
			return d_nonZeroRowSorter.getViewRowCount()!=d_nonZeroRowSorter.getModelRowCount() &&
				row < d_nonZeroRowSorter.getViewRowCount();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if(columnIndex == 0) return d_modelData.get(rowIndex).v1;
			else return d_modelData.get(rowIndex).v2;
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			List<Integer> updatedRows = new ArrayList<>();			
			// Only column 0 accepts input, and only a Double or null; any other value leaves the
			// row unchanged.
			if(columnIndex == 0 && (aValue instanceof Double || aValue == null)){
				//fill in empty spaces with 0				
				double d = aValue == null ? 0: ((Double)aValue).doubleValue();			
				Double v1 = d_modelData.get(rowIndex).v1;
				Object v2 = d_modelData.get(rowIndex).v2;
				// An unchanged value returns early, so no update event is fired for it.
				if(v1.equals(d)) return;
				d_modelData.set(rowIndex, new Pair(d, v2));
				updatedRows.add(rowIndex);
			}
			updatedRows.forEach(r->fireTableCellUpdated(r, columnIndex));
		}
		
		/**
		 * @return the sum of all entries in percentages
		 */
		protected double getSum(){
			double sum = 0;
			for (Pair<Double, T> pair : d_modelData) 
				sum += pair.v1.doubleValue();
			return sum;
		}
		
		/**
		* @param collection - the collection of items who will receive
		* the new distribution
		* @param dist the new distribution
		* @return the rows whose distribution has changed
		**/
		protected ArrayList<Integer> setDistributionsForEachObject(Collection<T> collection, Double dist){
			return modDistributionForEachObject(collection,dist,false);
		}

		/**
		 * @param collection - the collection of items who will receive
		 * the new distribution
		 * @param dist the new distribution (added to existing)
		 * @return the rows whose distribution has changed
		 **/
		protected ArrayList<Integer> addDistributionsForEachObject(Collection<T> collection, Double dist){
			return modDistributionForEachObject(collection,dist,true);
		}

		private ArrayList<Integer> modDistributionForEachObject(Collection<T> collection, Double dist, boolean add){
			// A cell still being edited is cancelled first, so that its editor does not later
			// write its old value over the new one.
			if(d_table.isEditing()) d_table.getCellEditor().cancelCellEditing();
			ArrayList<Integer> updatedRows = new ArrayList<>();
			d_modelData.forEach(x->{
				if(collection.contains(x.v2)){
					int row = d_modelData.indexOf(x);
					d_modelData.set(row, new Pair(add? x.v1.doubleValue()+ dist:
						dist, x.v2 ));
					// The sorter returns -1 for model rows the filter hides; those rows are
					// changed but not returned.
					int viewRow = d_nonZeroRowSorter.convertRowIndexToView(row);
					// Only update if visible to the user or there is no filtering
					if(viewRow>=0 && (viewRow < d_nonZeroRowSorter.getViewRowCount()))
					updatedRows.add(row);
				}
			});
			return updatedRows;
		}
	}
	
	private void updateTableHyperlink(){
		// The count label appears only while the non-zero option or a search is active, showing
		// visible rows out of all rows, for example "Displaying 3/10 rows".
		if(d_showOnlyNonZero.isSelected() || !d_searchFld.isEmpty()){
			d_showingCountLbl.setText(String.format(Intl.intl("Displaying %1$d/%2$d rows"), 
				d_table.getRowCount(), d_table.getModel().getRowCount()));
			d_showingCountLbl.setVisible(true);
		}else{
			d_showingCountLbl.setVisible(false);
		}
	}

}

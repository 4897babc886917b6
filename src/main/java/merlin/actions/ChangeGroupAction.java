/*
 * Moves the selected elements under another group node of the composite hierarchy. update keeps
 * the action enabled only while getValidChangeGroups finds target groups: groups under the
 * top-level composite above the selection's common parent whose filter accepts every selected
 * element, minus the selected composites and their descendants. run lets the user pick a target in
 * GroupChooserDlg, optionally creates a new subgroup, and then calls move under a write lock and
 * one undo group. move records old parents and positions, applies MoveOp and RemoveGroupLeaderOp,
 * and passes the inverse op that each perform returns to the undo stack.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.theUtil;

public class ChangeGroupAction extends AMerlinOp implements IEventObserver{
	public static final UIHook UI_HOOK = new UIHook(new ChangeGroupAction(), Intl.intl("Change &Group Node..."));

	public ChangeGroupAction() {
		// Registers for selection events of any object type, then runs update once so the enabled
		// state matches the selection at construction.
		SelectionObserver.add(this, Object.class);
		update(null);
	}
	
	@Override
	public void update(Events evtTr) {
		MerlinData data = MerlinApp.getApp().getData();
		
		// Recomputes the whole candidate set on every selection event; the action is enabled as
		// long as at least one target group exists.
		setEnabled(!getValidChangeGroups(data, data.selection.getSelected(ICompElement.class)).isEmpty());
	}
	
	/**
	 * A selection qualifies when at least one element passes MoveFilter and the common parent
	 * exists and is not the data root itself.
	 */
	private static boolean isValidMoveSet(MerlinData data, Collection<?> selection, Object commonParent){
		return isMovable(selection) && commonParent != null && commonParent != data;
	}

	private static boolean isMovable(Collection<?> moveSelection){
		// Only needs the filtered result to be non-empty, so a single movable element is enough.
		return !theUtil.filter(moveSelection, new MoveFilter()).isEmpty();
	}
	
	public static Set<Composite<?>> getValidChangeGroups(MerlinData data, Set<ICompElement> selection){
		return getValidChangeGroups(data, selection, data.hierarchy.getCommonParent(selection));
	}
	
	public static Set<Composite<?>> getValidChangeGroups(MerlinData data, Set<? extends ICompElement> selection, Object commonParent){
		if (!isValidMoveSet(data, selection, commonParent))
			return Collections.emptySet();
		Set<Composite<?>> changeGroups = new LinkedIdentityHashSet<Composite<?>>();
		Set<Composite<?>> moveSelection = new IdentityHashSet<Composite<?>>();

		//if any of the selected objects are a composite object, add them
		//and all of their children to the move selection
		for (ICompElement elem : selection)
			if (elem instanceof Composite){
				moveSelection.add((Composite<?>)elem);
				// A composite and all of its deep nodes are excluded as targets, so a group is
				// never offered as a destination inside itself or its own subtree.
				moveSelection.addAll((Collection) ((Composite<?>)elem).getDeepNodes());
			}
		 		
		// The first entry of the path from the common parent toward the data root is used as the
		// composite whose subtree is searched; the assert requires the path to have at least one
		// entry.
		Object[] path = data.hierarchy.getPath(commonParent, data, false);
		assert path.length >= 1;
		Composite<?> topLevel = (Composite<?>)path[0];
		// The top-level composite is itself a candidate unless it is data.floors.
		addChangeGroups(data, changeGroups, selection, topLevel, topLevel != data.floors);
		changeGroups.removeAll(moveSelection);
		
		return changeGroups;
	}
	
	/**
	 * Buckets candidate composites by their filter predicate and adds a whole bucket only when its
	 * predicate accepts every element. For example, if three floors share one equal filter and two
	 * rooms share another, accept runs twice rather than five times.
	 */
	private static void addChangeGroups(MerlinData data, Collection<Composite<?>> changeGroups, Collection<? extends ICompElement> moveSelection, Composite<?> src, boolean incSelf){
		Map<Predicate<ICompElement>, java.util.List<Composite<?>>> childTypes = new LinkedHashMap<Predicate<ICompElement>, java.util.List<Composite<?>>>();
		
		if (incSelf)
			mapFilterToGroup(src, childTypes);
		
		for (Composite<?> child : src.getDeepNodes())
			mapFilterToGroup(child, childTypes);
		
		for (Entry<Predicate<ICompElement>, java.util.List<Composite<?>>> entry : childTypes.entrySet())
			if (accept(data, entry.getKey(), moveSelection))
				changeGroups.addAll(entry.getValue());		
	}
	
	/**
	 * LinkedHashMap keeps the buckets in the order the groups were visited, so candidates reach
	 * the dialog in traversal order.
	 */
	private static void mapFilterToGroup(Composite<?> newGroup, Map<Predicate<ICompElement>, java.util.List<Composite<?>>> filterMap){
		Predicate<ICompElement> pred = newGroup.getFilter();
		java.util.List<Composite<?>> groups = filterMap.get(pred);
		if (groups == null){
			groups = new ArrayList<Composite<?>>();
			filterMap.put(pred, groups);
		}
		groups.add(newGroup);
	}
	
	/**
	 * Stops at the first rejected element; an empty selection is accepted.
	 */
	private static boolean accept(MerlinData data, Predicate<ICompElement> filter, Collection<? extends ICompElement> selection){
		for (ICompElement elem : selection)
			if (!filter.test(elem))
				return false;
		
		return true;
	}
	
	@Override
	public void run(MerlinApp app, MerlinData data){
		MerlinSelectionModel selection = data.selection;
		assert !selection.isEmpty();
		
		// Kept so the candidates can be recomputed once a new subgroup has been added.
		Set<ICompElement> moveSelection = selection.getSelected(ICompElement.class);
		Set<Composite<?>> validChangeGroups = getValidChangeGroups(data, moveSelection);
		
		if (validChangeGroups.isEmpty())
			return;
		
		GroupChooserDlg dialog = new GroupChooserDlg(app.getMainFrame(), validChangeGroups);
		// Anything other than 1 from doModal means the dialog was cancelled.
		if (dialog.doModal() != 1)
			return;
		
		// Undo.end is in a finally block, so the undo group is closed on the early return and on
		// exceptions too.
		try(MerlinData.WriteLock lock = data.lockWrite()){
			Undo.begin(Intl.intl("Change Group Node"));
			try{
				Composite<?> newGroup = dialog.getGroup();
				if (dialog.isNewSubgroup()){
					// The subgroup is created with the entered name and appended after the
					// existing children of the chosen group.
					newGroup = newGroup.newGroup(dialog.getNewSubgroupName());
					assert newGroup != null;
					AddObject.add(data, dialog.getGroup(), dialog.getGroup().getChildren().size(), new Composite<?>[] {newGroup});
					
					//as we don't know for sure what filter criteria the composite group uses, we'll verify what we can and fail
					//if the added group isn't suitable for the current selection.
					if (!getValidChangeGroups(data, moveSelection).contains(newGroup)){
						// The write lock is released before the modal error message is shown.
						lock.close();
						JOptionPane.showMessageDialog(app.getActiveFrame(),
								Intl.intl("The objects could not be moved to the new group."),
								Intl.intl("Error Changing Group"), JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				// Passing the child count as the insert position appends the moved elements after
				// the existing members.
				move(data, moveSelection, newGroup, newGroup.getChildren().size());
			}finally{
				Undo.end(data);
			}
		}		
	}

	/**
	 * For each element, records its current parent and its index in that parent, skipping elements
	 * that have no parent. One SortCache is built per distinct parent from getMembers and reused
	 * for later elements of the same parent.
	 */
	public static void move(MerlinData data, Collection<? extends ICompElement> move_selection, Composite<?> dest, int insPos){
		List<MoveRecord> moveData = new ArrayList<MoveRecord>(move_selection.size());
		
		Map<Composite<?>, SortCache<Object>> parentToSortedMap = new IdentityHashMap<Composite<?>, SortCache<Object>>();
		//record each object's parent and its position within that parent
		for (ICompElement element : move_selection){
			Composite<?> srcParent = (Composite<?>)data.hierarchy.getParent(element);
			if (srcParent == null)
				continue;
			SortCache<Object> sortCache = parentToSortedMap.get(srcParent);
			if (sortCache == null){
				sortCache = new SortCache<Object>(srcParent.getMembers());
				parentToSortedMap.put(srcParent, sortCache);
			}
			int pos = sortCache.indexOf(element);
			moveData.add(new MoveRecord(element, srcParent, pos));
		}
		//move using move op and undo to removegroupleader
		Undo.insertEntry(data, new MoveOp(moveData, dest, insPos, true).perform());
		Undo.insertUndoEntry_restoreSelection(data);
		
		// After the move, the selection is replaced by the moved elements.
		data.selection.clear();
		for (MoveRecord eventObj : moveData)
			data.selection.select(eventObj.moveObj);
		Undo.insertEntry(data, new RemoveGroupLeaderOp(moveData).perform());
	}

	/**
	 * Lists the candidate groups in a combo box, indented by hierarchy depth, with an optional
	 * checkbox and name field for creating a new subgroup under the chosen group.
	 */
	public class GroupChooserDlg extends guiDialog{
		private static final long serialVersionUID = 1L;
		guiComboBox<ICompElement> d_groups;
		private guiCheckBox d_newSubgroupCB;
		private guiTextField d_newSubgroupTF;
		
		public GroupChooserDlg(JFrame frame, Collection groups){
			super(frame, Intl.intl("Change Group Node"), 9);
			// The shared ancestor computed here is the origin that the renderer indents from.
			Object topLevel = getTopLevel(groups);
			d_groups = new guiComboBox<ICompElement>(groups);
			d_groups.setRenderer(new CompositeRenderer(topLevel));
			d_newSubgroupCB = new guiCheckBox(Intl.intl("New Subgroup:"));
			d_newSubgroupCB.setToolTipText(Intl.intl("Create a new subgroup under selected group."));
			d_newSubgroupTF = new guiTextField();
			d_newSubgroupTF.setEnabled(false);
			// The name field starts disabled and is tied to the checkbox through guiUtil.link.
			guiUtil.link(d_newSubgroupCB, new Component[] {d_newSubgroupTF});
			
			guiPanel dpane = getDialogPane();
			dpane.setLayout(new GridBagLayout());
			
			GridBagUtil.add(dpane, new guiLabel(Intl.intl("Group Node") + ":"), 1, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dpane, d_groups, 2, 1, 1, 1, 0, 6, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
			GridBagUtil.add(dpane, d_newSubgroupCB, 1, 2, 1, 1, 6, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(dpane, d_newSubgroupTF, 2, 2, 1, 1, 6, 6, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
			
			// The checkbox is disabled and unchecked whenever no group is selected or the selected
			// group cannot take a subgroup; this runs on each combo item change and once at
			// construction.
			Runnable newSubgroupValidator = () -> {
				Composite<?> selectedComposite = getGroup();
				boolean enabled = selectedComposite != null && selectedComposite.canAddGroup();
				d_newSubgroupCB.setEnabled(enabled);
				if (!enabled)
					d_newSubgroupCB.setSelected(false);
			};
			
			d_groups.addItemListener(e -> {newSubgroupValidator.run();});
			newSubgroupValidator.run();
		}

		/**
		 * Finds the shortest hierarchy path among the groups (maxDepth ends up holding the
		 * minimum) and returns the common parent of the groups at that depth. For example, path
		 * lengths 3, 4, 3 give a minimum of 3, so the first and third groups are the candidates.
		 * With no groups the candidate list stays empty.
		 */
		private Object getTopLevel(Collection<Composite<?>> groups) {
			MerlinData merlin = MerlinApp.getApp().getData();
			int[] depths = new int[groups.size()];
			int i = 0, maxDepth = Integer.MAX_VALUE;
			for (Composite<?> compo : groups){
				Object[] path = merlin.hierarchy.getPath(compo);
				depths[i++] = path.length;
				if (path.length < maxDepth)
					maxDepth = path.length;
			}
			List<Composite<?>> candidates = new ArrayList<>();
			i = 0;
			for (Composite<?> compo : groups){
				if (depths[i++] == maxDepth)
					candidates.add(compo);
			}
			return merlin.hierarchy.getCommonParent(candidates);
		}

		public Composite<ICompElement> getGroup(){
			return (Composite<ICompElement>)d_groups.getSelectedItem();
		}
		
		public boolean isNewSubgroup(){
			return d_newSubgroupCB.isSelected();
		}
		
		/**
		 * May be empty; validateData rejects an empty name when the checkbox is ticked.
		 */
		public String getNewSubgroupName(){
			return d_newSubgroupTF.getText();
		}

		@Override
		public boolean validateData(boolean bBrowse, boolean bSave){
			if (!super.validateData(bBrowse, bSave))
				return false;
			
			//a new subgroup needs a name
			if (isNewSubgroup() && getNewSubgroupName().isEmpty()){
				showMessageBox(Intl.intl("Enter a subgroup name."));
				return false;
			}
			return true;
		}

		class CompositeRenderer extends DefaultListCellRenderer {
			private static final long serialVersionUID = 1L;
			private final Object d_topLevel;

			public CompositeRenderer(Object topLevel) {
				super();
				this.d_topLevel = topLevel;
			}

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				MerlinData merlin = MerlinApp.getApp().getData();

				String strName = "";

				// Adds four spaces for each path entry beyond the first on the path from the item
				// up to the top level; a path of length 3 gives eight spaces before the name.
				Object[] path = MerlinApp.getApp().getData().hierarchy.getPath((Composite<?>)value, d_topLevel, false);
				for (int i = 0; i < path.length - 1; ++i)
					strName += "    ";
				strName += ((Composite<?>)value).getName();

				guiUtil.decorateComboRenderer(merlin, d_groups, list, value, this, isSelected, cellHasFocus, true);
				setText(strName); // Must come after decorate******
				return this;
			} // CompositeRenderer::getListCellRendererComponent
		}
	}

	/**
	 * Delegates to the handler that EntryPointFactory returns for the object's type.
	 */
	static class MoveFilter implements Predicate<Object> {
		@Override
		public boolean test(Object t) {
			return EntryPointFactory.get(t).isMovable(MerlinApp.getApp().getData(), t);
		}
	}

	/**
	 * One class serves both directions: d_ascend true moves the records into d_dest, false puts
	 * them back. perform returns a copy with the flag flipped, so undo and redo alternate.
	 */
	static class MoveOp implements Undo.UndoOp {
		private final boolean d_ascend;
		private final List<MoveRecord> d_src;
		private final Composite<ICompElement> d_dest;
		private final int d_insertPos;

		public MoveOp(List<MoveRecord> src, Composite<?> dest, int pos, boolean ascend){
			d_dest = (Composite<ICompElement>)dest;
			d_src = src;
			d_insertPos = pos;
			d_ascend = ascend;
		}

		@Override
		public Undo.UndoOp perform(){
			MoveOp undoIns = new MoveOp(d_src, d_dest, d_insertPos, !d_ascend);
			// Updates are paused during the structural changes. Change events fire after they
			// resume: CHILDREN_CHANGED on the destination and on each record's old parent
			// (repeated when parents are shared), and PARENT_CHANGED on each moved element.
			MerlinApp.getApp().getData().pauseUpdates(false);
			if (d_ascend)
				doAction();
			else
				undoAction();
			MerlinApp.getApp().getData().resumeUpdates();
			
			d_dest.changedEvt(MerlinData.CHILDREN_CHANGED);
			for (MoveRecord record : d_src){
				record.oldParent.changedEvt(MerlinData.CHILDREN_CHANGED);
				record.moveObj.changedEvt(MerlinData.PARENT_CHANGED);
			}
			
			return undoIns;
		}

		public boolean isMajor(){
			return true;
		}

		/**
		 * Remembers the last non-moving member before d_insertPos as a pivot, removes the moved
		 * elements, then inserts them right after the pivot, or at 0 if there is none. Example:
		 * members [A,B,C,D], moving B, insert position 3: the pivot is C, removal leaves [A,C,D],
		 * C is at index 1, so mod_pos is 2, giving [A,C,B,D].
		 */
		public void doAction(){
			// Identity-based and insertion-ordered, so the moved elements keep record order and a
			// repeated element is inserted once.
			Set<ICompElement> move_set = new LinkedIdentityHashSet<ICompElement>();
			
			//add everything in case we have a intersection with the insertion point
			for (MoveRecord record : d_src)
				move_set.add(record.moveObj);
			
			ICompElement pivot = null;
			int pos = 0;
			//maintain the logical position
			for (ICompElement elem : d_dest.getMembers()){
				if (pos >= d_insertPos)
					break;
				if (!move_set.contains(elem))
					pivot = elem;
				++pos;
			}
			for (MoveRecord record : d_src)
				record.oldParent.remove(record.moveObj);
			
			int mod_pos = 0;
			if (pivot != null){
				mod_pos = 1;
				for (ICompElement elem : d_dest.getMembers())
					if (elem == pivot)
						break;
					else
						++mod_pos;
			}
			
			d_dest.insert(move_set, mod_pos);
		}

		public void undoAction(){
			//group by old parent
			//sort each previous group ascending and reinsert
			Map<Composite<?>, java.util.List<MoveRecord>> groupMap = new LinkedIdentityHashMap<Composite<?>, java.util.List<MoveRecord>>();
			// Removes each record's element from the destination, walking the records in reverse,
			// and buckets the records by old parent in order of first appearance.
			for (int i = d_src.size() - 1; i >= 0; --i){
				MoveRecord record = d_src.get(i);
				d_dest.remove(record.moveObj);
				java.util.List<MoveRecord> records = groupMap.get(record.oldParent);
				if (records == null){
					records = new ArrayList<MoveRecord>();
					groupMap.put(record.oldParent, records);
				}
				records.add(record);
			}

			Comparator<MoveRecord> positionalSorter = new Comparator<MoveRecord>(){
				@Override
				public int compare(MoveRecord a, MoveRecord b) {
					// Positions are indices, so the subtraction cannot overflow.
					return a.oldPos - b.oldPos;
				}
			};

			
			// Each old parent gets its elements back in ascending order of recorded index, with
			// those indices passed to insert.
			for (Entry<Composite<?>, java.util.List<MoveRecord>> entry : groupMap.entrySet()){
				java.util.List<MoveRecord> records = entry.getValue();
				Collections.sort(records, positionalSorter);
				ICompElement[] elems = new ICompElement[records.size()];
				int[] positions = new int[records.size()];
				for (int i = 0; i < records.size(); ++i){
					MoveRecord record = records.get(i);
					elems[i] = record.moveObj;
					positions[i] = record.oldPos;
				}
				
				((Composite)entry.getKey()).insert(elems, positions);
			}
		}
	}

	/**
	 * Immutable snapshot of one moved element, its parent before the move and its index in that
	 * parent at recording time.
	 */
	static class MoveRecord {
		public final ICompElement moveObj;
		public final Composite<?> oldParent;
		public final int oldPos;
		
		public MoveRecord(ICompElement _moveObj, Composite<?> _oldParent, int _oldPos){
			moveObj = _moveObj;
			oldParent = _oldParent;
			oldPos = _oldPos;
		}
	}

	/**
	 * After a move, clears the group leader of each OccGroupObj that lost the Proxy wrapping its
	 * leader agent. The PropRestoreOp is created before the leaders are cleared and is returned as
	 * the undo entry.
	 */
	public static class RemoveGroupLeaderOp implements Undo.UndoOp {
		private List<MoveRecord> src;
		
		public RemoveGroupLeaderOp(List<MoveRecord> move){
			this.src = move;
		}
		
		@Override
		public Undo.UndoOp perform() {
			// A set, so a group is cleared once even if several records point at it.
			Set<OccGroupObj> toSave = new LinkedHashSet<OccGroupObj>();
			
			for (MoveRecord record : src){
				if ((record.oldParent instanceof OccGroupObj)){
					OccGroupObj gp = (OccGroupObj)record.oldParent;
					EgressAgent agent = gp.getProperty(OccGroupObj.PROP_GROUP_LEADER);
					
					if (record.moveObj instanceof merlin.data.Proxy && ((Proxy)record.moveObj).getObj() == agent)
						toSave.add(gp);
				}
			}

			Undo.PropRestoreOp restoreOp = new Undo.PropRestoreOp(OccGroupObj.PROP_GROUP_LEADER, toSave);
			
			for (OccGroupObj gp : toSave)
				gp.setProperty(OccGroupObj.PROP_GROUP_LEADER, null);
			
			return restoreOp;
		}

		@Override
		public boolean isMajor() {
			return true;
		}

	}
}

package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Delete;
import merlin.actions.MerlinOpImpl;
import merlin.actions.NewObject;
import merlin.actions.RenameAction;
import merlin.actions.ScenarioSetupAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.scenario.ScenarioUtil;

import thunderheadeng.gui.DlgListener;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Predicates;

/**
 * Dialog listing the elements of a manager next to an editor for the selected element.
 */
public class ManagerDlg<T extends ICompElement, MgrT extends ManagerDlg$IManager<T>>
		extends guiDialog implements ActionListener, Observer, ListSelectionListener, DlgListener, IEventObserver
{
	private static final long serialVersionUID = -6801201917913411572L;
	final JFrame d_owner;
	private final guiPanel d_mgrEdPanel;
	private final guiPanel d_actPanel;
	private final guiPanel d_edPanel;
	private final ListCellRenderer<?> d_ren;

	//--------------------------------------------

	public static final String KEY = "KEY";
	MgrT d_mgr; //Keep a reference to manager
	private ManagerDlg$RecordList d_recs;
	IEditor<T> d_editor;

	private IEditor<MgrT> d_mgrEditor;
	MerlinData d_md;
	protected int d_edix;
	Class<T> d_clazz;
	protected Action[] d_actions;
	protected ScenarioSetupAction d_overrideAction;

	final boolean d_decorateList;

	/**
	 * Passes false for decorateList.
	 */
	protected ManagerDlg(JFrame owner, String title, Class<T> clazz) {
		this(owner, title, clazz, false);
	}

	@SuppressWarnings("unchecked")
	protected ManagerDlg(JFrame owner, String title, Class<T> clazz, boolean decorateList)  {
		super(owner, title, 11);

		d_clazz = clazz;
		d_decorateList = decorateList;

		// Registered here and removed when the dialog is hidden. setVisible asserts on this, so an
		// instance can be shown only once.
		MerlinApp.getApp().getData().getEvents().addObserver(this);

		d_owner = owner;

		d_mgr = null;
		d_editor = null;
		d_mgrEditor = null;
		d_md = null;

		//---------------- Setup individual components
		//Custom cell rendering stuff
		d_ren = new ManagerDlg$ManagedListCellRen(this);

		d_recs = new ManagerDlg$RecordList(this);
		// Selection changes in the record list reach this dialog through valueChanged.
		d_recs.addListener(this);

		// -1 means no record is loaded into the editor.
		d_edix = -1;

		// Scenario overrides
		d_overrideAction = new ScenarioSetupAction(e -> {
			// Unsaved edits must be saved or discarded first, because the editor is reloaded from
			// the record after the override dialog.
			if (!preSave()) return;

			// Must include exactly one selected item, or this will fail.
			int ix = getList().getSelectedIx();
			T t = (T) getList().getItem(ix);
			ScenarioSetupDlg dlg = new ScenarioSetupDlg(ManagerDlg.this, 0, false);
			List availObjs = ScenarioUtil.getSortedAvailableDisplayProps(t);
			dlg.setAvailObjs(availObjs);
			dlg.setObjectSelectionState(ScenarioUtil.getScenarioOverrideState(d_md.scenarios.getActive(), Collections.singleton(t)).toDisplay(availObjs));

			if (dlg.doModal() == 1) {
				UIHook.run(ManagerDlg.this, "ManagerDlg.ScenarioOverridesAction.actionPerformed", new MerlinOpImpl((app, data) -> {
					// Apply changes
					MerlinData md = getMerlinData();
					ScenarioUtil.MixedOverrideState state = dlg.getObjectSelectionState().toStorage();
					ScenarioUtil.applyScenarioOverrideState(md, md.scenarios.getActive(), Collections.singleton(t), state);
				}), 0);
			}

			// Runs whether or not the override dialog was accepted, so the editor and list always
			// show the stored state.
			d_editor.init(t);
			getList().updateModelView(d_mgr);
		});

		addDlgListener(this);

		//On Dialog Close
		ManagerDlg$CloseListener dwl = new ManagerDlg$CloseListener(this);

		// Escape is taken from the base dialog and routed to the close listener, so it gets the
		// same unsaved-changes prompt as the window close button.
		KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		this.getRootPane().unregisterKeyboardAction(key);
		this.getRootPane().registerKeyboardAction(dwl, key, JComponent.WHEN_IN_FOCUSED_WINDOW);

		// The close button must not hide the dialog directly. The close listener replaces the base
		// cancel listener so closePressed can prompt and keep the dialog open.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		removeWindowListener(d_cancelListener);
		addWindowListener(dwl);

		//---------Layout

		final Container content = getDialogPane();
		content.setLayout(new BorderLayout());

		d_mgrEdPanel = new guiPanel(new GridBagLayout());

		guiPanel leftPanel = new guiPanel(new GridBagLayout());
		d_edPanel = new guiPanel(new GridBagLayout());
		d_actPanel = new guiPanel(new GridBagLayout());


		GridBagUtil.add(d_actPanel, Box.createGlue(),
				0, 100, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 1, 1); //final row absorbs

		//Add the record list
		GridBagUtil.add(leftPanel, d_recs,
				0, 0, 1, 1, 0, 0, 12, 0, GridBagConstraints.BOTH, 1, 1);

		//Add ACTION panel
		GridBagUtil.add(leftPanel, d_actPanel, 0, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH,
				1, 0);

		InvisibleSplitPane sp = new InvisibleSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, leftPanel, d_edPanel);
		sp.setDividerSize(12); //display wide enough area to signify the resize area

		content.add(d_mgrEdPanel, BorderLayout.NORTH);
		content.add(sp, BorderLayout.CENTER);

		setResizable(true);
	}

	@Override
	public void setVisible(boolean show) {
		// Hiding removes the observer, so showing again after a hide fails this assertion.
		assert !show || MerlinApp.getApp().getData().getEvents().isObserver(this) : String.format("Each %s instance must only be opened once", getClass().getSimpleName());
		super.setVisible(show);
		if (show == false) {
			MerlinApp.getApp().getData().getEvents().removeObserver(this);
		}
	}

	public MerlinData getMerlinData() {
		return d_md;
	}

	/**
	 * Requests the dialog to close
	 */
	@Override
	public void actionPerformed(ActionEvent event)//Window closing
	{
		// Same status and event as ManagerDlg$CloseListener.close.
		d_status = 16; //we want to be closed.  Anybody else care?
		fireButtonPressed(16);
	}

	/**
	 * Get access to the list - normally not needed but maybe in some derived classes?
	 */
	public ManagerDlg$RecordList getList() {
		return d_recs;
	}

	/**
	 * Before some save event (such as a position select), maybe save results
	 *
	 * @return false if the user cancelled or the changes could not be saved.
	 */
	@SuppressWarnings("unchecked")
	protected final boolean preSave() {
		if (d_editor.isModified()) {
			switch (showConfirm()) {
				case JOptionPane.YES_OPTION:
					if (!handleYes()) {
						return false;
					}
					break;
				case JOptionPane.NO_OPTION:
					//Discard the changes
					d_editor.init((T) getList().getItem(d_edix));
					break;
				//Must duplicate the cancel-related since the user could hit ESCAPE
				case JOptionPane.CANCEL_OPTION:
				// Also covers CLOSED_OPTION, which is returned when the prompt is dismissed
				// without pressing a button.
				default:
					return false;
			}
		}
		return true;
	}

	/**
	 * When the selection changes... If it has changed we may have data modified...
	 */

	@Override
	public synchronized void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting())
			return;

		try {
			int tix = getList().getSelectedIx();
			// This also ends the echo of handleCancel: reselecting d_edix arrives here with an
			// unchanged index and returns.
			if (d_edix == tix)
				return;

			//If NOTHING is selected, selected ix is <0

			//Have/had current selection, a MOVE may be forthcoming...
			if (-1 < d_edix && d_edix < d_mgr.size() && d_editor.isModified())//Off edit oldIX rec
			{
				switch (showConfirm()) //Changing selections
				{
					case JOptionPane.YES_OPTION:
						if (!handleYes()) {
							handleCancel();
							return;
						}
						break;
					case JOptionPane.NO_OPTION:
						//no problem
						break;
					//Must duplicate the cancel-related since the user could hit ESCAPE
					case JOptionPane.CANCEL_OPTION:  //If you hit cancel or esc the data won't be stored and it will re-propogate your view
					default:
						handleCancel();
						return;
				}

				handleNo(tix); //load the new selection
				d_edix = tix;

			} else { //If no modifies to current one. Go off to next record:
				if (tix > -1) {
					d_edix = tix;
					handleNo(tix);
				} else {
					d_edix = tix;
					d_editor.init(null);
				}
			}
		} finally {
			//regardless, update
			updateActions();
		}
	}

	protected boolean validateEditor(IEditor<T> edit, boolean andFix, boolean promptFail) {
		return edit.getEditorPanel().validateData(andFix, promptFail);
	}

	@SuppressWarnings("unchecked")
	protected boolean handleYes()
	{
		final T curth = (T) getList().getItem(d_edix);

		//If bad validation...BACK OUT!
		if (!validateEditor(d_editor, true, true)) {
			d_recs.select(d_edix);//Restore original selection
			return false;
		}

		//Error free, commit it
		commit(curth);

		return true;
	}

	@SuppressWarnings("unchecked")
	protected void handleNo(final int tix) {
		this.d_edix = tix;

		// Reset editor screen
		final T newth = (d_edix > -1) ? (T) getList().getItem(d_edix) : null;

		d_editor.init(newth);
	}

	protected void handleCancel() {
		d_recs.select(d_edix);//Restore original selection
	}

	@SuppressWarnings("unchecked")
	public int showConfirm() {
		final T curth = (T) getList().getItem(d_edix);

		return JOptionPane.showConfirmDialog(this, Intl.intl("Save changes to: ") + d_mgr.describe(curth) + Intl.intl("?"));

	}

	/**
	 * When ok pressed, apply the pending changes
	 */
	@Override
	public void okPressed() {
		applyPressed();
	}

	@Override
	public void resetPressed() {
		// Nothing to do
	}

	@Override
	public void helpPressed() {
	}

	@Override
	public void cancelPressed() {
	}

	//------------------------------------
	/**
	 * DialogClosing...
	 */
	@Override
	public void closePressed() {
		// The dialog is hidden only after the edits are committed or discarded. Cancel or failed
		// validation keeps it open with the old selection.
		if (d_editor.isModified()) {
			switch (showConfirm()) {
				case JOptionPane.CANCEL_OPTION:
					//If you hit cancel or esc the data won't be stored and it
					// will re-propogate your view
					handleCancel();
					break;
				case JOptionPane.YES_OPTION:
					if (handleYes())//Off edit oldIX rec
					{
						handleNo(d_edix);
						//Force dialog close
						setVisible(false);
					} else
						//Restore selection
						handleCancel();

					break;
				case JOptionPane.NO_OPTION:
					handleNo(d_edix);
					//Force dialog close
					setVisible(false);
					break;
				//Must duplicate the cancel-related since the user could hit ESCAPE
				default:
					handleCancel();
					break;
			}
		} else
			//Force dialog close
			setVisible(false);
	}

	// Do stuff before commit
	private void commit(final T t) {

		// The commit is bracketed by pauseUpdates and resumeUpdates on the data.
		d_md.pauseUpdates();

		d_editor.commit(t);

		d_md.resumeUpdates();

	}

	@SuppressWarnings("unchecked")
	public void applyPressed() {
		// Commits the record at the current list selection, then the manager editor, both inside
		// one pause/resume of data updates.
		d_md.pauseUpdates();

		if (d_editor.isModified()) {
			final int iix = getList().getSelectedIx();
			final T t = (T) getList().getItem(iix);

			d_editor.commit(t);//Off edit oldIX rec
			getList().repaint();//Repaint content
		}

		if (d_mgrEditor != null && d_mgrEditor.isModified())
			d_mgrEditor.commit(d_mgr);

		d_md.resumeUpdates();
	}

	//---------
	/**
	 * Test if BOTH editors are valid. If not, show corrective action
	 */
	@Override
	public boolean validateData(boolean andFix, boolean promptFail) {
		// Short-circuits, so the manager editor is checked only when the record editor passes.
		return validateEditor(d_editor, andFix, promptFail) &&
				(d_mgrEditor == null || d_mgrEditor.getEditorPanel().validateData(andFix, promptFail));
	}

	//-----------------------------------------------
	protected void init(MerlinData data, MgrT mgr, IEditor<T> ed, Action[] actions) {
		init(data, mgr, ed, null, actions);//Mgr editor not needed
	}

	protected void init(MerlinData data, MgrT mgr, IEditor<T> ed, IEditor<MgrT> mged, Action[] actions) {
		// Must run before the dialog is used, since the methods above dereference the editor and
		// manager. Calling it again detaches the previous editor's observer, so the dialog is not
		// registered twice.
		d_md = data;
		if (d_editor != null)
			d_editor.removeObserver(this);
		d_mgr = mgr;
		d_editor = ed;
		d_mgrEditor = mged;
		d_recs.setModel(mgr, d_ren);

		if (d_mgrEditor != null) {
			d_mgrEditor.init(d_mgr);
		}

		//Start with definite selection if possible
		d_edix = -1;
		// Reset so that select(0) differs from d_edix and loads the first record into the new
		// editor.
		if (d_mgr.size() > 0)
			d_recs.select(0);

		//Setup actions
		d_actPanel.removeAll();//Refresh
		for (int i = 0; i < actions.length; i++) {
			/*
			 * Easy checking of accelerators for convenience...
			 */

			KeyStroke k;

			int keyi = 0;
			// Accelerators are read from KEY, KEY1, KEY2 and so on until the first missing one, so
			// numbering must have no gaps. Then the button is added. For example,
			// ManagerDlg$DeleteAction sets KEY and KEY1, which binds Delete and Backspace.
			do {
				String key;
				if (keyi == 0)
					key = KEY;
				else
					key = KEY + keyi;

				keyi++;

				k = (KeyStroke) actions[i].getValue(key);
				if (k == null) {
					//No more accelerators
					final JButton b = new JButton(actions[i]);
					//No spacing below the last button
					final int bot = (i == actions.length - 1 ? 0 : 6);
					GridBagUtil.add(d_actPanel, b, 0, i, 1, 1, 0, 0,
							bot, 0, GridBagConstraints.HORIZONTAL, 1, 0);

					break;//NextButton
				}
				//Else add the key
				d_recs.d_list.getActionMap().put("released", actions[i]);

				d_recs.d_list.getInputMap().put(k, "released");

			}
			while (true);
		}

		d_mgrEdPanel.removeAll();
		if (d_mgrEditor != null)
			GridBagUtil.add(d_mgrEdPanel, d_mgrEditor.getEditorPanel(),
					0, 0, 1, 1, 0, 0, 12, 0, GridBagConstraints.BOTH, 1,
					1, GridBagConstraints.NORTHWEST);

		d_edPanel.removeAll();
		GridBagUtil.add(d_edPanel, d_editor.getEditorPanel(),
				0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.NORTHWEST);

		// Editor change notifications arrive in update(Observable, Object), which repaints the
		// list.
		d_editor.addObserver(this);

		pack();
	}

	//Called when the editor reports a change
	@Override
	public void update(Observable obv, Object arg)
	{
		d_recs.repaint();//get the bold/italic set properly for set up
	}

	/**
	 * Deriving class can customize the collection to use here, like pre-filter.
	 */
	protected Collection<? extends T> getModelColl(MgrT mgr) {
		return mgr.getSorted();
	}

	public Action newAction(ActionListener l) {
		return new ManagerDlg$NewAction(this, l);
	}

	@Override
	public void update(Events events) {
		// When elements of d_clazz are added, the list is rebuilt and one added element is
		// selected. Its editor is then marked unmodified, so the new element is not offered for
		// saving.
		Set addedObjs = events.getEvents(d_clazz).getAddedObjs();
		if (!addedObjs.isEmpty()) {
			// Update
			getList().updateModelView(d_mgr);
			// Select whatever was added
			getList().select((ICompElement) addedObjs.iterator().next());
			// Make sure editor not modified
			d_editor.getEditorPanel().setModified(false);
		}

	}

	// Manage actions
	public void updateActions() {
		// Nothing
	}

	protected void updateActionEnabled(int idx, boolean enabled) {
		// Requires d_actions to be set; idx indexes that array.
		d_actions[idx].setEnabled(enabled);
	}

	protected boolean shouldEnableNew() {
		return d_mgr != null;
	}

	protected boolean shouldEnableDelete() {
		return d_mgr != null && Delete.testShouldEnable(d_md, getList().getSelectedIx() > -1);
	}

	protected boolean shouldEnableRename() {
		return d_mgr != null && getList().getSelectedIx() > -1 && merlin.actions.RenameAction.getIsRenameableFilter(d_md).test(getList().getSelectedItem());
	}

	protected boolean shouldEnableImport() {
		return d_mgr != null;
	}

	protected boolean shouldEnableOverride() {
		// Overrides apply only when the active scenario is not the default one.
		return d_mgr != null && getList().getSelectedIx() > -1 &&
				getMerlinData() != null && !getMerlinData().scenarios.getActive().isDefault();
	}

	/**
	 * Renames the selected record. The new name must differ from the names of the other objects
	 * in the composite that getComposite gives; the rename is one undo step.
	 */
	public static class RenameAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		final ManagerDlg<?, ?> dialog;
		private final Object d_propName;
		private final String d_newMsg;
		private final Function<MerlinData, ? extends Composite> d_getComposite;

		/**
		 * @param propName the name property of the records
		 * @param newMsg title of the name prompt
		 * @param getComposite the composite whose members' names are taken
		 */
		public RenameAction(ManagerDlg<?, ?> dialog, Object propName, String newMsg,
				Function<MerlinData, ? extends Composite> getComposite) {
			super(Intl.intl("Rename..."));
			this.dialog = dialog;
			d_propName = propName;
			d_newMsg = newMsg;
			d_getComposite = getComposite;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void actionPerformed(ActionEvent e) {
			if (!dialog.preSave()) return;
			final ICompElement item = dialog.getList().getSelectedItem();
			if (item == null) return;
			final MerlinData d = dialog.getMerlinData();
			final String origName;
			try (MerlinData.ReadLock l = d.lockRead()) {
				origName = item.getName();
			}

			final String newName = NewObject.promptForName(dialog, d, origName, d_getComposite.apply(d),
					(Class<ICompElement>) dialog.d_clazz, Predicates.alwaysTrue(), d_newMsg, d_propName);

			// Nothing happens when the prompt is cancelled or the name is unchanged.
			if (newName == null || newName.equals(origName)) return;

			UIHook.run(dialog, "ManagerDlg.RenameAction.actionPerformed", new MerlinOpImpl((app, data) -> {
				try (MerlinData.WriteLock l = data.lockWrite()) {
					Undo.begin(Intl.intl("Rename"));
					Undo.insertUndoEntry_propRestore(data, item, d_propName);
					item.setName(newName);
					Undo.end(data);
				}
				((IEditor<ICompElement>) dialog.d_editor).init(item);
				dialog.getList().updateModelView(dialog.d_mgr);
				dialog.getList().select(item);
			}), 0);
		}
	}

	/**
	 * Opens the profile libraries. Profiles copied from a library into the model show up in the
	 * list afterwards.
	 */
	public static class LibraryAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		final ManagerDlg<?, ?> dialog;

		public LibraryAction(ManagerDlg<?, ?> dialog) {
			super(Intl.intl("Library..."));
			this.dialog = dialog;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!dialog.preSave()) return;
			final Runnable updateList = () -> dialog.getList().updateModelView(dialog.d_mgr);
			new LibraryDlg(dialog.d_owner, dialog.getMerlinData(), updateList).doModal();
			updateList.run();
		}
	}
}

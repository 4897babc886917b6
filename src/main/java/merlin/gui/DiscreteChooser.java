package merlin.gui;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.theUtil;

/**
 * A widget that lets the user choose a single discrete object.
 */
public class DiscreteChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver {
	private static final long serialVersionUID = -6497902746136640855L;

	private final MerlinData d_data;
	private final String d_desc;
	private final JEditorPane d_editor;
	private final List<Runnable> d_commitActions;
	private List<T> d_availObjs;
	private PropValue<T> d_obj;
	private Class<T> d_clazz;
	private Predicate<? super T> d_filter;
	private boolean d_modified = false;

	/**
	 * Creates a new gui for choosing the given type of object. Desc is
	 * used to customize the editor dialog.
	 * 
	 * @param root data whose composites supply the selectable objects
	 * @param desc title of the editor dialog
	 * @param clazz type of the selectable objects
	 * @param filter tests whether a (t)object should be selectable
	 */
	public DiscreteChooser(MerlinData root, String desc, Class<T> clazz, Predicate<? super T> filter) {
		d_data = root;
		d_commitActions = new ArrayList<>();
		d_desc = desc;
		d_clazz = clazz;
		d_obj = PropValue.of(null);
		// A null filter becomes accept-all, so getAllAvailableObjs can always apply d_filter.
		d_filter = filter != null ? filter : Filters.acceptAll(clazz);

		d_editor = guiUtil.getHtmlLabel("", (e) -> edit());
		GridBagHelper gbh = new GridBagHelper(this);
		gbh.addRow(d_editor, 1.0);
		gbh.finalizeRows();

		// updateAvailable must run after d_editor exists and before any other updateDesc call.
		// updateDesc reads d_availObjs and the editor's font metrics.
		d_data.getEvents().addObserver(this);
		updateAvailable();
	}

	protected void edit() {
		Window owner = guiUtil.getWindow(this);
		DiscreteObjDlg<T> dlg = new DiscreteObjDlg<>(owner, d_desc, d_data);
		// A mixed value has no single object to preselect, so the list opens with no selection.
		dlg.setObjs(d_availObjs, d_obj.isUniform() ? d_obj.get() : null);
		// 1 is the OK result of the dialog
		if (dlg.doModal() != 1) return;

		// setObj clears d_modified, so the flag must be set to true only after it. If the user
		// confirms with nothing selected, the chooser becomes null.
		setObj(PropValue.of(dlg.getObj()));
		d_modified = true;
		d_commitActions.forEach(a -> a.run());
		getComm().touch(this);
	}

	@Override
	public void setModified(boolean isModified) {
		this.d_modified = isModified;
		super.setModified(isModified);
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	protected List<T> getAllAvailableObjs() {
		List<T> r = new ArrayList<>();
		for (IMerlinObj obj : d_data.getChildren())
			if (obj instanceof Composite) r.addAll(theUtil.filter(((Composite) obj).flatten(d_clazz), d_filter));

		// The sort ignores case and is stable, so names that differ only in case keep their
		// flatten order.
		Collections.sort(r, (o1, o2) -> MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2)));
		return r;
	}

	public void setObj(PropValue<T> obj) {
		d_obj = obj;
		updateDesc();
		d_modified = false;
	}

	public T getObj() {
		return d_obj.get();
	}

	public void addCommitAction(Runnable a) {
		d_commitActions.add(a);
	}

	/**
	 * Refreshes the list of available objects. If the current selection is
	 * no longer available, it is cleared.
	 */
	protected void updateAvailable() {
		d_availObjs = getAllAvailableObjs();
		// Only a uniform, non-null value that has vanished is cleared. A mixed value is kept as it
		// is.
		if (d_obj != null && d_obj.isUniform() && d_obj.get() != null && d_availObjs != null
				&& !d_availObjs.contains(d_obj.get())) d_obj = PropValue.of(null);
		updateDesc();
	}

	@Override
	public void update(Events events) {
		// The list is rebuilt only for events affecting the chosen type.
		if (events.isAffected(d_clazz)) updateAvailable();
	}

	protected void updateDesc() {
		String s = null;
		if (!d_obj.isUniform()) s = Intl.intl("[mixed]");
		else if (d_obj.get() == null) s = Intl.intl("[none]");
		else s = MerlinUtil.getName(d_obj.get());

		String s1 = thunderheadeng.gui.guiUtil.shorten(s, 100, d_editor.getFontMetrics(d_editor.getFont()));
		// The full name goes into the tooltip only when shorten changed the text.
		boolean shortened = !s1.equals(s);

		// The link markup is added only when there is something to pick. With no available objects
		// the text stays plain.
		if (!d_availObjs.isEmpty()) s1 = "<html><a href=\"blank\">" + s1 + "</a></html>";
		d_editor.setText(s1);

		if (shortened) d_editor.setToolTipText(s);
		else d_editor.setToolTipText(null);
	}

	/**
	 * Internal guiDialog for choosing discrete objects by means of a list.
	 *
	 * @param <T>
	 */
	static class DiscreteObjDlg<T extends IMerlinObj> extends guiDialog {
		private static final long serialVersionUID = -1877884478905442942L;

		private final DefaultListModel<T> model;
		private JList<T> list;

		public DiscreteObjDlg(Window owner, String desc, MerlinData root) {
			// 9 selects the dialog's OK and Cancel buttons
			super(owner, desc, 9);
			model = new DefaultListModel<>();
			list = new JList<>(model);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setLayoutOrientation(JList.VERTICAL);
			list.setCellRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 2263241758189661454L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (value != null) // this should never happen but...
						guiUtil.decorateCellRenderer(root, list::repaint, value, this, isSelected, cellHasFocus, true,
								true);
					return this;
				}
			});

			JScrollPane jsp = new JScrollPane(list);
			GridBagHelper gbh = new GridBagHelper(this.getDialogPane());
			gbh.addRow(jsp, new double[] { 1.0, 1.0 });

			this.setResizable(true);
		}

		public T getObj() {
			return list.getSelectedValue();
		}

		/** Also selects given object. */
		public void setObjs(List<T> objs, T selection) {
			for (int i = 0; i < objs.size(); ++i) {
				T o = objs.get(i);
				boolean sel = o.equals(selection);
				// Each element is added before its index is selected, so index i already exists.
				// If selection is null, nothing is preselected. If several entries are equal, the
				// last one stays selected.
				model.addElement(o);
				if (sel) list.setSelectedIndex(i);
			}
		}
	}
}

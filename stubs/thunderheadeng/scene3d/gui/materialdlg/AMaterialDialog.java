// Stand-in for the maker's native renderer (its dialogs): plain Swing, nothing of the scene is drawn.
package thunderheadeng.scene3d.gui.materialdlg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.ImageBtn;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.IAdvancedMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Lists the materials of a library (DB) and edits the chosen one: its size, diffuse color and
 * diffuse texture. Subclasses add, import and remove materials and store edits. OK keeps the
 * chosen material as the selected entry.
 */
public abstract class AMaterialDialog<M extends IAdvancedMaterial, DB> extends guiDialog implements IEventObserver {
	private static final long serialVersionUID = 1L;

	protected final DB d_texDB;
	protected M d_choice;
	private final Class<M> d_type;
	private final Events d_events;
	private final boolean d_hasNone;
	private final DefaultListModel<Object> d_listModel = new DefaultListModel<>();
	private final JList<Object> d_list = new JList<>(d_listModel);
	private final JTextField d_width = new JTextField(8);
	private final JTextField d_height = new JTextField(8);
	private final JButton d_color = new JButton(" ");
	private final ImageBtn d_texture = new ImageBtn();
	private Object d_selected;

	public AMaterialDialog(JFrame owner, String title, Events events, Class<M> type, DB db, M val, boolean hasNone) {
		super(owner, title, OK | CANCEL);
		d_texDB = db;
		d_type = type;
		d_events = events;
		d_hasNone = hasNone;
		d_choice = val;
		d_selected = val;

		d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		d_list.addListSelectionListener(e -> {
			if (e.getValueIsAdjusting()) return;
			Object o = d_list.getSelectedValue();
			d_selected = d_type.isInstance(o) ? o : null;
			d_choice = d_type.isInstance(o) ? d_type.cast(o) : null;
			showChoice();
		});
		d_color.addActionListener(e -> {
			Color c = JColorChooser.showDialog(this, "Diffuse Color", d_color.getBackground());
			if (c != null) d_color.setBackground(c);
		});
		d_texture.addActionListener(e -> getImageBtnListener().chooseNewImage(d_texture, "Diffuse"));

		JPanel btns = new JPanel(new GridLayout(0, 1));
		btns.add(button("New...", this::actionNew));
		btns.add(button("Import...", this::actionImport));
		btns.add(button("Remove", this::actionRemove));
		btns.add(button("Remove Unused", this::actionRemoveUnused));
		btns.add(button("Apply", e -> apply()));

		JPanel edit = new JPanel(new GridLayout(0, 2));
		edit.add(new JLabel("Width (m):"));
		edit.add(d_width);
		edit.add(new JLabel("Height (m):"));
		edit.add(d_height);
		edit.add(new JLabel("Diffuse color:"));
		edit.add(d_color);
		edit.add(new JLabel("Diffuse texture:"));
		edit.add(d_texture);

		JPanel main = new JPanel(new BorderLayout());
		main.add(new JScrollPane(d_list), BorderLayout.CENTER);
		main.add(btns, BorderLayout.EAST);
		main.add(edit, BorderLayout.SOUTH);
		setDialogComponent(main);

		if (events != null) events.addObserver(this);
		refresh();
		pack();
	}

	private static JButton button(String text, java.util.function.Consumer<ActionEvent> action) {
		JButton b = new JButton(text);
		b.addActionListener(action::accept);
		return b;
	}

	/** The materials of the library (through its flatten(Class) method). */
	private List<Object> materials() {
		List<Object> res = new ArrayList<>();
		try {
			Method m = d_texDB.getClass().getMethod("flatten", Class.class);
			Object r = m.invoke(d_texDB, d_type);
			if (r instanceof Collection) res.addAll((Collection<?>) r);
		} catch (ReflectiveOperationException e) {
			if (d_texDB instanceof Iterable) for (Object o : (Iterable<?>) d_texDB) if (d_type.isInstance(o)) res.add(o);
		}
		return res;
	}

	/** Lists the materials again. */
	protected void refresh() {
		Object sel = d_selected;
		d_listModel.clear();
		if (d_hasNone) d_listModel.addElement("(none)");
		for (Object o : materials()) d_listModel.addElement(o);
		if (sel != null) d_list.setSelectedValue(sel, true);
		else if (d_hasNone) d_list.setSelectedIndex(0);
		showChoice();
	}

	@Override
	public void update(Events events) {
		if (events.isAffected(d_type)) javax.swing.SwingUtilities.invokeLater(this::refresh);
	}

	@Override
	public void dispose() {
		if (d_events != null) d_events.removeObserver(this);
		super.dispose();
	}

	private void showChoice() {
		IMatAttrs a = d_choice == null ? null : d_choice.getAttributes();
		Color c = a == null ? null : a.getColor(MatChannel.DIFFUSE);
		d_color.setBackground(c != null ? c : Color.WHITE);
		Texture t = a == null ? null : a.getTexture(MatChannel.DIFFUSE);
		d_texture.setImage(t == null ? null : t.image);
		d_texture.setModified(false);
		d_width.setText(sizeText(d_choice, "getWidth"));
		d_height.setText(sizeText(d_choice, "getHeight"));
	}

	/** The size of the material in meters (read through its getWidth/getHeight methods). */
	private static String sizeText(Object mat, String getter) {
		if (mat == null) return "";
		try {
			Object v = mat.getClass().getMethod(getter).invoke(mat);
			return v instanceof UnitDouble ? Double.toString(((UnitDouble) v).getValue(SI.METER)) : "";
		} catch (ReflectiveOperationException e) {
			return "";
		}
	}

	private void apply() {
		if (d_choice == null) return;
		UnitDouble w, h;
		try {
			w = new UnitDouble(Double.parseDouble(d_width.getText().trim()), SI.METER);
			h = new UnitDouble(Double.parseDouble(d_height.getText().trim()), SI.METER);
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "The size must be a number.", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		IImage img = d_texture.getImage();
		MatAttrs a = newAttrs(img == null ? null : Texture.repeated(img, "uvset"));
		List<Object> kv = new ArrayList<>();
		kv.add(IMatAttrs.DIFFUSE_COLOR);
		kv.add(d_color.getBackground());
		a = a.mergeWith(new MatAttrs(kv), List.of(IMatAttrs.DIFFUSE_COLOR));
		commitMaterial(d_choice, w, h, a, this);
	}

	/** Attributes of a new material: white, with diffuse texture tex (may be null). */
	public static MatAttrs newAttrs(Texture tex) {
		List<Object> kv = new ArrayList<>();
		kv.add(IMatAttrs.DIFFUSE_COLOR);
		kv.add(Color.WHITE);
		kv.add(IMatAttrs.DIFFUSE_TEX);
		kv.add(tex);
		kv.add(IMatAttrs.SPECULAR_COLOR);
		kv.add(IMatAttrs.SPECULAR_COLOR.defVal);
		return new MatAttrs(kv);
	}

	/** The material chosen (null for none). */
	public Object getSelectedEntry() {
		return d_choice;
	}

	/** Makes m the chosen material. */
	protected void setChoice(M m) {
		d_choice = m;
		d_selected = m;
		refresh();
	}

	/** Whether pending edits are stored (asks to apply them first). */
	protected boolean preSave() {
		return true;
	}

	protected void showException(Exception e, String msg) {
		JOptionPane.showMessageDialog(this, msg + "\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	}

	protected abstract IImageBtnListener getImageBtnListener();

	/** Stores size w x h and the attributes of from into material. */
	protected abstract void commitMaterial(M material, UnitDouble w, UnitDouble h, IMatAttrs from, Component ownerForErrorDialog);

	public abstract void actionNew(ActionEvent e);

	public abstract void actionImport(ActionEvent e);

	public abstract void actionRemove(ActionEvent e);

	public abstract void actionRemoveUnused(ActionEvent e);
}

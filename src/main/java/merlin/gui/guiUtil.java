/*
 * Static Swing helpers layered on the shared thunderheadeng guiUtil. They load icons and cursors
 * from the merlin/icons/ resource prefix, wire selectable actions into menus and toolbars, and
 * render tree entries in cells with simulation error icons and tooltips. They also format unit
 * values in the app's unit system and build combo, label and checkbox editors. The property editor
 * factories wrap each widget in ScenarioComp, which asks a customized supplier on every paint and,
 * when it answers true or null, draws a bar in the active scenario's color. decorateCellRenderer
 * holds the MerlinData read lock while it queries the entry point and gathers errors, and
 * decorateIcons then picks one of the two shared ErrorIconSet instances.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.ScenarioUtil;
import merlin.treeview.TVEntryPoint;
import merlin.treeview.Util;
import merlin.unitsystem.UnitSystem;
import merlin.util.ILabeledEnum;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class guiUtil extends thunderheadeng.gui.guiUtil {
	public static final int ICON_HEIGHT = 16;

	/**
	 * Cuts at the last dot in the whole string, so "a.b.txt" gives "a.b", and a name with no dot
	 * comes back unchanged.
	 */
	public static String getFileNameNoExt(String filename) {
	    int pos = filename.lastIndexOf('.');
	    
	    return pos < 0 ? filename : filename.substring(0, pos);
	}

	/**
	 * Passes a size of -1 to the overload below, which hands it unchanged to the base loadIcon.
	 */
	public static ImageIcon loadMerlinIcon(String imageName) {
		return loadMerlinIcon(imageName, -1);
	}
	
	/** Loads an icon from the classpath, using the default resource package for icons. */
	public static ImageIcon loadMerlinIcon(String imageName, int size) {
		String prefix = "merlin/icons/";
		return loadIcon(prefix + imageName, size);
	}

	/**
	 * Resolves the cursor image under the same merlin/icons/ prefix as loadMerlinIcon and passes
	 * the hotspot (hotX, hotY) through to the base createCursor.
	 */
	public static Cursor createMerlinCursor(String name, String file, int hotX, int hotY) {
		String prefix = "merlin/icons/";
		return createCursor(name, prefix + file, hotX, hotY);
	}
	
	/**
	 * The action is registered both as the item's Action and as its ItemListener, so it hears
	 * selection toggles as well as action events.
	 */
	public static void addSelectableMenuItem(JMenu menu, SelectableAction action) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
		item.addItemListener(action);
		menu.add(item);
	}

	/**
	 * The button is set up the same way as a plain toolbar button, then the action is added as an
	 * ItemListener to follow its toggled state.
	 */
	public static JToggleButton createToolbarToggleButton(SelectableAction action) {
		JToggleButton btn = new JToggleButton(action);
		initToolbarBtn(action, btn);
		btn.addItemListener(action);
		return btn;
	}

	public static JButton createToolbarButton(Action action) {
		JButton btn = new JButton(action);
		initToolbarBtn(action, btn);
		return btn;
	}

	/**
	 * Only acts when the action has a small icon: the text is cleared so the button shows just the
	 * icon. Because the name is then no longer visible, it becomes the tooltip when the short
	 * description is null or only whitespace. Buttons without an icon keep their text and tooltip.
	 */
	private static void initToolbarBtn(Action action, AbstractButton btn) {
        Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
    	if (icon != null) {
    		btn.setText("");

    		String tip = (String) action.getValue(Action.SHORT_DESCRIPTION);
    		if (tip == null || tip.trim().equals(""))
    			btn.setToolTipText((String) action.getValue(Action.NAME));
    	}
	}
	
	/**
	 * Builds a set of mutually exclusive radio menu items. The local ButtonGroup stays reachable
	 * through the items' button models, so at most one action is selected at a time.
	 */
	public static void addMEMenuItems(JMenu menu, SelectableAction... actions) {
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < actions.length; i++) {
			SelectableAction action = actions[i];
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
			item.addItemListener(action);
			menu.add(item);
			group.add(item);
		}
	}

	/**
	 * Toolbar counterpart of addMEMenuItems: one grouped toggle button per action, in argument
	 * order.
	 */
	public static void addMEToolbarItems(JToolBar tb, SelectableAction... actions) {
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < actions.length; i++) {
			JToggleButton btn = createToolbarToggleButton(actions[i]);
			tb.add(btn);
			group.add(btn);
		}
	}
	
	/** Creates a disabled version of an icon. */
	public static Icon createDisabledIcon(Icon icon, Component comp) {
		// A null icon yields null. ImageIcons are filtered directly, while any other Icon is first
		// painted into an ARGB buffer of its own size.
		if (icon == null)
			return null;
		
		if (icon instanceof ImageIcon)
			return new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon) icon).getImage()));
		else {
			// need to create an image first to pass to the GrayFilter
			BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics g = img.getGraphics();
			icon.paintIcon(comp, g, 0, 0);
			// The painted image is complete once the Graphics is disposed, and only then is it
			// passed to the gray filter.
			g.dispose();
			return new ImageIcon(GrayFilter.createDisabledImage(img));
		}
	}

	/**
	 * Holds a full-size icon, used when an entry has no icon of its own, and a small decorator
	 * that is overlaid on an existing icon.
	 */
	static class ErrorIconSet {
		public final Icon icon;
		public final Icon decorator;

		public ErrorIconSet(String iconFullSize, String iconDecorator) {
			icon = guiUtil.loadMerlinIcon(iconFullSize);
			decorator = guiUtil.loadMerlinIcon(iconDecorator);
		}
	}

	/**
	 * Loaded once at class initialization and shared by every renderer call.
	 */
	private static final ErrorIconSet s_warningIcon = new ErrorIconSet("warn16.gif", "warn8.gif");
	private static final ErrorIconSet s_errorIcon = new ErrorIconSet("error16.gif", "error8.gif");

	/**
	 * The entry point's array is read as [normal, disabled], which matches how
	 * decorateCellRenderer applies it, so it needs at least two elements. With no errors that
	 * array is returned as is. Otherwise a new two-element array is built: each non-null icon is
	 * overlaid with the set's decorator, and a null slot is replaced by the full-size error or
	 * warning icon.
	 */
	public static Icon[] decorateIcons(MerlinData md, TVEntryPoint<Object> ep, Runnable loadCallback,
			Component view, IMerlinObj value, Collection<? extends SimError> errors) {
		Icon[] icons = ep.getIcons(md, view, value, loadCallback);
		
		if (errors.isEmpty())
			return icons;
		else {
			ErrorIconSet iconSet = chooseErrorIcons(errors);
			return new Icon[] { 
					icons[0] != null ? new DecoratedIcon(icons[0], iconSet.decorator, 3) : iconSet.icon,
					icons[1] != null ? new DecoratedIcon(icons[1], iconSet.decorator, 3) : iconSet.icon
			};
		}
	}
	
	/**
	 * The maximum starts at MODERATE, so a collection whose errors are all at MODERATE or lower
	 * gives the warning set. Any single error with severity above MODERATE switches the result to
	 * the error set.
	 */
	private static ErrorIconSet chooseErrorIcons(Collection<? extends SimError> errors) {
	
		// get the max severity of errors
		SimError.Level maxLevel = SimError.Level.MODERATE;
		for (SimError e : errors)
			if (e.level.severity > maxLevel.severity)
				maxLevel = e.level;
		
		return maxLevel == SimError.Level.MODERATE ? s_warningIcon : s_errorIcon;
	}

	/**
	 * When an icon finishes loading, the callback repaints both the combo and its popup list, so
	 * the closed combo also picks up the new icon. The label border is always reset to the empty
	 * border.
	 */
	public static boolean decorateComboRenderer(MerlinData md, JComboBox<?> combo, JList<?> list, Object value, JLabel c,
			boolean isSelected, boolean cellHasFocus, boolean showIcons) {
		
		return decorateCellRenderer(md, () -> { 
			combo.repaint();  // repaint the entire combo if the loading icon status has changed
			list.repaint();
		}, value, c, isSelected, cellHasFocus, showIcons, true);
	}
	
	/** Returns true if the TVEntryPoint could be decorated. */
	public static boolean decorateCellRenderer(MerlinData md, Runnable loadCallback, Object value, JLabel c,
			boolean isSelected, boolean cellHasFocus, boolean showIcons, boolean emptyBorder) {
		// try-with-resources releases the read lock on every exit, including the false return.
		// Values that are not IMerlinObj are left untouched so the caller can render them some
		// other way.
		try ( MerlinData.ReadLock lock = md.lockRead() ) {
			if (value instanceof IMerlinObj) {
				TVEntryPoint ep = Util.getEP(value);

				IMerlinObj data = (IMerlinObj) value;
				    
	            c.setText(ep.getName(md, data));
	            c.setFont(ep.getFont(md, data));
	            c.setEnabled(ep.isVisible(md, data));
				
	    		// When no global error source is present the list is empty, which means no
	    		// decoration and a null tooltip.
	    		Collection<? extends SimError> errors = MerlinApp.getGlobalErrors()
					.map(ea -> ea.getCollapsedErrors(data)).orElse(List.of());
				
	    		if (showIcons) {
		            Icon[] icons = decorateIcons(md, ep, loadCallback, c, data, errors);
		            c.setIcon(icons[0]);
		            c.setDisabledIcon(icons[1]);
	    		}
	            	
	            // Set even when showIcons is false. A null here clears a tooltip left over from an
	            // earlier cell when the same label renders several values.
	            c.setToolTipText(formatErrors(errors));
	            
	    		if (emptyBorder)
	    			c.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
	    		
	    		return true;
			}
			else
				return false;
		}
	}

	/** Formats an error list as a tooltip. Returns null if empty. */
	private static String formatErrors(Collection<? extends SimError> errors) {
		// Errors with an empty cause are skipped, and the rest are joined with <br>, with CRITICAL
		// ones in bold. For example, a CRITICAL error followed by a moderate one gives
		// "<html><b>X</b><br>Y</html>", where X and Y are their format() outputs. If every cause
		// is empty the result is null rather than an empty html tag, so no tooltip appears.
		if (errors.isEmpty())
			return null;
		else {
			String str = "";
			for (SimError error : errors) {
				if (error.cause.isEmpty())
					continue;

				if (!str.isEmpty())
					str += "<br>";

				if (error.level == SimError.Level.CRITICAL)
					str += String.format("<b>%s</b>", error.format());
				else
					str += error.format();
			}

			if (str.isEmpty())
				return null;
			else
				return "<html>" + str + "</html>";
		}
	}
	
	/** Prints the given value in the app's unit system for the value's unit type. */
	public static String format(UnitDouble value) {
		// Looks up the unit type of the value's own unit and lets the two-argument overload do the
		// conversion.
		return format(value, UnitSystem.getType(value.getUnit()));
	}

	/** Prints the value using the given unit type or using default system for this type if -1. */
	public static String format(UnitDouble value, int type) {
		// -1 means the type is unknown. It is derived once more from the value's unit, and if it
		// is still -1 the value is printed in its own unit. Otherwise it is converted to the unit
		// the app's current unit system assigns to that type.
		if (type == -1)
			type = UnitSystem.getType(value.getUnit());

		if (type == -1)
			return Global.format(value);
		else {
			Unit<?> unit = MerlinApp.getApp().getUnitSystem().getUnit(type);
			return Global.format(value.convert(unit));
		}
	}

	/** Prints the value using the given unit conversion. */
	public static String format(UnitDouble value, UnaryOperator<Unit> converter) {
		// The converter maps the value's current unit to the target unit, for example to always
		// print in one fixed unit.
		Unit<?> unit = converter.apply(value.getUnit());
		return Global.format(value.convert(unit));
	}

	/** Shows a long tooltip message with html formatting, converting newlines to html <br> codes. */
	public static void setLongTooltip(JComponent comp, String str) {
		// Only newlines are converted, and other characters are not escaped, so "a\nb" becomes
		// "<html>a<br>b</html>" and any HTML inside str is rendered as markup.
		str = str.replace("\n", "<br>");
		comp.setToolTipText("<html>" + str + "</html>");
	}
	
	public static int getWrappedLines(JTextComponent field) {
		int lines = 0;
		// Takes the first child of the root view and adds up the child counts of each of its
		// children. For paragraph views whose children are layout rows, two paragraphs wrapping to
		// 3 and 1 rows give 4.
		View root = field.getUI().getRootView(field);
		View textView = root.getView(0);
	
		int rootViews = textView.getViewCount();
		for (int i = 0; i < rootViews; i++)
			lines += textView.getView(i).getViewCount();

		return lines;
	}
	
	/** Creates an enum combobox, with optional mixed top entry. */
	public static <T extends Enum<T>> guiComboBox<T> newEnumCombo(Class<T> cls) {
		// The localized "<mixed>" string is the text shown for a null value.
		return newEnumCombo(cls, Intl.intl("<mixed>"));
	}
	
	/** Creates an enum combobox that optionally contains a leading <mixed> dummy string value. */
	public static <T extends Enum<T>> guiComboBox<T> newEnumCombo(Class<T> cls, String label) {
		// All constants pass the filter.
		return newEnumCombo(cls, Predicates.alwaysTrue(), label);
	}

	/** Creates an enum combobox that optionally contains a leading <mixed> dummy string value 
	 *  and only displays the enums that match the filter. */
	public static <T extends Enum<T>> guiComboBox<T> newEnumCombo(Class<T> cls, Predicate<? super T> filter, String label) {
		// A null value shows the label. Labeled enums get an HTML-encoded name and a description
		// tooltip, named ones use getName, and any other enum falls back to name(). The items are
		// all constants in declaration order that pass the filter.
		return newCombo(val -> {
            if (val == null) {
                return new Pair<String, String>(label, null);
            } else {
                if (val instanceof ILabeledEnum) {
                	ILabeledEnum e = (ILabeledEnum) val;
                    return encodeToHtmlLabel(e.getName(), e.getDescription());
                } else if (val instanceof INamed) {
                    return new Pair<String, String>(( (INamed) val ).getName(), null);
                } else {
                    return new Pair<String, String>(val.name(), null);
                }
            }
        }, theUtil.filter(Arrays.asList(cls.getEnumConstants()), filter));
	}
    
	/**
	 * Encodes each string on its own, giving a pair of HTML labels.
	 */
	public static Pair<String, String> encodeToHtmlLabels(String v1, String v2) {
		return new Pair<String, String>(encodeToHtmlLabel(v1), encodeToHtmlLabel(v2));
	}
	
	public static Window getWindow(Component comp) {
		// A component that is not inside any window gets null from getWindowAncestor.
		return comp instanceof Window ? (Window) comp : SwingUtilities.getWindowAncestor(comp);
	}

	/** Creates a combo where each value can have a description label.  Takes (value, label) pairs. */
	public static <T> guiComboBox<T> newCombo(T value, String label, Object... vararg) {
		assert vararg.length % 2 == 0;
		
		List<T> comboVals = new ArrayList<>();
		Map<T, String> comboLabels = new HashMap<>();

		BiConsumer<T, String> addit = (v, l) -> {
			comboVals.add(v);
			comboLabels.put(v, l);
		};
		
		addit.accept(value, label);
		for (int i = 0; i < vararg.length;)
			addit.accept((T) vararg[i++], (String) vararg[i++]);
		
		guiComboBox<T> combo = new guiComboBox<>(comboVals);
		combo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// A value with no entry in the map, such as a null selection, gets null text and
				// shows blank.
				setText(comboLabels.get(value));
				return this;
			}
		});
		return combo;
	}

	public static Pair<guiRadioButton, guiRadioButton> createPlacementButtons() {
		// "Random" starts selected, and grouping the two buttons makes them exclusive.
		guiRadioButton uniform = new guiRadioButton(Intl.intl("Uniform (hex grid)"), false);
		uniform.setToolTipText(Intl.intl("Places occupants uniformly in a hexagonal grid pattern."));

		guiRadioButton random = new guiRadioButton(Intl.intl("Random"), true);
		random.setToolTipText(Intl.intl("Places occupants randomly in the space."));

		group(uniform, random);
		return new Pair<>(uniform, random);
	}

	/** Creates a regular property editor label in a ScenarioComp. */
	public static <T, PropT extends IDisplayProp<T>> ScenarioComp<guiLabel> lbl(PropT p, Function<? super PropT, Boolean> customized) {
		// The localized "%s:" pattern appends a colon to the property's display name, and the
		// display description becomes the tooltip.
		return lbl(p, String.format(Intl.intl("%s:"), p.getDisplayName()), p.getDisplayDesc(), customized);
	}

	/** Creates a regular property editor label in a ScenarioComp. */
	public static <PropT> ScenarioComp<guiLabel> lbl(PropT p, String name, String description, Function<? super PropT, Boolean> customized) {
		guiLabel lbl = new guiLabel(name);
		// Unlike the overload below, the tooltip is set even when the description is empty.
		lbl.setToolTipText(encodeToHtmlLabel(description));

		// customized is not called here. ScenarioComp calls the supplier on every paint, so the
		// indicator follows later changes to the property.
		return new ScenarioComp<guiLabel>(lbl, () -> customized.apply(p));
	}

	public static ScenarioComp<guiLabel> lbl(String name, String description, Supplier<Boolean> customized) {
		guiLabel lbl = new guiLabel(name);
		// An empty description leaves the label without a tooltip, and a null description throws
		// here.
		if (!description.isEmpty())
			lbl.setToolTipText(encodeToHtmlLabel(description));

		return new ScenarioComp<guiLabel>(lbl, customized);
	}

	/** Creates a regular property editor checkbox in a ScenarioComp. */
	public static ScenarioComp<guiMultiStateCheckBox> newCheckBox(IDisplayProp<?> p, 
			Function<? super IDisplayProp<?>, Boolean> customized, boolean addColon) {
		String name = p.getDisplayName();
		// With addColon the name is wrapped in the same localized "%s:" pattern the labels use.
		if (addColon)
			name = String.format(Intl.intl("%s:"), name);

		return newCheckBox(name, p.getDisplayDesc(), () -> customized.apply(p));
	}

	/** Creates a regular property editor checkbox in a ScenarioComp. */
	public static ScenarioComp<guiMultiStateCheckBox> newCheckBox(Object p, String name, String description, 
			Function<Object, Boolean> customized) {
		return newCheckBox(name, description, () -> customized.apply(p));
	}

	/** Creates a regular property editor checkbox in a ScenarioComp. */
	public static ScenarioComp<guiMultiStateCheckBox> newCheckBox(String name, String description, Supplier<Boolean> customized) {
		// Same tooltip rule as the label overload: empty descriptions are skipped.
		guiMultiStateCheckBox lbl = new guiMultiStateCheckBox(name);
		if (!description.isEmpty())
			lbl.setToolTipText(encodeToHtmlLabel(description));

		return new ScenarioComp<guiMultiStateCheckBox>(lbl, customized);
	}
    
	public static <T> ScenarioComp<guiComboBox<T>> newCombo(Function<T, Pair<String, String>> displayFunc, Collection<T> items,
			Supplier<Boolean> customized) {
		guiComboBox<T> combo = new guiComboBox<>(items);
        combo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@SuppressWarnings("unchecked")
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				// A null value renders as empty text with no tooltip. Otherwise v1 is the shown
				// text and v2 the tooltip.
				Pair<String, String> label = value != null ? displayFunc.apply((T) value) : new Pair<>("", null);
                setText(label.v1);

                if (label.v2 == null || label.v2.isEmpty()) {
                    // The tooltip goes on the combo as well as the renderer, so the combo's
                    // tooltip follows whichever item was rendered last, including rows painted in
                    // the open popup.
                    combo.setToolTipText(null);
                    this.setToolTipText(null);
                } else {
                    combo.setToolTipText(label.v2);
                    this.setToolTipText(label.v2);
                }

                return this;
			}
		});

        return new ScenarioComp<guiComboBox<T>>(combo, customized);
	}
	
	public static ScenarioComp<guiLabel> newScenarioLbl(Supplier<? extends ICompElement> comp, IDisplayProp<?> p) {
		// The component is fetched from the supplier at each paint, so the override check follows
		// the currently edited element rather than the one present when the label was built.
		return lbl(p, p2 -> ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), comp.get(), p2));
	}

	public static ScenarioComp<guiLabel> newScenarioLbl(Supplier<? extends ICompElement> comp, Object p, String name, String description) {
		return lbl(p, name, description, p2 -> ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), comp.get(), p2));
	}

	public static ScenarioComp<guiMultiStateCheckBox> newScenarioCB(Supplier<? extends ICompElement> comp, IDisplayProp<?> p) {
		return newCheckBox(p, p2 -> ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), comp.get(), p2), false);
	}

	public static ScenarioComp<guiMultiStateCheckBox> newScenarioCB(Supplier<? extends ICompElement> comp, Object p, String name, String description) {
		return newCheckBox(p, name, description, p2 -> ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), comp.get(), p2));
	}
	
	public static ScenarioComp<guiLabel> newMultiSourceScenarioLbl(Supplier<Collection<? extends ICompElement>> comps, IDisplayProp<?> p) {
		// The property is wrapped in a one-element set for the multi-source check. Set.of throws
		// on null, so p must not be null.
		return lbl(p, p2 -> ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), comps.get(), Set.of(p2)));
	}

	public static ScenarioComp<guiLabel> newMultiSourceScenarioLbl(Supplier<Collection<? extends ICompElement>> comps, Object p, String name, String description) {
		return lbl(p, name, description, p2 -> ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), comps.get(), Set.of(p2)));
	}

	public static ScenarioComp<guiMultiStateCheckBox> newMultiSourceScenarioCB(Supplier<Collection<? extends ICompElement>> comps, IDisplayProp<?> p) {
		return newCheckBox(p, p2 -> ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), comps.get(), Set.of(p2)), false);
	}

	public static ScenarioComp<guiMultiStateCheckBox> newMultiSourceScenarioCB(Supplier<Collection<? extends ICompElement>> comps, Object p, String name, String description) {
		return newCheckBox(p, name, description, p2 -> ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), comps.get(), Set.of(p2)));
	}
	
	/** Gets the color of the active scenario, used to mark customized values. */
	public static Color getActiveColor() {
		// Reads the active scenario of the current app data on each call, so the color tracks
		// scenario switches.
		return MerlinApp.getApp().getData().scenarios.getActive().getColor();
	}

	/** Wraps a component to show an indicator if the scenario is customizing the value. */
	public static class ScenarioComp<T extends Component> extends guiPanel {
		private static final long serialVersionUID = 1L;
		public final T comp;
		
		public ScenarioComp(T comp, Supplier<Boolean> customized) {
			this(comp, customized, true);
		}
		
		/** If showTooltip is disabled, then the tooltip will not track the customization tooltip. */
		public ScenarioComp(T comp, Supplier<Boolean> customized, boolean showTooltip) {
			super(new FlowLayout(FlowLayout.LEFT, 4, 0));
			this.comp = comp;
			
			JComponent bar = new JComponent() {
				private static final long serialVersionUID = 1L;

				@Override
				public void paint(Graphics g) {
					super.paint(g);
					
					// A null answer counts as customized, the same as true.
					Boolean c = customized.get();
					String tt = null;
					if (c == null || c) {
						Color color = guiUtil.getActiveColor();
						
						if (!comp.isEnabled()) {
							// The disabled filter is called with a fixed position, so it is only
							// correct for filters whose output does not depend on x and y.
							int rgb = guiUtil.DISABLED_FILTER.filterRGB(0, 0, color.getRGB());  // must be x,y-independent
							color = new Color(rgb);
						}

						g.setColor(color);
						int barHeight = 16;
						// The 16-pixel band is centered vertically. In a 20-pixel-tall bar it
						// covers rows 2 to 17, and in a bar shorter than 16 pixels it starts above
						// the top and is clipped.
						g.fillRect(0, getSize().height / 2 - barHeight/2, getSize().width, barHeight);

						if (showTooltip)
							tt = String.format(Intl.intl("Property is customized in scenario: %s."), MerlinApp.getAppData().scenarios.getActive().getName());
					}
					
					// Paint runs often, so the tooltip is only reset when its text actually
					// changes.
					if (!Objects.equals(tt, getToolTipText()))
						setToolTipText(tt);
				}
			};
			
			JCheckBox cb = new JCheckBox();
			// A throwaway checkbox supplies the bar's height, so the bar lines up with checkbox
			// rows next to it.
			Dimension pref = cb.getPreferredSize();
			bar.setPreferredSize(new Dimension(4, pref.height));
			bar.setBorder(BorderFactory.createEmptyBorder());
			
			add(bar);
			add(comp);
			
			setBorder(BorderFactory.createEmptyBorder());
		}
	}
}

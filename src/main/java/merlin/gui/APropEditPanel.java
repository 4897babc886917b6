/*
 * Builds property-editing panels that keep their Swing controls and a MerlinProps object in step
 * in both directions. setProps stores the props, hands them down to any nested panels and fills
 * the controls through updateFromProps. Edits travel back through d_updateToCommand into
 * componentModified, which brackets updateToProps between pause and resume. As an Observer, update
 * refreshes the controls only when one of the interesting changes fired. The addSection and
 * addSeparator helpers lay the content out as one grid-bag row whose column counter removeAll
 * resets.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import merlin.util.MerlinProps;
import merlin.util.MerlinProps.WeakRef;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;

/**
 * <p>
 * Abstract Properties Panel for editing Props
 */
public abstract class APropEditPanel<PropType extends MerlinProps> extends guiPanel
        implements Observer, IPropEditor {
    private static final long serialVersionUID = 1L;

    /**
     * Read through props(), which can return null, so update and componentModified check for null
     * before using it.
     */
    private final WeakRef<PropType> d_props = new WeakRef<PropType>(this);

    private int d_col = 0;
    /**
     * Counts the sections added since the last removeAll; addSection uses it to pick the leading
     * inset, and addSeparator uses it to skip a separator before the first section.
     */
    int d_numSections = 0;

    /**
     * The change keys handed to aPropChanged in update; any other change leaves the controls
     * untouched.
     */
    private final Object[] d_interestingChanges;

    /**
     * Method reference to componentModified, so updateProp(component, commit) runs
     * componentModified(component, commit); every default listener below routes through it.
     */
    final IPropEditCommand d_updateToCommand = this::componentModified;

    /**
     * Empty implementation of the IPropEditor hook, as is commit below.
     */
    @Override
    public void activate() {}

    /**
     * Checks this panel first, then walks the component tree breadth-first, so the shallowest
     * match wins; for example, a direct child text field is returned before one nested two
     * containers down.
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> getComponent(Class<? extends T> searchType) {
        if (searchType.isInstance(this)) return Optional.of((T) this);
        Deque<Container> deque = new ArrayDeque<>();
        deque.addLast(this);
        while (!deque.isEmpty()) {
            Container container = deque.removeFirst();
            final int numComponents = container.getComponentCount();
            for (int i = 0; i < numComponents; i++) {
                final Component c = container.getComponent(i);
                if (searchType.isInstance(c)) return Optional.of((T) c);
                // Only Containers are queued, so leaf components are tested but never expanded.
                if (c instanceof Container) deque.addLast((Container) c);
            }
        }
        return Optional.empty();
    }

    /**
     * <strong>Override Point</strong>
     * <p>
     * Updates props from the controls.
     * @param props not <code>null</code>
     */
    protected void updateToProps(PropType props) {
    }

    /**
     * <strong>Override Point</strong>
     * <p>
     * Updates controls from the props.
     * @param props not <code>null</code>
     */
    protected void updateFromProps(PropType props) {
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        final PropType props = props();
        // The wasSource test lets a panel skip notifications for changes it started itself, so its
        // own live edits are not read back into the controls.
        if (props == null || props.wasSource(this)) return;
        if (aPropChanged(d_interestingChanges)) {
            updateFromProps(props);
        }
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public void commit() {}

    /**
     * ctor
     * @param interestingChanges do not specify <code>null</code>
     */
    public APropEditPanel(Object... interestingChanges) {
        // The grid-bag layout is required by add, addSection and addComponent, which all place
        // children through GridBagUtil.
        super(new GridBagLayout());
        d_interestingChanges = interestingChanges;
        // Gives 3 pixels above and below; the first addSection or addSeparator call drops it
        // again.
        setBorder(BorderFactory.createEmptyBorder(3,0,3,0));
    }

    /**
     * Allow subclasses to validate changes or make post change updates.
     * @param commit Is this change commited.
     */
    protected void componentModified(Component trigger, boolean commit) {
        final PropType props = props();
        if (props == null) return;
        // Any false result from validateData stops the edit before the props are touched.
        if (!validateData(commit, commit)) return;
        // Live edits (commit false) name this panel as the source, which update later tests with
        // wasSource; committed edits pass null and so reach every observer, this one included.
        final APropEditPanel<PropType> source = commit ? null : this;
        props.pause(source);
        updateToProps(props);
        // resume must follow pause even when updateToProps writes nothing, so the two calls stay
        // paired.
        props.resume();
    }

    protected IPropEditCommand getUpdateToCommand() {
        return d_updateToCommand;
    }

    /**
     * Updates the properties this tab displays
     * @param props properties, may be <code>null</code>
     */
    public void setProps(PropType props) {
        // Stored before the children are updated, so a nested panel that reads its parent's props
        // already sees the new value.
        d_props.set(props);
        // Children receive the props even when they are null, so clearing a panel also clears
        // every nested panel.
        setChildProps(this, props);
        if (props == null) return;
        updateFromProps(props);
    }

    /**
     * Recursion stops at each nested APropEditPanel, because that panel's own setProps carries the
     * props further down its subtree.
     */
    private static <T extends MerlinProps> void setChildProps(Container container, T props) {
        final int numComponents = container.getComponentCount();
        for (int i = 0; i < numComponents; i++) {
            final Component c = container.getComponent(i);
            if (c instanceof APropEditPanel<?>) {
                ((APropEditPanel) c).setProps(props);
            } else if (c instanceof Container) {
                setChildProps((Container) c, props);
            }
        }
    }

    /**
     * Returns null when no props are set; propChanged and aPropChanged call through this result
     * without checking it, so they must only run while props are present.
     */
    public PropType props() {
        return d_props.val();
    }

    protected boolean propChanged(Object prop) {
        return props().propChanged(prop);
    }

    protected boolean aPropChanged(Object... props) {
        return props().aPropChanged(props);
    }

    /**
     * Resetting both counters makes the next addSection start again at column 0, with the left
     * strut and the 12-pixel inset.
     */
    @Override
    public void removeAll() {
        super.removeAll();
        d_numSections = 0;
        d_col = 0;
    }

    /**
     * Adds a component to position in the current grid bag layout.
     * @param panel The grid bag panel, "this" in most cases.
     * @param component The component to add
     * @param x Column 
     * @param y Row
     * @param top Padding at top
     * @param left Padding at left
     * @param bottom Padding at bottom
     * @param right Padding at right
     */
    protected void add(guiPanel panel, JComponent component,
            int x, int y,
            int top, int left, int bottom, int right) {
        // Fixed width and height of one cell, no fill, zero weights and west anchoring, so the
        // component keeps its preferred size at the left of its cell.
        GridBagUtil.add(panel, component,
                x, y,
                1, 1,
                top, left, bottom, right,
                GridBagConstraints.NONE,
                0, 0,
                GridBagConstraints.WEST);
    }

    /**
     * Helper to make the separator invisible when a section is invisible
     */
    public void setPriorSeparatorVisible(Component section, boolean visible) {
        // Keeps the last JSeparator seen before the section among the direct children; with
        // children [strut, A, sep1, B], calling this for B toggles sep1.
        JSeparator sep = null;
        boolean foundSection = false;
        // The tree lock keeps the child list from changing while it is being indexed.
        synchronized (getTreeLock()) {
            final int numComponents = getComponentCount();
            for (int i = 0; i < numComponents; i++) {
                final Component comp = getComponent(i);
                if (comp == section) {
                    foundSection = true;
                    break;
                }
                if (comp instanceof JSeparator) {
                    sep = (JSeparator) comp;
                }
            }
        }
        // Nothing changes when the section is not a direct child or when no separator comes before
        // it.
        if (sep != null && foundSection) {
            sep.setVisible(visible);
        }
    }

    /**
     * Places a section in the next column of row 0. The first call also puts a 1-pixel strut in
     * column 0, so sections start at column 1.
     */
    protected void addSection(Component section) {
        // No Long Term Border
        setBorder(null);

        // Padding
        if (!(section instanceof APropEditPanel<?>) && section instanceof JComponent) {
            ((JComponent) section).setBorder(BorderFactory.createEmptyBorder(3,0,3,0));
        }

        // Left Padding, start column 1 on first section
        if (d_col == 0) {
            // The post-increment moves d_col to 1, so the first section lands in column 1.
            GridBagUtil.add(this, Box.createHorizontalStrut(1),
                d_col++, 0,
                1, 1,
                0, 0, 0, 0, GridBagConstraints.NONE,
                0, 0,
                GridBagConstraints.CENTER);
        }

        // Add sections
        addComponent(section, (0 == d_numSections) ? 12 : 6);
        // Counted after placement, so the first section gets the 12 inset and every later one gets
        // 6.
        ++d_numSections;

        // A section added while hidden also hides the separator just before it, which keeps the
        // row from showing a separator with nothing after it.
        if (!section.isVisible()) {
            setPriorSeparatorVisible(section, false);
        }
    }

    /**
     * Returns null when no section exists yet, so callers must handle a null separator.
     */
    protected JSeparator addSeparator() {
        // No Long Term Border
        setBorder(null);

        if (d_numSections > 0) {
            final JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
            addComponent(separator, 6);
            return separator;
       } else {
           return null;
       }
        // Note: No separator before first section
    }

    /**
     * The topPadding value goes into the second inset slot, which the add helper above documents
     * as left padding; each call takes the next column and then adds horizontal glue after the
     * component.
     */
    private void addComponent(Component component, final int topPadding) {
        GridBagUtil.add(this, component,
                d_col++, 0,
                1, 1,
                0, topPadding, 0, 0, GridBagConstraints.VERTICAL,
                0, 1,
                GridBagConstraints.CENTER);
        GridBagUtil.addHorizontalGlue(this);
    }

    // Action Handling Helpers: Key, Focus, Action, Value, Items
    protected void addDefaultTFAction(JTextField... tfs) {
        // Defaults to updating on every key release as well as on focus loss.
        addDefaultTFAction(true, tfs);
    }
    protected void addDefaultTFAction(boolean includeKeys, JTextField... tfs) {
        for(JTextField tf : tfs) {
            addTFAction(tf, includeKeys, d_updateToCommand);
        }
    }

    /**
     * The default update command is always registered last, after any extra commands.
     */
    protected void addTFActions(JTextField tf, boolean includeKeys, IPropEditCommand... commands) {
        for(IPropEditCommand command : commands) {
            addTFAction(tf, includeKeys, command);
        }
        addTFAction(tf, includeKeys, d_updateToCommand);
    }

    /**
     * Key releases send live edits (commit false) while typing; losing focus sends the committing
     * edit (commit true).
     */
    protected void addTFAction(JTextField tf, boolean includeKeys, IPropEditCommand command) {
        if (includeKeys) {
            tf.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    command.updateProp(tf, false);
                }
            });
        }
        tf.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Temporary focus loss, for example to another window, does not commit; only a
                // permanent move away does.
                if (!e.isTemporary()) {
                    command.updateProp(tf, true);
                }
            }
        });
    }

    protected <T extends JTextField> T initValueField(T field, IPropEditCommand... commands) {
        return initValueField(field, true, commands);
    }

    /**
     * updateWhileEditing turns the per-keystroke listener on or off; focus-loss commits are always
     * added.
     */
    protected <T extends JTextField> T initValueField(T field, boolean updateWhileEditing, IPropEditCommand... commands) {
        final Dimension prefSize = field.getPreferredSize();
        // Shrinks the preferred height by 2 pixels; the width is then set by the ten columns.
        prefSize.height -= 2;
        field.setPreferredSize(prefSize);
        field.setColumns(10);
        addTFActions(field, updateWhileEditing, commands);
        return field;
    }

    /**
     * Every action from these buttons counts as committed, so it calls componentModified with
     * commit true.
     */
    protected void addDefaultListener(AbstractButton... controls) {
        for(AbstractButton control : controls) {
            addActionListener(control, d_updateToCommand);
        }
    }

    /**
     * As with text fields, the extra commands are registered before the default update command.
     */
    protected void addActionListeners(AbstractButton button, IPropEditCommand... commands) {
        for(IPropEditCommand command : commands) {
            addActionListener(button, command);
        }
        addActionListener(button, d_updateToCommand);
    }

    protected void addActionListener(final AbstractButton button, final IPropEditCommand command) {
        button.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                command.updateProp(button, true);
            }
        });
    }

    /**
     * Each value change from these editors is treated as committed and reported with the editor's
     * own component as the trigger.
     */
    protected void addDefaultListener(IValEditor<?>... controls) {
        for(final IValEditor<?> control : controls) {
            control.addValueListener((v) -> {
                d_updateToCommand.updateProp(control.getComponent(), true);
            });
        }
    }

    protected <T extends JComboBox> T initComboBox(final T box) {
        final Dimension prefSize = box.getPreferredSize();
        prefSize.height -= 2;
        box.setPreferredSize(prefSize);
        box.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A selection change also fires a DESELECTED event for the old item, so filtering
                // on SELECTED gives one update per change instead of two.
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    d_updateToCommand.updateProp(box, true);
                }
            }
        });
        return box;
    }

    /**
     * Only JButton instances lose 4 pixels of preferred height; other buttons such as check boxes
     * keep their size, but all of them get the listeners.
     */
    public <T extends AbstractButton> T initButton(T button, IPropEditCommand... commands) {
        if (button instanceof JButton) {
            final Dimension prefSize = button.getPreferredSize();
            prefSize.height -= 4;
            button.setPreferredSize(prefSize);
        }
        addActionListeners(button, commands);
        return button;
    }
}

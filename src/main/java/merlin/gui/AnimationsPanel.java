/*
 * Edits one Animation record in a Swing form, picking one of three sub-panels (idle, move, pivot)
 * by the animation's type through a CardLayout keyed by each type's jsonName. init copies the
 * animation's name, tags, type and clips into the widgets and clears the modified flag. commit
 * runs as an op under the data write lock: it writes the widget values back through
 * commitAnimation, which hands off to the sub-panel matching the type, saves the record to the
 * database and then reloads the form from the result. Shared helpers build file-path fields, table
 * cell editors for clip files and transforms, and a name field whose input is filtered by
 * NAME_FILTER.
 */
package merlin.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.DefaultFormatterFactory;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.animation.AAnimationClip;
import merlin.data.animation.AnimDirection;
import merlin.data.animation.AnimRetargetMode;
import merlin.data.animation.AnimType;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationTransform;
import merlin.data.animation.IdleAnimationClip;
import merlin.data.animation.IdlePlayback;
import merlin.data.animation.MoveAnimationClip;
import merlin.data.animation.PivotAnimationClip;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.format.AFormat;
import thunderheadeng.gui.table.ObjectTableModel;
import thunderheadeng.gui.table.PopupTableCell;
import thunderheadeng.gui.table.TableColProp;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * Editor panel for a single Animation; name and type are shown but not editable here, and only
 * tags and the clip data of the current type can change.
 */
public class AnimationsPanel extends guiPanel implements IEditor<Animation> {
    private static final long serialVersionUID = 1L;

    /**
     * Warning shown under the move and pivot tables when any clip row has a blank retarget source;
     * it names the RETARGET_SOURCE property so the wording follows that property's name.
     */
    static final String EMPTY_BASE_POSE_WARNING = String.format(Intl.intl("WARNING: Only leave %s blank if you're sure the animation file also contains the avatar or the avatar's T-pose."),
                                                                AAnimationClip.RETARGET_SOURCE.name);
    /**
     * Shown when a loaded clip's retarget mode is flagged manuallyCreated, because each
     * sub-panel's commit always recomputes the mode as OTHER or SELF from the retarget source.
     */
    static final String RETARGET_MODE_WARNING = Intl.intl("WARNING: Manually specified retarget mode will be overridden by changes.");

    /**
     * Read-only display of the animation name, set in init and never written back by
     * commitAnimation.
     */
    private final NameField d_name;
    /**
     * Type selector; it is disabled, so its selection only changes through init, and its item
     * listener keeps the visible card in step.
     */
    private final guiComboBox<AnimType> d_type;
    /**
     * Tags editor that rejects both null and empty values, so its value is always usable by
     * anim.setTags during commit.
     */
    private final StrTagsField d_tags;

    /**
     * Switches between the three clip panels; card names are AnimType.jsonName values, so show()
     * must be called with the same jsonName strings used when adding.
     */
    private final CardLayout d_cardLayout;
    private final JPanel d_cardPanel;
    /**
     * All three clip panels are initialised from every animation, but commitAnimation writes back
     * only from the one matching the animation's type.
     */
    private final IdleClipPanel d_idleClipPnl;
    private final MoveClipPanel d_moveClipPnl;
    private final PivotClipPanel d_pivotClipPnl;

    /**
     * Builds the fixed widgets and lays them out in two columns of label and field, with the card
     * panel taking the last, growing row.
     */
    public AnimationsPanel(Window owner) {
        this.d_name = new NameField();
        this.d_name.setEditable(false);

        // Each entry shows the type's displayName with its description as the second element of
        // the pair; because PIVOT is filtered out, the combo can never represent a pivot
        // animation.
        this.d_type = guiUtil.newCombo(t -> new Pair<>(t.displayName, t.description), Arrays.stream(AnimType.values()).filter(t -> t != AnimType.PIVOT).collect(Collectors.toList())); // Pivot is left out of the selectable types.
        this.d_type.setEnabled(false);

        this.d_tags = new StrTagsField();
        this.d_tags.setEmptyAllowed(false);
        this.d_tags.setNullAllowed(false);

        // One 12-pixel empty border is shared by all three clip panels so their contents sit inset
        // from the card edges.
        Border emptyBdr = BorderFactory.createEmptyBorder(12, 12, 12, 12);
        this.d_idleClipPnl = new IdleClipPanel();
        this.d_idleClipPnl.setBorder(emptyBdr);
        this.d_moveClipPnl = new MoveClipPanel();
        this.d_moveClipPnl.setBorder(emptyBdr);
        this.d_pivotClipPnl = new PivotClipPanel();
        this.d_pivotClipPnl.setBorder(emptyBdr);

        this.d_cardLayout = new CardLayout();
        this.d_cardPanel = new JPanel(d_cardLayout);
        // Card keys must match the jsonName passed to show() in the item listener and in init, or
        // the wrong card (or none) is shown.
        this.d_cardPanel.add(this.d_idleClipPnl, AnimType.IDLE.jsonName);
        this.d_cardPanel.add(this.d_moveClipPnl, AnimType.MOVE.jsonName);
        this.d_cardPanel.add(this.d_pivotClipPnl, AnimType.PIVOT.jsonName);

        // Runs on every item event, including the deselect half of a change, and always shows the
        // card of whatever item is selected at that moment.
        this.d_type.addItemListener(e -> d_cardLayout.show(d_cardPanel, ((AnimType)d_type.getSelectedItem()).jsonName));

        // Column 0 holds labels at preferred width and column 1 grows; the fourth row grows so the
        // card panel takes the spare height.
        setLayout(new MigLayout("insets 0, gap 6, wrap 2", "[fill][fill,grow]", "[][][][grow]"));

        add(guiUtil.lblProp(Intl.intl("Name"), Intl.intl("The name of the animation.")));
        add(d_name);

        add(guiUtil.lblProp(Animation.TYPE.getDisplayName(), Animation.TYPE.getDisplayDesc()));
        add(d_type);

        add(guiUtil.lblProp(Animation.TAGS.getDisplayName(), Animation.TAGS.getDisplayDesc()));
        add(d_tags);

        // The card panel spans both columns so the clip editors get the full width.
        add(d_cardPanel, "span, grow");
    }

    /**
     * The panel itself is the editor component, so the host embeds this instance directly.
     */
    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    /**
     * Loads the widgets from obj, or hides the whole panel when obj is null; in both cases the
     * modified flag ends up false.
     */
    @Override
    public void init(Animation obj) {
        if (obj != null) {
            this.setVisible(true);
            // The name is display-only; NameField's formatter is still applied, so the shown text
            // is whatever its format renders.
            this.d_name.setValue(obj.getName());
            this.d_tags.setValue(obj.getTags());
            // For a pivot animation this item is not in the combo, which is why the card is shown
            // explicitly below instead of relying on the item listener.
            this.d_type.setSelectedItem(obj.getType());

            // Every sub-panel is loaded, not just the visible one, so the idle, move and pivot
            // data of obj must all be readable regardless of its type.
            this.d_idleClipPnl.init(obj);
            this.d_moveClipPnl.init(obj);
            this.d_pivotClipPnl.init(obj);

            // Shows the card from the animation's own type; this is the path that makes pivot
            // animations visible, since the combo cannot select PIVOT.
            this.d_cardLayout.show(d_cardPanel, obj.getType().jsonName);
        }
        else {
            this.setVisible(false);
        }

        // Cleared last so the values just loaded into the widgets are not counted as user edits.
        setModified(false);
    }

    /**
     * Writes the form into obj and saves it, then reloads the form from obj; with a null obj
     * nothing is saved and init hides the panel.
     */
    @Override
    public Animation commit(Animation obj) {
        if (obj != null) {
            // The write, undo marker and database save are packaged as one op and handed to
            // UIHook.run with this panel as the source.
            UIHook.run(this, "AnimationsPanel.commit", new MerlinOpImpl((app, data) -> {
                // try-with-resources releases the write lock even when saveToDB throws.
                try (MerlinData.WriteLock lock = data.lockWrite()) {
                    // An undo marker is inserted before any field of obj is changed, so the
                    // changes that follow come after it in the undo history.
                    Undo.insertEntry_breakChain(data);
                    // Passing true forwards the flag to the sub-panel commit for the animation's
                    // type.
                    commitAnimation(obj, true);

                    /* Apply to DB */
                    data.animations.saveToDB(obj, false);
                }
                catch (IOException ex) {
                    // A failed save is reported in a modal error dialog over the active frame; obj
                    // has already been changed in memory by commitAnimation at this point.
                    JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), String.format(Intl.intl("Error saving animation to the database:\n\t%s"), ex.getLocalizedMessage()), Intl.intl("Animation Database Error"), JOptionPane.ERROR_MESSAGE);
                }
            }), 0);
        }
        // Reloading from obj shows the values as committed (for example recomputed retarget modes)
        // and resets the modified flag.
        init(obj);
        return obj;
    }

    /**
     * Copies type, tags and the clip data of the resulting type from the widgets into anim; a null
     * anim is ignored.
     */
    private void commitAnimation(Animation anim, boolean removeInvalidOverlaysAndPrereqs) {
        if (anim == null) {
            return;
        }

        // A pivot animation keeps its type because the combo cannot hold PIVOT, and reading it
        // would replace the type with whatever item happens to be selected.
        if (anim.getType() != AnimType.PIVOT) {
            anim.setType((AnimType)d_type.getSelectedItem());
        }
        anim.setTags(d_tags.getValue());

        // The type is read after it may have been changed above, so the sub-panel chosen is the
        // one for the new type.
        switch (anim.getType()) {
            case IDLE -> d_idleClipPnl.commit(anim, removeInvalidOverlaysAndPrereqs);
            case MOVE -> d_moveClipPnl.commit(anim, removeInvalidOverlaysAndPrereqs);
            case PIVOT -> d_pivotClipPnl.commit(anim, removeInvalidOverlaysAndPrereqs);
        }
    }

    /**
     * Records a RestoreOp pairing anim with the object returned by its getRestoreObj, inserted
     * through Undo.insertEntry.
     */
    private static void insertUndoOp(MerlinData data, Animation anim) {
        Undo.insertEntry(data, new Undo.RestoreOp(anim, anim.getRestoreObj()));
    }

    /**
     * Adds no checks of its own; the result is whatever the guiPanel base validation returns.
     */
    @Override
    public boolean validateData(boolean showError, boolean beep) {
        if (!super.validateData(showError, beep)) {
            return false;
        }

        return true;
    }

    /**
     * Path field for clip files that rejects empty input and offers only FBX and MD5 animation
     * files, the first filter combining both extensions.
     */
    public static FileChooserField newClipField() {
        return new FileChooserField(false,
                                    new ExtensionFilter(Intl.intl("Allowed Files"), "*.fbx", "*.md5anim"),
                                    FileFilters.EXT_FILTER_FBX,
                                    FileFilters.EXT_FILTER_MD5ANIM);
    }

    /**
     * Path field for the retarget source that rejects empty input and offers FBX, GLB, glTF and
     * MD5 mesh files, the first filter combining all four.
     */
    public static FileChooserField newBasePoseField() {
        return new FileChooserField(false,
                                    new ExtensionFilter(Intl.intl("Allowed Files"), "*.fbx", "*.glb", "*.gltf", "*.md5mesh"),
                                    FileFilters.EXT_FILTER_FBX,
                                    FileFilters.EXT_FILTER_GLB,
                                    FileFilters.EXT_FILTER_GLTF,
                                    FileFilters.EXT_FILTER_MD5MESH);
    }

    /**
     * Checkbox with a tooltip naming RETARGET_SOURCE, telling the user that unchecking it means
     * that field has to be filled in.
     */
    public static guiCheckBox newAnimHasBasePoseCheckbox() {
        guiCheckBox chk = new guiCheckBox(Intl.intl("Clip file also contains avatar or base pose"));
        chk.setToolTipText(String.format(Intl.intl("Indicates that the animation file also contains a T-pose or A-pose for the animation's avatar.\nThis is usually the case if the animation file also contains the avatar itself. If this is\nunchecked, %s must be specified."), AAnimationClip.RETARGET_SOURCE.name));
        return chk;
    }

    /**
     * Shared by every NameField formatter; one instance serves all fields because NameFilter keeps
     * no state.
     */
    public static final Predicate<String> NAME_FILTER = new NameFilter();

    /**
     * Table cell editor that opens a file chooser and stores the chosen absolute path as a string,
     * while the cell shows only the file name.
     */
    static PopupTableCell<String> makeFileChooserCellEditor(ExtensionFilter... filters) {
        return new PopupTableCell<>(prev -> {
            // The previous cell value, when present, seeds both the chooser's initial file name
            // and its starting folder.
            Path pathPrev = (prev != null ? Paths.get(prev) : null);

            // With no previous path or no parent folder, the chooser starts in the folder saved
            // under OPEN_DIR_PREF.
            guiJFXFileChooser ch = new guiJFXFileChooser(pathPrev != null && pathPrev.getFileName() != null ? pathPrev.getFileName().toString() : null,
                                                         (pathPrev != null && pathPrev.getParent() != null ? pathPrev.getParent().toString() : (String)MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF)),
                                                         null,
                                                         false,
                                                         false,
                                                         false,
                                                         filters);
            File f = ch.showOpenDialog();

            // Cancelling yields null, which the column setters turn into an empty string rather
            // than storing null.
            if (f == null) {
                return null;
            }

            // The full path string is stored; the display function below reduces it to the last
            // name element, so "/clips/walk.fbx" shows as "walk.fbx".
            return f.toString();
        }, f -> f != null ? Paths.get(f).getFileName().toString() : "");
    }

    /**
     * Table cell editor that edits an AnimationTransform in a modal dialog parented to owner's
     * window.
     */
    static PopupTableCell<AnimationTransform> makeAnimTransformCellEditor(Component owner) {
        return new PopupTableCell<>(prev -> {
            // The dialog is parented to the window containing owner, so it stays modal over the
            // panel that holds the table.
            guiDialog diag = new guiDialog(SwingUtilities.getWindowAncestor(owner), Intl.intl("Animation Transform"), 9);

            AnimationTransformPanel p = new AnimationTransformPanel();
            // An empty cell starts from a fresh AnimationTransform so the dialog always has values
            // to show.
            p.setValue(prev != null ? prev : new AnimationTransform());

            diag.setDialogComponent(p);

            // Only a doModal result of 1 returns the edited transform; any other result returns
            // null, which the column setter replaces with a new AnimationTransform.
            if (diag.doModal() == 1) {
                return p.getValue();
            }

            return null;
        }, t -> {
            if (t != null) {
                // The cell text lists the scale as a plain number, then the rotation, the rotation
                // axis and the translation converted to the app's current length unit.
                return String.format(Intl.intl("x%s, %s about %s, %s"), t.getScale().get(Unit.ONE), t.getRotation().toString(), t.getRotationAxis().toString(), t.getTranslation().convert(MerlinApp.getApp().getUnitSystem().getLength()).toString());
            }
            return "";
        });
    }

    /**
     * Dialog body for editing an AnimationTransform as scale, rotation angle, rotation axis
     * components and a translation offset.
     */
    static class AnimationTransformPanel extends guiPanel {
        private static final long serialVersionUID = 1L;

        /**
         * Scale is dimensionless with a lower bound of 0; the offsets are in metres with no
         * bounds.
         */
        private final guiUnitDoubleField d_scale = new MerlinUDF(Unit.ONE, DoubleVR.above(0, false));
        private final guiUnitDoubleField d_xOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
        private final guiUnitDoubleField d_yOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
        private final guiUnitDoubleField d_zOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
        private final guiUnitDoubleField d_rotXAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
        private final guiUnitDoubleField d_rotYAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
        private final guiUnitDoubleField d_rotZAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
        /**
         * Rotation angle in radians limited to the range 0 to 2π; the axis components are unitless
         * and unbounded, since getValue normalises them.
         */
        private final guiUnitDoubleField d_rotAngle = new MerlinUDF(SI.RADIAN, DoubleVR.between(0, Math.PI * 2));

        /**
         * Three-row layout: scale, then angle followed by the three axis components, then the
         * offset label followed by the three translation components.
         */
        public AnimationTransformPanel() {
            setLayout(new MigLayout("insets 0, gap 6"));

            add(guiUtil.lblProp(Intl.intl("Scale"), Intl.intl("Scale applied to the model during animation.")));
            add(d_scale, "wrap, span, grow");

            add(guiUtil.lblProp(Intl.intl("Rotation"), Intl.intl("Rotation about an axis applied to the model during animation using the right-hand rule.")));
            add(d_rotAngle);

            add(guiUtil.lblProp(Intl.intl("X"), Intl.intl("X-Component of the rotation axis.")));
            add(d_rotXAxis);
            add(guiUtil.lblProp(Intl.intl("Y"), Intl.intl("Y-Component of the rotation axis.")));
            add(d_rotYAxis);
            add(guiUtil.lblProp(Intl.intl("Z"), Intl.intl("Z-Component of the rotation axis.")));
            add(d_rotZAxis, "wrap");

            add(guiUtil.lblProp(Intl.intl("Offset"), Intl.intl("Translational offset applied to the model during animation.")), "span 2, grow");
            add(guiUtil.lblProp(Intl.intl("X"), Intl.intl("X-Component of the translation.")));
            add(d_xOffset);
            add(guiUtil.lblProp(Intl.intl("Y"), Intl.intl("Y-Component of the translation.")));
            add(d_yOffset);
            add(guiUtil.lblProp(Intl.intl("Z"), Intl.intl("Z-Component of the translation.")));
            add(d_zOffset, "wrap");
        }

        /**
         * Builds a new transform from the fields; the axis is normalised, so only its direction is
         * kept.
         */
        public AnimationTransform getValue() {
            UnitPoint3D offset = new UnitPoint3D(d_xOffset.getValue(), d_yOffset.getValue(), d_zOffset.getValue());

            // The raw axis values are read without units, so (0, 0, 2) and (0, 0, 1) give the same
            // axis.
            Vector3d axis = new Vector3d(d_rotXAxis.getValue().getRawValue(), d_rotYAxis.getValue().getRawValue(), d_rotZAxis.getValue().getRawValue());
            // Normalising divides by the vector's length, for example (3, 4, 0) becomes (0.6, 0.8,
            // 0); a zero axis would divide by zero, which validateData rules out.
            axis.normalize();

            return new AnimationTransform(d_scale.getValue(), d_rotAngle.getValue(), axis, offset);
        }

        /**
         * Loads each field from transform; the axis components are set as unitless values and the
         * offset from the point's x, y and z unit values.
         */
        public void setValue(AnimationTransform transform) {
            d_scale.setValue(transform.getScale());

            d_rotAngle.setValue(transform.getRotation());

            Vector3d axis = transform.getRotationAxis();
            this.d_rotXAxis.setValue(new UnitDouble(axis.x, Unit.ONE));
            this.d_rotYAxis.setValue(new UnitDouble(axis.y, Unit.ONE));
            this.d_rotZAxis.setValue(new UnitDouble(axis.z, Unit.ONE));

            UnitPoint3D offset = transform.getTranslation();
            this.d_xOffset.setValue(offset.xu());
            this.d_yOffset.setValue(offset.yu());
            this.d_zOffset.setValue(offset.zu());
        }

        /**
         * Adds a non-zero axis check after the base validation, so an axis of all zeros is never
         * normalised in getValue.
         */
        @Override
        public boolean validateData(boolean showError, boolean beep) {
            if (!super.validateData(showError, beep)) {
                return false;
            }

            // The axis is rebuilt from the current field values because nothing is cached between
            // edits.
            Vector3d axis = new Vector3d(d_rotXAxis.getValue().getRawValue(), d_rotYAxis.getValue().getRawValue(), d_rotZAxis.getValue().getRawValue());
            // When Util3D.isVecZero reports the axis as zero, validation fails, with a dialog only
            // if showError is set.
            if (Util3D.isVecZero(axis)) {
                if (showError) {
                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Rotation axis cannot be zero."), Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }

            return true;
        }
    }

    /**
     * Text field holding a Path plus a "..." button that opens a file chooser; the text shows only
     * the file name when not being edited.
     */
    public static class FileChooserField extends guiPanel {
        private static final long serialVersionUID = 1L;

        /**
         * Holds the parsed Path, or null when the field is empty and nulls are allowed.
         */
        private final ValueField<Path> d_field;
        private final JButton d_browseButton;


        /**
         * allowEmpty controls whether a blank field is accepted as null; the extension filters are
         * passed straight to the chooser.
         */
        public FileChooserField(boolean allowEmpty, ExtensionFilter... filters) {
            this.d_field = new ValueField<>(getFormatterFactory(allowEmpty), null);
            this.d_field.setAccurateValidate(true);

            this.d_browseButton = new JButton("...");
            // The browse button fills the field from a chooser, starting from the current value's
            // folder and name when there is one.
            d_browseButton.addActionListener(e -> {
                Path pathPrev = d_field.getValue();
                guiJFXFileChooser ch = new guiJFXFileChooser(pathPrev != null && pathPrev.getFileName() != null ? pathPrev.getFileName().toString() : null,
                                                             (pathPrev != null && pathPrev.getParent() != null ? pathPrev.getParent().toString() : (String)MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF)),
                                                             null,
                                                             false,
                                                             false,
                                                             false,
                                                             filters);
                // Blocks until the chooser closes and returns null on cancel.
                File f = ch.showOpenDialog();

                if (f == null) {
                    return;
                }

                // The chosen file's folder is remembered as OPEN_DIR_PREF, so the next chooser
                // that falls back to the preference starts there.
                MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
                setSelectedFile(f.getPath());
                // Marks this panel as edited so the host sees the change even though it came from
                // the button rather than typing.
                setModified(true);
            });

            // The text field takes all spare width and the button keeps its preferred size.
            setLayout(new MigLayout("insets 0, gap 6", "[fill,grow][fill]"));
            add(d_field);
            add(d_browseButton);
        }

        /**
         * Builds two formatters that differ only in PathFormat's display flag;
         * DefaultFormatterFactory uses the first while editing and the second as the display
         * formatter when the field is not being edited.
         */
        private static JFormattedTextField.AbstractFormatterFactory getFormatterFactory(boolean allowEmpty) {
            Function<Boolean, guiFormattedFld.Formatter> displayFormatterGetter = reverse -> {
                guiFormattedFld.Formatter f = new guiFormattedFld.Formatter(new PathFormat(reverse));
                // With allowEmpty false, an empty field is not accepted as a null value.
                f.setNullAllowed(allowEmpty);
                // Every formatter checks its parsed path with PathFilter, so only paths to
                // existing regular files pass.
                f.setFilter(new PathFilter());
                // Runs whenever a formatter is installed, keeping the end of a long path visible
                // and the caret at the same distance from the end of the text.
                f.setCursorInstallPosition((t, prevPos, newPos) -> {
                    JFormattedTextField fld = (JFormattedTextField)t;
                    // Setting the scroll offset to the visible extent moves the view all the way
                    // to the right.
                    fld.setScrollOffset(fld.getHorizontalVisibility().getExtent()); // Scroll all the way to the right

                    // diff is how far the new position lies before the previous one; the caret is
                    // placed diff characters before the end.
                    int diff = prevPos - newPos;
                    // For example, with 20 characters, prevPos 8 and newPos 2, diff is 6 and the
                    // caret goes to 14.
                    int type_ofst = fld.getDocument().getLength() - diff;
                    // When the computed offset falls outside 0 to the text length, the caret goes
                    // to the end of the text instead.
                    if (type_ofst >= 0 && type_ofst <= fld.getDocument().getLength()) {
                        fld.setCaretPosition(type_ofst);
                    }
                    else {
                        fld.setCaretPosition(fld.getDocument().getLength());
                    }
                });
                return f;
            };

            // The edit formatter shows and parses the full path.
            guiFormattedFld.Formatter formatter = displayFormatterGetter.apply(false);
            // The display formatter shows only the file name.
            guiFormattedFld.Formatter displayFormatter = displayFormatterGetter.apply(true);

            return new DefaultFormatterFactory(formatter, displayFormatter);
        }

        /**
         * Returns the full path as a string, or null when the field has no value.
         */
        public String getSelectedFile() {
            return d_field.getValue() != null ? d_field.getValue().toString() : null;
        }

        /**
         * Null or whitespace-only input clears the field; anything else is parsed with Paths.get,
         * which throws InvalidPathException for strings it cannot parse.
         */
        public void setSelectedFile(String file) {
            d_field.setValue(file != null && !file.trim().isEmpty() ? Paths.get(file) : null);
        }

        /**
         * Accepts only paths that exist and are regular files; toString supplies the message shown
         * when a path is rejected.
         */
        static class PathFilter implements Predicate<Path> {
            @Override
            public boolean test(Path t) {
                // Both checks are needed: a directory exists but is not a regular file.
                return Files.exists(t) && Files.isRegularFile(t);
            }

            @Override
            public String toString() {
                return Intl.intl("A valid path must be specified.");
            }
        }

        /**
         * Converts between Path and text, showing the full path or, in display mode, only the last
         * name element.
         */
        static class PathFormat extends AFormat<Path> {
            private static final long serialVersionUID = 1L;
            /**
             * True for the display formatter, which shows only the file name.
             */
            private final boolean d_display;

            PathFormat(boolean display) {
                d_display = display;
            }

            /**
             * Turns Paths.get failures into ParseException at offset 0 so the formatter treats bad
             * text as unparsable instead of failing with an unchecked exception.
             */
            @Override
            protected Path parse(String input) throws ParseException {
                try {
                    return Paths.get(input);
                }
                catch (InvalidPathException ex) {
                    throw new ParseException(ex.getLocalizedMessage(), 0);
                }
            }

            @Override
            protected String toString(Path input) {
                // A path with no file name, such as a root folder, displays as an empty string; in
                // edit mode the full path text is returned.
                return d_display ? Optional.ofNullable(input.getFileName()).map(p -> p.toString()).orElse("") : input.toString();
            }
        }
    }

    /**
     * Editor for an animation's single idle clip: file, retarget source, playback mode, frame
     * offset and an inline transform with scale, rotation and offset.
     */
    static class IdleClipPanel extends guiPanel {
        private static final long serialVersionUID = 1L;

        /**
         * Required clip path restricted to FBX and MD5 animation files.
         */
        private final FileChooserField d_clip = AnimationsPanel.newClipField();
        private final guiComboBox<IdlePlayback> d_idlePlayback;
        /**
         * Frame offset is dimensionless with a lower bound of 0.
         */
        private final guiUnitDoubleField d_frameOffset = new MerlinUDF(Unit.ONE, DoubleVR.above(0, true));
        private final guiCheckBox d_animationHasBasePose;
        private final FileChooserField d_basePoseSource;
        /**
         * The scale, offset and rotation fields repeat those of AnimationTransformPanel, including
         * the 0 to 2π angle range.
         */
        private final guiUnitDoubleField d_scale = new MerlinUDF(Unit.ONE, DoubleVR.above(0, false));
        private final guiUnitDoubleField d_xOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
        private final guiUnitDoubleField d_yOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
        private final guiUnitDoubleField d_zOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
        private final guiUnitDoubleField d_rotXAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
        private final guiUnitDoubleField d_rotYAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
        private final guiUnitDoubleField d_rotZAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
        private final guiUnitDoubleField d_rotAngle = new MerlinUDF(SI.RADIAN, DoubleVR.between(0.0, Math.PI * 2));
        /**
         * Visible only when the loaded clip's retarget mode is flagged manuallyCreated.
         */
        private final JLabel d_retargetModeWarning;

        /**
         * Builds the widgets and lays out one property per row, with the rotation and offset rows
         * split into three components.
         */
        public IdleClipPanel() {
            this.d_idlePlayback = guiUtil.newCombo(p -> new Pair<>(p.displayName, p.description), IdlePlayback.values());

            this.d_animationHasBasePose = AnimationsPanel.newAnimHasBasePoseCheckbox();
            this.d_basePoseSource = AnimationsPanel.newBasePoseField();

            // The warning label is built before the layout and made visible or hidden by init.
            this.d_retargetModeWarning = new guiLabel(AnimationsPanel.RETARGET_MODE_WARNING);

            // The same label instance is passed to guiUtil.link and added to the layout, so it
            // sits beside the base pose field.
            guiLabel basePoseLbl = guiUtil.lblProp(AAnimationClip.RETARGET_SOURCE.getDisplayName(), AAnimationClip.RETARGET_SOURCE.getDisplayDesc());
            guiUtil.link(d_animationHasBasePose, true, basePoseLbl, this.d_basePoseSource);

            setLayout(new MigLayout("insets 0, gap 6"));

            add(add(guiUtil.lblProp(AAnimationClip.FILE.getDisplayName(), AAnimationClip.FILE.getDisplayDesc())));
            add(d_clip, "wrap, span, grow");

            add(this.d_animationHasBasePose, "wrap, span");
            add(basePoseLbl);
            add(this.d_basePoseSource, "wrap, span, grow");

            add(guiUtil.lblProp(IdleAnimationClip.IDLE_PLAYBACK.getDisplayName(), IdleAnimationClip.IDLE_PLAYBACK.getDisplayDesc()));
            add(this.d_idlePlayback, "wrap, span, grow");

            add(guiUtil.lblProp(AAnimationClip.FRAME_OFFSET.getDisplayName(), AAnimationClip.FRAME_OFFSET.getDisplayDesc()));
            add(d_frameOffset, "wrap, span, grow");

            add(guiUtil.lblProp(Intl.intl("Scale"), Intl.intl("Scale applied to the model during animation.")));
            add(d_scale, "wrap, span, grow");

            add(guiUtil.lblProp(Intl.intl("Rotation"), Intl.intl("Rotation about an axis applied to the model during animation using the right-hand rule.")));
            add(d_rotAngle);

            add(guiUtil.lblProp(Intl.intl("X"), Intl.intl("X-Component of the rotation axis.")));
            add(d_rotXAxis);
            add(guiUtil.lblProp(Intl.intl("Y"), Intl.intl("Y-Component of the rotation axis.")));
            add(d_rotYAxis);
            add(guiUtil.lblProp(Intl.intl("Z"), Intl.intl("Z-Component of the rotation axis.")));
            add(d_rotZAxis, "wrap");

            add(guiUtil.lblProp(Intl.intl("Offset"), Intl.intl("Translational offset applied to the model during animation.")), "span 2, grow");
            add(guiUtil.lblProp(Intl.intl("X"), Intl.intl("X-Component of the translation.")));
            add(d_xOffset);
            add(guiUtil.lblProp(Intl.intl("Y"), Intl.intl("Y-Component of the translation.")));
            add(d_yOffset);
            add(guiUtil.lblProp(Intl.intl("Z"), Intl.intl("Z-Component of the translation.")));
            add(d_zOffset, "wrap");

            // The retarget warning sits last, spanning the full width.
            add(d_retargetModeWarning, "wrap, span, grow");
        }

        /**
         * Loads the idle clip of obj, so obj must provide one even when the animation is not of
         * idle type.
         */
        public void init(Animation obj) {
            IdleAnimationClip clip = obj.getIdleClip();
            d_clip.setSelectedFile(clip.getPath());
            d_idlePlayback.setSelectedItem(clip.getIdlePlayback());
            d_frameOffset.setValue(clip.getFrameOffset());
            // Checked when the retarget mode does not need an external base pose source or no
            // source is set; for example, a mode that needs one with source "/poses/tpose.fbx"
            // leaves it unchecked.
            d_animationHasBasePose.setSelected(!clip.getRetargetMode().requiresExternalBasePoseSource || clip.getRetargetSource() == null || clip.getRetargetSource().isEmpty());
            // The source path is loaded even when the checkbox is checked, so an existing path
            // stays in the field.
            d_basePoseSource.setSelectedFile(clip.getRetargetSource());

            AnimationTransform tf = clip.getTransform();
            d_scale.setValue(tf.getScale());
            d_rotAngle.setValue(tf.getRotation());
            Vector3d axis = tf.getRotationAxis();
            d_rotXAxis.setValue(new UnitDouble(axis.x, Unit.ONE));
            d_rotYAxis.setValue(new UnitDouble(axis.y, Unit.ONE));
            d_rotZAxis.setValue(new UnitDouble(axis.z, Unit.ONE));
            UnitPoint3D offset = tf.getTranslation();
            d_xOffset.setValue(offset.xu());
            d_yOffset.setValue(offset.yu());
            d_zOffset.setValue(offset.zu());

            // Warns that commit will recompute a manually created retarget mode.
            d_retargetModeWarning.setVisible(clip.getRetargetMode().manuallyCreated);
        }

        /**
         * Builds a changed copy of the idle clip and swaps it into obj, so the clip obj held
         * before is never changed in place.
         */
        public void commit(Animation obj, boolean removeInvalidOverlaysAndPrereqs) {
            IdleAnimationClip clip = obj.getIdleClip().clone();

            // The path is taken as shown in the field, null when the field is empty.
            clip.setPath(d_clip.getSelectedFile());
            clip.setIdlePlayback((IdlePlayback)d_idlePlayback.getSelectedItem());
            clip.setFrameOffset(d_frameOffset.getValue());
            // A checked box stores a null source, whatever path the source field still holds.
            clip.setRetargetSource(d_animationHasBasePose.isSelected() ? null : d_basePoseSource.getSelectedFile());

            // The offset is rebuilt from the three fields with their units.
            UnitPoint3D offset = new UnitPoint3D(d_xOffset.getValue(), d_yOffset.getValue(), d_zOffset.getValue());

            // The axis is normalised as in AnimationTransformPanel.getValue; validateData has to
            // reject a zero axis before this point.
            Vector3d axis = new Vector3d(d_rotXAxis.getValue().getRawValue(), d_rotYAxis.getValue().getRawValue(), d_rotZAxis.getValue().getRawValue());
            axis.normalize();

            // A new transform object is built on every commit rather than editing the clip's
            // existing one.
            clip.setTransform(new AnimationTransform(d_scale.getValue(), d_rotAngle.getValue(), axis, offset));

            // Update retarget mode if necessary
            if (clip.getRetargetSource() != null && !clip.getRetargetSource().isEmpty()) {
                // A non-empty source, for example "/poses/tpose.fbx", gives OTHER; a null or empty
                // source gives SELF, so any manually created mode is replaced.
                clip.setRetargetMode(AnimRetargetMode.OTHER);
            }
            else {
                clip.setRetargetMode(AnimRetargetMode.SELF);
            }

            // Setting the copy back is the only point where obj sees the idle edits.
            obj.setIdleClip(clip);
        }

        /**
         * Adds the non-zero rotation axis rule to the base validation.
         */
        @Override
        public boolean validateData(boolean showError, boolean beep) {
            if (!super.validateData(showError, beep)) {
                return false;
            }

            // Same zero-axis check as AnimationTransformPanel, applied to this panel's axis
            // fields.
            Vector3d axis = new Vector3d(d_rotXAxis.getValue().getRawValue(), d_rotYAxis.getValue().getRawValue(), d_rotZAxis.getValue().getRawValue());
            if (Util3D.isVecZero(axis)) {
                if (showError) {
                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Rotation axis cannot be zero."), Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }

            return true;
        }
    }

    /**
     * Editor for a move animation: a set of direction checkboxes and a table of move clips, each
     * with file, retarget source, frame offset, natural speed, top speed and transform.
     */
    static class MoveClipPanel extends guiPanel {
        private static final long serialVersionUID = 1L;

        /**
         * One checkbox per AnimDirection; selecting one disables its opposite, so a direction and
         * its opposite cannot both be newly selected.
         */
        private final HashMap<AnimDirection, guiCheckBox> d_directions;

        private final guiTable d_table;
        private final ObjectTableModel<MoveAnimationClip> d_tableModel;
        private final MultiLineLabel d_emptyBasePoseWarningLbl;
        private final MultiLineLabel d_retargetModeWarning;
        private final guiTableEditor d_tableEditor;

        /**
         * Builds the direction checkboxes, the clip table with its column editors, the warnings
         * and the layout, then ties the base pose warning to table changes.
         */
        public MoveClipPanel() {
            this.d_directions = new HashMap<>(AnimDirection.values().length);
            for (AnimDirection dir : AnimDirection.values()) {
                guiCheckBox chk = new guiCheckBox(dir.displayName);
                // The listener reads the map when it fires, after the loop has filled it, so
                // dir.opposite() always has a checkbox by then; checking FORWARD disables
                // BACKWARD, and unchecking it enables BACKWARD again.
                chk.addActionListener(e -> d_directions.get(dir.opposite()).setEnabled(!chk.isSelected()));
                d_directions.put(dir, chk);
            }

            // Clip file cells accept FBX and MD5 animation files.
            PopupTableCell<String> filenameEditor = AnimationsPanel.makeFileChooserCellEditor(new ExtensionFilter(Intl.intl("Allowed Files"), "*.fbx", "*.md5anim"), FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_MD5ANIM);
            // Dimensionless editor used for the frame offset column.
            guiTable.UnitDoubleEditor naturalSpeedEditor = new guiTable.UnitDoubleEditor(Unit.ONE, Filters.acceptAll(), false);
            // Natural speed is edited in the app's length unit divided by its time unit.
            guiTable.UnitDoubleEditor naturalSpeedEditor2 = new guiTable.UnitDoubleEditor(MerlinApp.getApp().getUnitSystem().getLength().divide(MerlinApp.getApp().getUnitSystem().getTime()), Filters.acceptAll(), false);
            // Top speed uses the same unit as natural speed; its editor differs only in the last
            // flag, set to true.
            guiTable.UnitDoubleEditor topSpeedEditor = new guiTable.UnitDoubleEditor(MerlinApp.getApp().getUnitSystem().getLength().divide(MerlinApp.getApp().getUnitSystem().getTime()), Filters.acceptAll(), true);
            PopupTableCell<String> basePoseFileEditor = AnimationsPanel.makeFileChooserCellEditor(new ExtensionFilter(Intl.intl("Allowed Files"), "*.fbx", "*.glb", "*.gltf", "*.md5mesh"), FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_GLB, FileFilters.EXT_FILTER_GLTF, FileFilters.EXT_FILTER_MD5MESH);
            PopupTableCell<AnimationTransform> transformEditor = AnimationsPanel.makeAnimTransformCellEditor(this);

            // Each column pairs a getter and a setter on MoveAnimationClip; new rows are created
            // with MoveAnimationClip::new.
            Pair<guiTable, ObjectTableModel<MoveAnimationClip>> tablePair = guiTableUtil.objectTable(MoveAnimationClip::new, List.of(new TableColProp<>(AAnimationClip.FILE.getDisplayName(),
                                                                                                                                                     AAnimationClip.FILE.getDisplayDesc(),
                                                                                                                                                     String.class,
                                                                                                                                                     MoveAnimationClip::getPath,
                                                                                                                                                     (obj, val) -> obj.setPath(val != null ? val : ""),
                                                                                                                                                     filenameEditor),
                                                                                                                              new TableColProp<>(AAnimationClip.RETARGET_SOURCE.getDisplayName(),
                                                                                                                                                 AAnimationClip.RETARGET_SOURCE.getDisplayDesc(),
                                                                                                                                                 String.class,
                                                                                                                                                 MoveAnimationClip::getRetargetSource,
                                                                                                                                                 (obj, val) -> obj.setRetargetSource(val != null ? val : ""),
                                                                                                                                                 basePoseFileEditor),
                                                                                                                              new TableColProp<>(AAnimationClip.FRAME_OFFSET.getDisplayName(),
                                                                                                                                                 AAnimationClip.FRAME_OFFSET.getDisplayDesc(),
                                                                                                                                                 UnitDouble.class,
                                                                                                                                                 MoveAnimationClip::getFrameOffset,
                                                                                                                                                 (obj, val) -> obj.setFrameOffset(val != null ? val : new UnitDouble(0.0, Unit.ONE)),
                                                                                                                                                 naturalSpeedEditor,
                                                                                                                                                 new DefaultTableCellRenderer()),
                                                                                                                              new TableColProp<>(MoveAnimationClip.NATURAL_SPEED.getDisplayName(),
                                                                                                                                                 MoveAnimationClip.NATURAL_SPEED.getDisplayDesc(),
                                                                                                                                                 UnitDouble.class,
                                                                                                                                                 MoveAnimationClip::getNaturalSpeed,
                                                                                                                                                 (obj, val) -> obj.setNaturalSpeed(val),
                                                                                                                                                 naturalSpeedEditor2,
                                                                                                                                                 new DefaultTableCellRenderer()),
                                                                                                                              new TableColProp<>(MoveAnimationClip.TOP_SPEED.getDisplayName(),
                                                                                                                                                 MoveAnimationClip.TOP_SPEED.getDisplayDesc(),
                                                                                                                                                 UnitDouble.class,
                                                                                                                                                 obj -> obj.getTopSpeed().isInfinite() ? null : obj.getTopSpeed(),
                                                                                                                                                 (obj, val) -> {
                                                                                                                                                     // Clearing the top speed stores positive infinity in
                                                                                                                                                     // the unit the clip already uses; the getter shows
                                                                                                                                                     // an infinite top speed as null, so the cell appears
                                                                                                                                                     // blank.
                                                                                                                                                     obj.setTopSpeed(val != null ? val : new UnitDouble(Double.POSITIVE_INFINITY, obj.getTopSpeed().getUnit()));
                                                                                                                                                 },
                                                                                                                                                 topSpeedEditor,
                                                                                                                                                 new DefaultTableCellRenderer()),
                                                                                                                              new TableColProp<>(AAnimationClip.TRANSFORM.getDisplayName(),
                                                                                                                                                 AAnimationClip.TRANSFORM.getDisplayDesc(),
                                                                                                                                                 AnimationTransform.class,
                                                                                                                                                 MoveAnimationClip::getTransform,
                                                                                                                                                 (obj, val) -> obj.setTransform(val != null ? val : new AnimationTransform()),
                                                                                                                                                 transformEditor)),
                                                                                         24);
            // The table and its model come as a pair; the model rows are the clip objects
            // themselves.
            this.d_table = tablePair.v1;
            this.d_tableModel = tablePair.v2;
            // Column reordering is disabled.
            this.d_table.getTableHeader().setReorderingAllowed(false);
            // Wraps the table in a guiTableEditor; that wrapper, not the bare table, is what the
            // layout receives.
            this.d_tableEditor = new guiTableEditor(d_table, 30);
            // Column widths are fitted to the table's preferred viewport height.
            d_table.autoSizeColumns(d_table.getPreferredScrollableViewportSize().height);
            // Keeps the editor's preferred width and fixes its preferred height at 200 pixels.
            this.d_tableEditor.setPreferredSize(new Dimension(d_tableEditor.getPreferredSize().width, 200));
            this.d_emptyBasePoseWarningLbl = new MultiLineLabel(AnimationsPanel.EMPTY_BASE_POSE_WARNING);
            this.d_retargetModeWarning = new MultiLineLabel(AnimationsPanel.RETARGET_MODE_WARNING);

            // Six columns: label, three checkbox columns, and two columns for the note; the third
            // row grows so the table takes spare height.
            setLayout(new MigLayout("insets 0, gap 6", "[][][][][][fill, grow]", "[][][grow][]"));

            add(guiUtil.lblProp(Animation.DIRECTION.getDisplayName(), Animation.DIRECTION.getDisplayDesc()));
            add(d_directions.get(AnimDirection.FORWARD));
            add(d_directions.get(AnimDirection.UP));
            add(d_directions.get(AnimDirection.LEFT));
            // The note spans 2 columns and 2 rows, so it sits beside both rows of direction
            // checkboxes.
            add(guiUtil.lblHtml(Intl.intl("NOTE: This animation may be used for other directions\nif no animation with the same tags exists for those directions."), ""), "span 2 2, grow, wrap");
            // skip leaves the label column empty on the second row so BACKWARD lines up under
            // FORWARD.
            add(d_directions.get(AnimDirection.BACKWARD), "skip");
            add(d_directions.get(AnimDirection.DOWN));
            add(d_directions.get(AnimDirection.RIGHT), "wrap");
            add(guiUtil.lblProp(Animation.MOVE_CLIPS.getDisplayName(), Animation.MOVE_CLIPS.getDisplayDesc()), "top");
            add(d_tableEditor, "wrap, span, grow");
            add(d_retargetModeWarning, "wrap, span, grow, w 0::");
            add(d_emptyBasePoseWarningLbl, "wrap, span, grow, w 0::");

            // Any change to the table model re-evaluates the empty base pose warning, so adding a
            // row or editing a retarget source updates it at once.
            d_tableModel.addTableModelListener(e -> syncDynamicLabels());
        }

        /**
         * Loads directions and a cloned list of move clips, so table edits change only the copies
         * until commit.
         */
        public void init(Animation obj) {
            for (AnimDirection dir : AnimDirection.values()) {
                // Each checkbox is selected when obj's directions contain its direction.
                d_directions.get(dir).setSelected(obj.getDirections().contains(dir));
                // A direction held by obj disables its opposite, matching what the checkbox
                // listener would do; the loop visits both members of a pair, so the later visit
                // sets the final state.
                d_directions.get(dir.opposite()).setEnabled(!obj.getDirections().contains(dir));
            }
            // Cloning each clip keeps the animation's own clip objects untouched while the table
            // is edited.
            List<MoveAnimationClip> clips = obj.getMoveClips().stream().map(MoveAnimationClip::clone).collect(Collectors.toList());
            d_tableModel.setRows(clips);
            // The warning starts hidden and is shown if any clip has a manually created retarget
            // mode.
            this.d_retargetModeWarning.setVisible(false);
            for (MoveAnimationClip clip : obj.getMoveClips()) {
                if (clip.getRetargetMode().manuallyCreated) {
                    this.d_retargetModeWarning.setVisible(true);
                }
            }

            // Called directly because the base pose warning also has to be set for the newly
            // loaded rows.
            syncDynamicLabels();
        }

        /**
         * Shows the empty base pose warning when at least one row has a null or whitespace-only
         * retarget source; an empty table hides it.
         */
        private void syncDynamicLabels() {
            d_emptyBasePoseWarningLbl.setVisible(d_tableModel.getRows().stream().anyMatch(c -> c.getRetargetSource() == null || c.getRetargetSource().trim().isEmpty()));
        }

        /**
         * Writes the checked directions and the table rows into obj, recomputing each row's
         * retarget mode first.
         */
        public void commit(Animation obj, boolean removeInvalidOverlaysAndPrereqs) {
            // Directions are collected fresh, so unchecked ones are removed from obj.
            Set<AnimDirection> dirs = new HashSet<>();
            for (AnimDirection dir : AnimDirection.values()) {
                if (d_directions.get(dir).isSelected()) {
                    dirs.add(dir);
                }
            }
            obj.setDirections(dirs);

            // These are the model's row objects, so the retarget mode is set on the same objects
            // handed to obj.
            List<MoveAnimationClip> clips = d_tableModel.getRows();
            // A row with a non-empty source gets OTHER and one without gets SELF, overriding any
            // manually created mode.
            for (MoveAnimationClip clip : clips) {
                // Update retarget mode if necessary
                if (clip.getRetargetSource() != null && !clip.getRetargetSource().isEmpty()) {
                    clip.setRetargetMode(AnimRetargetMode.OTHER);
                }
                else {
                    clip.setRetargetMode(AnimRetargetMode.SELF);
                }
            }
            // The rows list is handed straight to obj.
            obj.setMoveClips(clips);
        }

        /**
         * Checks, in order: at least one direction, at least one row, every row's file exists as a
         * regular file, every row has a natural speed; the first failure stops the check.
         */
        @Override
        public boolean validateData(boolean showError, boolean beep) {
            if (!super.validateData(showError, beep)) {
                return false;
            }

            // Any single selected checkbox satisfies the direction rule.
            boolean oneDirSelected = false;
            for (guiCheckBox chk : d_directions.values()) {
                if (chk.isSelected()) {
                    oneDirSelected = true;
                    break;
                }
            }
            if (!oneDirSelected) {
                if (showError) {
                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("At least one direction must be selected."), Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }

            // An empty clip table is rejected.
            if (d_tableModel.getRowCount() <= 0) {
                if (showError) {
                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("At least one animation clip must be added."), Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }

            // Each row's file is checked on disk at validation time.
            for (MoveAnimationClip clip : d_tableModel.getRows()) {
                // A null path counts as missing; Paths.get can throw InvalidPathException for a
                // path string it cannot parse.
                Path p = clip.getPath() != null ? Paths.get(clip.getPath()) : null;
                // A missing path, a directory or any other non-regular file fails the check.
                if (p == null || !Files.exists(p) || !Files.isRegularFile(p)) {
                    if (showError) {
                        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Animation clip file must be selected."), Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                    }
                    return false;
                }
            }

            // Natural speed may be cleared in the table, since its setter stores null, so it is
            // checked here.
            for (MoveAnimationClip clip : d_tableModel.getRows()) {
                if (clip.getNaturalSpeed() == null) {
                    if (showError) {
                        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Natural speed must be specified."), Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                    }
                    return false;
                }
            }

            // All rows passed every check.
            return true;
        }
    }

    /**
     * Text field for a name whose typed input is turned into a file-name form by
     * FilenameManager.formatFilename and checked by NAME_FILTER.
     */
    public static class NameField extends ValueField<String> {
        private static final long serialVersionUID = 1L;

        public NameField() {
            this("");
        }

        /**
         * Nulls are not allowed, so the field always needs a value.
         */
        public NameField(String value) {
            super(getFormatterFactory(false), value);
        }

        /**
         * Builds one formatter with no separate display formatter, so the same text shows whether
         * or not the field is being edited.
         */
        private static JFormattedTextField.AbstractFormatterFactory getFormatterFactory(boolean allowEmpty) {
            guiFormattedFld.Formatter formatter =  new guiFormattedFld.Formatter(new NameFormat());
            formatter.setNullAllowed(allowEmpty);
            // Reuses the shared NAME_FILTER, so a name is accepted only if Paths.get can parse it.
            formatter.setFilter(AnimationsPanel.NAME_FILTER);
            return new DefaultFormatterFactory(formatter);
        }

        /**
         * Parses by passing the input through FilenameManager.formatFilename and displays the
         * stored string unchanged.
         */
        static class NameFormat extends AFormat<String> {
            private static final long serialVersionUID = 1L;

            @Override
            protected String parse(String input) throws ParseException {
                // The stored name is the formatted result, which may differ from what was typed.
                return FilenameManager.formatFilename(input);
            }

            @Override
            protected String toString(String input) {
                return input;
            }
        }
    }

    /**
     * Accepts a string only when Paths.get parses it; toString supplies the rejection message.
     */
    static class NameFilter implements Predicate<String> {
        @Override
        public boolean test(String t) {
            try {
                // The returned Path is discarded; only whether parsing throws matters.
                Paths.get(t);
            }
            catch (InvalidPathException ex) {
                // A string Paths.get cannot parse is rejected instead of letting the exception
                // escape.
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return Intl.intl("A valid name must be specified.");
        }
    }

    /**
     * Editor for a pivot animation, laid out like MoveClipPanel but with angular speed units and
     * no note beside the directions.
     */
    static class PivotClipPanel extends guiPanel {
        private static final long serialVersionUID = 1L;

        /**
         * Same opposite-disabling checkbox map as in MoveClipPanel.
         */
        private final HashMap<AnimDirection, guiCheckBox> d_directions;

        private final guiTable d_table;
        private final ObjectTableModel<PivotAnimationClip> d_tableModel;
        private final MultiLineLabel d_emptyBasePoseWarningLbl;
        private final MultiLineLabel d_retargetModeWarning;
        private final guiTableEditor d_tableEditor;

        /**
         * Builds the direction checkboxes, the pivot clip table, the warnings and the layout in
         * the same order as MoveClipPanel.
         */
        public PivotClipPanel() {
            this.d_directions = new HashMap<>(AnimDirection.values().length);
            for (AnimDirection dir : AnimDirection.values()) {
                guiCheckBox chk = new guiCheckBox(dir.displayName);
                // Selecting a direction disables its opposite; the map is complete by the time any
                // checkbox fires.
                chk.addActionListener(e -> d_directions.get(dir.opposite()).setEnabled(!chk.isSelected()));
                d_directions.put(dir, chk);
            }

            PopupTableCell<String> filenameEditor = AnimationsPanel.makeFileChooserCellEditor(new ExtensionFilter(Intl.intl("Allowed Files"), "*.fbx", "*.md5anim"), FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_MD5ANIM);
            guiTable.UnitDoubleEditor naturalSpeedEditor = new guiTable.UnitDoubleEditor(Unit.ONE, Filters.acceptAll(), false);
            // Natural speed is edited in the app's angle unit divided by its time unit.
            guiTable.UnitDoubleEditor naturalSpeedEditor2 = new guiTable.UnitDoubleEditor(MerlinApp.getApp().getUnitSystem().getAngle().divide(MerlinApp.getApp().getUnitSystem().getTime()), Filters.acceptAll(), false);
            // Top speed uses the same angular unit; clearing it stores positive infinity, shown
            // back as a blank cell.
            guiTable.UnitDoubleEditor topSpeedEditor = new guiTable.UnitDoubleEditor(MerlinApp.getApp().getUnitSystem().getAngle().divide(MerlinApp.getApp().getUnitSystem().getTime()), Filters.acceptAll(), true);
            PopupTableCell<String> basePoseFileEditor = AnimationsPanel.makeFileChooserCellEditor(new ExtensionFilter(Intl.intl("Allowed Files"), "*.fbx", "*.glb", "*.gltf", "*.md5mesh"), FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_GLB, FileFilters.EXT_FILTER_GLTF, FileFilters.EXT_FILTER_MD5MESH);
            PopupTableCell<AnimationTransform> transformEditor = AnimationsPanel.makeAnimTransformCellEditor(this);

            // Same six columns as the move table, with getters and setters on PivotAnimationClip
            // and new rows from PivotAnimationClip::new.
            Pair<guiTable, ObjectTableModel<PivotAnimationClip>> tablePair = guiTableUtil.objectTable(PivotAnimationClip::new, List.of(new TableColProp<>(AAnimationClip.FILE.getDisplayName(),
                                                                                                                                                            AAnimationClip.FILE.getDisplayDesc(),
                                                                                                                                                            String.class,
                                                                                                                                                            PivotAnimationClip::getPath,
                                                                                                                                                            (obj, val) -> obj.setPath(val != null ? val : ""),
                                                                                                                                                            filenameEditor),
                                                                                                                                     new TableColProp<>(AAnimationClip.RETARGET_SOURCE.getDisplayName(),
                                                                                                                                                        AAnimationClip.RETARGET_SOURCE.getDisplayDesc(),
                                                                                                                                                        String.class,
                                                                                                                                                        PivotAnimationClip::getRetargetSource,
                                                                                                                                                        (obj, val) -> obj.setRetargetSource(val != null ? val : ""),
                                                                                                                                                        basePoseFileEditor),
                                                                                                                                     new TableColProp<>(AAnimationClip.FRAME_OFFSET.getDisplayName(),
                                                                                                                                                        AAnimationClip.FRAME_OFFSET.getDisplayDesc(),
                                                                                                                                                        UnitDouble.class,
                                                                                                                                                        PivotAnimationClip::getFrameOffset,
                                                                                                                                                        (obj, val) -> obj.setFrameOffset(val != null ? val : new UnitDouble(0.0, Unit.ONE)),
                                                                                                                                                        naturalSpeedEditor,
                                                                                                                                                        new DefaultTableCellRenderer()),
                                                                                                                                     new TableColProp<>(PivotAnimationClip.NATURAL_SPEED.getDisplayName(),
                                                                                                                                                        PivotAnimationClip.NATURAL_SPEED.getDisplayDesc(),
                                                                                                                                                        UnitDouble.class,
                                                                                                                                                        PivotAnimationClip::getNaturalSpeed,
                                                                                                                                                        (obj, val) -> obj.setNaturalSpeed(val),
                                                                                                                                                        naturalSpeedEditor2,
                                                                                                                                                        new DefaultTableCellRenderer()),
                                                                                                                                     new TableColProp<>(PivotAnimationClip.TOP_SPEED.getDisplayName(),
                                                                                                                                                        PivotAnimationClip.TOP_SPEED.getDisplayDesc(),
                                                                                                                                                        UnitDouble.class,
                                                                                                                                                        obj -> obj.getTopSpeed().isInfinite() ? null : obj.getTopSpeed(),
                                                                                                                                                        (obj, val) -> obj.setTopSpeed(val != null ? val : new UnitDouble(Double.POSITIVE_INFINITY, obj.getTopSpeed().getUnit())),
                                                                                                                                                        topSpeedEditor,
                                                                                                                                                        new DefaultTableCellRenderer()),
                                                                                                                                     new TableColProp<>(AAnimationClip.TRANSFORM.getDisplayName(),
                                                                                                                                                        AAnimationClip.TRANSFORM.getDisplayDesc(),
                                                                                                                                                        AnimationTransform.class,
                                                                                                                                                        PivotAnimationClip::getTransform,
                                                                                                                                                        (obj, val) -> obj.setTransform(val != null ? val : new AnimationTransform()),
                                                                                                                                                        transformEditor)),
                                                                                                  24);
            // The model rows are the pivot clip objects edited in place by the column setters.
            this.d_table = tablePair.v1;
            this.d_tableModel = tablePair.v2;
            this.d_table.getTableHeader().setReorderingAllowed(false);
            this.d_tableEditor = new guiTableEditor(d_table, 30);
            d_table.autoSizeColumns(d_table.getPreferredScrollableViewportSize().height);
            this.d_tableEditor.setPreferredSize(new Dimension(d_tableEditor.getPreferredSize().width, 200));
            this.d_emptyBasePoseWarningLbl = new MultiLineLabel(AnimationsPanel.EMPTY_BASE_POSE_WARNING);
            this.d_retargetModeWarning = new MultiLineLabel(AnimationsPanel.RETARGET_MODE_WARNING);

            // Five columns, since no note sits beside the direction checkboxes.
            setLayout(new MigLayout("insets 0, gap 6", "[][][][][fill, grow]", "[][][grow][]"));

            add(guiUtil.lblProp(Animation.DIRECTION.getDisplayName(), Animation.DIRECTION.getDisplayDesc()));
            add(d_directions.get(AnimDirection.FORWARD));
            add(d_directions.get(AnimDirection.UP));
            add(d_directions.get(AnimDirection.LEFT), "wrap");
            // skip leaves the label column empty so the second row of checkboxes lines up under
            // the first.
            add(d_directions.get(AnimDirection.BACKWARD), "skip");
            add(d_directions.get(AnimDirection.DOWN));
            add(d_directions.get(AnimDirection.RIGHT), "wrap");
            add(guiUtil.lblProp(Animation.PIVOT_CLIPS.getDisplayName(), Animation.PIVOT_CLIPS.getDisplayDesc()), "top");
            add(d_tableEditor, "wrap, span, grow");
            add(d_retargetModeWarning, "wrap, span, grow, w 0::");
            add(d_emptyBasePoseWarningLbl, "wrap, span, grow, w 0::");

            // Table edits re-evaluate the empty base pose warning.
            d_tableModel.addTableModelListener(e -> syncDynamicLabels());
        }

        /**
         * Shows the warning when any row's retarget source is null or blank; an empty table hides
         * it.
         */
        private void syncDynamicLabels() {
            d_emptyBasePoseWarningLbl.setVisible(d_tableModel.getRows().stream().anyMatch(c -> c.getRetargetSource() == null || c.getRetargetSource().trim().isEmpty()));
        }

        /**
         * Loads directions and cloned pivot clips so edits stay off obj until commit.
         */
        public void init(Animation obj) {
            for (AnimDirection dir : AnimDirection.values()) {
                d_directions.get(dir).setSelected(obj.getDirections().contains(dir));
                d_directions.get(dir.opposite()).setEnabled(!obj.getDirections().contains(dir));
            }
            // Cloning keeps obj's own pivot clips unchanged while the table is edited.
            List<PivotAnimationClip> clips = obj.getPivotClips().stream().map(PivotAnimationClip::clone).collect(Collectors.toList());
            d_tableModel.setRows(clips);
            this.d_retargetModeWarning.setVisible(false);
            for (PivotAnimationClip clip : obj.getPivotClips()) {
                if (clip.getRetargetMode().manuallyCreated) {
                    this.d_retargetModeWarning.setVisible(true);
                }
            }

            syncDynamicLabels();
        }

        /**
         * Writes the checked directions and the table rows into obj, setting each row's retarget
         * mode to OTHER or SELF from its source.
         */
        public void commit(Animation obj, boolean removeInvalidOverlaysAndPrereqs) {
            Set<AnimDirection> dirs = new HashSet<>();
            for (AnimDirection dir : AnimDirection.values()) {
                if (d_directions.get(dir).isSelected()) {
                    dirs.add(dir);
                }
            }
            obj.setDirections(dirs);

            // The model's own row objects are updated and then handed to obj.
            List<PivotAnimationClip> clips = d_tableModel.getRows();
            for (PivotAnimationClip clip : clips) {
                // Update retarget mode if necessary
                if (clip.getRetargetSource() != null && !clip.getRetargetSource().isEmpty()) {
                    clip.setRetargetMode(AnimRetargetMode.OTHER);
                }
                else {
                    clip.setRetargetMode(AnimRetargetMode.SELF);
                }
            }
            // Replaces obj's pivot clips with the table rows.
            obj.setPivotClips(clips);
        }

        /**
         * Same order of checks as MoveClipPanel; the file check here differs, as noted below.
         */
        @Override
        public boolean validateData(boolean showError, boolean beep) {
            if (!super.validateData(showError, beep)) {
                return false;
            }

            boolean oneDirSelected = false;
            for (guiCheckBox chk : d_directions.values()) {
                if (chk.isSelected()) {
                    oneDirSelected = true;
                    break;
                }
            }
            if (!oneDirSelected) {
                if (showError) {
                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("At least one direction must be selected."), Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }

            if (d_tableModel.getRowCount() <= 0) {
                if (showError) {
                    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("At least one animation clip must be added."), Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }

            // Every row's path has to exist when validating.
            for (PivotAnimationClip clip : d_tableModel.getRows()) {
                Path p = clip.getPath() != null ? Paths.get(clip.getPath()) : null;
                // Accepts any existing path that is not a directory, where MoveClipPanel requires
                // a regular file.
                if (p == null || !Files.exists(p) || Files.isDirectory(p)) {
                    if (showError) {
                        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Animation clip file must be selected."), Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                    }
                    return false;
                }
            }

            // Rejects a row whose natural speed was cleared in the table.
            for (PivotAnimationClip clip : d_tableModel.getRows()) {
                if (clip.getNaturalSpeed() == null) {
                    if (showError) {
                        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Natural speed must be specified."), Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                    }
                    return false;
                }
            }

            return true;
        }
    }
}

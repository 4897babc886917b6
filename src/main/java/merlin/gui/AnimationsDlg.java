/*
 * Manages the list of animations. A tag search field above the list filters it, an editor panel
 * shows the selected animation, and new, import, rename and delete actions act on the list. New
 * and import both go through newObject, which builds a NewObject wired to data.animations and
 * AnimationNewDlg. Import first asks for an .fbx or .md5anim file and hands it to the dialog.
 * Rename stores a renamed clone in place of the selected animation under a write lock, then
 * refreshes the editor and list. The constructor fills d_actions, and init supplies the data and
 * manager that filtering and rename rely on.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collection;
import java.util.EnumSet;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.MerlinOpImpl;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationDB;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuintFunction;

/**
 * Dialog for managing animations.
 */
public class AnimationsDlg extends ManagerDlg<Animation, ManagerDlg$IManager<Animation>> {
    private static final long serialVersionUID = 1L;
    final static Logger LOGGER = Logger.getLogger(AnimationsDlg.class.getSimpleName());
    /**
     * Positions of the actions in d_actions. updateActions enables them by these indexes, so the
     * array built in the constructor must keep this order.
     */
    private static final int s_newActionIx = 0;
    private static final int s_importActionIx = 1;
    private static final int s_renameActionIx = 2;
    private static final int s_deleteActionIx = 3;
    
    final IEditor<Animation> d_editor;
    
    /**
     * Set by init. The tag filter and the rename refresh both work through it.
     */
    ManagerDlg$IManager<Animation> d_mgr;
    
    private StrTagsField d_tagSearch = new StrTagsField();
    
    public AnimationsDlg(JFrame owner, UnitSystem pls) {
        super(owner, Intl.intl("Animations"), Animation.class);
        // The tag search field sits above the animation list.
        getList().add(d_tagSearch, BorderLayout.NORTH);
        
        d_editor = new AnimationsPanel(owner);
        
        final String newTitle = Intl.intl("New Animation");
        // The new action passes the list's current selection as the base animation, so the dialog
        // can offer it for copying.
        d_actions = new Action[]{
                newAction(new NewActionListener<>(
                        newObject(newTitle, (owner2, data, title, defaultName, type) -> new AnimationNewDlg(owner2, data, title, defaultName, getList().getSelectedItem())
                        )
                )),
                new AnimationImportAction(this),
                new AnimationRenameAction(this),
                new ManagerDlg$DeleteAction(this)
        };
        
        updateActions();
    }
    
    /**
     * createDlg receives window, data, title, default name and type. The remaining arguments wire
     * NewObject to data.animations and data.animNameGen, accept every name, and supply an empty
     * Animation as the fresh object. Copies are cloned from the original, the post-step is empty,
     * and NO_UNDO is set.
     */
    final NewObject<Animation, AnimationNewDlg> newObject(
            String name,
            QuintFunction<Window, MerlinData, String, String, Class<Animation>, AnimationNewDlg> createDlg) { // Window, data, title, name, type
        return new NewObject<>(
                Animation.class,
                (MerlinData data) -> data.animations,
                (MerlinData data) -> data.animNameGen,
                Predicates.alwaysTrue(),
                createDlg,
                (mgr, obj) -> {
                    // Callback that opens a new modal animations dialog on the given manager with
                    // obj selected.
                    final AnimationsDlg dlg = new AnimationsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                    dlg.init(
                            MerlinApp.getApp().getData(),
                            mgr,
                            obj);
                    dlg.doModal();
                },
                name,
                NamedMerlinObj.NAME,
                AnimationDB.class,
                (MerlinData data) -> new Animation(),
                (data, orig) -> {
                    // The copy is cloned, and generateUuids is then called on the clone only, not
                    // on the original.
                    final Animation newObj = orig.clone();
                    newObj.generateUuids();
                    return newObj;
                },
                (data, editor, results) -> {},
                true, EnumSet.of(NewObject.Option.NO_UNDO)
        );
    }
    
    @Override
    protected boolean validateEditor(IEditor<Animation> editor, boolean showErrors, boolean dueToClose) {
        // Read before the superclass check, so the flag reflects the editor's state on entry.
        final boolean editorDirty = d_editor.isModified();
        if (!super.validateEditor(editor, showErrors, dueToClose))
            return false;
        if (editorDirty) {
            // Only a modified editor triggers the per-animation check, on the item at the edited
            // index d_edix. A null item skips it.
            final Animation animation = getList().getItem(d_edix);
            if (animation != null) {
                if (!validateAnimation(animation, showErrors, dueToClose))
                    return false;
            }
        }
        return true;
    }
    /**
     * Per-animation check called from validateEditor. As written, it accepts every animation
     * whatever showErrors is.
     */
    protected boolean validateAnimation(Animation animation, boolean showErrors, boolean dueToClose) {
        if (!showErrors) return true;
        return true;
    }

    public void init(MerlinData data, ManagerDlg$IManager<Animation> mgr,
            Animation toSelect) {
        // With nothing requested, the first animation in sorted order is selected. An empty
        // manager leaves toSelect null, and the editor is initialised with null.
        if (toSelect == null && mgr.size() > 0) {
            toSelect = mgr.getSorted().iterator().next();
        }
        // Stored before super.init so the field is ready for the tag listener and the rename
        // action.
        d_mgr = mgr;
        super.init(data, d_mgr, d_editor, d_actions);
        d_editor.init(toSelect);
        
        updateActions();
        if (toSelect != null) {
            getList().select(toSelect);
        }
        // Every change of the search tags re-filters the manager and redraws the list.
        d_tagSearch.addValueListener(guiFormattedFld.VAL_CHANGE, ev -> {
            if (ev.getNewValue() != null) {
                // An animation stays visible only if its tags contain all searched tags. Searching
                // {run} keeps one tagged {run, fast} and hides one tagged {walk}.
                d_mgr.filter(anim -> anim.getTags().containsAll((Collection<?>)ev.getNewValue()));
            } else {
                // A null search value removes the filter, and every animation shows again.
                d_mgr.filter(x->true);
            }
            getList().updateModelView(d_mgr);
        });
    }
    
    @Override 
    public void updateActions() {
        updateActionEnabled(s_newActionIx, shouldEnableNew());
        updateActionEnabled(s_importActionIx, shouldEnableImport());
        updateActionEnabled(s_renameActionIx, shouldEnableRename());
        updateActionEnabled(s_deleteActionIx, shouldEnableDelete());
    }
    
    public static class AnimationImportAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        final AnimationsDlg owner;
        public AnimationImportAction(AnimationsDlg owner) {
            super(Intl.intl("Import..."));
            this.owner = owner;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // A false result from preSave cancels the import before any file is asked for.
            if (!owner.preSave()) return;
            // The chooser starts in the last directory stored in OPEN_DIR_PREF, and the combined
            // filter shows both .fbx and .md5anim files.
            final File file = new guiJFXFileChooser(
                null,
                MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
                null,
                false,
                false,
                false,
                new FileChooser.ExtensionFilter(Intl.intl("Allowed Files"), "*.fbx", "*.md5anim"),
                FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_MD5ANIM
            ).showOpenDialog();
            // A cancelled chooser returns null and ends the action.
            if (file == null) return;

            // The file's folder is remembered, so the next import starts there.
            MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, file.getParent());
            // The dialog's default name is the first part that FilenameManager.splitFilename
            // returns for the file name. Passing the file hides the Based On row.
            final NewObject<Animation, AnimationNewDlg> newObj = owner.newObject(
                Intl.intl("Import Animation"),
                (owner2, data, title, defaultName, type) -> 
                new AnimationNewDlg(
                    owner2,
                    data,
                    title,
                    FilenameManager.splitFilename(file.getName())[0],
                    file,
                    null
                )
            );
            // The add runs as a MerlinOpImpl through UIHook under the name ImportAnimationAction.
            MerlinOpImpl op = new MerlinOpImpl((app, data) -> newObj.add(app, data, false));
            UIHook.run(UIHook.getComponent(e), "ImportAnimationAction", op, 0);
        }
    }
    
    public static class AnimationRenameAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        final AnimationsDlg owner;
        
        public AnimationRenameAction(AnimationsDlg owner) {
            super(Intl.intl("Rename..."));
            this.owner = owner;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Pending edits must pass preSave before renaming, or the action stops.
            if (!owner.preSave()) return;
            final int selectedIx = owner.getList().getSelectedIx();
            final Animation origValue = owner.getList().getItem(selectedIx);
            final MerlinData d = owner.getMerlinData();
            final String origName;
            // The current name is read under the data read lock and released before the prompt
            // opens.
            try (MerlinData.ReadLock l = d.lockRead()) {
                origName = origValue.getSetName();
            }

            // Asks for a name against d.animations, formatting the typed text with
            // FilenameManager.formatFilename.
            final String newName = NewObject.promptForName(
                    MerlinApp.getApp().getActiveFrame(),
                    d,
                    origName,
                    d.animations,
                    Animation.class,
                    Predicates.alwaysTrue(),
                    Intl.intl("New Animation"),
                    NamedMerlinObj.NAME,
                    (name) -> FilenameManager.formatFilename(name)
                );
            
            // Cancelling the prompt or keeping the same name leaves the data untouched.
            if (newName == null || newName.equals(origName)) return;
            
            final MerlinOpImpl op = new MerlinOpImpl((app, data) -> {
                // A renamed clone stands in for the original, whose own name is never changed.
                Animation newValue = origValue.clone();
                newValue.setName(newName);
                try (final MerlinData.WriteLock l = data.lockWrite()) {
                    Undo.insertEntry_breakChain(d);
                    try {
                        // The clone is added before the original is removed, so if the add throws,
                        // the remove is skipped and the original stays. Any exception is logged
                        // rather than passed on.
                        d.animations.add(newValue);
                        d.animations.remove(origValue);
                    } catch (Exception ex) {
                        TeciLogging.log(LOGGER, 
                            String.format("Error renaming animation from \"%s\" to \"%s\"", origName, newName),
                            ex);
                    }
                }
                // Re-points the editor at the clone and refreshes the list, since the original
                // object has left the collection.
                owner.d_editor.init(newValue);
                owner.getList().updateModelView(owner.d_mgr);
            });
            UIHook.run(owner, "AnimationRenameAction.actionPerformed", op, 0);
        }        
    }
}

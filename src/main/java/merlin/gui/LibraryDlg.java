/*
 * Moves occupant profiles between the open model and a profile library file. The dialog keeps two
 * lists in step with two JLists: d_curModel for the model's profiles, shown in d_modelObjs, and
 * d_libModel for the library's, shown in d_libObjs. A library comes from a predefined .plib file
 * in the install or app-data profile folder, picked in the combo box, or from a .plib or read-only
 * .pth file the user chooses; saving writes the library's profiles into a fresh MerlinData file.
 * Copying in either direction renames clashing names, and copying into the model is a single undo
 * step that also clones polygon vehicle shapes. d_libUnsaved marks unsaved library edits, and
 * checkSaveNewLib is consulted before a library is replaced or the dialog is hidden.
 */
package merlin.gui;

import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.stage.FileChooser;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShape$ShapeType;
import merlin.io.MerlinIO;
import merlin.io.MerlinIO$OpenResult;
import merlin.io.MerlinOIS;
import merlin.io.MerlinOOS;

import thunderheadeng.gui.ALibraryDlg;
import thunderheadeng.gui.ALibraryDlg.ManagerRenderer;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.theUtil;

/**
 * The <code>LibraryDlg</code> class provides a GUI for loading and saving profiles to and from a library
 *
 **/
public class LibraryDlg extends ALibraryDlg<OccProfile> 
{
    private static final long serialVersionUID = 4159924215120436555L;
    
    private static final String libExtension = "plib"; //$NON-NLS-1$
    private static final String pthExtension = "pth"; //$NON-NLS-1$
    
    /**
     * Predefined libraries are looked up first under this install-directory path, then under the
     * app-data path.
     */
    final String d_predefinedLibInstallPath;
    final String d_predefinedLibAppDataPath;

    /**
     * A pseudo-entry in the combo box meaning the user's own library, the last one remembered in
     * preferences, rather than a predefined file.
     */
    static final String CUSTOM_LIB = Intl.intl("Custom"); //$NON-NLS-1$

    
    /** Pre-defined library selection combo box. */
    guiComboBox d_predefinedCb;
    
    /** File path for currently displayed library. */
    private String d_currentLib = ""; //$NON-NLS-1$

    /** Profiles in the library. */
    List<OccProfile> d_libModel;

    /** Profiles in the current model. */
    List<OccProfile> d_curModel;
    
    /** The MerlinData object that holds the profiles. */
    MerlinData d_md;
    
    /** Indicates if the library window is read only. */
    private boolean d_readOnly;

    /** Updates the calling component's view after profiles are deleted. */
    Runnable d_updateMgr;

    /**
     * While false, combo selections made by this class's own code (setListening(false) around
     * setSelectedItem) do not load a library.
     */
    boolean d_cbListenerListening = true;

    public LibraryDlg(JFrame owner, MerlinData data)
    {
        this(owner, data, null);
    }

    public LibraryDlg(JFrame owner, MerlinData data, Runnable updateMgr)
    {
        super(owner, Intl.intl("Profile Libraries")); //$NON-NLS-1$

        d_md = data;
        d_updateMgr = updateMgr;
        
        // d_curModel starts as a copy of the model's profiles; this dialog keeps it in step after
        // copies and deletions, and the library side starts empty.
        Collection<OccProfile> src = data.profiles.flatten(OccProfile.class);
        
        d_curModel = new ArrayList<>();
        d_curModel.addAll(src);
        
        d_libModel = new ArrayList<>();

        d_predefinedLibInstallPath  = new File(MerlinApp.getApp().getInstallDir(), "lib/profiles").getPath();
        d_predefinedLibAppDataPath = new File(MerlinApp.getApp().getAppDataDir(), "profiles").getPath();
        
        loadList(d_curModel, d_modelObjs);
    }
    
    @Override
    protected void addLibPanel()
    {
        d_predefinedCb = new guiComboBox();
        d_predefinedCb.addItemListener(e -> listenToCbChanges(e));
        
        // Each widget takes its own row in a single column, with y increased per row.
        int y = 0;
        
        d_libPanel = new guiPanel(new GridBagLayout());
        
        GridBagUtil.add(d_libPanel, d_libLbl, 0, y++, 1, 1, 
                0, 12, 6, 12, 2, 1.0, 0.0, 17);
        GridBagUtil.add(d_libPanel, d_predefinedCb, 0, y++, 1, 1, 
                0, 12, 6, 12, 2, 1.0, 0.0, 17);
        GridBagUtil.add(d_libPanel, d_libSP, 0, y++, 1, 1, 
                0, 12, 6, 12, 1, 1.0, 1.0, 17);
        GridBagUtil.add(d_libPanel, d_newLibBtn, 0, y++, 1, 1, 
                0, 12, 6, 12, 2, 1.0, 0.0, 17);
        GridBagUtil.add(d_libPanel, d_chooseLibBtn, 0, y++, 1, 1, 
                0, 12, 6, 12, 2, 1.0, 0.0, 17);
        GridBagUtil.add(d_libPanel, d_saveLibBtn, 0, y++, 1, 1, 
                0, 12, 6, 12, 2, 1.0, 0.0, 17);
        GridBagUtil.add(d_libPanel, d_deleteLibObjBtn, 0, y++, 1, 1, 
                0, 12, 6, 12, 2, 1.0, 0.0, 17);
    }
    
    private void listenToCbChanges(ItemEvent e)
    {
        if(e.getStateChange() == ItemEvent.SELECTED)
        {
            EventQueue.invokeLater(new Runnable()
            {
                // The listening flag is captured when the event fires, not when the deferred run
                // executes; callers switch listening back on right after setSelectedItem, before
                // this Runnable runs, so a late read would wrongly treat their programmatic change
                // as a user choice.
                final boolean isListening = d_cbListenerListening;
                @Override
                public void run()
                {
                    MerlinApp.getApp().beginWaitCursor();
                    String selection = (String)e.getItem();
                    
                    if(isListening)
                    {
                        // Switching libraries only goes ahead if the user has dealt with unsaved
                        // changes in the current one.
                        if(checkSaveNewLib())
                        {
                            // The Custom entry is the CUSTOM_LIB constant added by
                            // loadPredefinedLibraries, so this branch covers that entry.
                            if(selection == CUSTOM_LIB)
                            {
                                // Load the last user library.
                                String curLib = (String)MerlinPrefs.get(MerlinPrefs.LIB_DLG_LAST_LIB);
                                // With no remembered library, or one that no longer loads, the
                                // dialog falls back to an empty untitled library.
                                if(curLib == null || !loadLibraryModel(curLib, false)) 
                                {
                                    resetSelection();
                                } else
                                {
                                    loadList(d_libModel, d_libObjs);
                                }
                            } else
                            {
                                // Load the selected pre-defined library.                        
                                
                                // Try to load it from the install location.
                                String lib1 = new File(d_predefinedLibInstallPath, selection).getPath();
                                // Predefined libraries open read-only, so they are never stored as
                                // the last user library in preferences.
                                if(loadLibraryModel(lib1, true)) 
                                {
                                    loadList(d_libModel, d_libObjs);                                    
                                } else
                                {
                                    // Try to load it from the Appdata location. 
                                    String lib2 = new File(d_predefinedLibAppDataPath, selection).getPath();
                                    if(loadLibraryModel(lib2, true)) 
                                    {
                                        loadList(d_libModel, d_libObjs);                                    
                                    } else
                                    {                                
                                        resetSelection();
                                    }
                                }
                            }
                            d_libUnsaved = false;
                        } else
                        {
                            // When the user declines to leave the unsaved library, the combo is
                            // reverted to Custom without reloading, and the library stays marked
                            // unsaved.
                            setListening(false);
                            d_predefinedCb.setSelectedItem(CUSTOM_LIB);
                            d_libUnsaved = true;
                            setListening(true);
                        }
                    }
                    updateActions();
                    MerlinApp.getApp().endWaitCursor();
                }
            });            
        }        
    }
    
    /**
     * Clears the library side to an empty untitled.plib and shows Custom in the combo, with
     * listening off so the change does not reload a library; as a writable library its name is
     * also stored as the last library.
     */
    final void resetSelection()
    {
        setListening(false);
        d_predefinedCb.setSelectedItem(CUSTOM_LIB);
        d_libModel = new ArrayList<>();
        loadList(d_libModel, d_libObjs);
        setCurrentLibrary("untitled." + libExtension, false);
        setListening(true);
    }
    
    public boolean saveLibrary()
    {
        // A cancelled save dialog or a write error yields null, leaving the current library name
        // and unsaved flag unchanged.
        File f = serialize(d_libModel);
        if(f == null)
            return false;
          
        setCurrentLibrary(f.getAbsolutePath(), false);
        d_libUnsaved = false;
        
        return true;
    }
    
    private File serialize(List<OccProfile> model)
    {
        MerlinApp ma = MerlinApp.getApp();

        // The default file name takes the model's new-file path with the .plib extension, and the
        // chooser opens in the last directory used.
        guiJFXFileChooser fc = new guiJFXFileChooser(
                // Default filename.
                d_md.getNewFilePath('.' + libExtension).getFileName().toString(),
                (String)MerlinPrefs.get(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF), 
                null,
                false,
                false,
                false,
                new FileChooser.ExtensionFilter(
                        Intl.intl("Pathfinder Library"), "*." + libExtension)
                );

        File file = fc.showSaveDialog();
        
        if(file == null)
            return null;
        
        // The chosen directory is remembered for the next open or save dialog.
        MerlinPrefs.set(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF, file.getParent());
               
        // The library file is a standalone MerlinData that holds only the library's profiles plus
        // the application's current unit system.
        MerlinData md = new MerlinData(false);

        md.profiles.clear();
        md.profiles.addAll(model);
        md.setUnitSystem(ma.getUnitSystem());         
                
        try (ObjectOutputStream oos = new MerlinOOS(new FileOutputStream(file));)
        {
            oos.writeObject(md);
        } catch(IOException ex)
        {
            // A write failure is reported to the user, and returning null tells saveLibrary that
            // nothing was saved.
            JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), Intl.intl("Error"),
                JOptionPane.WARNING_MESSAGE);
            ex.printStackTrace();
            return null;
        }   
        
        return file;
    }
    
    /**
     * Reads the profiles from a library or model file.
     * @return the profiles, or null if the file could not be read.
     */
    private List<OccProfile> deserialize(String file, boolean showErrors)
    {
        try
        {
            // Reading goes through the full model opener, so both .plib libraries and .pth model
            // files work; only their profiles, flattened out of any grouping, are kept.
            MerlinIO io = new MerlinIO();
            MerlinIO$OpenResult result = io.openModel(LibraryDlg.this, file, (td, progress) -> {}, 
                    MerlinOIS.DM_DEFAULT);
            
            Collection<OccProfile> pObjs = result.data.profiles.flatten(OccProfile.class);
                              
            return new ArrayList<>(pObjs);            
        } catch(FileNotFoundException ex)
        {
        } catch(Exception ex)
        {
            if(showErrors)
            {
                JOptionPane.showMessageDialog(MerlinApp.getApp().getActiveFrame(), String.format(Intl.intl("The file \"%s\" could not be read."), file));
            }
        }
        return null;
    }   
    
    public boolean loadLibraryModelFromFile(String file, boolean showErrors)
    {
        // On failure d_libModel keeps its previous contents, and only the false return reports the
        // problem.
        List<OccProfile> list = deserialize(file, showErrors);
        if(list != null)
            d_libModel = list;
        return list != null;
    }
    
    protected boolean loadLibraryModel()
    {
        // Lets the user pick a library file; this updates d_libModel and the library label, while
        // loadLibraryUI is what pushes d_libModel into the list.
        if(!checkSaveNewLib())
            return false;

        guiJFXFileChooser fc = new guiJFXFileChooser(null, 
               (String)MerlinPrefs.get(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF), 
                null, 
                false,
                false,
                false,
                new FileChooser.ExtensionFilter(
                        Intl.intl("Pathfinder Profile Library"), "*." + libExtension),
                new FileChooser.ExtensionFilter(
                        Intl.intl("Pathfinder Model File (Read-only)"), "*." + pthExtension)
                );

        File file = fc.showOpenDialog();
        if(file == null)
            return false;

        MerlinPrefs.set(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF, file.getParent());
        // Passing readOnly as false lets setCurrentLibrary decide from the extension, so a .pth
        // model file opens read-only with a notice.
        return loadLibraryModel(file.getAbsolutePath(), false);
    }
    
    protected void loadLibraryUI()
    {
        loadList(d_libModel, d_libObjs);
        // Listening is off while the combo is set to Custom, so this change does not reload a
        // library over the one just loaded.
        setListening(false);
        d_predefinedCb.setSelectedItem(CUSTOM_LIB);
        setListening(true);
        d_libUnsaved = false;
    }
    
    final boolean loadLibraryModel(String file, boolean readOnly)
    {
        try
        {
            // endWaitCursor is in finally so the cursor is restored on the early false return as
            // well as on success.
            beginWaitCursor();

            if(!loadLibraryModelFromFile(file, true))
            {
                return false;
            }
            
            setCurrentLibrary(file, readOnly);
            return true;            
        } finally
        {
            endWaitCursor();
        }
    }
    
    private void setCurrentLibrary(String newLibFile, boolean readOnly)
    {
        d_currentLib = newLibFile;
        File f = new File(d_currentLib);
        
        // Set the read-only flag if the file is not a library file.
        d_readOnly = readOnly || !FilenameManager.splitFilename(d_currentLib)[1].toLowerCase().equals(libExtension);
        // The notice appears only when read-only came from the extension, not when the caller
        // asked for it, as for predefined libraries.
        if(d_readOnly && !readOnly)
        {            
            JOptionPane.showMessageDialog(this, 
                    String.format(Intl.intl("Library %s is open for reading only."), f.getName()),
                    Intl.intl("Read-only Access"),
                    JOptionPane.INFORMATION_MESSAGE);
        }

        String labelText = String.format(Intl.intl("Library: %s"), f.getName());
        String toolTipText = String.format(Intl.intl("Library: %s"), f.getAbsolutePath());
        d_libLbl.setText(labelText);
        d_libLbl.setToolTipText(toolTipText);
                        
        // Only libraries opened without a read-only request are remembered, so the Custom entry
        // never points at a predefined library.
        if(!readOnly)
        {
            MerlinPrefs.set(MerlinPrefs.LIB_DLG_LAST_LIB, d_currentLib);
        }
    }
    
    final void setListening(boolean isListening)
    {
        d_cbListenerListening = isListening;
    }

    protected void saveToLibrary()
    {
        Application.getApp().beginWaitCursor();

        // Copies the selected model profiles into the library, renaming clashes; the library is
        // marked unsaved only if something was copied.
        List<OccProfile> copies = copyListSelection(d_modelObjs, d_libObjs, d_libModel);
        if(!copies.isEmpty())
        {
            d_libUnsaved = true;
        }
        
        Application.getApp().endWaitCursor();
    }
    
    protected void loadFromLibrary()
    {
        Application.getApp().beginWaitCursor();

        // Copying from the library also appends the copies to d_curModel via copyListSelection,
        // before they are added to the model data here.
        List<OccProfile> copies = copyListSelection(d_libObjs, d_modelObjs, d_curModel);
        if(!copies.isEmpty())
        {
            // Updates are paused and one undo group wraps both the profile additions and any
            // vehicle shapes added below, so undo removes them together.
            d_md.pauseUpdates();
            Undo.begin(Intl.intl("New Profile"));
            // Add the new profiles in bulk.
            AddObject.add(d_md, d_md.profiles, d_md.profiles.flatten().size(), copies);

            // Fix up shapes.
            for(OccProfile profile : copies)
            {
                OccProfile.OccShape occShape = profile.getProperty(OccProfile.PROP_SHAPE);
                // A polygon shape refers to a named VehicleShape, which is cloned into the model
                // under a name unique among its vehicle shapes, and the profile's shape property
                // is replaced with one pointing at the clone.
                if(occShape.type.equals(VehicleShape$ShapeType.POLYGON))
                {
                    VehicleShape vehShape = occShape.vehicleShape;
                    String newName = getNewName(vehShape, d_md.vehicleShapes.flatten(VehicleShape.class));
                    VehicleShape newShape = vehShape.clone();
                    if(!newName.equals(vehShape.getName()))
                    {
                        newShape.setName(newName);
                    }
                    
                    OccProfile.OccShape occShapeNew = occShape.modifyVehicleShape(newShape);
                    profile.setProperty(OccProfile.PROP_SHAPE, occShapeNew);
                    AddObject.add(d_md, d_md.vehicleShapes, d_md.vehicleShapes.flatten().size(), 
                            new VehicleShape[] { newShape });                    
                }
            }
            Undo.end(d_md);
            d_md.resumeUpdates();
        }

        Application.getApp().endWaitCursor();
    }
    
    public void createLibrary()
    {
        if(!checkSaveNewLib())
            return;
        
        // Starts an empty, writable untitled library; unlike resetSelection it is marked unsaved,
        // so switching away or closing prompts first.
        d_libModel = new ArrayList<>();
        d_libUnsaved = true;
        
        setCurrentLibrary("untitled." + libExtension, false);
        setListening(false);
        d_predefinedCb.setSelectedItem(CUSTOM_LIB);
        setListening(true);
        loadList(d_libModel, d_libObjs);
    }
    
    /**
     * Clones the profiles selected in src, renames each clone that clashes with a name in tgtList,
     * appends the clones to tgtList, reloads tgt, and returns the clones in selection order, or an
     * empty list if nothing is selected.
     */
    public List<OccProfile> copyListSelection(JList<OccProfile> src, JList<OccProfile> tgt, List<OccProfile> tgtList)
    {
        // Check all the selected objects for duplicate names.
        List<OccProfile> map = src.getSelectedValuesList();
        if(map.isEmpty())
            return Collections.emptyList();
        
        // Copy the selected profiles, renaming duplicates.
        Map<OccProfile, OccProfile> renamedMap = new LinkedHashMap<>();
        for(OccProfile profile : map)
        {
            String newName = getNewName(profile, tgtList);
            OccProfile copy = profile.clone();
            if(!newName.equals(profile.getName()))
                copy.setName(newName);
            renamedMap.put(profile, copy);
        }
        
        // Now, replace the selected profiles with their copies.
        for(OccProfile profile : renamedMap.keySet())
        {
            // Each original is replaced at its own index by its clone, so the selection order is
            // kept in the returned list.
            int ix = map.indexOf(profile);
            map.remove(ix);
            map.add(ix, renamedMap.get(profile));
        }
        
        // Add them to the target.
        tgtList.addAll(map);
        loadList(tgtList, tgt);
        
        return map;
    }
    
    /**
     * Adds a numbered suffix until no name in tgtList matches; e.g. "Default" with "Default" and
     * "Default (1)" present gives "Default (2)". The suffix always goes on the original name, so
     * suffixes never stack.
     */
    private String getNewName(INamed profile, Collection<? extends INamed> tgtList)
    {
        String name = profile.getName();
        String newName = name;
        int ix = 1;
        boolean exists = false;
        do
        {
            exists = false;
            for(INamed profile2 : tgtList)
            {
                if(profile2.getName().equals(newName))
                {
                    exists = true;
                    break;
                }
            }
            if(exists)
            {
                newName = name + " (" + ix++ + ")";
            }
        } while(exists);
        
        return newName;        
    }
    
    final void loadList(List<OccProfile> model, JList<OccProfile> objs)
    {
        // The JList gets an array snapshot, so any later change to the model list needs another
        // loadList call to show up.
        objs.setListData(theUtil.toArray(model, OccProfile.class));

    }

    @Override
    protected void decorateCells(ManagerRenderer renderer, JList objs, Object value, int indx, boolean isSelected,
            boolean cellHasFocus)
    {
        guiUtil.decorateCellRenderer(d_md, 
                objs::repaint,
                value, renderer, isSelected, cellHasFocus, true, true);

        // After the shared decoration, each cell's text is set to the profile name.
        OccProfile obj = (OccProfile)value;
        renderer.setText(obj.getName());
    }
    
    protected void deleteModObjs()
    {
        List<OccProfile> selectedValuesList = d_modelObjs.getSelectedValuesList();

        // The selected profiles are read before the operation runs, and the deletion goes through
        // UIHook and Delete.uiDelete rather than editing d_curModel directly.
        UIHook.run(LibraryDlg.this, "LibraryDlg.DeleteAction.actionPerformed", new AMerlinOp()
        {
            @Override
            public void run(MerlinApp app, MerlinData md)
            {
                Delete.uiDelete(MerlinApp.getApp(), md, 
                        new HashSet<>(selectedValuesList), true);        
                // d_curModel is rebuilt from the model data after the delete, so the list shows
                // the profiles the data still holds, and the optional callback then refreshes the
                // caller's view.
                d_curModel.clear();
                d_curModel.addAll(d_md.profiles.flatten(OccProfile.class));
                
                loadList(d_curModel, d_modelObjs);
                if(d_updateMgr != null)
                    d_updateMgr.run();
            }
        }, 0);
    }

    protected void deleteLibObjs()
    {
        // Library deletions change only the in-memory list and mark it unsaved; the file changes
        // only on save.
        if(deleteObjs(d_libObjs, d_libModel))
        {
            d_libUnsaved = true;
        }
    }

    private boolean deleteObjs(JList<OccProfile> ui, List<OccProfile> model)
    {
        List<OccProfile> valuesList = ui.getSelectedValuesList();
        // With nothing selected the model is untouched and false is returned, so the caller leaves
        // the unsaved flag alone.
        if(valuesList.isEmpty())
            return false;

        // remove the selected profiles from the model
        model.removeAll(valuesList);

        loadList(model, ui);
        return true;
    }
        
    @Override
    public void setVisible(boolean b)
    {
        if(!b)
        {
            // Hiding is cancelled when checkSaveNewLib returns false, so the dialog stays open.
            if(!checkSaveNewLib())
            {
                return;
            }
        } else
        {
            // Each time the dialog is shown the predefined library list is rebuilt, so files added
            // since the last showing appear.
            init();            
        }
        super.setVisible(b);
    }

    private void init()
    {
        MerlinApp.getApp().beginWaitCursor();
        loadPredefinedLibraries();
        MerlinApp.getApp().endWaitCursor();
    }
    
    private void loadPredefinedLibraries()
    {
        File installDir = new File(d_predefinedLibInstallPath);
        File appDataDir = new File(d_predefinedLibAppDataPath);
        File[] installLibs = installDir.listFiles();
        File[] appDataLibs = appDataDir.listFiles();
        
        Consumer<File[]> append = f ->
            {
                // listFiles returns null when the folder is missing or cannot be read, and that
                // folder then adds nothing.
                if(f == null)
                    return;
                for(File fil : f)
                {
                    if(fil.isFile())
                    {
                        // Only regular files whose names end in the library extension are listed;
                        // install-folder entries come first, then app-data entries.
                        if(fil.getName().endsWith(libExtension))
                        {
                            d_predefinedCb.add(fil.getName());
                        }
                    }
                }
            };

        d_predefinedCb.removeAllItems();
        append.accept(installLibs);
        append.accept(appDataLibs);
        
        // Set initial state.
        d_predefinedCb.add(CUSTOM_LIB);
        d_predefinedCb.setSelectedItem(CUSTOM_LIB);
    }
    
}

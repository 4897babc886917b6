/*
 * Runs the material library dialog on top of the shared material-dialog base, handing it the
 * application's event source. Each action (new, import, remove, remove unused, edit) wraps its
 * work in an AMerlinOp passed to UIHook.run. The ops that create or edit take the data write lock
 * and call Undo.insertEntry_breakChain before changing anything. New and import collect any
 * exception in a list that the outer method checks after UIHook.run returns. Edit instead posts
 * its error dialog to the Swing event thread.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.Undo;
import merlin.actions.UIHook;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.unitsystem.UnitSystem;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.scene3d.gui.materialdlg.AMaterialDialog;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Manages and edits a library of available {@link Material} objects.
 */
@SuppressWarnings("serial")
public class MaterialDlg extends AMaterialDialog<Material,MaterialDB> {
	/**
	 * Gives the base dialog the localized title, the application's event source, Material.class,
	 * the database and the material to select first.
	 */
	public MaterialDlg(final JFrame owner, final MaterialDB texDB,
			final Material val, final boolean isHelpCreate) {
		super(owner, Intl.intl("Materials"), MerlinApp.getApp().getData().getEvents(),
				Material.class,texDB,val,isHelpCreate);
	}
	public void actionNew(final ActionEvent e) {
		// A false result from the base class's preSave stops the action before the name prompt
		// appears.
		if(!preSave())
			return;
		// Filled inside the op and read once UIHook.run returns; only the first exception is
		// reported.
		final List<Exception> e_list=new ArrayList<Exception>();
		UIHook.run(UIHook.getComponent(e),Intl.intl("Create New Materials"),new AMerlinOp() {
			@Override
			public void run(final MerlinApp app, final MerlinData data){
				String name=JOptionPane.showInputDialog(MaterialDlg.this,
						Intl.intl("Enter material name:"));
				// Cancelling the prompt gives null and creates nothing, while an empty entry goes
				// on and gets the localized "untitled" name.
				if(name==null)
					return;
				try(WriteLock datalock=data.lockWrite()) {
					// Runs under the write lock and before any change, the same order the import
					// and edit ops use.
					Undo.insertEntry_breakChain(data);
					if(name.equals(""))
						name=Intl.intl("untitled");
					// Unlike import, no texture is passed, so the material starts from
					// newAttrs(null).
					final MatAttrs attrs=MaterialDlg.newAttrs(null);
					final Material newMat=new Material(name,attrs);
					// The material is added, then imported into the database, then selected so the
					// editor shows it.
					MaterialDlg.this.d_texDB.add(newMat);
					MaterialDlg.this.d_texDB.importToDB(newMat);
					MaterialDlg.this.setChoice(newMat);
				} catch(final Exception ex) {
					e_list.add(ex);
				}
			}
		},0);
		if(!e_list.isEmpty())
			showException(e_list.get(0),Intl.intl("Error creating material."));
	}
	public void actionImport(final ActionEvent e) {
		if(!preSave())
			return;
		// The chooser opens in the preferred open directory and filters with the database's own
		// file filters; a null or empty list means nothing was picked.
		final List<File> texfiles=new guiJFXFileChooser(null,
				(String)MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),null,
				Boolean.TRUE,Boolean.TRUE,Boolean.FALSE,
				this.d_texDB.getFileFilters()).showOpenMultipleDialog();
		if(texfiles==null || texfiles.isEmpty())
			return;
		final List<Material> newMats=new ArrayList<>(texfiles.size());
		final List<Exception> e_list=new ArrayList<>();
		UIHook.run(UIHook.getComponent(e),Intl.intl("Import Materials"),new AMerlinOp() {
			@Override
			public void run(final MerlinApp app, final MerlinData data) {
				// Remembers the first imported file so it can be handed to the image button
				// listener after the lock is released.
				File first=null;
				try(WriteLock datalock=data.lockWrite()) {
					Undo.insertEntry_breakChain(data);
					boolean hasFirst=false;
					// Each file becomes one material, named by the first element
					// FilenameManager.splitFilename returns for the file name. An exception stops
					// the loop, and materials added before it stay in the database.
					for(final File texfile : texfiles) {
						final String texName=texfile.getAbsolutePath();
						final IImage newTex=ImageManager.getImage(texName,3,0);
						String matName=FilenameManager.splitFilename(texfile.getName())[0];
						final MatAttrs a=MaterialDlg.newAttrs(Texture.repeated(newTex,"uvset"));
						final Material newMat=new Material(matName,a);
						MaterialDlg.this.d_texDB.add(newMat);
						MaterialDlg.this.d_texDB.importToDB(newMat);
						newMats.add(newMat);
						// Only the first created material becomes the selection.
						if(!hasFirst) {
							MaterialDlg.this.setChoice(newMat);
							hasFirst=true;
							first=texfile;
						}
					}
				} catch(final Exception ex) {
					e_list.add(ex);
				}
				// Outside the try, so the default file is still set when a later file failed,
				// provided at least one material was created.
				if(first!=null)
					MaterialDlg.this.getImageBtnListener().setDefaultFile(first);
			}
		},0);
		if(!e_list.isEmpty())
			showException(e_list.get(0),Intl.intl("Error importing material."));
	}
	/**
	 * deletes local materials that are not currently in use in any scenario
	 */
	public void actionRemoveUnused(final ActionEvent e) {
		UIHook.run(UIHook.getComponent(e),"MaterialDlg.RemoveUnusedAction.actionPerformed",
			new AMerlinOp() {
				@Override
				public void run(final MerlinApp app, final MerlinData data) {
					final List<Material> unusedMaterialList=new ArrayList<>();
					// A material is deleted only if no scenario uses it and the project's material
					// library holds it locally.
					final Set<Material> o_materialsInUse=
							data.getMaterialsInUse(MerlinDepSnapshot.ALL_SCENARIOS);
					final Predicate<Material> filter_materialNotInUse=
							Filters.reject(o_materialsInUse);
					Predicate<Material> filter_onlyDeleteInProjectMaterials=
						(m)-> data.materials.isLocal(m);
					unusedMaterialList.addAll(
							data.materials.flatten(Material.class,
								filter_materialNotInUse.and(
										filter_onlyDeleteInProjectMaterials)));
					// An empty list brings up this warning, including when nothing at all is
					// unused.
					if(unusedMaterialList.isEmpty()) {
						JOptionPane.showMessageDialog(MaterialDlg.this,
							Intl.intl("All unused materials are stored in the global database and will not be deleted."),
							Intl.intl("Delete Warning"),JOptionPane.WARNING_MESSAGE);
						return;
					}
					Delete.uiDelete(app,data,unusedMaterialList,true);
				}
			},
			0);
	}
	public void actionRemove(final ActionEvent e) {
		// With nothing selected the action does nothing.
		if(this.d_choice==null)
			return;
		UIHook.run(UIHook.getComponent(e),"MaterialDlg.RemoveAction.actionPerformed",
			new AMerlinOp() {
				@Override
				public void run(final MerlinApp app, final MerlinData data) {
					// The selection is read when the op runs, not when the button was pressed.
					final Material selectedMat=(Material)MaterialDlg.this.d_choice;
					Delete.uiDelete(app,data,Arrays.asList(selectedMat),true);
				}
			},
			0);
	}
	/**
	 * Applies a size and merged attributes to the material, tells every object in the active
	 * scenario that references it that it changed, then writes the material to its file.
	 */
	@Override
	protected void commitMaterial(Material material, UnitDouble w, UnitDouble h,
			IMatAttrs a_from, final Component ownerForErrorDialog) {
		UIHook.run(this,Intl.intl("Edit Material"),new AMerlinOp() {
			@Override
			public void run(final MerlinApp app, final MerlinData data) {
				final Material mat=material;
				try(WriteLock datalock=data.lockWrite()) {
					Undo.insertEntry_breakChain(data);
					mat.setSize(w,h);
					MatAttrs newmat=((MatAttrs)mat.getAttributes()).mergeWith(a_from,IMatAttrs.ALL);
					mat.setAttributes(newmat);
					// The identity set holds each referencing parent once, so changedEvt fires at
					// most once per parent even if it links the material several times.
					final Set<IMerlinObj> o_allMats=new LinkedIdentityHashSet<>();
					Dependencies.getObjReferences(data,
							MerlinDepSnapshot.ACTIVE_SCENARIO,
							(o)->o==mat,
							(IMerlinObj parent, DLink<IMerlinObj> childLink,
								IMerlinObj child)->o_allMats.add(parent));
					for(final IMerlinObj parent : o_allMats)
						parent.changedEvt();
					data.materials.updateFile(mat);
				} catch(final Exception ex) {
					// The error dialog is queued on the Swing event thread and parented to the
					// component the caller passed in.
					SwingUtilities.invokeLater(new Runnable() {@Override public void run() {
						guiUtil.showError(ownerForErrorDialog,
								Intl.intl("Error"),
								Intl.intl("Error saving material to file."),
								ex);
					}});
				}
			}
		},0);
	}
	/**
	 * Returns the single shared instance, so the default file set by import stays in that one
	 * listener for every dialog.
	 */
	@Override
	protected ImageBtnListener getImageBtnListener() {
		return ImageBtnListener.INSTANCE;
	}
	/**
	 * The length, percentage and unitless getters each look up a unit type by a fixed index, with
	 * the flag false.
	 */
	protected IUnitSrc getLengthUnit() {
		return UnitSystem.getType(0,false);
	}
	protected IUnitSrc getPercentageUnit() {
		return UnitSystem.getType(10,false);
	}
	protected IUnitSrc getUnitlessUnit() {
		return UnitSystem.getType(11,false);
	}
	private static final long serialVersionUID=1;
}

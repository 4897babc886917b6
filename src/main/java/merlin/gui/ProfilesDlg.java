/*
 * Manages occupant profiles in the generic manager dialog, using a profiles editor panel and five
 * actions. When edits to a profile are committed, it can warn that occupants using that profile
 * have overridden the changed properties locally and so will not follow the change. The warning is
 * controlled by a preference that the user can switch off from the warning itself.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.IDisplayProp;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IPropertySet;

public class ProfilesDlg extends ManagerDlg<OccProfile, ManagerDlg$IManager<OccProfile>>
{
  private static final long serialVersionUID = -2692486551630731588L;
  
  /**
   * These indices must match the order of the d_actions array built in the constructor.
   */
  private static final int s_newActionIx = 0;
  private static final int s_libraryActionIx = 1;
  private static final int s_renameActionIx = 2;
  private static final int s_deleteActionIx = 3;
  private static final int s_overridesActionIx = 4;

  private final IEditor<OccProfile> d_editor;
  private ManagerDlg$IManager<OccProfile> d_mgr;
  
  public ProfilesDlg(JFrame optionsPane, UnitSystem us)
  {
    super(optionsPane, Intl.intl("Edit Profiles"), OccProfile.class);
    // getLocalPropsMap casts the editor back to ProfilesPanel, so it must stay that type.
    d_editor = new ProfilesPanel(optionsPane);
    final String defName = Intl.intl("New Profile");
    d_actions = new Action[]
    {
      newAction(new NewActionListener<>(NewObject.NEW_PROFILE_OP)),
      new ManagerDlg.LibraryAction(this),
      new ManagerDlg.RenameAction(this, OccProfile.PROP_NAME, defName, data -> data.profiles),
      new ManagerDlg$DeleteAction(this),
      d_overrideAction
    };
    updateActions();
  }

  @Override
  protected boolean validateEditor(IEditor<OccProfile> editor, boolean commit, boolean validateAll)
  {
    // The modified state is read before the base validation runs, so the check reflects the state
    // on entry.
    boolean changed = d_editor.isModified();
    
    if (!super.validateEditor(editor, commit, validateAll))
      return false;

    // only warn when the editor had pending changes
    if (changed)
    {
      // use the currently selected item rather than the editor content
      int ix = d_edix;
      // d_edix indexes the list item being edited; a null item skips the warning.
      OccProfile us = getList().getItem(ix);
      if (us != null && !validateProfile(us, commit, validateAll))
        return false;
    }

    return true;
  }

  /**
   * Warn if occupants already have local profile properties set
   */
  protected boolean validateProfile(OccProfile op, boolean commit, boolean validateAll)
  {
    // Warnings are shown only when committing; plain validation always passes here.
    if (!commit)
      return true;
    
    if (MerlinPrefs.getBoolean(MerlinPrefs.ShowCustomProfilesWarning))
    {
      Map<IDisplayProp, List<EgressAgent>> map = getLocalPropsMap(op);
      if (!map.isEmpty())
      {
        String msg = "";
        // With one changed property, the message names the agent if there is one and otherwise
        // gives a count.
        if (map.size() == 1)
        {
          Map.Entry<IDisplayProp, List<EgressAgent>> first = map.entrySet().iterator().next();
          String propName = first.getKey().getDisplayName();
          List<EgressAgent> ags = first.getValue();
          if (first.getValue().size() == 1)
          {
            msg = String.format(Intl.intl("Occupant <b>%1$s</b> has a custom <b>%2$s</b> defined and will not be" +
                                          "<br>affected by the %3$s change."),
                ags.get(0).getName(), propName, propName);
          }
          else
          {
            msg = String.format(
                Intl.intl("%1$d occupants have a custom <b>%2$s</b> defined and will not be" + "<br>affected by the %3$s change."),
                first.getValue().size(), propName, propName);
          }
        }
        else
        {
          // With several properties, agents are merged into a set so each is counted once; for
          // example, X with [a, b] and Y with [b] gives 2 occupants.
          Set<EgressAgent> ags = new HashSet<>();
          for (List<EgressAgent> list : map.values())
            ags.addAll(list);
          
          if (ags.size() == 1)
          {
            msg = String.format(Intl.intl("Occupant <b>%s</b> has custom profile parameters defined and might not be" +
                                          "<br>affected by the profile changes."), ags.iterator().next().getName());
          }
          else
          {
            msg = String.format(Intl.intl("%d occupants have profile parameters defined and might not be" +
                                          "<br>affected by the profile changes."), ags.size());
          }
        }
        
        msg = "<html>" + msg + "</html>";
        guiCheckBox da = new guiCheckBox(Intl.intl("Do not show this message again."));
        guiPanel gp = new guiPanel();
        GridBagHelper gbh = new GridBagHelper(gp);
        gbh.addFilledRow(msg);
        gbh.addFilledRow(da);
        gbh.finalizeRows();
        JOptionPane.showMessageDialog(ProfilesDlg.this, gp, Intl.intl("Custom Agents"), JOptionPane.WARNING_MESSAGE);
        // The preference is stored as the inverse of the checkbox, so ticking it suppresses future
        // warnings.
        MerlinPrefs.set(MerlinPrefs.ShowCustomProfilesWarning, !da.isSelected());
      }
    }
    
    // The warning never blocks the commit; this method returns true on every path.
    return true;
  }
  
  private Map<IDisplayProp, List<EgressAgent>> getLocalPropsMap(OccProfile prof)
  {
    // Only properties the editor reports as changed for this profile are checked; with none, no
    // agents are scanned.
    Collection<IDisplayProp> collection = ((ProfilesPanel)d_editor).getChanges(prof);
    if (collection.isEmpty())
      return Collections.emptyMap();

    Map<IDisplayProp, List<EgressAgent>> map = new HashMap<>();
    for (EgressAgent agent : getMerlinData().agents.getDeepMembers(EgressAgent.class))
    {
      // Only agents whose profile's parent is this exact profile instance are considered.
      if (agent.getProfile().getProfParent() != prof)
        continue;
      
      for (IDisplayProp ids : collection)
      {
        // A property is listed only if it is a property-set Prop that the agent defines locally;
        // an agent can appear under several properties.
        if (ids instanceof IPropertySet.Prop && agent.getProfile().isDefinedLocally((IPropertySet.Prop)ids))
        {
          List<EgressAgent> list = map.computeIfAbsent(ids, k->new ArrayList<>());
          list.add(agent);
        }
      }
    }
    return map;
  }

  public void init(MerlinData data, ManagerDlg$IManager<OccProfile> mgr, OccProfile col)
  {
    d_mgr = mgr;
    // The manager must be stored before the base init so that later action updates can use it.
    super.init(data, mgr, d_editor, d_actions);
    updateActions();
    // A non-null profile is preselected in the list.
    if (col != null)
      getList().select(col);
  }

  @Override
  public void updateActions()
  {
    updateActionEnabled(s_newActionIx, shouldEnableNew());
    updateActionEnabled(s_libraryActionIx, shouldEnableImport());
    updateActionEnabled(s_renameActionIx, shouldEnableRename());
    updateActionEnabled(s_deleteActionIx, shouldEnableDelete());
    updateActionEnabled(s_overridesActionIx, shouldEnableOverride());
  }
}

/*
 * A dialog that edits the profile and behavior mix of a set of selected egress agents. loadAgents
 * turns the agents' current profiles and behaviors into fractional distributions and clears both
 * editors' modified flags. validateData works out the new profile assignment if the profile
 * distribution was edited, and may ask the user to accept placements in invalid rooms. save must
 * run after a successful validateData, because it applies the profile assignment computed there.
 * It records undo for profile parents and then redistributes behaviors.
 */
package merlin.gui;

import java.awt.Window;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.OccGenerator;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.stat.UrnUtil;

public class EditOccGroupDlg
        extends guiDialog
{
    private static final long serialVersionUID = 8245349302944812625L;
    
    private final MerlinData                      d_data;
    private final DistributionEditor<Behavior>    d_behaviorDist;
    private final DistributionEditor<OccProfile>  d_profileDist;
    private final guiLabel                       d_customWarningLbl;

    public EditOccGroupDlg(Window parent,
                           final MerlinData data) {
        super(parent, Intl.intl("Edit Selected Occupants"),9);
        d_data = data;
        d_behaviorDist = new DistributionEditor<>(data, 
                                                     Intl.intl("Behavior"), 
                                                     data.behaviors, 
                                                     Behavior.class, 
                                                     null);
        d_profileDist = new DistributionEditor<>(data, 
                                                 Intl.intl("Profile"), 
                                                 data.profiles, 
                                                 OccProfile.class, 
                                                 null);
        d_customWarningLbl = new guiLabel(
                "<html>"+
                Intl.intl("NOTE: Custom occupant parameters will not be affected<br>"+
                          "by changing the profile distribution.")+
                          "</html>");


        setResizable(true);
        GridBagHelper helper = new GridBagHelper(getDialogPane());
        helper.addRow(Intl.intl("Profile:"),d_profileDist,0,1.0);
        helper.addRow(Intl.intl("Behavior:"),d_behaviorDist,0,1.0);
        helper.addFilledRow(d_customWarningLbl);
        helper.finalizeRows();
    }
    
    /**
     * Increments the count for an object, starting at 1 on first sight. The callers pass identity
     * maps, so equality is by reference.
     */
    private static <T> void incCount(Map<T,Integer> map, T obj) {
        Integer count = map.get(obj);
        if (count==null) {
            map.put(obj, 1);
        } else {
            map.put(obj, count+1);
        }
    }
    
    /**
     * Divides each count by total; for example, counts {P1:2, P2:1} with total 3 give {P1:0.667,
     * P2:0.333}. An empty map gives an empty result, so zero agents never divide by zero.
     */
    private static <T> Map<T,Double> convertToDist(Map<T,Integer> map, int total) {
        Map<T,Double> result = new IdentityHashMap<>();
        for (Map.Entry<T,Integer> entry : map.entrySet()) {
            double dbl = (double)entry.getValue() / total;
            result.put(entry.getKey(), dbl);
        }
        return result;
    }
    
    /**
     * Must be called before validateData or save, which both use the stored agents.
     */
    public void loadAgents(Collection<? extends EgressAgent> agents) {
        d_agents = (Collection<EgressAgent>)agents;
        
        Map<OccProfile,Integer> profCount = new IdentityHashMap<>();
        Map<Behavior,Integer>   scriptCount = new IdentityHashMap<>();
        int total = agents.size();
        
        for (EgressAgent agent : agents) {
            // Counts are kept by the agent profile's parent profile.
            OccProfile profile = agent.getProfile().getProfParent();
            Behavior   behavior = agent.getBehavior();
            incCount(profCount,profile);
            incCount(scriptCount,behavior);
        }
        
        Map<OccProfile,Double> profDist = convertToDist(profCount, total);
        Map<Behavior,Double>   scriptDist = convertToDist(scriptCount, total);
        d_profileDist.setValue(UrnUtil.<OccProfile>newUrn(profDist));
        d_behaviorDist.setValue(UrnUtil.<Behavior>newUrn(scriptDist));
        // Clears the flags set by setValue so that only user edits mark a distribution as changed.
        d_profileDist.setModified(false);
        d_behaviorDist.setModified(false);
        
        boolean showCustomWarn = false;
        // The warning is shown only when more than one profile exists and some agent's profile has
        // a nonzero getNumLocal count.
        if (d_data.profiles.getDeepMembers().size() > 1) {
            for (EgressAgent agent : agents) {
                if (agent.getProfile().getNumLocal() > 0) {
                    showCustomWarn = true;
                    break;
                }
            }
        }
        d_customWarningLbl.setVisible(showCustomWarn);
    }
    
    private Collection<EgressAgent> d_agents;
    /**
     * Filled by validateData and read by save; it stays null while the profile distribution is
     * unmodified.
     */
    private Map<EgressAgent,OccProfile> d_savedProfiles = null;
    
    @Override
    public boolean validateData(boolean showErrs, boolean showWarnings) {
        if (!super.validateData(showErrs,showWarnings)) {
            return false;
        }
        
        // A first pass with false yields null when some agents would end up in invalid rooms.
        if (d_profileDist.isModified()){
            d_savedProfiles = OccGenerator.calcProfileDistribution(d_data, 
                                                                   d_agents, 
                                                                   d_profileDist.getValue(), 
                                                                   false);
            if (d_savedProfiles == null) {
                // In the no-errors pass the dialog is kept open without prompting.
                if (!showErrs) {
                    // Just go back to the GUI.
                    return false;
                }
                
                String msg = Intl.intl("The specified distribution of profiles will cause some occupants\n"+
                                       "to be placed in invalid rooms. Would you like to continue?");
                int opt = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(), 
                                                        msg, 
                                                        Intl.intl("Invalid Profile Distribution"),
                                                        JOptionPane.YES_NO_OPTION);
                if (opt != JOptionPane.YES_OPTION) {
                    return false;
                }
                // After the user agrees, the assignment is recomputed with true so that it returns
                // a mapping despite the invalid rooms.
                d_savedProfiles = OccGenerator.calcProfileDistribution(d_data, 
                                                                       d_agents, 
                                                                       d_profileDist.getValue(), 
                                                                       true);
            }
        }
        
        return true;
    }

    public void save() {
        if (d_profileDist.isModified()) {
            // we got through the previous method
            assert d_savedProfiles != null;
            
            // Records the agents' parent profiles for undo before any of them are changed.
            Undo.insertUndoEntry_propRestore(d_data, 
                                             d_agents, 
                                             EgressAgent.PARENT_PROFILE);
            for (Map.Entry<EgressAgent,OccProfile> entry : d_savedProfiles.entrySet()) {
                EgressAgent agent = entry.getKey();
                OccProfile  profile = entry.getValue();
                agent.setProfileParent(profile);
            }
        }
        
        // Behavior changes are applied directly through distributeBehavior with true, and need no
        // earlier validation step.
        if (d_behaviorDist.isModified()) {
            OccGenerator.distributeBehavior(d_data, 
                                            d_agents, 
                                            d_behaviorDist.getValue(),
                                            true);
        }
    }

    
}

/*
 * Binds a profile chooser to the restricted-components setting of every occupant profile for the
 * selected components. Selected profiles accept the components, unselected ones reject them, and
 * the chooser shows only the profiles that all selected components share. Any change in the
 * chooser triggers a commit through the observer.
 */
package merlin.mv.gui;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Observer;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile$CompRestrictions;
import merlin.gui.SetChooser;

class SelectionEditorPanel$ProfileFilterConn extends SelectionEditorPanel$ASinglePropConnection<SetChooser<OccProfile>> {
    private final MerlinData md;
    /**
     * The observer is kept in a field so that release can remove the same instance that bind
     * added.
     */
    private final Observer d_observer;
    
    public SelectionEditorPanel$ProfileFilterConn(Object prop, SetChooser<OccProfile> chooser, MerlinData md) {
        super(prop,chooser);
        this.md = md;
        
        // Any notification from the chooser, whatever its arguments, runs the "update" commit,
        // which writes the chooser back through setProp.
        d_observer = (ign,ignored) -> runCommitOp("update");
    }
    
    @Override
    public void bind(Collection<ICompElement> objs) {
        // The observer is attached before the superclass binding and detached only after the
        // superclass release.
        getControl().addObserver(d_observer);
        super.bind(objs);
    }
    
    @Override
    public void release() {
        super.release();
        getControl().removeObserver(d_observer);
    }

    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs,
            SetChooser<OccProfile> chooser) {
        Set<OccProfile> acceptedProfiles = chooser.getObjs();
        Set<OccProfile> rejectedProfiles = chooser.getUnselectedObjs();
        
        // The snapshot of every profile's restrictions and all the changes below sit in one undo
        // group, so a single undo restores every profile.
        Undo.begin(Intl.intl("Edit Restricted Profiles"));
        Undo.insertUndoEntry_propRestore(md, md.profiles.flatten(OccProfile.class),
                OccProfile.PROP_RESTRICTED_COMPONENTS);
        
        for (OccProfile p : acceptedProfiles) {
            OccProfile$CompRestrictions profileRestrictedComps = p.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
            // Only components whose class passes isAcceptableType are added to or removed from a
            // profile's restrictions; others are left out.
            profileRestrictedComps = profileRestrictedComps.accept(objs.stream()
                    .filter(o -> OccProfile$CompRestrictions.isAcceptableType(o.getClass())).toList());
            p.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, profileRestrictedComps);
        }
        for (OccProfile p : rejectedProfiles) {
            OccProfile$CompRestrictions profileRestrictedComps = p.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
            profileRestrictedComps = profileRestrictedComps.reject(objs.stream()
                    .filter(o -> OccProfile$CompRestrictions.isAcceptableType(o.getClass())).toList());
            p.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, profileRestrictedComps);
        }
        
        Undo.end(md);
    }

    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
            SetChooser<OccProfile> chooser) {
        
        // A LinkedHashSet keeps the profiles in their flattening order.
        Set<OccProfile> satisfiers = new LinkedHashSet<>();
        boolean first = true;
        // Profile restrictions are read from the application's current data here, not from the
        // stored model reference.
        for (ICompElement obj : objs) {
            for (OccProfile profile : MerlinApp.getApp().getData().profiles.flatten(OccProfile.class)) {
                OccProfile$CompRestrictions compRep = profile.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
                // The first component sets the candidate set: every profile that accepts it.
                if (first && compRep.isAccepted(obj)) satisfiers.add(profile);
                
                // For each later component, any profile whose acceptance differs from its place in
                // the set means no common set exists. For example, if profile P accepts A but not
                // B, then at B, P is in the set but rejects B, so the chooser gets null.
                if (!first
                        && ((compRep.isAccepted(obj) && !satisfiers.contains(profile)) || (!compRep
                                .isAccepted(obj) && satisfiers.contains(profile)))) {
                    // common filter does not exist
                    chooser.setObjs(null);
                    return;
                }
            }
            first = false;
        }
        
        // can show only the common filter
        chooser.setObjs(satisfiers);
    }
}

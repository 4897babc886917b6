/*
 * Manages egress agent displays by handing them to an AgentRenderer in batches instead of adding
 * scene objects, using the display type's filter and a DefSceneFinder over the given scene. update
 * first adds or removes agents whose profile change moves them into or out of the filter, runs the
 * base event handling, then fully refreshes agents whose behavior object changed. Visibility,
 * selection and transform animations reach the renderer as lists, and the base class's per-object
 * hooks are replaced by these batch methods. getTransformPreview drives another AgentDispMgr's
 * displays through the same batch methods.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.scripting.Behavior;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.IPrimTransformAnim;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.PrimTransformAnim;
import thunderheadeng.scene3d.transformpreview.EmptyTransformPreview;
import thunderheadeng.scene3d.transformpreview.GeomDispTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class AgentDispMgr extends AMerlinDispMgr<EgressAgent, AgentDisplay>
{
    final AgentRenderer d_renderer;
    private final AgentDisplayType d_type;

    public AgentDispMgr(MerlinData md, ModelScene scene, AgentRenderer renderer, AgentDisplayType type) {
        super(md, EgressAgent.class, type.getFilter(), new DefSceneFinder(scene));
        d_renderer = renderer;
        d_type = type;
    }

    /**
     * Empty input gives an empty AABox; agents without a display are skipped, so the renderer
     * bounds only displayed agents.
     */
    public AABox getBoundingBox(Collection<EgressAgent> objs) {
        if(objs.isEmpty())
            return new AABox();
        List<AgentDisplay> ad = new ArrayList<>(objs.size());
        for(EgressAgent obj : objs) {
            AgentDisplay add = getDisplay(obj);
            if(add != null) {
                ad.add(add);
            }
        }
        return d_renderer.getBoundingBox(ad);
    }

    @Override
    protected void addDisplays(ModelScene scene, Collection<? extends EgressAgent> objs, Collection<AgentDisplay> dispCol) {
        d_renderer.addDisplays(dispCol);
        // Selection is pushed to the renderer in a batch after the add, because createDisplay
        // applies only visibility.
        updateSelection(objs);
    }

    @Override
    protected void removeDisplays(ModelScene scene, Collection<AgentDisplay> dispCol) {
        d_renderer.removeDisplays(dispCol);
    }

    @Override
    protected AgentDisplay createDisplay(EgressAgent obj, boolean vis, boolean sel) {
        // The sel argument is not set here; addDisplays sends selection to the renderer once the
        // batch is added.
        AgentDisplay disp = new AgentDisplay(d_type, obj);
        disp.setVisible(vis);
        return disp;
    }

    public Object getSelectionObj() {
        return null;
    }

    @Override
    public ITransformPreview getTransformPreview(IDisplayMgr<? super EgressAgent> displayMgr, Collection<? extends EgressAgent> relevantObjs, boolean isForInlineGizmo) {
        // Any other kind of manager gets EmptyTransformPreview.
        if(!(displayMgr instanceof AgentDispMgr))
            return EmptyTransformPreview.INSTANCE;
        return new GeomDispTransformPreview(this, displayMgr, relevantObjs, isForInlineGizmo,
                new GeomDispTransformPreview.IAppHook<EgressAgent, AgentDisplay>() {
            @Override
            public AgentDisplay getDisplay(IDisplayMgr<EgressAgent> displayMgr, EgressAgent obj) {
                return ((AgentDispMgr)displayMgr).getDisplay(obj);
            }

            @Override
            public void setDispAnim(IDisplayMgr<EgressAgent> displayMgr, Collection<? extends AgentDisplay> dispObjs, Function<AgentDisplay, PrimTransformAnim> getAnim) {
                ((AgentDispMgr)displayMgr).updateXformAnims(dispObjs, (dd)->{
                    PrimTransformAnim anim = getAnim.apply(dd);
                    // The identity animation becomes null, so the renderer receives null for
                    // displays that are not transformed.
                    return anim == GeomDispTransformPreview.IDENTITY_ANIM ? null : anim;
                });
            }

            @Override
            public void hide(IDisplayMgr<EgressAgent> displayMgr, Collection<? extends AgentDisplay> dispObjs) {
                // unselect and hide
                ((AgentDispMgr)displayMgr).updateSelection(dispObjs, Predicates.alwaysFalse());
                ((AgentDispMgr)displayMgr).updateVisibility(dispObjs, Predicates.alwaysFalse());
            }

            @Override
            public void copyVis(IDisplayMgr<EgressAgent> origMgr, IDisplayMgr<EgressAgent> dispMgr, Collection<Pair<AgentDisplay, AgentDisplay>> zip) {
                // reset selection and visibility state of the second displays from their agents
                ((AgentDispMgr)dispMgr).updateSelection(theUtil.map(zip, pair -> pair.v2), f -> AgentDispMgr.this.isSelected(f.getAgent()));
                ((AgentDispMgr)dispMgr).updateVisibility(theUtil.map(zip, pair -> pair.v2), f -> AgentDispMgr.this.isVisible(f.getAgent()));
            }

            @Override
            public void transformUpdated(IDisplayMgr<EgressAgent> dispMgr) {
                ((AgentDispMgr)dispMgr).d_renderer.updateAnims();
            }
        });

    }


    /**
     * Expects every agent to have a display; the list order matches the input order.
     */
    protected List<AgentDisplay> getAgentDisplays(Collection<? extends EgressAgent> dispObjs)
    {
        List<AgentDisplay> ad = new ArrayList<>(dispObjs.size());
        for(EgressAgent ea : dispObjs) {
            AgentDisplay dd = getDisplay(ea);
            assert dd != null;
            ad.add(dd);
        }


        return ad;
    }

    @Override
    public void update(Events events) {
        Predicate<EgressAgent> filter = getFilter();
        // With an accept-all filter a profile change cannot change membership; otherwise, for
        // example, a displayed agent whose new profile fails the filter goes to toRemove.
        if(!Predicates.alwaysTrue(filter)) {
            // a profile change can move an agent into or out of the filter
            IEventRecord<EgressAgent> ers = events.getEvents(getType());
            List<EgressAgent> toAdd = new ArrayList<>();
            List<EgressAgent> toRemove = new ArrayList<>();
            for (EgressAgent ea : ers.getChangedObjs(EgressAgent.PROFILE)) {
                boolean isDisplayed = getDisplay(ea) != null;
                boolean shouldDisplay = filter.test(ea);
                if (isDisplayed != shouldDisplay) {
                    if (isDisplayed) {
                        toRemove.add(ea);
                    } else {
                        toAdd.add(ea);
                    }
                }
            }
            addDisplays(toAdd);
            removeDisplays(toRemove);
        }
        super.update(events);
        List<EgressAgent> toUpdate = new ArrayList<>();
        // Every displayed agent whose behavior object is in the changed set is refreshed, so two
        // agents sharing one changed behavior update in a single batch.
        Set<Behavior> behaviorChanges = events.getEvents(Behavior.class).getChangedObjs();
        if(!behaviorChanges.isEmpty()) {
            for (EgressAgent objs : getObjs()) {
                if(behaviorChanges.contains(objs.getBehavior())) {
                    toUpdate.add(objs);
                }
            }
        }
        updateDisplays(toUpdate);
    }

    @Override
    public void updateDisplays(Collection<? extends EgressAgent> objs) {
        if(objs.isEmpty())
            return;
        // Each display is rebuilt and given its visibility, then the renderer gets the whole list
        // once as a general change and selection follows as a batch.
        for(EgressAgent ea : objs) {
            AgentDisplay ad = getDisplay(ea);
            ad.update();
            ad.setVisible(isVisible(ea));
        }
        d_renderer.agentsUpdated(getAgentDisplays(objs), AgentRenderer.CHANGE_GENERAL);
        updateSelection(objs);
    }

        @Override
    public void updateVisibility(Collection<? extends EgressAgent> objs)
    {
        // Maps agents to their displays, then reads each display's visibility back from the data
        // for its agent.
        updateVisibility(theUtil.map(objs, this::getDisplay), ad->isVisible(ad.getAgent()));
    }
    /**
     * The predicate lets hide pass alwaysFalse and lets copyVis read visibility from another
     * manager's agents.
     */
    protected void updateVisibility(Collection<? extends AgentDisplay> conObjs, Predicate<AgentDisplay> visGetter)
    {
        List<AgentDisplay> aMods = new ArrayList<>(conObjs.size());
        for(AgentDisplay agentDisp : conObjs) {
            agentDisp.setVisible(visGetter.test(agentDisp));
            aMods.add(agentDisp);
        }
        d_renderer.agentsUpdated(aMods, AgentRenderer.CHANGE_VISIBILITY);
    }


    @Override
    protected void updateSelection(Collection<? extends EgressAgent> objs)
    {
        updateSelection(theUtil.map(objs, this::getDisplay), (d)->isSelected(d.getAgent()));
    }

    protected void updateSelection(Collection<? extends AgentDisplay> objs, Predicate<AgentDisplay> selectedGetter)
    {
        List<AgentDisplay> aMods = new ArrayList<>(objs.size());
        // Parallel to aMods: bv[i] is the selection of aMods.get(i); for three displays where only
        // the second is selected this is {false, true, false}.
        boolean[] bv = new boolean[objs.size()];
        int ii = 0;
        for(AgentDisplay agentDisp : objs) {
            aMods.add(agentDisp);
            bv[ii++] = selectedGetter.test(agentDisp);
        }
        d_renderer.updateAgentSelection(aMods, bv);
    }


    protected void updateXformAnims(Collection<? extends AgentDisplay> conObjs, Function<AgentDisplay, IPrimTransformAnim> animGetter)
    {
        List<AgentDisplay> aMods = new ArrayList<>(conObjs.size());
        // Parallel to aMods; a null entry means that display has no animation.
        PrimTransformAnim[] bv = new PrimTransformAnim[conObjs.size()];
        int ii = 0;
        for(AgentDisplay agentDisp : conObjs) {
            IPrimTransformAnim xform = animGetter.apply(agentDisp);
            // The renderer takes a PrimTransformAnim array, so the getter must return that class
            // or null.
            assert xform == null || xform instanceof PrimTransformAnim;
            aMods.add(agentDisp);
            bv[ii++] = (PrimTransformAnim) xform;
        }
        d_renderer.updateAgentXformAnims(aMods, bv);
    }

    // per-object updates are not used; agents are updated in batches through the renderer
    @Override
    protected void updateDisplay(EgressAgent obj, AgentDisplay disp) {
        assert false;
    }

    @Override
    protected void updateSelection(EgressAgent obj, AgentDisplay disp) {
        assert false;
    }

    @Override
    protected void updateVisibility(EgressAgent obj, AgentDisplay disp) {
        assert false;
    }


}

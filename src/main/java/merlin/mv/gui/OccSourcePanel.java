/*
 * Builds the occupant source editors and splits them into three editor panels. The first holds
 * flow rate and spawn locations; the second holds the profile, behavior and component
 * distributions; the third holds the movement group, emit-at-max-velocity and initial orientation.
 * The constructor first creates every editor, then lays out each panel in GridBagHelper rows
 * labelled by override labels or checkboxes tied to that panel. Last, it registers one connection
 * per property on the panel that shows it, and those connections move values between controls and
 * the selected objects. Initial orientation lives on the occupant profile property, so
 * addProfilePropConnections wires both its override flag and its value.
 */
package merlin.mv.gui;

import static merlin.mv.gui.SelectionEditorPanel.checkBoxOverride;
import static merlin.mv.gui.SelectionEditorPanel.lblOverride;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.CompElementActions.MappedProp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.AgentProfProp;
import merlin.data.egress.agents.EgressAgent.AgentValue;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.data.stat.DisabledCurve;
import merlin.data.value.IFunction1d;
import merlin.geom.Geometry;
import merlin.gui.DistributionEditor;
import merlin.gui.guiUtil;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.Point3dListEditor;
import merlin.gui.value.PopupValEditor;
import merlin.gui.value.PopupValEditor.Mode;
import merlin.mv.gui.SelectionEditorPanel$BoolPropConnection;
import merlin.mv.gui.SelectionEditorPanel$CurveConn;
import merlin.mv.gui.SelectionEditorPanel$DistributionConn;
import merlin.mv.gui.SelectionEditorPanel$EditorPanel;
import merlin.mv.gui.SelectionEditorPanel$IPropConnection;
import merlin.mv.gui.SelectionEditorPanel$ValEditorConn;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.stat.ICurve;

/** Selection editor panels for OccSourceObj. */
@SuppressWarnings("unchecked")
public class OccSourcePanel
{
    /**
     * The three panels returned by getPanels; each holds the rows and connections of one group.
     */
    private SelectionEditorPanel$EditorPanel d_flowratePnl = new SelectionEditorPanel$EditorPanel();
    private SelectionEditorPanel$EditorPanel d_distPnl     = new SelectionEditorPanel$EditorPanel();
    private SelectionEditorPanel$EditorPanel d_miscPnl     = new SelectionEditorPanel$EditorPanel();
    /**
     * Kept so the same instance is laid out in the distribution panel and handed to
     * OccSourceCompConn.
     */
    private CompPanel d_componentPanel;
    
    public OccSourcePanel(MerlinData data)
    {
        {
            // The editor comes from the property itself. Its component is later cast to
            // MultiValEditor for the flow rate connection.
            IValEditor flowRateValEd = OccSourceObj.PROP_FLOW_RATE.newValueEditor(data, false).get();

            DistributionEditor<OccProfile> profileDistEd = new DistributionEditor<>(data, Intl.intl("Profile"),
                    data.profiles, OccProfile.class, null);
            DistributionEditor<Behavior> behaviorDistEd = new DistributionEditor<>(data, Intl.intl("Behavior"),
                    data.behaviors, Behavior.class, null);
            // A Supplier so each Yes/No property gets its own combo, with true shown as Yes and
            // false as No. A Swing component can only sit in one parent.
            Supplier<guiComboBox<Boolean>> newCombo = () -> guiUtil.newCombo(true, Intl.intl("Yes"), false, Intl.intl("No"));
            guiComboBox<Boolean> enforceFlowRateComboBox = newCombo.get();
            Dimension enforceDim = enforceFlowRateComboBox.getPreferredSize(); // widen slightly beyond the preferred size
            enforceFlowRateComboBox.setPreferredSize(new Dimension(enforceDim.width + 5, enforceDim.height));
            guiUtil.ScenarioComp scenEnforceOverride = lblOverride(d_flowratePnl, OccSourceObj.PROP_ENFORCE_FLOWRATE);
            // Edits the spawn point list in a popup and shows a one-line HTML summary, hence the
            // escaped angle brackets.
            PopupValEditor<List<Point3d>> spawnLocsEd = new PopupValEditor<List<Point3d>>(Mode.HTML, (Class) List.class, Intl.intl("Occupant Locations"),
                    ()->new Point3dListEditor(data.getUnitSystem().getLength(), Intl.intl(
                    "NOTE: If a row is empty, the occupant location will be generated randomly within the occupant source region. "
                    + "Similarly, if there are more occupants generated than rows in the table, the additional occupants will be given random locations. "
                    + "The Flow Rate determines the number of occupants."
                    )),
                    list -> {
                        // Summary rules: null means the selection differs, and an empty list means
                        // all points are random. Otherwise only the first point is shown,
                        // converted from Geometry.LENGTH_UNIT to the display unit with one
                        // decimal, and '...' marks further points. For example, a three-point list
                        // whose first entry is null reads '&lt;random&gt;...'.
                        if(list == null)
                            return Intl.intl("&lt;mixed&gt;");
                        if(list.isEmpty())
                            return Intl.intl("&lt;random&gt;");
                        else
                        {
                            Point3d pos = list.get(0);
                            String str = "";
                            if(pos == null) str = Intl.intl("&lt;random&gt;");
                            else
                            {
                                Unit lengthUnit = data.getUnitSystem().getLength();
                                DoubleUnaryOperator conv = v -> UnitDouble.convert(v, Geometry.LENGTH_UNIT, lengthUnit);
                                str = String.format("(%.1f, %.1f, %.1f) %s", conv.applyAsDouble(pos.x), conv.applyAsDouble(pos.y),
                                        conv.applyAsDouble(pos.z), lengthUnit);
                            }
                            if(list.size()>1)
                                str += "...";
                            return str;
                        }
                    },
                    (Events ev)->ev.getEvents(MerlinData.class).containsChange(MerlinData.UNITSYSTEM_CHANGED));

            // This checkbox becomes the override flag of the profile's initial orientation through
            // addProfilePropConnections below.
            guiUtil.ScenarioComp scenInitOrientOverride = checkBoxOverride(d_miscPnl, Intl.intl("Initial Orient:"), "<html>"
                    + Intl.intl("The initial orientation of generated occupants (orientation is defined by the angle<br>going counter-clockwise from the +X axis).<br>"
                            + "If this box is unchecked, the initial orientation is determined by the occupants'<br>properties or their profile." ),
                    OccSourceObj.PROP_INIT_ORIENT);

            // Accepts any ICurve class except DisabledCurve, with no bounds on the value.
            CompactDistributedValPnl initOrientEdT = new CompactDistributedValPnl(
                    Intl.intl("Initial Orientation"), 7, UnitDoubleVR.UNBOUNDED,
                    c->ICurve.class.isAssignableFrom(c) && !c.equals(DisabledCurve.class));
            // Links the editor to the override checkbox. Its component is cast to a button here
            // and to a multi-state checkbox further down.
            guiUtil.link((AbstractButton)scenInitOrientOverride.comp, initOrientEdT);
            
            // occupant source components
            d_componentPanel = new CompPanel(data);
            
            // movement group templates
            DistributionEditor<OccGroupTypeObj> groupTemplateDistEd = new DistributionEditor<>(data, Intl.intl("Movement Group Template"),
                    data.occGroupTypes, OccGroupTypeObj.class, null);
            
            guiComboBox<Boolean> emitAtMaxVelComboBox = newCombo.get();
            
            // assign panels to groups
            {
                GridBagHelper h = new GridBagHelper(d_flowratePnl);
                // The same row spacing is used in all three panels.
                h.rowSpace = 1;
                h.addRow(lblOverride(d_flowratePnl, OccSourceObj.PROP_FLOW_RATE), flowRateValEd);
                h.addRow(scenEnforceOverride, enforceFlowRateComboBox);
                // The spawn locations row is built by hand: the label is added first, then the
                // popup editor adds its own parts to the helper, and nextRow closes the row.
                h.add(lblOverride(d_flowratePnl, OccSourceObj.PROP_SPAWN_LOCS));
                spawnLocsEd.add(h);
                h.nextRow();
            }
            {
                GridBagHelper h = new GridBagHelper(d_distPnl);
                h.rowSpace = 1;
                h.addRow(lblOverride(d_distPnl, OccSourceObj.PROP_PROFILE_DIST), profileDistEd);
                h.addRow(lblOverride(d_distPnl, OccSourceObj.PROP_BEHAVIOR_DIST), behaviorDistEd);
                h.addRow(lblOverride(d_distPnl, OccSourceObj.PROP_COMPONENT), d_componentPanel);
            }
            {
                GridBagHelper h = new GridBagHelper(d_miscPnl);
                h.rowSpace = 1;
                h.addRow(lblOverride(d_miscPnl, OccSourceObj.PROP_GROUP_TEMPLATE_DIST), groupTemplateDistEd);
                h.addRow(lblOverride(d_miscPnl, OccSourceObj.PROP_EMIT_AT_MAX_VEL),emitAtMaxVelComboBox);
                h.addRow(scenInitOrientOverride, initOrientEdT);
            }

            // flow rate connections
            {
                // Relies on the flow rate editor's component being a MultiValEditor of
                // IFunction1d.
                d_flowratePnl.addConnection(new OccSourceFlowrateConn((MultiValEditor<IFunction1d>)flowRateValEd.getComponent()));
                // Each BoolUrnConn gets its own property and undo text; the emit-at-max-velocity
                // one below is built the same way.
                d_flowratePnl.addConnection(new BoolUrnConn(new DefProp<>(OccSourceObj.PROP_ENFORCE_FLOWRATE), enforceFlowRateComboBox,
                        Intl.intl("Set Enforce Flow Rate")));
                d_flowratePnl.addConnection(new SelectionEditorPanel$ValEditorConn<>(new DefProp<>(OccSourceObj.PROP_SPAWN_LOCS), spawnLocsEd));

            }
            // distribution connections
            {
                d_distPnl.addConnection(new SelectionEditorPanel$DistributionConn<>(new DefProp<>(OccSourceObj.PROP_PROFILE_DIST), profileDistEd,
                        Intl.intl("Set Occupant Source Profile Distribution")));
                d_distPnl.addConnection(new SelectionEditorPanel$DistributionConn<>(new DefProp<>(OccSourceObj.PROP_BEHAVIOR_DIST), behaviorDistEd,
                        Intl.intl("Set Occupant Source Behavior Distribution")));
                d_distPnl.addConnection(new OccSourceCompConn(new DefProp<>(OccSourceObj.PROP_COMPONENT), d_componentPanel));
            }
            // movement group template, emit at max velocity and initial orientation connections
            {
                // Adds the no-group-type entry as an extra choice in the template editor,
                // alongside the model's group types.
                groupTemplateDistEd.setExtraObjs((data2)->Collections.singleton(data2.occGroupTypes.NO_GROUP_TYPE));
                d_miscPnl.addConnection(new SelectionEditorPanel$DistributionConn<>(new DefProp<>(OccSourceObj.PROP_GROUP_TEMPLATE_DIST),
                        groupTemplateDistEd, Intl.intl("Set Occupant Source Movement Group Template Distribution")));

                d_miscPnl.addConnection(new BoolUrnConn(new DefProp<>(OccSourceObj.PROP_EMIT_AT_MAX_VEL), emitAtMaxVelComboBox,
                        Intl.intl("Set Emit at Max. Velocity")));
                // Initial orientation is wired through the occupant profile property instead of a
                // DefProp on OccSourceObj. The checkbox serves as its override, and a CurveConn
                // over the orientation editor handles its value.
                addProfilePropConnections(d_miscPnl, OccProfile.PROP_INIT_ORIENT, (guiMultiStateCheckBox)scenInitOrientOverride.comp,
                        p -> new SelectionEditorPanel$CurveConn<>(ICurve.class, p, initOrientEdT));
            }
        }
    }
    
    /**
     * Adds two connections over the same agent-profile property of the selection. One maps the
     * stored AgentValue to its local flag for the override checkbox; the other maps it to its
     * value for an editor built by the factory. Writing the flag keeps the current value, and
     * writing a value always stores it as local, so editing the value also sets the override.
     */
    private static <EdT, OccT, ProfT> void addProfilePropConnections(SelectionEditorPanel$EditorPanel panel, IProfileProp<OccT, ProfT> prop,
            guiMultiStateCheckBox override, Function<IObjectProp<ICompElement, ProfT>, SelectionEditorPanel$IPropConnection> compPropConnFactory)
    {
        AgentProfProp<OccT, ProfT, ?> agpProp = EgressAgent.asAgentProfProp(prop);
        // override checkbox connection
        panel.addConnection(new SelectionEditorPanel$BoolPropConnection(
                new MappedProp<ICompElement, Boolean, AgentValue<ProfT>>(new DefProp<AgentValue<ProfT>>(agpProp, true),
                        (o, av) -> av.isLocal(), (o, b) -> {
                            // Reads the element's current value so toggling the checkbox changes
                            // only the local flag. For example, unchecking a local value v stores
                            // AgentValue(false, v).
                            AgentValue<ProfT> av = o.getSupportedValue(agpProp);
                            return new AgentValue<>(b, av.value());
                        }),
                override));
        // value connection
        panel.addConnection(compPropConnFactory.apply(new MappedProp<ICompElement, ProfT, AgentValue<ProfT>>(
                new DefProp<AgentValue<ProfT>>(agpProp, true),
                (o, av) -> av.value(), (o, v) -> new AgentValue<>(true, v))));
    }
    
    /**
     * Returns a fresh fixed-size list in the order flow rate, distributions, misc; the component
     * panel is reached through the distribution panel.
     */
    public List<SelectionEditorPanel$EditorPanel> getPanels() { return Arrays.asList(d_flowratePnl, d_distPnl, d_miscPnl); }
}

/*
 * Builds a modal dialog of extra occupant profile settings from one flat, mixed list of entries,
 * then lays that list out as tabs. Each TabLbl starts a new tab, each String becomes an indented
 * section heading, any Component is added as a row as it is, and each PropField becomes an
 * override checkbox plus an editor, backed by a pair of non-live connections. The caller
 * constructs the dialog, calls load with the selection, runs it modally, and calls save only if
 * the user accepts. The pairs in d_connections are shared between load and save, which walk them
 * in the same order.
 */
package merlin.mv.gui;

import common.data.EscalatorPreference;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.agents.OccProfile;
import merlin.data.tag.Tag;
import merlin.gui.MerlinUDF;
import merlin.gui.TagsEditor;
import merlin.gui.agents.CompRestrictionsEditor;
import merlin.gui.agents.PersonalDistanceEditor;
import merlin.gui.agents.SpeedInSmokeEditor;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.value.PopupValEditor;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Pair;

class OccEditorPanel$AdvancedDlg extends guiDialog {
    private static final long serialVersionUID = -1146490481750944077L;
    /**
     * Entries are read in order by the layout loop; null entries (fields hidden outside the FP
     * build) are skipped, so list order alone decides tab and row order.
     */
    private final List<?> d_fields;
    /**
     * One pair per PropField entry: v1 is the is-local checkbox connection and v2 the value
     * connection; save relies on v1 to decide whether v2 is written.
     */
    private final List<Pair<SelectionEditorPanel$BoolPropConnection, SelectionEditorPanel$IPropConnection>> d_connections;

    public OccEditorPanel$AdvancedDlg(Window parent, SelectionEditorPanel$EditorPanel editor) {
        // The dialog is titled with the localized text and takes the caller's window as its
        // parent; the editor panel passed in owns the override checkboxes each field creates.
        super(parent, Intl.intl("Additional Occupant Parameters"), 9);
        // One Comm instance is shared by the personal distance and speed-in-smoke editors created
        // below.
        Comm comm = new Comm();
        // The model data is captured once so the restriction connections and their editors all
        // work on the same data object.
        MerlinData data = MerlinApp.getApp().getData();
        // Entries are evaluated eagerly here, so every field, checkbox and editor exists before
        // the layout loop runs; the FP-only entry evaluates to null in other builds.
        d_fields = Arrays.asList(

                //=========================================================================================
                new OccEditorPanel$AdvancedDlg$TabLbl(Intl.intl("Movement")),
                !MerlinApp.isFP() ? null :    //not in MV.
                        new OccEditorPanel$BooleanField(editor, OccProfile.PROP_ASSIST,
                                Intl.intl("Yes"), Intl.intl("No"), false,
                                Intl.intl("Requires Assistance"),
                                null),
                new OccEditorPanel$BooleanField(editor, OccProfile.PROP_REQUIRES_ASSISTANCE,
                        Intl.intl("Yes"), Intl.intl("No"), false,
                        Intl.intl("Requires Assistance to Move"),
                        Intl.intl("Recommended for occupants that are unable to move under their own power " +
                                "(e.g. in a bed or other carrying device).")),
                new OccEditorPanel$BooleanField(editor, OccProfile.PROP_OBEY_ONEWAY_DOORS,
                        Intl.intl("Yes"), Intl.intl("No"), true,
                        Intl.intl("Ignore One-way Door Restrictions"),
                        guiUtil.encodeToHtmlLabel(Intl.intl("Controls whether occupants observe directionality of one-way doors,<br>" +
                                "stairs, and ramps. If they ignore it, they will go through in either <br>" +
                                "direction; if not, they will go only in the required direction."))),
                new OccEditorPanel$EnumField<>(editor, OccProfile.PROP_ESCALATOR_PREF, Intl.intl("Escalator Preference"),
                        Intl.intl("Controls if occupants walk on escalators and moving walkways, or if they stand, where they stand"),
                        EscalatorPreference.values(), val -> val != null ? val.name : ""),
                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK, OccEditorPanel.udfConn(), new MerlinUDF(10),
                        OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.getDisplayName(),
                        OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.getHtmlDescr()),
                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE, OccEditorPanel.udfConn(), new MerlinUDF(10),
                        OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.getDisplayName(),
                        OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.getHtmlDescr()),
                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_ATTRACTOR_RESTRICTIONS,
                        (pf, live) ->
                        {
                            // Builds the attractor restriction connection by casting the field's
                            // component back to the editor passed as the component just below;
                            // live comes from the caller of create.
                            OccEditorPanel$AttrRestrictionConn conn = new OccEditorPanel$AttrRestrictionConn(data,
                                    OccEditorPanel.translateProp(pf.prop), (OccEditorPanel$AttrRestrictionsEditor) pf.comp);
                            conn.setLive(live);
                            return conn;
                        }, new OccEditorPanel$AttrRestrictionsEditor(data),
                        OccProfile.PROP_ATTRACTOR_RESTRICTIONS.getDisplayName(),
                        OccProfile.PROP_ATTRACTOR_RESTRICTIONS.getHtmlDescr()),

                //==================================================================================
                new OccEditorPanel$AdvancedDlg$TabLbl(Intl.intl("Restrictions")),
                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_RESTRICTED_COMPONENTS,
                        (pf, live) ->
                        {
                            // Reads the editor through pf.editor, which the first PropField
                            // constructor fills only when the given component is an IValEditor;
                            // otherwise it holds null.
                            OccEditorPanel$CompRestrictionConn conn = new OccEditorPanel$CompRestrictionConn(data,
                                    OccEditorPanel.translateProp(pf.prop), (CompRestrictionsEditor) pf.editor);
                            conn.setLive(live);
                            return conn;
                        },
                        new CompRestrictionsEditor(data, ctl -> SelectionEditorPanel.isActiveScenarioOverride(editor, ctl)),
                        Intl.intl("Restricted Components"), Intl.intl("Restricted Components.")),

                //=================================================================================================
                new OccEditorPanel$AdvancedDlg$TabLbl(Intl.intl("Door Choice")),
                Intl.intl("Cost Factors:"),
                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR, OccEditorPanel.udfConn(), new MerlinUDF(11),
                        Intl.intl("Current Room Travel Time"), guiUtil.encodeToHtmlLabel(
                        Intl.intl("This value affects the cost of travelling to a door in the occupant's\n" +
                                "current room.  Higher values increase a door's cost in this category."))),
                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, OccEditorPanel.udfConn(), new MerlinUDF(11),
                        Intl.intl("Current Room Queue Time"), guiUtil.encodeToHtmlLabel(
                        Intl.intl("This value affects the cost of waiting in a queue at a door in the\n" +
                                "occupant's current room.  Higher values increase a door's cost in\n" +
                                "this category."))),
                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_TAIL_TIME_FACTOR, OccEditorPanel.udfConn(), new MerlinUDF(11),
                        Intl.intl("Global Travel Time"), guiUtil.encodeToHtmlLabel(
                        Intl.intl("This value affects the cost of travelling from a door in the occupant's\n" +
                                "current room to an exit or the occupant's next goal. Higher values increase\n" +
                                "a door's cost in this category."))),
                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_ELEVATOR_WAIT_TIME, OccEditorPanel.udfConn(), new MerlinUDF(1),
                        Intl.intl("Elevator Wait Time"), guiUtil.encodeToHtmlLabel(
                        Intl.intl("This value determines for how long occupants wait for an elevator even if there\n" +
                                "is a faster alternative.\n"))),

                //=================================================================================================
                Intl.intl("Advanced"),
                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_CURR_DOOR_PREF, OccEditorPanel.udfConn(), new MerlinUDF(10),
                        Intl.intl("Current Door Preference"), guiUtil.encodeToHtmlLabel(
                        Intl.intl("This value is used to help occupants stick to their currently chosen\n" +
                                "doors, preventing excessive switching.  A value of 100 % will cause\n" +
                                "occupants to never switch doors, and a value of 0 % will allow occupants\n" +
                                "to freely change their selected doors."))),
                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY, OccEditorPanel.udfConn(), new MerlinUDF(0),
                        Intl.intl("Current Room Distance Penalty"), guiUtil.encodeToHtmlLabel(
                        Intl.intl("<b>NOTE: Enter <i>0</i> to turn off.</b>\n" +
                                "This value is used as a simple way to model fatigue.  The further an occupant\n" +
                                "travels in a room, the more the occupant prefers shorter distances over shorter\n" +
                                "times.<br>" +
                                "More precisely, every time the occupant travels this distance in the current\n" +
                                "room, the overall travel time cost will have doubled."))),

                //=================================================================================================
                new OccEditorPanel$AdvancedDlg$TabLbl(Intl.intl("Animation")),
                OccEditorPanel.newPropField(editor, data, OccProfile.PROP_ANIMS_IDLE),
                OccEditorPanel.newPropField(editor, data, OccProfile.PROP_ANIMS_MOVING),

                //=================================================================================================
                new OccEditorPanel$AdvancedDlg$TabLbl(Intl.intl("Output")),
                new OccEditorPanel$BooleanField(editor, OccProfile.PROP_PRINT_EXTRA_OUTPUT, Intl.intl("Yes"), Intl.intl("No"), false,
                        Intl.intl("Output Detailed Data"),
                        Intl.intl("Create a detailed output file with location and velocity information.")),

                //=================================================================================================
                new OccEditorPanel$AdvancedDlg$TabLbl(Intl.intl("Advanced")),
                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_ACCEL_TIME, OccEditorPanel.udfConn(), new MerlinUDF(1),
                        Intl.intl("Acceleration Time"), guiUtil.encodeToHtmlLabel(
                        Intl.intl("The amount of time for an occupant to accelerate from standing to moving at maximum velocity."))),
                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_PERSIST_TIME, OccEditorPanel.udfConn(), new MerlinUDF(1),
                        Intl.intl("Persist Time"), guiUtil.encodeToHtmlLabel(
                        Intl.intl("Amount of time an occupant keeps elevated priority to resolve conflicts when no progress is being made."))),
                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_COLLISION_RESPONSE_TIME, OccEditorPanel.udfConn(), new MerlinUDF(1),
                        Intl.intl("Collision Response Time"), guiUtil.encodeToHtmlLabel(
                        Intl.intl("Time used by an occupant to determine the critical stopping distance to avoid hitting other occupants."))),
                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_SLOW_FACTOR, OccEditorPanel.udfConn(), new MerlinUDF(11),
                        Intl.intl("Slow Factor"), guiUtil.encodeToHtmlLabel(
                        Intl.intl("The fraction of an occupant's maximum speed that determines if the occupant is slow,\n" +
                                "allowing the occupant to consider more travel directions."))),
                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_BOUNDARY_LAYER, OccEditorPanel.udfConn(), new MerlinUDF(0),
                        Intl.intl("Wall Boundary Layer"), guiUtil.encodeToHtmlLabel(
                        Intl.intl("The distance the occupant tries to maintain with walls."))),

                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_SPACING, OccEditorPanel.editorConn(true), new PersonalDistanceEditor(comm, 1),
                        Intl.intl("Personal Distance"), guiUtil.encodeToHtmlLabel(
                        Intl.intl("Controls the spacing of occupants when queueing or travelling with restricted speed."))),

                //=================================================================================================
                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_SOCIAL_DIST_FILTER,
                        OccEditorPanel.editorConn(true),
                        new PopupValEditor<ObjsFilter>(PopupValEditor.Mode.HTML, ObjsFilter.class,
                                Intl.intl("Distance from Occupants with Tags"),
                                (java.util.function.Supplier) () -> new ObjsFilterEditor<>(
                                        new ObjsFilterEditorComponents<>(null, Tag.class, new TagsEditor(true))),
                                filter -> filter.format(30)
                        ),
                        OccProfile.PROP_SOCIAL_DIST_FILTER.getDisplayName(),
                        OccProfile.PROP_SOCIAL_DIST_FILTER.getDisplayDesc()),
                new OccEditorPanel$CurveField(editor, OccProfile.PROP_SOCIAL_DIST, 0,
                        Intl.intl("Social Distance"),
                        guiUtil.encodeToHtmlLabel(
                                Intl.intl("The preferred distance to other occupants outside the occupant's movement group\n" +
                                        "and whom are accepted by <b>Social Distance Occupants</b>."))),
                new OccEditorPanel$PropField<>(editor, OccProfile.PROP_SPEED_IN_SMOKE, OccEditorPanel.editorConn(true), new SpeedInSmokeEditor(comm),
                        OccProfile.PROP_SPEED_IN_SMOKE.getDisplayName(), OccProfile.PROP_SPEED_IN_SMOKE.getDisplayDesc()),

                //=================================================================================================
                new OccEditorPanel$AdvancedDlg$TabLbl(Intl.intl("Advanced Speed")),
                Intl.intl("Level Terrain"),
                OccEditorPanel.newFunctionProp(editor, OccProfile.PROP_FUNDAMENTAL),
                Intl.intl("Stairs"),
                OccEditorPanel.newFunctionProp(editor, OccProfile.PROP_STAIR_SPEED_UP),
                OccEditorPanel.newSlopeFunctionProp(editor, OccProfile.PROP_STAIR_FUNDAMENTAL_UP),
                OccEditorPanel.newFunctionProp(editor, OccProfile.PROP_STAIR_SPEED_DOWN),
                OccEditorPanel.newSlopeFunctionProp(editor, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN),
                Intl.intl("Ramps"),
                OccEditorPanel.newFunctionProp(editor, OccProfile.PROP_RAMP_SPEED_UP),
                OccEditorPanel.newSlopeFunctionProp(editor, OccProfile.PROP_RAMP_FUNDAMENTAL_UP),
                OccEditorPanel.newFunctionProp(editor, OccProfile.PROP_RAMP_SPEED_DOWN),
                OccEditorPanel.newSlopeFunctionProp(editor, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN)
        );

        // Sized to the list as an upper bound, since only PropField entries add a pair.
        d_connections = new ArrayList<>(d_fields.size());

        // This helper lays out the dialog pane itself; the tabbed pane is added to it after the
        // loop.
        GridBagHelper helper = new GridBagHelper(getDialogPane());
        JTabbedPane tabbedPane = new JTabbedPane();
        // Starts as the dialog-pane helper, so any heading or field placed before the first TabLbl
        // would land on the dialog pane rather than in a tab.
        GridBagHelper tabPnlHelper = null;
        {
            getDialogPane();
            tabPnlHelper = helper;
        }
        // True while a section heading's indent is active in the current tab, so the next heading
        // can undo it first and headings never nest.
        boolean tabTitle = false;
        for (int i = 0; i < d_fields.size(); i++) {
            Object obj = d_fields.get(i);
            if (obj == null) {
                continue;
            }
            if (obj instanceof OccEditorPanel$AdvancedDlg$TabLbl) {
                // Finishes the previous tab's rows before its helper is replaced; the dialog-pane
                // helper is skipped because it is finalized separately.
                if (tabPnlHelper != null && tabPnlHelper != helper) {
                    tabPnlHelper.finalizeRows();
                }
                guiPanel tabPanel = new guiPanel();
                // Gives each tab a 12-pixel empty margin on every side.
                tabPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
                tabPnlHelper = new GridBagHelper(tabPanel);
                tabbedPane.addTab(((OccEditorPanel$AdvancedDlg$TabLbl) obj).lbl, tabPanel);
                // A new tab has its own fresh helper with no heading indent, so the flag is
                // cleared.
                tabTitle = false;
            } else if (obj instanceof String) {
                // For example, on the Door Choice tab, "Cost Factors:" indents the four cost
                // fields; "Advanced" then unindents, adds its own separator and indents again.
                if (tabTitle) {
                    tabPnlHelper.unindent();
                }
                tabPnlHelper.addFilledRow(new TitleSeparator((String) obj));
                tabPnlHelper.indent();
                tabTitle = true;
            } else if (obj instanceof Component) {
                // Any Component entry is added as a plain row with the given column weights, with
                // no connection.
                tabPnlHelper.addRow(obj, new double[]{0., 2.});
            } else {
                // Any remaining entry is taken to be a PropField; an entry of another type would
                // fail this cast.
                OccEditorPanel$PropField field = (OccEditorPanel$PropField) obj;
                // Both connections are created non-live, so edits stay in the controls until save
                // commits them.
                SelectionEditorPanel$IPropConnection conn = field.newConn.create(field, false);
                SelectionEditorPanel$BoolPropConnection isLocalConn = field.newIsLocalConn(false);
                // add in this particular order
                d_connections.add(new Pair<>(isLocalConn, conn));
                // Each field row holds its override checkbox followed by its editor component.
                tabPnlHelper.addRow(field.localCB, field.comp, 1., 0);
            }
        }
        // The loop only finalizes a tab when the next one starts, so the last tab is finalized
        // here.
        tabPnlHelper.finalizeRows();
        // The tabbed pane gets full weight in both directions so it fills the dialog.
        helper.addRow(tabbedPane, new double[]{1., 1.}, new int[]{0, 0});
    }

    /**
     * Binds every connection pair to the selected objects so each checkbox and editor shows the
     * selection's current values; call this before the dialog is shown.
     */
    public void load(Collection<ICompElement> objs) {
        for (Pair<SelectionEditorPanel$BoolPropConnection, SelectionEditorPanel$IPropConnection> pconn : d_connections) {
            pconn.v1.bind(objs);
            pconn.v2.bind(objs);
        }
    }

    /**
     * Writes the dialog's state back to the objects as a single undo step named "Edit Advanced Occ
     * Params", with data updates paused until every connection has been committed.
     */
    public void save(Collection<ICompElement> objs) {
        MerlinData data = MerlinApp.getApp().getData();
        data.pauseUpdates();
        Undo.begin(Intl.intl("Edit Advanced Occ Params"));
        for (Pair<SelectionEditorPanel$BoolPropConnection, SelectionEditorPanel$IPropConnection> pconn : d_connections) {
            // Committing an unchecked flag stores a non-local value through IsLocalProp, which
            // drops the local override; that is why the value is committed only when the box is
            // selected.
            pconn.v1.commit();
            if (pconn.v1.getControl().isSelected()) {
                pconn.v2.commit();    //only commit when local
            }
        }
        Undo.end(data);
        data.resumeUpdates();
    }

}

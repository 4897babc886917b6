/*
 * Creates the four occupant editor panels, in the order definition, properties, extras and
 * advanced, and holds static factories for building fields and their connections. translateProp is
 * the bridge used throughout: it reads an agent's AgentValue and writes back a value marked local.
 * udfConn and editorConn return the connection factories that PropField.newConn calls, with live
 * decided at creation.
 */
package merlin.mv.gui;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.AgentProfProp;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.IProfilePropDist;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.gui.value.Function1dEditorFactory;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;

public class OccEditorPanel {
    private final List<SelectionEditorPanel$EditorPanel> d_panels;

    public OccEditorPanel(MerlinData data) {
        d_panels = Arrays.asList(new OccEditorPanel$DefPanel(data), new OccEditorPanel$PropsPnl(data),
                new OccEditorPanel$ExtraPnl(), new OccEditorPanel$AdvancedPnl());
    }

    public List<SelectionEditorPanel$EditorPanel> getPanels() {
        return d_panels;
    }

    /**
     * This is a hack to display text instead of a number for a UDF.
     */
    private void setUDFToText(guiValueField<UnitDouble> fld, String txt) {
        // The text is registered as a special value only long enough for setText to accept it,
        // then removed, and editing is turned off so the text cannot be changed.
        fld.addSpecialValue(txt, new UnitDouble(0., Unit.ONE));
        fld.setText(txt);
        fld.removeSpecialValue(txt);
        fld.setEditable(false);
    }

    public static guiUtil.ScenarioComp<guiMultiStateCheckBox> newOverrideCheckbox(
            SelectionEditorPanel$EditorPanel editor, String lbl, String tt, boolean overriding,
            AgentProfProp<?, ?, ?> prop) {
        guiUtil.ScenarioComp<guiMultiStateCheckBox> override = SelectionEditorPanel.checkBoxOverride(editor, lbl, tt, prop);
        // The checkbox starts with the given selection; PropField always passes false.
        override.comp.setSelected(overriding);
        override.comp.setCheckAfterSemi(true);
        return override;
    }

    static <SampledT, DistT extends IDistributedVal<SampledT>> OccEditorPanel$PropField<SampledT, DistT, guiPanel> newPropField
            (SelectionEditorPanel$EditorPanel editor, MerlinData data, IProfilePropDist<SampledT, DistT> propDist) {
        // The editor comes from the property's own sampled-value editor factory, and the value
        // connection is an editorConn.
        return new OccEditorPanel$PropField<>(editor, propDist, getEditor(data, propDist), editorConn(true), propDist.getDisplayName(), propDist.getHtmlDescr());
    }

    private static <SampledT, DistT extends IDistributedVal<SampledT>> IValEditor<SampledT> getEditor(MerlinData data,
                                                                                                     IProfilePropDist<SampledT, DistT> propDist) {
        // The property must supply an editor factory; without one the next line would throw a
        // NullPointerException.
        assert propDist.getSampledValEditor() != null;
        return propDist.getSampledValEditor().get(data, false);
    }


    /**
     * Use to translate either between the object, one of its profiles, or an agent, and the actual property.
     */
    static <OccT, ProfT> CompElementActions.IObjectProp<ICompElement, OccT> translateProp(IProfileProp<OccT, ProfT> prop) {
        // Reads the AgentValue's value; every write wraps the new value with true, so setting
        // through this property always makes it local to the agent.
        return new CompElementActions.MappedProp<>(new CompElementActions.DefProp<>(EgressAgent.asAgentOccProp(prop), true),
                (element, val) -> val.value(),
                (element, val) -> new EgressAgent.AgentValue<>(true, val));
    }

    @SuppressWarnings("unchecked")
    static OccEditorPanel$PropField<IFunction1d, IFunction1d, JComponent> newFunctionProp
            (SelectionEditorPanel$EditorPanel editor, ProfileProps.ProfileFunction1dProp propField) {
        // When the property has no default, the editor's fallback is a constant 0 in the unit of
        // the function's y axis.
        return new OccEditorPanel$PropField<>(editor, propField,
                Function1dEditorFactory.nonNullable(propField.fprop, false,
                        () -> propField.defVal != null ? (IFunction1d) propField.defVal :
                                new ConstFunction1d(SIUS.newud(0.0, propField.fprop.y.unitType)),
                        Function1dEditorFactory.GENERAL_TYPES), editorConn(true), propField.getDisplayName(), propField.getDisplayDesc());
    }

    @SuppressWarnings("unchecked")
    static OccEditorPanel$PropField<OccProfile.IProfileFunction, OccProfile.IProfileFunction, JComponent> newSlopeFunctionProp
            (SelectionEditorPanel$EditorPanel editor, ProfileProps.ProfileFunctionProp propField) {
        // Only a constant profile default supplies its inner function; any other default falls
        // back to a constant 0 in the y unit.
        return new OccEditorPanel$PropField<>(editor, propField,
                OccProfile.newSlopedFundEditor(propField, () -> propField.defVal instanceof OccProfile.ConstProfileFunction ?
                                ((OccProfile.ConstProfileFunction) propField.defVal).function :
                                new ConstFunction1d(SIUS.newud(0.0, propField.fprop.y.unitType)))
                , editorConn(true),
                propField.fprop.desc, propField.fprop.longDesc);
    }

    /**
     * @return new connection from UDF that uses a UD field as the editor.
     */
    @SuppressWarnings("unchecked")
    static OccEditorPanel$INewConnection<UnitDouble, ICurve, MerlinUDF> udfConn() {
        return (field, live) ->
        {
            CompElementActions.IObjectProp<ICompElement, UnitDouble> prop = translateProp(field.prop);
            // Assumes the field's component is a guiUnitDoubleField, as the MerlinUDF passed by
            // CurveField and the advanced dialog fields is.
            SelectionEditorPanel$UDPropConnection conn = new SelectionEditorPanel$UDPropConnection(prop, (guiUnitDoubleField) field.comp);
            conn.setLive(live);
            return conn;
        };
    }

    @SuppressWarnings("unchecked")
    static <OccT, ProfT, CompT extends JComponent>
    OccEditorPanel$INewConnection<OccT, ProfT, CompT> editorConn(boolean live) {
        // Two flags are in play: the outer live is given to the ValEditorConn constructor, while
        // the isLive passed to create is what setLive receives, so AdvancedDlg's create(field,
        // false) still yields a connection that is not live.
        return (field, isLive) ->
        {
            CompElementActions.IObjectProp<ICompElement, OccT> prop = translateProp(field.prop);
            // Uses field.editor, so the field must have been built with an IValEditor.
            SelectionEditorPanel$ValEditorConn<OccT, CompT> conn = new SelectionEditorPanel$ValEditorConn<>(prop, field.editor, live);
            conn.setLive(isLive);
            return conn;
        };
    }
}

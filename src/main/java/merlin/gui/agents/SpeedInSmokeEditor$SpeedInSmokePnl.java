/*
 * Builds the dialog content for choosing how smoke limits occupant speed. Three grouped radio
 * buttons pick disabled, Fridolf or a custom visibility function. The custom choice brings a
 * threshold field, an as-given/as-factor type pair and a card panel holding one function editor
 * per type. load pushes an OccProfile.SpeedInSmokeConfig into these controls, and save builds a
 * new config from them, so the two are used as a pair around a dialog. The two function editors
 * keep separate functions; the type buttons decide which card is shown and which function save
 * returns.
 */
package merlin.gui.agents;

import common.data.SpeedInSmoke;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.Set;

import javax.swing.AbstractButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.Function1dProp;
import merlin.data.property.Function1dProp$Var;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.gui.value.Function1dEditorFactory;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/** GUI panel to edit and display a {@link OccProfile$SpeedInSmokeConfig} */
class SpeedInSmokeEditor$SpeedInSmokePnl extends guiPanel {
	private static final long serialVersionUID = 1L;
	/** default custom function for "as-given" type*/
	private final static IFunction1d DEFAULT_CUSTOM_ASGIVEN = PiecewiseFunction1d.newFunction(SpeedInSmoke.CURVE_FRIDOLF);
	/** default custom function for "as-factor" type */
	private final static IFunction1d DEFAULT_CUSTOM_ASFACTOR = PiecewiseFunction1d.newFunction(SpeedInSmoke.CURVE_FRIDOLF_ASFACTOR);

	//disabled
	private final guiRadioButton d_rbDisabled;

	//Fridolf model
	private final guiRadioButton d_rbFridolf;

	//custom, based on visibility
	private final guiRadioButton d_rbUserFuncVis;
	private final MerlinUDF d_thresholdVis;
	/**
	 * Holds both function editors under the same translated strings used as the type button
	 * labels. CardLayout shows the first one added, the as-given editor, until a type button's
	 * selection switches it.
	 */
	private final guiPanel d_userFuncCardPanel;
	/**
	 * Live editors, one per function type. Each keeps its own function, so switching type in the
	 * dialog does not replace the other type's curve.
	 */
	private final IValEditor<IFunction1d> d_userFuncVis;
	private final IValEditor<IFunction1d> d_userFuncAsFactor;
	private final guiRadioButton d_userFuncTypeAsIs;
	private final guiRadioButton d_userFuncTypeFactor;

	public SpeedInSmokeEditor$SpeedInSmokePnl() {
		//disabled
		d_rbDisabled = new guiRadioButton(SpeedInSmoke.Mode.DISABLED.alternateName);
		d_rbDisabled.setToolTipText(Intl.intl("Occupant speed not influenced by smoke."));

		//fridolf
		d_rbFridolf = new guiRadioButton(SpeedInSmoke.Mode.FRIDOLF.alternateName);
		d_rbFridolf.setToolTipText(Intl.intl("Function based on both visibility and smoke-free max speed."));

		//custom, based on visibility
		d_rbUserFuncVis = new guiRadioButton(SpeedInSmoke.Mode.CUSTOM_VISIBILITY.alternateName);
		d_rbUserFuncVis.setToolTipText(Intl.intl("Calculate maximum speed using a user defined function of visibility."));
		// Grouping makes the three mode buttons exclusive; save relies on one of them being
		// selected.
		guiUtil.group(new AbstractButton[] { d_rbDisabled, d_rbFridolf, d_rbUserFuncVis });

		guiLabel lblThresholdVis = guiUtil.lblHtml(Intl.intl("Threshold Visibility:"),
					Intl.intl("Maximum value for visibility to influence occupant speed."));
		// The threshold starts at zero, and load overwrites it with the config's threshold.
		d_thresholdVis = new MerlinUDF(0);
		guiLabel lblFuncValue = guiUtil.lblHtml(Intl.intl("Function:"), Intl.intl("Custom maximum speed function."));
		d_userFuncVis = funcEditorVisibility();
		// load and save call setValue and getValue on these editors directly, so both are required
		// to be live editors.
		assert d_userFuncVis.isLive() : "Delayed visibility editor not yet supported";
		d_userFuncAsFactor = funcEditorAsFactor();
		assert d_userFuncAsFactor.isLive() : "Delayed factor editor not yet supported";
		String keyAsGiven = Intl.intl("Use as Given");
		String keyFactor = Intl.intl("Use as Factor");
		d_userFuncCardPanel = new guiPanel(new CardLayout());
		d_userFuncCardPanel.add(d_userFuncVis.getComponent(), keyAsGiven);
		d_userFuncCardPanel.add(d_userFuncAsFactor.getComponent(), keyFactor);
		guiLabel lblFuncType = guiUtil.lblHtml(Intl.intl("Function Type:"), ""); //TODO help text
		d_userFuncTypeAsIs = new guiRadioButton(keyAsGiven);
		d_userFuncTypeAsIs.setToolTipText(Intl.intl("Maximum speed value will be used as given."));
		d_userFuncTypeFactor = new guiRadioButton(keyFactor);
		d_userFuncTypeFactor.setToolTipText(Intl.intl("Value will be used as a factor to scale smoke-free max speed."));
		// Only SELECTED events switch the card. The DESELECTED event from the other button in the
		// group is ignored, so each type change shows the card keyed by the newly selected button.
		guiUtil.addItemListener(guiUtil.group(new AbstractButton[] { d_userFuncTypeAsIs, d_userFuncTypeFactor }),
				e -> {
					if (e.getStateChange()==ItemEvent.SELECTED && e.getSource()==d_userFuncTypeAsIs)
						((CardLayout)d_userFuncCardPanel.getLayout()).show(d_userFuncCardPanel, keyAsGiven);
					else if (e.getStateChange()==ItemEvent.SELECTED && e.getSource()==d_userFuncTypeFactor)
						((CardLayout)d_userFuncCardPanel.getLayout()).show(d_userFuncCardPanel, keyFactor);
				}
			);
		guiUtil.link(d_rbUserFuncVis, new Component[] {
				lblThresholdVis, d_thresholdVis, lblFuncValue,
				d_userFuncCardPanel, lblFuncType, d_userFuncTypeAsIs, d_userFuncTypeFactor });

		//panel
		GridBagHelper gbh = new GridBagHelper(this);
		// Rows: the three mode buttons, then indented rows for threshold, function type and the
		// function card.
		gbh.addRow(d_rbDisabled, 1.0, 0);
		gbh.addRow(d_rbFridolf, 1.0, 0);
		gbh.addRow(d_rbUserFuncVis, 1.0, 0);
		gbh.addIdentRow(lblThresholdVis, 1, d_thresholdVis, 1.0, 0);
		gbh.addIdentRow(lblFuncType, d_userFuncTypeAsIs, d_userFuncTypeFactor, 1.0, 0);
		gbh.addIdentRow(lblFuncValue, d_userFuncCardPanel, 1.0, 0);
		gbh.finalizeRows();
	}

	/** editor for custom function, visibility input, speed output */
	private static IValEditor<IFunction1d> funcEditorVisibility() {
		// Builds a Function1dProp whose input is visibility and whose output is max speed, each
		// restricted to a range above zero, with DEFAULT_CUSTOM_ASGIVEN as its default. It then
		// asks the property for a value editor. Output quantity code 5 is the same code format in
		// SpeedInSmokeEditor uses to show a constant as-given function.
		return (IValEditor<IFunction1d>) new Function1dProp(
				"speedInSmoke",
				"",
				DEFAULT_CUSTOM_ASGIVEN, //default value
				Intl.intl("Max Speed Function"), //editor title
				Intl.intl("Occupant speed limit as a function of visibility."), //editor description
				Intl.intl("Speed in Smoke:"), //short label
				null,
				//variables
				new Function1dProp$Var(Intl.intl("Visibility"), 0, UnitDoubleVR.above(SIUS.newud(0.0, 0), true)),
				new Function1dProp$Var(Intl.intl("Max Speed"), 5, UnitDoubleVR.above(SIUS.newud(0.0, 5), true)),
				new UnitDouble[] { SIUS.newud(0.0, 0), null, SIUS.newud(0.0, 5), null },
				Function1dEditorFactory.GENERAL_TYPES, //allowed function editors
				Set.of()
				).newValueEditor(MerlinApp.getAppData(), false)
					.get();
	}

	/** editor for custom function, visibility input, speed factor output */
	private static IValEditor<IFunction1d> funcEditorAsFactor() {
		// Same construction as funcEditorVisibility, except the output is a dimensionless fraction
		// of the smoke-free max speed (Unit.ONE, quantity code 11) and the default is
		// DEFAULT_CUSTOM_ASFACTOR.
		return (IValEditor<IFunction1d>) new Function1dProp(
				"speedInSmoke",
				"",
				DEFAULT_CUSTOM_ASFACTOR, //default value
				Intl.intl("Max Speed Function"), //editor title
				Intl.intl("Occupant speed limit as a factor."), //editor description
				Intl.intl("Speed in Smoke:"), //short label
				null,
				//variables
				new Function1dProp$Var(Intl.intl("Visibility"), 0, UnitDoubleVR.above(SIUS.newud(0.0, 0), true)),
				new Function1dProp$Var(Intl.intl("Fraction of Max Speed"), 11, UnitDoubleVR.above(new UnitDouble(0., Unit.ONE), true)),
				new UnitDouble[] { SIUS.newud(0.0, 0), null, new UnitDouble(0., Unit.ONE), null },
				Function1dEditorFactory.GENERAL_TYPES, //allowed function editors
				Set.of()
				).newValueEditor(MerlinApp.getAppData(), false)
					.get();
	}

	public void load(OccProfile.SpeedInSmokeConfig data) {
		// A null config, as passed when the owning editor has no value, is replaced by the
		// SpeedInSmoke default so every control receives a value.
		if (data==null)
			data = new OccProfile.SpeedInSmokeConfig(SpeedInSmoke.Data.DEFAULT);

		d_rbDisabled.setSelected(data.mode==SpeedInSmoke.Mode.DISABLED);
		d_rbFridolf.setSelected(data.mode==SpeedInSmoke.Mode.FRIDOLF);
		d_rbUserFuncVis.setSelected(data.mode==SpeedInSmoke.Mode.CUSTOM_VISIBILITY);
		d_thresholdVis.setValue(data.customFuncVisThreshold);
		// The stored function goes only to the editor of its own type, and the other editor gets
		// its default curve. For example, for an AS_FACTOR config with function f, the as-given
		// editor shows DEFAULT_CUSTOM_ASGIVEN and the factor editor shows f.
		if (data.customFuncVisType==SpeedInSmoke.FuncType.AS_GIVEN && data.customFuncVis!=null)
			d_userFuncVis.setValue(data.customFuncVis);
		else
			d_userFuncVis.setValue(DEFAULT_CUSTOM_ASGIVEN);
		if (data.customFuncVisType==SpeedInSmoke.FuncType.AS_FACTOR && data.customFuncVis!=null)
			d_userFuncAsFactor.setValue(data.customFuncVis);
		else
			d_userFuncAsFactor.setValue(DEFAULT_CUSTOM_ASFACTOR);
		// If the type is neither AS_GIVEN nor AS_FACTOR, both type buttons end up unselected and a
		// later save throws.
		d_userFuncTypeAsIs.setSelected(data.customFuncVisType==SpeedInSmoke.FuncType.AS_GIVEN);
		d_userFuncTypeFactor.setSelected(data.customFuncVisType==SpeedInSmoke.FuncType.AS_FACTOR);
	}

	public OccProfile.SpeedInSmokeConfig save() {
		SpeedInSmoke.Mode mode;
		// The first selected button wins. With none selected, for example when the loaded mode
		// matched no button, the mode is unknown and save throws IllegalStateException.
		if (d_rbDisabled.isSelected())
			mode = SpeedInSmoke.Mode.DISABLED;
		else if (d_rbFridolf.isSelected())
			mode = SpeedInSmoke.Mode.FRIDOLF;
		else if (d_rbUserFuncVis.isSelected())
			mode = SpeedInSmoke.Mode.CUSTOM_VISIBILITY;
		else
			throw new IllegalStateException("unknown mode");

		SpeedInSmoke.FuncType customFuncType;
		IFunction1d customFunc;
		// Only the function of the selected type is returned, and the other editor's curve is
		// dropped from the result.
		if (d_userFuncTypeAsIs.isSelected()) {
			customFuncType = SpeedInSmoke.FuncType.AS_GIVEN;
			customFunc = d_userFuncVis.getValue();
		}
		else if (d_userFuncTypeFactor.isSelected()) {
			customFuncType = SpeedInSmoke.FuncType.AS_FACTOR;
			customFunc = d_userFuncAsFactor.getValue();
		}
		else {
			throw new IllegalStateException("unknown custom function type");
		}

		// The threshold is saved whatever the mode, so a value entered under the custom mode is
		// kept after switching to Fridolf or disabled.
		return new OccProfile.SpeedInSmokeConfig(mode,
			(UnitDouble) d_thresholdVis.getValue(),
			customFuncType, customFunc
		);
	}
}

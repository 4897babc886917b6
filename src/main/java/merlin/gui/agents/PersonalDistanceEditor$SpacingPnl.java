/*
 * A panel offering three mutually exclusive ways to specify occupant spacing: personal distance,
 * queue density and queue area. Each is a radio button paired with a curve editor. The constructor
 * gives every editor a constant default, groups the three buttons and lays out one row per option.
 * load selects the radio button matching a Spacing's type and sets that option's curve. save reads
 * back whichever button is selected, in a fixed order, and returns null when none is selected.
 */
package merlin.gui.agents;

import static merlin.Intl.intl;

import java.util.function.BiFunction;

import merlin.data.egress.agents.OccProfile;
import merlin.gui.guiUtil;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

class PersonalDistanceEditor$SpacingPnl
    extends guiPanel {
    private static final long serialVersionUID = 1L;

    private final IValEditor<ICurve> d_personalDist;
    private final IValEditor<ICurve> d_queueDensity;
    private final IValEditor<ICurve> d_queueArea;

    private final guiRadioButton d_comfortDistRB;
    private final guiRadioButton d_queueDensityRB;
    private final guiRadioButton d_queueAreaRB;

    public PersonalDistanceEditor$SpacingPnl(final int fldPrecision) {

        // Helper that creates a radio button with a tooltip through
        // PersonalDistanceEditor.setTooltip, which wraps non-empty text in HTML and turns newlines
        // into line breaks.
        final BiFunction<String,String,guiRadioButton> newRB =
            (lbl,tooltip) -> (PersonalDistanceEditor.setTooltip(new guiRadioButton(lbl),
                                         tooltip));
        // Helper that builds a constant curve from a value and a unit; it is used for the three
        // defaults below.
        final BiFunction<Double,Unit<?>,ConstantCurve> newCurve =
            (val,u) -> (new ConstantCurve(new UnitDouble(val,
                                                         u)));

        //
        // Desired Separation Distance: // AKA comfortable personal distance
        //
        this.d_comfortDistRB =
            newRB.apply(intl("Personal Distance:"),
                        intl("The desired separation distance to maintain with other occupants."));

        this.d_personalDist = new VerboseCurveEditor(0,
                                                     false,
                                                     fldPrecision);
        // Defaults to a constant 0.08 m, which stays shown unless a loaded Spacing of this type
        // replaces it.
        this.d_personalDist.setValue(newCurve.apply(0.08,
                                                    SI.METER));

        // Pairs the radio button with its editor component.
        LinkStatus.link(this.d_comfortDistRB,
             this.d_personalDist.getComponent());

        //
        // Desired separation density:
        //
        this.d_queueDensityRB =
            newRB.apply(intl("From Queue Density:"),
                        intl("An approximate occupant density to maintain."));

        this.d_queueDensity = new VerboseCurveEditor(3,
                                                     false,
                                                     fldPrecision);
        // The density default is a constant 4.0 in the unit returned by SIUS.unit(3).
        this.d_queueDensity.setValue(newCurve.apply(4.0,
                                                    SIUS.unit(3)));
        LinkStatus.link(this.d_queueDensityRB,
             this.d_queueDensity.getComponent());

        //
        // Desired separation area:
        //
        this.d_queueAreaRB =
            newRB.apply(intl("From Queue Area:"),
                        intl("An approximate amount of area to maintain around the occupant."));

        this.d_queueArea = new VerboseCurveEditor(2,
                                                  false,
                                                  fldPrecision);
        // The area default is a constant 0.25 in the unit returned by SIUS.unit(2).
        this.d_queueArea.setValue(newCurve.apply(0.25,
                                                 SIUS.unit(2)));
        LinkStatus.link(this.d_queueAreaRB,
             this.d_queueArea.getComponent());

        //
        // Layout:
        //
        guiUtil.group(this.d_comfortDistRB,
                      this.d_queueDensityRB,
                      this.d_queueAreaRB);

        // Grouping the three buttons makes them mutually exclusive. The rows are laid out in the
        // order distance, density, area, each with weight 1.0.
        final GridBagHelper h = new GridBagHelper(this);
        h.addIdentRow(this.d_comfortDistRB, this.d_personalDist,
                      1.0,
                      0);
        h.addIdentRow(this.d_queueDensityRB, this.d_queueDensity,
                      1.0,
                      0);
        h.addIdentRow(this.d_queueAreaRB, this.d_queueArea, 
                      1.0,
                      0);
        h.finalizeRows();
    }

    public void load(final OccProfile.Spacing s) {
        // A null spacing deselects all three buttons, so save returns null until the user picks an
        // option.
        if(s==null) {
            this.d_queueAreaRB.setSelected(false);
            this.d_queueDensityRB.setSelected(false);
            this.d_comfortDistRB.setSelected(false);
        }
        else {
            // Only the matching button and its editor are set. The other two editors keep their
            // defaults, and the buttons not named are left as they were.
            switch(s.type) {
                case AREA:
                    this.d_queueAreaRB.setSelected(true);
                    this.d_queueArea.setValue(s.val);
                    break;

                case DENSITY:
                    this.d_queueDensityRB.setSelected(true);
                    this.d_queueDensity.setValue(s.val);
                    break;

                case COMFORT_DIST:
                    this.d_comfortDistRB.setSelected(true);
                    this.d_personalDist.setValue(s.val);
                    break;
            }
        }
    }

    public OccProfile.Spacing save() {
        final OccProfile.SpacingType type;
        final ICurve val;
        // Buttons are checked in the order comfort distance, area, density; the grouping normally
        // leaves at most one selected.
        if(this.d_comfortDistRB.isSelected()) {
            type = OccProfile.SpacingType.COMFORT_DIST;
            val = this.d_personalDist.getValue();
        }
        else if(this.d_queueAreaRB.isSelected()) {
            type = OccProfile.SpacingType.AREA;
            val = this.d_queueArea.getValue();
        }
        else if(this.d_queueDensityRB.isSelected()) {
            type = OccProfile.SpacingType.DENSITY;
            val = this.d_queueDensity.getValue();
        }
        else {
            // For example, after loading null and confirming without choosing any option, the
            // result is null.
            return(null);
        }

        return(new OccProfile.Spacing(type,
                           val));
    }
}

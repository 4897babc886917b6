package merlin.gui;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

/**
 * A dialog for creating a new default floor. This dialog allows you to 
 *  specify the Z location of the new floor, indicate whether or not 
 *  the new floor should be set as the active floor, and whether or 
 *  not nodes should be resorted to the new floor after its creation
 */
public class NewFloorDlg extends guiDialog {

    private static final long serialVersionUID = -867758707452381313L;
    
    private final MerlinUDF d_zlocFld = new MerlinUDF(0);
    private final guiCheckBox d_setActiveCB;
    private final guiCheckBox d_sortCompsCB;
    
    public NewFloorDlg(JFrame owner) {
        super(owner, Intl.intl("New Floor"), 9);
        
        d_zlocFld.setValue(predictNextFloorLoc());
        
        // make our checkboxes
        d_setActiveCB = new guiCheckBox(Intl.intl("Set as active floor."));
        d_sortCompsCB = new guiCheckBox(Intl.intl("Resort existing egress components into new floor."));
        
        // prepare the main panel for use
        GridBagHelper helper = new GridBagHelper(getDialogPane());
        // start laying out our components
        helper.addRow(new Object[] {
            Intl.intl("Enter Floor Location:"),
            d_zlocFld
        });
        helper.addRow(new Object[] {
            d_setActiveCB,
            2
        });
        helper.addRow(new Object[] {
            d_sortCompsCB,
            2
        });
        
        helper.finalizeRows();
    }
    
    /**
     * Predicts a Z for the new floor from existing floors. With one floor it returns that floor's
     * Z plus the minimum auto floor distance. With more, it repeats the gap between the two
     * highest floors, so floors at 0 and 3 give 6. With no floors the array indexing below fails.
     */
    private UnitDouble predictNextFloorLoc() {
        MerlinData md = MerlinApp.getApp().getData();
        
        // get our minimum floor distance, in case we don't have enough information to autoguess our next floor height
        UnitDouble minFloorDist = (UnitDouble)md.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST);
        
        // only one floor exists, so offset from that
        if (md.floors.getMembers().size() == 1) {
            // With only one floor there is no gap to extrapolate, so the minimum floor distance is
            // used as the step.
            return ((Floor) md.floors.getMembers().iterator().next()).getWorkingZ().add(minFloorDist);
        }
        
        assert md.floors.getMembers().size() > 1;
        // first sort the floor array, so that we know what order they are in
        Floor floors[] = md.floors.getMembers().toArray(new Floor[md.floors.getMembers().size()]);
        // Sort ascending by working Z so the last two entries are the two highest floors, whatever
        // order getMembers returns.
        Arrays.sort(floors, new Comparator<Floor>() {
            @Override
            public int compare(Floor o1, Floor o2) {
                return o1.getWorkingZ().compareTo(o2.getWorkingZ());
            }
        });
     
        // using the last floor and the last floor's difference, set our offset
        UnitDouble lastFloorDist = floors[floors.length-1].getWorkingZ();
        // Highest Z plus the top gap. For example, highest 6 and next 3 give 6 + (6 - 3) = 9.
        UnitDouble offsetFloorDist = lastFloorDist.add(lastFloorDist.sub(floors[floors.length-2].getWorkingZ()));
        
        // just in case we return the same thing with our offset, offset the last floor by the minimum distance
        if (offsetFloorDist.equals(lastFloorDist)) {
            // When the two highest floors share a Z the gap is zero and the prediction would land
            // on an existing floor. So the minimum distance is used instead, for example 3 +
            // minFloorDist.
            return lastFloorDist.add(minFloorDist);
        }
        
        return offsetFloorDist;
    }
    
    @Override
    public boolean validateData(boolean showerrors, boolean saving) {
        // Base dialog checks run first, and any failure there stops this check.
        if (!super.validateData(showerrors, saving)) {
            return false;
        }
        
        MerlinData md = MerlinApp.getApp().getData();
        
        // get the floor destination location
        UnitDouble floorloc = (UnitDouble)d_zlocFld.getValue();
        // check each floor for conflict with this one
        for (Floor f : md.floors.getDeepMembers(Floor.class)) {
            // A location equal to any existing floor's working Z is rejected.
            if (f.getWorkingZ().equals(floorloc)) {
                // whoops, we're on top of another floor, can't allow that.
                if (showerrors) {
                    // The message appears only when showerrors is set, but the location is
                    // rejected either way.
                    JOptionPane.showMessageDialog(this, 
                            String.format(Intl.intl("A floor already exists at Z=%s."), MerlinUtil.format(floorloc, 0)), 
                            Intl.intl("Invalid Location"), 
                            JOptionPane.ERROR_MESSAGE);
                }
                
                return false;
            }
        }
        
        return true;
    }

    public void setFloorLoc(UnitDouble floorloc) {
        d_zlocFld.setValue(floorloc);
    }

    public void setAutoResort(boolean autoResort) {
        d_sortCompsCB.setSelected(autoResort);
    }
    
    /**
     * Reads the checkbox; it does not change the floor's active state.
     */
    public boolean setActive() {
        return d_setActiveCB.isSelected();
    }

    public UnitDouble getFloorLoc() {
        return (UnitDouble)d_zlocFld.getValue();
    }

    public boolean getAutoResort() {
        return d_sortCompsCB.isSelected();
    }
}

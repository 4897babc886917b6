/*
 * Keeps the priority chooser's applicability tied to elevator type: on load and on commit alike it
 * reads the combined type of the bound objects and enables the chooser only when that type is
 * EVAC, so any other or mixed type disables it. The prop and objs arguments are not used; the
 * objects come from getObjs().
 */
package merlin.mv.gui;

import common.data.ElevatorType;

import java.util.Collection;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.gui.PriorityChooser;

class SelectionEditorPanel$ElevatorPriorityTypeConn extends
    SelectionEditorPanel$ASinglePropConnection<PriorityChooser<Floor>>
{

    public SelectionEditorPanel$ElevatorPriorityTypeConn(Object prop, PriorityChooser<Floor> control) {
        super(prop, control);
        
    }

    @Override
    public void setProp(
        Object prop,
        Collection<? extends ICompElement> objs,
        PriorityChooser<Floor> control)
    {
        Object type = Composite.getProperty(Elevator.PROP_TYPE, getObjs());
        control.setApplicable(type.equals(ElevatorType.EVAC));
    }

    @Override
    public void initFromProp(
        Object prop,
        Collection<? extends ICompElement> objs,
        PriorityChooser<Floor> control)
    {
        Object type = Composite.getProperty(Elevator.PROP_TYPE, getObjs());
        control.setApplicable(type.equals(ElevatorType.EVAC));
    }
}

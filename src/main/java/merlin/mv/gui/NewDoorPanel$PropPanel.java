/*
 * Edits the door's location point P1. It refreshes on the builder's location-change event and
 * writes the point straight back.
 */
package merlin.mv.gui;

import merlin.builders.DoorBuilder;

class NewDoorPanel$PropPanel extends LocationPanel<DoorBuilder>
{
public NewDoorPanel$PropPanel() {super(6, DoorBuilder.LOC_CHANGED); }
@Override protected void updateFromProps(final DoorBuilder builder) { setValue(props().getP1()); }
@Override protected void updateToProps(final DoorBuilder builder) { props().setP1(getValue()); }
private static final long serialVersionUID= -457243059364116851L;
}

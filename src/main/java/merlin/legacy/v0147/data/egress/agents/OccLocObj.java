package merlin.legacy.v0147.data.egress.agents;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Consumer;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccTarget;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Legacy form of {@code OccTarget}, kept for deserialization.
 */
public class OccLocObj extends NamedMerlinObj implements Serializable
{
/**
 * This value must stay as it is so that existing streams still match this class.
 */
private static final long serialVersionUID = 1L;

private PropertySet d_props;
private boolean d_visible = true;
private boolean d_enabled = true;


// replace with a new OccTarget, copying over only the known props and flags
private Object readResolve() throws ObjectStreamException
{
	OccTarget t = new OccTarget(getName());
	// Only these four props carry over. Any other props in d_props are dropped.
	Consumer<IPropertySet.Prop> set = (p) -> t.set(p, d_props.get(p));
	set.accept(OccTarget.LOCATION);
	set.accept(OccTarget.ROOM_NORMAL);
	set.accept(OccTarget.RADIUS);
	set.accept(OccTarget.ORIENT);
	t.setVisible(d_visible);
	t.setEnabled(d_enabled);
	return t;
}

}

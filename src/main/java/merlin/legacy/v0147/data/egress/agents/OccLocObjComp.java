/*
 * Stands in for an older composite during deserialization: readResolve swaps it for a new
 * OccTargetComp with the same name and all of its members.
 */
package merlin.legacy.v0147.data.egress.agents;

import java.io.ObjectStreamException;

import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.egress.agents.OccTargetComp;

public class OccLocObjComp extends GeomComposite<ICompElement>
{
private static final long serialVersionUID = 1L;


private OccLocObjComp(String name)
	{ super(name); }

private Object readResolve() throws ObjectStreamException
{
	OccTargetComp c = new OccTargetComp(getName());
	c.addAll(getMembers());
	return c;
}

}

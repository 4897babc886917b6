/*
 * Chooses a set of doors from the project's floors, keeping only doors that are both exits and
 * enabled; getExits and setExits forward to the inherited set accessors.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.util.Set;

import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;

public class ExitChooser extends SetChooser<EgressDoor>
{
	private static final long serialVersionUID = 1L;

	public ExitChooser(final MerlinData obj)
	{
		super(obj, intl("Exits"), intl("any"), 5, obj.floors, EgressDoor.class, new Predicate<EgressDoor>()
		{
			@Override
			public boolean test(EgressDoor door)
			{
				return door.isExit() && door.isEnabled();
			}
		});
	}

	public Set<EgressDoor> getExits()
	{
		return getObjs();
	}

	public void setExits(Set<EgressDoor> exits)
	{
		setObjs(exits);
	}
}

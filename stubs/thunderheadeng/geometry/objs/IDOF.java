// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.util.Set;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** The degrees of freedom of geometry: which transforms it accepts. */
public interface IDOF
{
	/** Accepts every transform. */
	IDOF FREE = new IDOF()
	{
		@Override
		public boolean accept(TransformInfo xform)
		{
			return true;
		}

		@Override
		public String toString()
		{
			return "IDOF.FREE";
		}
	};

	/** Accepts every transform that can be undone (its matrix is invertible). */
	IDOF INVERTIBLE = new IDOF()
	{
		@Override
		public boolean accept(TransformInfo xform)
		{
			return xform.isIdentity() || xform.xform.isInvertible();
		}

		@Override
		public String toString()
		{
			return "IDOF.INVERTIBLE";
		}
	};

	boolean accept(TransformInfo xform);

	/** Adds to rules the descriptions of what this accepts. */
	default void describeRules(Set<String> rules)
	{
	}

	/** Accepts what all of dofs accept. */
	static IDOF group(Set<? extends IDOF> dofs)
	{
		if (dofs.size() == 1)
			return dofs.iterator().next();
		final IDOF[] all = dofs.toArray(new IDOF[0]);
		return new IDOF()
		{
			@Override
			public boolean accept(TransformInfo xform)
			{
				for (IDOF d : all)
					if (!d.accept(xform))
						return false;
				return true;
			}

			@Override
			public void describeRules(Set<String> rules)
			{
				for (IDOF d : all)
					d.describeRules(rules);
			}
		};
	}
}

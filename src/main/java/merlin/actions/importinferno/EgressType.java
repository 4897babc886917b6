package merlin.actions.importinferno;

/**
 * Typesafe enum to use instead of strings for description ie. they can now be
 * compared with ==
 * 
 */
public class EgressType {
	public static EgressType STAIR = new EgressType("Stair");
	public static EgressType OPEN = new EgressType("Open");
	public static EgressType DOORWAY = new EgressType("Doorway");
	public static @Deprecated
	EgressType GOAL = new EgressType("Goal");

	/**
	 * Instances are only created in the constants above, so == comparison holds. equals also
	 * matches by name.
	 */
	private final String d_name;

	private EgressType(final String name) {
		d_name = name;
	}

	public String getName() {
		return d_name;
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof EgressType)) {
			return false;
		} else {
			return this == o || d_name.equals(((EgressType) o).d_name);
		}
	}
}

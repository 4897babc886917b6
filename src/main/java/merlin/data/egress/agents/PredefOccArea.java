package merlin.data.egress.agents;

import merlin.Intl;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;

/** Predefined occupant area values. */
public class PredefOccArea implements IOccArea {
	public static final long serialVersionUID = 1L;
	private final Token d_token;

	/** Tokens for predefined occupant area types.
	 */
	@SuppressWarnings("javadoc")
	public enum Token {
		/**
		 * EMPTY has an infinite area, so toString() shows only its name and no per-occupant area.
		 */
		EMPTY(Intl.intl("Empty"),
				Double.POSITIVE_INFINITY),
		ASSEMBLY_CONCENTRATED(Intl.intl("Assembly (Concentrated)"),
				1008.),
		/**
		 * Values are in square inches: square feet times 144. For example, 15.*144. = 2160 square
		 * inches, which is 15 square feet per occupant.
		 */
		ASSEMBLY_UNCONCENTRATED(Intl.intl("Assembly (Unconcentrated)"),
				15.*144.),
		BUSINESS_GROSS(Intl.intl("Business (gross)"),
				100.*144.),
		COURTROOMS(Intl.intl("Courtrooms"),
				40.*144.),
		INDUSTRIAL_GROSS(Intl.intl("Industrial (gross)"),
				100.*144.),
		INSTITUTIONAL_INPATIENT(Intl.intl("Institutional (Inpatient)"),
				240.*144.),
		INSTITUTIONAL_OUTPATIENT(Intl.intl("Institutional (OutPatient)"),
				100.*144.),
		INSTITUTIONAL_SLEEPING(Intl.intl("Institutional (Sleeping)"),
				120.*144.),
		LIBRARY_READING_ROOM(Intl.intl("Library (Reading Room)"),
				50.*144.),
		LIBRARY_STACKS(Intl.intl("Library (Stacks)"),
				100.*144.),
		MERCANTILE_GRADE(Intl.intl("Mercantile (grade)"),
				30.*144.),
		MERCANTILE_PUBLIC(Intl.intl("Mercantile (public/other)"),
				60.*144.),
		MERCANTILE_STORAGE(Intl.intl("Mercantile (Storage)"),
				300.*144.),
		PARKING_GARAGE(Intl.intl("Parking Garage"),
				200.*144.),
		RESIDENTIAL(Intl.intl("Residential"),
				200.*144.),
		RESTAURANT(Intl.intl("Restaurant"),
				15.*144.),
		MECHANICAL_STORAGE(Intl.intl("Mechanical/Storage"),
				300.*144.),
		WAITING_SPACES(Intl.intl("Waiting Spaces"),
				3.*144.);
		
		/** Display string. */
		public final String desc;
		/** Area stored as a unitdouble in square inches. */
		public final UnitDouble area;
		
    	/**
    	 * Every constant goes through this constructor, so a raw double is always read as square
    	 * inches.
    	 */
    	private Token(String desc, double areaValue) {
    		this(desc, new UnitDouble(areaValue, 
    				NonSI.INCH.pow(2)));
    	}
        private Token(String desc, UnitDouble area) {
        	this.desc = desc;
        	this.area = area;
        }
	}

	/** Constructs a new instance of PredefOccArea from the supplied {@link Token}.
	 * @param token predefined occupant area token
	 */
	public PredefOccArea(Token token) {
		d_token = token;
	}

	/** Checks that the supplied object is both an instance of PredefOccArea <em>and</em> stores the same token.
	 * {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		// Enum constants are singletons, so == compares tokens. Equal instances therefore share a
		// token, which keeps this consistent with hashCode().
		return o == this || o instanceof PredefOccArea && ((PredefOccArea) o).d_token == d_token;
	}
    /** Hashcode equal to that of the {@link Token} stored by this instance.
     * {@inheritDoc} */
    @Override
    public int hashCode() {
    	return d_token.hashCode();
    }
    /** Description of the area.
     * The string will have the format {@code [NAME] -- [AREA]/occupant} unless the area is {@linkplain Double#isInfinite() infinite},
     * in which case only the name is returned.
     * @return string describing this occupant area
     */
    @Override
    public String toString() {
    	// Checked on the token's area directly, so the infinite value is never formatted.
    	if (d_token.area.isInfinite())
    		return getName();
    	return (String.format(Intl.intl("%s -- %s/occupant"), getName(), getArea().toString()));
    }
    /** Name of this predefined occupant area.
     * @return name */
    @Override
    public String getName() {
		return d_token.desc;
	}
    /** Returns the occupant area stored by this predefined enum constant.
     * @return occupant area (possibly infinite) */
    @Override
    public UnitDouble getArea() {
		return d_token.area;
	}
}

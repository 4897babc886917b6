/*
 * Represents a serializable speed modifier as a Type paired with a variant UnitDouble value. The
 * Type enum holds the per-kind data: display name, description, the matching inferno Type, a value
 * unit type, a blocking test and optional value aliases. SpeedModifier forwards isBlocking and
 * isMovingWalkway to its Type, and newValForType supplies a starting value for each kind.
 */
package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.gui.guiUtil;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;

@SuppressWarnings("unused")
public class SpeedModifier implements Serializable {

	static final long serialVersionUID = 9023722890099195129L;
	public static final IPropertySet.Prop<Predicate<Type>> PROP_TYPE_FILTER = new IPropertySet.Prop<Predicate<Type>>("SpeedModifier.TYPE_FILTER", Predicates.alwaysTrue());

	/**
	 * IDENTITY is a FACTOR of 1 in a dimensionless unit, so it leaves speed unchanged; DEFAULT is
	 * the same instance, so identity comparisons against either one match.
	 */
	public static final SpeedModifier IDENTITY;
	public static final SpeedModifier DEFAULT;

	static {
		IDENTITY = new SpeedModifier(Type.FACTOR, new ConstVariant<UnitDouble>(new UnitDouble(1, Unit.ONE)));
		DEFAULT = IDENTITY;
	}

	public final Type type;
	public final IVariant<UnitDouble> value;


	public SpeedModifier(Type aType, IVariant<UnitDouble> aValue) {
		value = aValue;
		type = aType;
	}

	/**
	 * The result comes from the Type's predicate. For FACTOR and LIMIT, a raw value of exactly 0
	 * blocks; CONSTANT never blocks. For example, a LIMIT of 0 returns true.
	 */
	public boolean isBlocking(UnitDouble aVal) {
		return type.isBlocking.test(aVal);
	}


	/**
	 * The type is compared by reference, which works for enum constants, and the value by equals.
	 * hashCode mixes the same two fields, so equal modifiers get equal hashes.
	 */
	public boolean equals(Object aOth) {
		return aOth == this
				|| (aOth instanceof SpeedModifier && ((SpeedModifier)aOth).type == type && ((SpeedModifier)aOth).value.equals(value));
	}

	public int hashCode() {
		return 0x0F3EE432 ^ (type.hashCode() + value.hashCode() );
	}


	public boolean isMovingWalkway() {
		return type.isMovingWalkway();
	}


	/**
	 * FACTOR starts at a dimensionless 1. CONSTANT and LIMIT start at a raw 1 in unit type 5, the
	 * same valueUnitType they declare. An unhandled type trips the assert and otherwise returns
	 * null.
	 */
	public static IVariant<UnitDouble> newValForType(Type aType) {
		switch(aType) {
		case FACTOR:
			return new ConstVariant<UnitDouble>(new UnitDouble(1, org.jscience.physics.units.Unit.ONE));
		case CONSTANT:
			return new ConstVariant<UnitDouble>(SIUS.newud(1, 5));
		case LIMIT:
			return new ConstVariant<UnitDouble>(SIUS.newud(1, 5));
		default:
			assert false;
		}
		return null;
	}


	@Override
	public String toString() {
		return String.format(Intl.intl("%s %s"), type.name, VariantUtil.describeVariant(value, guiUtil::format));
	}


	/**
	 * Gives a special value a user-facing alias and an HTML description, such as LIMIT's positive
	 * infinity.
	 */
	public static final class ValueAlias {
		public final UnitDouble value;
		public final String alias;
		public final String description;

		public ValueAlias(UnitDouble aValue, String aAlias, String aDescription) {
			value = aValue;
			alias = aAlias;
			description = aDescription;
		}
	}


	public enum Type {

		FACTOR(Intl.intl("Speed Modifier"),
				Intl.intl("Multiplies the occupant's speed by a factor."),
				inferno.data2.SpeedModifier$Type.FACTOR,
				11,

				(v) -> v.getRawValue() == 0
				),

		CONSTANT(Intl.intl("Speed Constant"),
				Intl.intl("Sets the occupant's speed to a constant value."),
				inferno.data2.SpeedModifier$Type.CONSTANT,
				5,
				Predicates.alwaysFalse()),

		/**
		 * LIMIT's alias labels positive infinity with the localized word "disabled", and its note
		 * tells the user to enter that word to turn the limit off.
		 */
		LIMIT(Intl.intl("Speed Limit"),
				Intl.intl("Sets a maximum speed for the occupant."),
				inferno.data2.SpeedModifier$Type.LIMIT,
				5,
				(v) -> v.getRawValue() == 0,

				new ValueAlias(new UnitDouble(Double.POSITIVE_INFINITY, SIUS.unit(5)),
						disabled(),
						"<html>" + String.format(Intl.intl("NOTE: Enter a value of <b>%s</b> to disable the speed limit."), disabled()))
				);

		public final String name, shortDesc;
		public final inferno.data2.SpeedModifier$Type itype;
		public final int valueUnitType;
		public final ValueAlias[] valueAliases;
		public final Predicate<UnitDouble> isBlocking;

		Type(String aName, String aDescription, inferno.data2.SpeedModifier$Type aIType, int aValueUnitType, Predicate<UnitDouble> aIsBlocking, ValueAlias... aValueAliases) {
			name = aName;
			shortDesc = aDescription;
			itype = aIType;
			valueUnitType = aValueUnitType;
			isBlocking = aIsBlocking;
			valueAliases = aValueAliases;
		}


		/**
		 * Only CONSTANT counts as a moving walkway.
		 */
		public boolean isMovingWalkway() {
			return this == CONSTANT;
		}


		private static String disabled() {
			return Intl.intl("disabled");
		}

	}//end Type

}

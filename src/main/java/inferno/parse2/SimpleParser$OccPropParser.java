/*
 * Resolves one occupant-profile property. A value found in the JSON object under the property key
 * wins; otherwise the value comes from the OccProfileSim, drawn from its distribution when the
 * property is distributed. The public overloads narrow down to the private resolver, which then
 * runs the result through a mapper built from the requested class.
 */
package inferno.parse2;

import inferno.data2.AttractorSim;
import inferno.sim.KB;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim$Prop;
import inferno.sim.OccProfileSim$Spacing;

import java.util.List;
import java.util.Random;
import java.util.function.Function;

import org.jscience.physics.units.Unit;
import org.json.simple.JSONObject;

import thunderheadeng.units.UnitDouble;

class SimpleParser$OccPropParser
{
  /**
   * Both arguments are ignored and no state is kept.
   */
  public SimpleParser$OccPropParser(KB _kb, List<AttractorSim> _attractors)
  {
  }

  private Object getOccProp(JSONObject json, Random rand, long val, String key, OccProfileSim op, OccProfileSim$Prop<?> prop, Class<?> propCls) {
    return getOccProp(json, rand, val, key, op, prop, propCls, null);
  }

  final Object getOccProp(JSONObject json, Random rand, long stableRand, OccProfileSim op, OccProfileSim$Prop<?> prop, Class<?> propCls)
  {
    return getOccProp(json, rand, stableRand, prop.key.toString(), op, prop, propCls);
  }

  final Object getOccProp(JSONObject json, Random rand, long val, String key, OccProfileSim op, OccProfileSim$Prop<?> prop, Class<?> propCls, Unit unit)
  {
    Object val1 = json.get(key);
    Function defaultMapper = null;
    // With no class there is no mapper, so the raw JSON or profile value is returned unchanged.
    if (propCls != null) defaultMapper = (v -> SimpleParser.parseValue(v, propCls));
    return getOccProp(val1, rand, val, op, prop, defaultMapper, unit);
  }

  private Object getOccProp(Object val, Random rand, long stableRand, OccProfileSim op, OccProfileSim$Prop opProp, Function<Object, Object> defaultValMapper, Unit unit)
  {
    // A null opProp skips the profile fallback, so a missing JSON value stays null before mapping.
    if ((val == null) && (opProp != null)) {
      Object val2 = null;
      if (opProp.isDistributed()) val2 = op.getDistVal(opProp, rand, stableRand);
      else val2 = op.getProperty(opProp);
      // The extra-output flag is a Boolean on the profile but is returned as an Integer, so true
      // becomes 1 and false becomes 0.
      if (opProp == OccProfileSim.PROP_PRINT_EXTRA_OUTPUT) val2 = Integer.valueOf(((Boolean)val2).booleanValue() ? 1 : 0);
      else if ((val2 instanceof OccProfileSim$Spacing)) {
        // A Spacing is not returned as is; a concrete spacing value is drawn from the profile
        // instead.
        val2 = op.getSpacingVal(rand, stableRand);
      }
      // A UnitDouble becomes a plain number, in the given unit when one is supplied and as its
      // unit-less value otherwise.
      if ((val2 instanceof UnitDouble)) val2 = unit != null ? ((UnitDouble)val2).getValue(unit) : ((UnitDouble)val2).getValueNoUnit();
      val = val2;
    }
    if (defaultValMapper != null) {
      Object value = defaultValMapper.apply(val);
      // If the mapper returns null, the unmapped value is kept rather than replaced with null.
      if (value != null) {
        val = value;
      }
    }
    return val;
  }
}

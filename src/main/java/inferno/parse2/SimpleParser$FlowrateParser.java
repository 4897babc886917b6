/*
 * Declares one operation that turns a JSON object into an occupant-source flowrate, resolving
 * functions through an integer-keyed lookup.
 */
package inferno.parse2;

import inferno.data2.value.IFunction1d;
import inferno.sim.occsource.IOccSourceFlowrate;

import java.util.function.IntFunction;

import org.json.simple.JSONObject;

interface SimpleParser$FlowrateParser
{
  public abstract IOccSourceFlowrate parse(JSONObject json, IntFunction<IFunction1d> functions)
    throws Exception;
}

/*
 * Immediate idle goal holding a target-point supplier that says where the occupant should look.
 * begin() creates an instance that queries the supplier again on each step. The goal round-trips
 * through JSON under the "target" key. Equality and hashing depend only on the supplier.
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;
import java.util.function.Function;

import org.json.simple.JSONObject;

public class LookAtGoal implements IIdleGoal, Serializable
{
	private static final long serialVersionUID = 1L;
	public final ITargetPtSupplier targetSupplier;
	
	public LookAtGoal (ITargetPtSupplier targetSupplier)
		{ this.targetSupplier = targetSupplier; }

	public JSONObject toJson ()
	{
		JSONObject obj = new JSONObject();
		obj.put("target", targetSupplier.toJson());
		return obj;
	}
	
	public static LookAtGoal fromJson (JSONObject obj, Function<String, Tag> tagResolver) throws IOException
	{
		JSONObject jTarget = (JSONObject) obj.get("target");
		// findType picks the supplier type from the JSON object itself, and that type's parser
		// then builds the supplier, resolving tags through tagResolver.
		ITargetPtSupplier tpSrc = ITargetPtSupplier.InputFileInfo.findType(jTarget).fromJson.get(jTarget, tagResolver);
		return new LookAtGoal(tpSrc);
	}
	
	@Override
	public int hashCode()
		{ return -1471091226 + targetSupplier.hashCode(); }
	
	@Override
	public boolean equals(Object o)
	{
		if (o == this) return true;
		if (!(o instanceof LookAtGoal)) return false;
		LookAtGoal goal = (LookAtGoal) o;
		return Objects.equals(targetSupplier, goal.targetSupplier);
	}

	@Override
	public boolean isImmediate()
		{ return true; }

	@Override
	public IIdleGoalInstance begin (KB kb, OccAgent agent)
		{ return new LookAtGoal$LookAtGoalInstance(this); }
}

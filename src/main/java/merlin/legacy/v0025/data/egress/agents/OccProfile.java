package merlin.legacy.v0025.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.data.egress.agents.ProfileProps;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * Legacy profile read from old streams and replaced on load by a
 * merlin.data.egress.agents.OccProfile.
 */
public class OccProfile implements Serializable
{
	static final long serialVersionUID = 1L;

	public static final ProfileProps.UnaryProp<String> PROP_NAME = newProp(
		"OccProfile.NAME", String.class, "", Intl.intl("Name"), "").attrToProp();
	public static final ProfileProps.UnaryProp<String> PROP_DESC = newProp(
		"OccProfile.DESC", String.class, "", Intl.intl("Description"), "").attrToProp();	

	/** Each egress agent has a maximum speed representing their natural preference
	 *  in ideal circumstances.  This is just a convenient handle off which the agent
	 *  density calculations can operate.  The realized speed of an agent is ultimately the
	 *  result of the density calculations, however this serves as the best starting value
	 *  for those calculations and when there is lots of room, in the ultimate value.*/
	public static final ProfileProps.DistProp<UnitDouble,ICurve> PROP_MAXVEL = 
		merlin.data.egress.agents.OccProfile.newCurveProp(ProfileProps.Group.NONE, "OccProfile.MAXVEL", 160705858904975L, 
			cc(1.19, SI.METER.divide(SI.SECOND)), Intl.intl("Speed"), "", true).attrToProp();

	/** the diameter of the agent in meters.  What counts as the "diameter" of an agent
	 *  is actually rather difficult to define.  For simulation purposes we use a long axis
	 *  that is parallel to the ground at all times.  For animation purposes, the axis must
	 *  be applied based on the agents physical orientation.  For our purposes for this
	 *  property, diameter refers to the simulation purposes and
	 *  this values represents half of the long ellipse axis.
	 *  This models the shoulders and there is no accounting for protruding
	 *  elbows on the outside of the shoulders.  To be consistent between simulation
	 *  and animation this was best and it gives users expecations consistent with
	 *  how it is implemented */	
	public static final ProfileProps.DistProp<UnitDouble,ICurve> PROP_DIAMETER = 
		merlin.data.egress.agents.OccProfile.newCurveProp(ProfileProps.Group.NONE, "OccProfile.DIAMETER", 70367L,
			cc(0.4558, SI.METER), Intl.intl("Shoulder Width"), "", true).attrMarkGeometric().attrToProp();

	/** a pseudo color for use when simulation visualization is needed without any animation
	 *  geometry.  Also just useful for organization way to quickly distinguish groups of agents.  */
	public static final ProfileProps.UnaryProp<Point3f> PROP_COLOR = newProp(
		"OccProfile.COLOR", Point3f.class, new Point3f(0.4f, 0.4f, 1.0f), Intl.intl("Color"), "")
		.attrMarkGeometric().attrToProp();
	
	/** Name of the .L5M occupant model.  It is the name of the
	 *  .L5M file within the database directory without its
	 *  file extension.  The contents of this string will be used as its ID within
	 *  the file system, so need to be care chosen */
	public static final ProfileProps.DistProp<String,IUrn<String>> PROP_OCCMODEL = merlin.data.egress.agents.OccProfile.newUrnProp(
		ProfileProps.Group.NONE, "OccProfile.OCCMODEL", 59846346733L, String.class,
			new Urn<>("BMan0001","BMan0002","BMan0003","BWom0001","BWom0002",
			    "CMan0001","CMan0002","CMan0003","CMan0012","CWom0001","CWom0018","CWom0019","CWom0001"),
		Intl.intl("3D Model"), "").attrMarkGeometric().attrToProp();
		
	/** Most occupants will aspire to be in motion that the second the evacuation starts, but
	 *  but some will likely be delayed for certain reasons such as awaiting assistance, or
	 *  perhaps they always carry around pillow and soak in the tub before going anywhere.
	 *  This defines what the initial delay is.  */
	//for now this "property" isn't true to our property architecture.  It just is what it is
	public static final ProfileProps.DistProp<UnitDouble,ICurve> PROP_INI_DELAY = merlin.data.egress.agents.OccProfile.newCurveProp(
		ProfileProps.Group.NONE, "OccProfile.DELAY", 275670542901161L, 
		cc(0.0, SI.SECOND), Intl.intl("Initial Delay"), "", true).attrMarkGeometric().attrToProp();
  
	/**
	 * All legacy unary props are built in Group NONE.
	 */
	private static <T> ProfileProps.UnaryPropBuilder<T> newProp(String name, Class<T> type, T def,
			String longName, String desc)
	{
		return (ProfileProps.buildUnaryProp(ProfileProps.Group.NONE, name, type, def, longName, desc));
	}

	/**
	 * Wraps one value and its unit as a constant curve, so cc(1.19, m/s) is always 1.19 m/s.
	 */
	private static final ConstantCurve cc(double x, Unit u)
	{
		return (new ConstantCurve(new UnitDouble(x, u)));
	}

	
	/**
	 * This list drives default filling in initAll and key lookup in findProp. A prop left out here
	 * gets no default on load and is reported as unknown.
	 */
	public static final List<ProfileProps.Prop<?, ?>> ALL_LEG_PROPS = Arrays.asList(
		PROP_NAME, PROP_DESC, PROP_COLOR, PROP_OCCMODEL, PROP_DIAMETER, PROP_MAXVEL,
		PROP_INI_DELAY);

	
	/**
	 * Maps each prop key to its stored value.
	 */
	private Map<Object,Object> d_data;
	

	@Override
	public boolean equals(Object o)
	{
		// Equality compares map contents only, so a Custom and a plain profile with the same data
		// are equal.
		return (o == this || o instanceof OccProfile && 
			d_data.equals(((OccProfile)o).d_data));
	}


	/**
	 * Fills in defaults right after reading, so streams that lack some props still carry every
	 * legacy key.
	 */
	private void readObject(ObjectInputStream s) throws IOException,
		ClassNotFoundException
	{
		s.defaultReadObject();
		
		initAll(d_data);
	}


	/**
	 * Adds only absent keys. A key already present keeps its value, even a null.
	 */
	private static void initAll(Map<Object,Object> data)
	{
		for (ProfileProps.Prop<?,?> p : ALL_LEG_PROPS)
		{
			if (!data.containsKey(p.key))
				data.put(p.key, p.defVal);	
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T get(ProfileProps.Prop<?,T> p)
	{
		// The default applies only when the key is absent. The unchecked cast fails later, at the
		// caller, if the stored type differs.
		return ((T)d_data.getOrDefault(p.key, p.defVal));
	}
	
	@SuppressWarnings("unchecked")
	private <T> void copyProp(merlin.data.egress.agents.OccProfile np, 
			ProfileProps.Prop<?,T> lp, ProfileProps.Prop<?,T> np2)
	{
		// The cast assumes np2 is a prop of the new OccProfile type, with the same value type T as
		// lp.
		np.setIfNotDefault((ProfileProps.Prop<merlin.data.egress.agents.OccProfile,T>)np2, this.<T>get(lp));
	}
	

	/**
	 * Deserialization hands back the new profile, not this object.
	 */
	@SuppressWarnings("unchecked")
	protected Object readResolve() throws ObjectStreamException
	{
		//are there any to which we cannot map the proper to our props to warn the user??
		d_data.keySet().stream().forEach(o -> findProp(o));
		
		merlin.data.egress.agents.OccProfile np = new merlin.data.egress.agents.OccProfile();
		copyProp(np, OccProfile.PROP_NAME, merlin.data.egress.agents.OccProfile.PROP_NAME);
		copyProp(np, OccProfile.PROP_DESC, merlin.data.egress.agents.OccProfile.PROP_DESC);
		copyProp(np, OccProfile.PROP_COLOR, merlin.data.egress.agents.OccProfile.PROP_COLOR);
		copyProp(np, OccProfile.PROP_DIAMETER, merlin.data.egress.agents.OccProfile.PROP_DIAMETER);

		copyProp(np, OccProfile.PROP_MAXVEL, merlin.data.egress.agents.OccProfile.PROP_MAXVEL);
		// The model goes through legacyConvertAvatars instead of copyProp because its value is
		// converted first.
		np.setIfNotDefault(merlin.data.egress.agents.OccProfile.PROP_OCCMODEL, 
			merlin.data.egress.agents.OccProfile.legacyConvertAvatars(get(PROP_OCCMODEL)));
		
		np.setIfNotDefault(PROP_INI_DELAY, get(PROP_INI_DELAY));
		
		// Both this class and OccProfile$Custom resolve to this same new type.
		return (np);
	}

	
	/**
	 * Linear search over ALL_LEG_PROPS. An unknown key is printed to stderr and gives null, and
	 * readResolve ignores the result.
	 */
	@SuppressWarnings("unchecked")
	private static <T> ProfileProps.Prop<?,T> findProp(Object keyVal)
	{
		for (ProfileProps.Prop<?,?> p : ALL_LEG_PROPS)
		{
			if (p.key.equals(keyVal))
				return ((ProfileProps.Prop<?,T>)p);
		}	
		
		System.err.println("Could not find legacy prop " + keyVal);
		return (null);
	}

}

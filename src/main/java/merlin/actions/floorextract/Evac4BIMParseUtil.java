/*
 * Turns text exported with model components into occupant profiles. parseProfiles first splits the
 * description into brace-delimited key=value groups through parseProfileProps. It then builds one
 * OccProfile for each group that has a name: a speedProfile entry becomes a distribution through
 * parseDist, a diameter becomes a constant, and a mobility flag becomes an assistance requirement
 * plus a wheelchair shape when the model has one. Each of the three methods wraps any failure in
 * an IllegalArgumentException, so callers see one exception type.
 */
package merlin.actions.floorextract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShape$AnimType;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

/**
 * Generic utility class. Container for various parsing functions for extracting
 * information from exported properties on model components.
 *
 */
public class Evac4BIMParseUtil {
    /**
     * Parses a distributed value specification.<br>
     * Extremely robust: if number format is recognized as per above, defaults to a constant distribution with given value.
     * Counts tokens; does not check value.<br>
     * Format:
     * <pre>
     * Uniform(lower,upper)
     * LogNormal(mu,sigma,lower,upper)
     * Normal(mean,stDev,lower,upper)
     * Constant(value)
     * </pre>
     * @param  val
     * @param  unit
     * @param  defaultConstant
     * @return                 distribution. Cannot be null.
     * @throws IllegalArgumentException
     */
    public static IDistributedVal<UnitDouble> parseDist(String val, Unit unit, double defaultConstant) throws IllegalArgumentException {
        try {
            try {
                // A plain number is the first case tried: for example "1.3" becomes a constant 1.3
                // in the given unit. Any RuntimeException from this parse is swallowed so the text
                // falls through to the named forms.
                double value = theUtil.parseDoubleRobust(val);
                return new ConstantCurve(new UnitDouble(value, unit));
            } catch (RuntimeException e) {}
            
            // Parentheses and commas are delimiters and are not returned, so "Uniform(0.8,1.6)"
            // yields the tokens Uniform, 0.8 and 1.6. An empty string makes nextToken throw, and
            // the outer catch turns that into an IllegalArgumentException.
            StringTokenizer tks = new StringTokenizer(val, "(),", false);
            switch (tks.nextToken()) {
                case "Constant":
                    // The constant form takes its value from defaultConstant, not from a token;
                    // parseProfiles passes the profile's speed entry here.
                    return new ConstantCurve(new UnitDouble(defaultConstant, unit));
                case "Uniform":
                    // countTokens counts only what remains after the name, so this needs at least
                    // the two bounds; any extra tokens are left unread.
                    if (tks.countTokens() >= 2) {
                        double lower = theUtil.parseDoubleRobust(tks.nextToken());
                        double upper = theUtil.parseDoubleRobust(tks.nextToken());
                        return new UniformCurve(new UnitDouble(lower, unit), new UnitDouble(upper, unit));
                    }
                    throw new IllegalArgumentException("Wrong number of arguments for Uniform distribution");
                case "Normal":
                    // Four arguments are required, read in the order mean, standard deviation,
                    // lower bound and upper bound.
                    if (tks.countTokens() >= 4) {
                        double mean = theUtil.parseDoubleRobust(tks.nextToken());
                        double sdev = theUtil.parseDoubleRobust(tks.nextToken());
                        double lower = theUtil.parseDoubleRobust(tks.nextToken());
                        double  upper = theUtil.parseDoubleRobust(tks.nextToken());
                        return new StdNormCurve(new UnitDouble(mean, unit), new UnitDouble(sdev, unit), new UnitDouble(lower, unit), new UnitDouble(upper, unit));
                    }
                    throw new IllegalArgumentException("Wrong number of arguments for Normal distribution");
                case "LogNormal":
                    // Same four-argument layout as Normal, read as mu, sigma, lower bound and
                    // upper bound.
                    if (tks.countTokens() >= 4) {
                        double mu = theUtil.parseDoubleRobust(tks.nextToken());
                        double sigma = theUtil.parseDoubleRobust(tks.nextToken());
                        double lower = theUtil.parseDoubleRobust(tks.nextToken());
                        double  upper = theUtil.parseDoubleRobust(tks.nextToken());
                        return new LogNormCurve(new UnitDouble(mu, unit), new UnitDouble(sigma, unit), new UnitDouble(lower, unit), new UnitDouble(upper, unit));
                    }
                    throw new IllegalArgumentException("Wrong number of arguments for LogNormal distribution");
                default:
                    throw new IllegalArgumentException("Invalid distribution specified");
            }
        } catch (Throwable t) {
            // Every failure, including the IllegalArgumentExceptions thrown above, is rewrapped
            // with its message kept, so callers need only catch IllegalArgumentException.
            throw new IllegalArgumentException(t.getMessage(), t);
        }
    }
    
    /**
     * Parses profile property string into a set of properties maps.
     * @param  description
     * @return
     * @throws IllegalArgumentException
     */
    private static Collection<Map<String, String>> parseProfileProps(String description) throws IllegalArgumentException {
        try {
            // Delimiters are returned as tokens, so "{name=Adult;speed=1.2}" arrives as {, name,
            // =, Adult, ;, speed, =, 1.2, } and the switch below walks them one at a time.
            StringTokenizer tks = new StringTokenizer(description, "{}=;", true);
            Collection<Map<String, String>> profiles = new ArrayList<>();
            // Holds the group being filled. Null means no { is open, and a key or } seen in that
            // state is rejected.
            Map<String, String> curProfile = null;

            while (tks.hasMoreTokens()) {
                String token = tks.nextToken();
                switch (token) {
                    case "{":
                        // A second { before a } starts a fresh map, and the unfinished one is
                        // dropped.
                        curProfile = new HashMap<>();
                        break;
                    case "}":
                        if (curProfile == null) throw new IllegalArgumentException("Profile description must begin with {");
                        profiles.add(curProfile);
                        curProfile = null;
                        break;
                    case ";":
                        // ignore duplicate ;
                        break;
                    default:
                        // Any other token is taken as a key and consumes the next two tokens: the
                        // = and the value. If fewer than two tokens remain, the key is dropped. If
                        // the next token is not =, that token is consumed and the key is
                        // discarded.
                        if (curProfile == null) throw new IllegalArgumentException("Profile description must begin with {");
                        String key = token.trim();
                        if (tks.countTokens() >= 2) {
                            if (tks.nextToken().equals("=")) {
                                String value = tks.nextToken();
                                // In "speed=}" the brace ends the group at once, and speed is not
                                // stored.
                                if (value.equals("}")) {
                                    profiles.add(curProfile);
                                    curProfile = null;
                                } else if (!value.equals(";"))
                                    curProfile.put(key, value.trim());// don't store an empty value
                            }
                        }
                        break;
                }
            }
            // A group still open when the text ends has no closing } and is not returned.
            return profiles;
        } catch (Throwable t) {
            throw new IllegalArgumentException(t.getMessage(), t);
        }
    }
    
    /**
     * Parses the occupant profiles in the given description.
     * @param description
     * @param data
     * @return
     * @throws IllegalArgumentException
     */
    public static Collection<OccProfile> parseProfiles(String description, MerlinData data) {
        try {
            // Looks up the wheelchair shape once for all profiles. It must carry the wheelchair
            // animation tags and the localized default wheelchair name, and the first match wins.
            // An empty result only means that mobility-impaired profiles get no vehicle shape.
            Optional<VehicleShape> wheelchairShape = data.vehicleShapes.flatten(VehicleShape.class).stream()
                .filter((s) -> s.getProperty(VehicleShape.PROP_ANIM_TAGS).equals(VehicleShape$AnimType.WHEELCHAIR.tags))
                .filter((s) -> s.getName().equals(Intl.intl("Default Wheelchair")))
                .findFirst();
            
            Collection<Map<String, String>> profilePropSets = parseProfileProps(description);
            Collection<OccProfile> result = new ArrayList<>();
            
            for (Map<String, String> props : profilePropSets) {
                String name = props.get("name");
                if (name == null) continue; // (name == null) => artefact of the parsing process; not really a profile
                OccProfile profile = new OccProfile();
                profile.setName(name);
                if (props.containsKey("speedProfile")) {
                    // The speed entry, or 0 when it is absent, is used only if speedProfile has
                    // the Constant form; a plain number in speedProfile takes precedence.
                    double speed = theUtil.parseDoubleRobust(props.getOrDefault("speed", "0"));
                    profile.setProperty(OccProfile.PROP_MAXVEL, Evac4BIMParseUtil.parseDist(props.get("speedProfile"), SIUS.unit(5), speed));
                }
                if (props.containsKey("diameter")) {
                    // Diameter is stored as a fixed value in SIUS.unit(6). A non-numeric entry
                    // throws and aborts the whole parse.
                    profile.setProperty(OccProfile.PROP_DIAMETER, new ConstantCurve(new UnitDouble(theUtil.parseDoubleRobust(props.get("diameter")), SIUS.unit(6))));
                }
                if (props.containsKey("isMobilityImpaired")) {
                    // Boolean.parseBoolean yields true only for "true" in any letter case, so
                    // other text such as "yes" or "1" leaves the profile without assistance.
                    boolean m = Boolean.parseBoolean(props.get("isMobilityImpaired"));
                    if (m) {
                        profile.setProperty(OccProfile.PROP_REQUIRES_ASSISTANCE, new Urn(true)); 
                        wheelchairShape.ifPresent((s) -> profile.setProperty(OccProfile.PROP_VEHICLE_SHAPE, s));
                    }
                }
                result.add(profile);
            }
            return result;
        } catch (Throwable t) {
            // One malformed profile makes the whole call fail; no partial list is returned.
            throw new IllegalArgumentException(t.getMessage(), t);
        }
    }
}

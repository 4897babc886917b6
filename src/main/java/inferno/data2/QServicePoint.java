/*
 * Models one service position in a queue. The parent queue assigns an occupant, and each update
 * call first waits for that occupant to come within the parent's end-point radius of the location.
 * It then draws a service time and counts simulated seconds until that time is passed. At that
 * point it asks the parent to discharge the occupant, and resets its own state only if the parent
 * accepts, so a refused discharge is retried on every later update.
 */
package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;

public class QServicePoint implements Serializable {
    /** For serialization */
    static final long serialVersionUID = 1;

    private final String d_name;
    private QBaseQueue d_parent;
    private final IDistributedVal<UnitDouble> d_waitTimeDist;
    private final TriPoint d_location;
    private OccAgent d_curOcc;
    /**
     * Set back to true by an accepted discharge; otherwise changed only through setReady.
     */
    private boolean d_ready = true;
    private boolean d_serviceWaiting = false;
    private double d_currentOccRequiredTime = 4;
    private double d_currentOccServiceTimer = 0;

    public QServicePoint(String name, TriPoint location, IDistributedVal<UnitDouble> waitTimeDist){
        d_name = name;
        d_location = location;
        d_waitTimeDist = waitTimeDist;
    }
    public String getName() {
        return d_name;
    }
    protected void setParent(QBaseQueue parent) {
        d_parent = parent;
    }

    public boolean isReady() {
        return d_ready;
    }
    protected void setReady(boolean ready) {
        d_ready = ready;
    }

    public OccAgent getServicingOcc() {
        return d_curOcc;
    }
    protected void setServicingOcc(OccAgent servicingOcc) {
        d_curOcc = servicingOcc;
    }
    /**
     * Returns the curve's mean in seconds, the sum of value times weight for an urn, and 1 for any
     * other distribution; for example an urn of 2 s and 6 s, each weighted 0.5, gives 1 + 3 = 4.
     */
    public double getAvgWaitTime() {
        double result = 1;
        if (d_waitTimeDist instanceof ICurve)
            result = ((ICurve) d_waitTimeDist).getAvg().getValue(SI.SECOND);
        else if (d_waitTimeDist instanceof IUrn) {
            double sum = 0;
            Map<UnitDouble, Double> weights = ((IUrn) d_waitTimeDist).getWeights();
            for (UnitDouble ud : weights.keySet())
                sum += ud.getValue(SI.SECOND) * weights.get(ud);
            result = sum;
        }
        return result;
    }
    private void dischargeOccupant(){
        boolean accepted = d_parent.tryDischargeOccupant(d_curOcc);
        if(accepted){
            d_currentOccServiceTimer = 0;
            d_serviceWaiting = false;
            d_ready = true;
            d_curOcc = null;
        }
    }
    public void arriveOccupant(KB kb, Occupant o){
        d_serviceWaiting = true;

        Random occRand = kb.getTimeBasedRandom(o, 547786162991L);
        // Only the required time is set here; the service timer is not reset, because an accepted
        // discharge already set it to 0.
        d_currentOccRequiredTime = d_waitTimeDist.getValue(occRand).getValue(SI.SECOND);
    }
    public TriPoint getLocation() {
        return d_location;
    }
    public void update(KB kb, double dt) {
        if (getIsOccupantWaiting()) {
            // The check runs before dt is added and is strict, so with a required 4 s and dt of 1
            // the timer goes to 5 and the following update discharges.
            if (isOccupantFinished())
                dischargeOccupant();
            else
                d_currentOccServiceTimer += dt;
        }
        else if (d_curOcc != null) {
            double dist = d_curOcc.getLoc().p.distance(d_location.p);
            double r = d_parent.getEndPointRadius(d_curOcc);
            // Inclusive test: an occupant exactly at the radius counts as arrived.
            if (dist <= r)
                arriveOccupant(kb, d_curOcc.getOcc());
        }
    }
    public IDistributedVal<?> getServiceTimeDistribution() {
        return d_waitTimeDist;
    }
    protected IDistributedVal<UnitDouble> getWaitTimeDist() {
        return d_waitTimeDist;
    }
    public boolean getIsOccupantWaiting() {
        return d_serviceWaiting;
    }
    private boolean isOccupantFinished() {
        return d_currentOccServiceTimer > d_currentOccRequiredTime;
    }
}

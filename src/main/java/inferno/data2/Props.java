/*
 * Keeps debug values for each occupant in that occupant's dbgProps map, keyed by string. Props
 * reads and writes the map while holding a lock on the occupant, and getProps hands out an
 * OccDbgProps view that binds one IProps and one occupant. The view turns each typed property into
 * its key string and passes the call on to the bound IProps.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IPropertySet;

public class Props implements IProps {
  private final static long serialVersionUID = 1L;
  
  @Override
  public boolean isNull() { return false; }

  @Override
  public IOccDbgProps getProps(Occupant occ) { return new OccDbgProps(this,occ); }
  
  @Override
  public void setDbg(Occupant occ, String key, Serializable value) {
    // Every access to dbgProps in this class locks on the same occupant, so reads and writes from
    // different threads do not interleave.
    synchronized(occ) {
      occ.dbgProps.put(key, value);
    }
  }
  
  @Override
  public void setDbgFunc(Occupant occ, String key, Supplier<Serializable> fn) {
    // The supplier is called once, right away, and its result is stored.
    setDbg(occ, key, fn.get());
  }
  
  @Override
  public boolean isDbgDefined(Occupant occ, String key) {
    synchronized(occ) {
      return occ.dbgProps.containsKey(key);
    }
  }
  // Vector and point values are returned as copies
  @Override public Vector3d getDbgV3D(Occupant occ, String key) { synchronized(occ) { Vector3d v = (Vector3d)occ.dbgProps.get(key); return (v==null) ? null : new Vector3d(v); } }
  @Override public Point3d getDbgP3D(Occupant occ, String key) { synchronized(occ) { Point3d ret = (Point3d)occ.dbgProps.get(key); return (ret==null) ? null : new Point3d(ret); } }
  /**
   * The key must be defined: a missing value is null, and unboxing it throws NullPointerException.
   */
  @Override public double getDbgDouble(Occupant occ, String key) { synchronized(occ) { return (Double)occ.dbgProps.get(key); } }
  @Override public Integer getDbgInt(Occupant occ, String key) { synchronized(occ) { return (Integer)occ.dbgProps.get(key); } }
  /**
   * For example, an absent key with def 5 returns 5.
   */
  @Override public int getDbgInt(Occupant occ, String key, int def) { synchronized(occ) { Integer r = getDbgInt(occ,key); return (r==null) ? def : r; } }
  @Override public Boolean getDbgBool(Occupant occ, String key) { synchronized(occ) { return (Boolean)occ.dbgProps.get(key); } }
  @Override public Serializable getDbgObj(Occupant occ, String key) { synchronized(occ) { return occ.dbgProps.get(key); } }
  @Override public void resetDbg(Occupant occ) { synchronized(occ) { occ.dbgProps.clear(); } }

  public static class OccDbgProps implements IOccDbgProps {
    public final IProps props;
    public final Occupant occ;
    public OccDbgProps(IProps props, Occupant occ) { this.props=props; this.occ=occ; }
    
    @Override public boolean isNull() { return props.isNull(); }
    /**
     * A value that is not Serializable fails this cast with ClassCastException.
     */
    @Override public <T>     void set(IPropertySet.Prop<T> prop, T value) { props.setDbg(occ, prop.key.toString(), (Serializable)value); }
    /**
     * The lambda adapts Supplier<T> to the Supplier<Serializable> that setDbgFunc expects.
     */
    @Override public <T extends Serializable> void setFromFunc(IPropertySet.Prop<T> prop, Supplier<T> value) { props.setDbgFunc(occ, prop.key.toString(), () -> value.get()); }
    @Override public <T> boolean isDefined(IPropertySet.Prop<T> prop) { return props.isDbgDefined(occ, prop.key.toString()); }
                                  
    /**
     * Removes the key from the occupant's map; other IProps implementations store null under the key.
     */
    @Override public <T> void remove(IPropertySet.Prop<T> prop) {
      if (props instanceof Props) { synchronized(occ) { occ.dbgProps.remove(prop.key.toString()); } }
      else props.setDbg(occ, prop.key.toString(), null);
    }

    /**
     * The cast is unchecked, so a stored value of another type only fails where the caller uses it
     * as T.
     */
    @SuppressWarnings("unchecked")
    @Override public <T>     T    get(IPropertySet.Prop<T> prop) { return (T)(props.getDbgObj(occ, prop.key.toString())); }
  }
}

/*
 * Represents a door or room-edge connector as open, closed, or open in one direction given by a
 * vector, and converts that state to and from EgressDoorDir. The static helpers map a whole
 * time-varying value, either a constant or a discrete variant, between the two forms value by
 * value. Each entry keeps its time unchanged.
 */
package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Function;

import javax.vecmath.Vector2d;

import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

import thunderheadeng.util.theUtil;

/** used to specify door or roomEdge is in a state of {open, closed or open in a direction}.
*   null is defined illegal
*/
public class EgressConnectorState implements Serializable
{
   static final long serialVersionUID = 1L;

   public static final EgressConnectorState CONNECTOR_OPEN   = new EgressConnectorState(true,false,null);
   public static final EgressConnectorState CONNECTOR_CLOSED = new EgressConnectorState(false,true,null);

   public final boolean open;
   public final boolean closed;
   public final Vector2d openDir;

   public EgressConnectorState(boolean open_, boolean closed_, Vector2d openDir_)
   {
      open=open_;
      closed=closed_;
      openDir=openDir_;
      // Only two shapes are legal: a direction with both flags false, or no direction with exactly
      // one flag true. For example, (true, true, null) fails when assertions are enabled.
      assert (openDir_!=null) ? !open_ && !closed_ : open_^closed_;
   }

   public EgressDoorDir toDoorDir()
   {
      if (open)
         return EgressDoorDir.ALL;
      if (closed)
         return EgressDoorDir.NONE;

      assert (openDir!=null);
      // Only the directional case reaches this point; EgressDoorDir.toDir maps the vector to a
      // direction.
      return EgressDoorDir.toDir(openDir);
   }

   public static IVariant<EgressDoorDir> getDoorDirStateVariant(IVariant<EgressConnectorState> state)
   {
      // A constant variant converts its single value. A discrete variant converts its initial
      // value and each entry. Any other variant kind trips the assertion, or returns null when
      // assertions are off.
      if (state instanceof ConstVariant)
         return new ConstVariant(((EgressConnectorState)((ConstVariant)state).value).toDoorDir());
      else if (state instanceof DiscreteVariant)
      {
         DiscreteVariant dvar=(DiscreteVariant)state;
         EgressDoorDir defDoorDir = ((EgressConnectorState)dvar.initVal).toDoorDir();
         DiscreteVariant.Entry [] entries=new DiscreteVariant.Entry[dvar.entries.length];

         for (int n=0;n<dvar.entries.length;++n)
            entries[n]=new DiscreteVariant.Entry<EgressDoorDir>(dvar.entries[n].t
                  , ((EgressConnectorState)dvar.entries[n].val).toDoorDir());

         return VariantUtil.newVariant(defDoorDir,entries);
      }
      assert(false); return null;
   }

   /** getConnectorDir gives the connector vector for a door direction */
   public static IVariant<EgressConnectorState> getConnectorStateVariant(IVariant<EgressDoorDir> state, Function<EgressDoorDir,Vector2d> getConnectorDir)
   {
      Function<EgressDoorDir, EgressConnectorState> cr2=ddr->
      {
         switch(ddr)
         {
            case ALL:   return CONNECTOR_OPEN;
            case NONE:  return CONNECTOR_CLOSED;
            // Any direction other than ALL or NONE becomes a directional state, with its vector
            // supplied by the caller's getConnectorDir.
            default:    return new EgressConnectorState(false,false,getConnectorDir.apply(ddr));
         }
      };
      if (state instanceof ConstVariant)
      {
         return new ConstVariant(cr2.apply(((EgressDoorDir)((ConstVariant)state).value)));
      }
      else if (state instanceof DiscreteVariant)
      {
         DiscreteVariant dvar=(DiscreteVariant)state;
         EgressConnectorState defConnState = cr2.apply(((EgressDoorDir) dvar.initVal));
         DiscreteVariant.Entry [] entries=new DiscreteVariant.Entry[dvar.entries.length];

         for (int n=0;n<dvar.entries.length;++n)
            entries[n]=new DiscreteVariant.Entry<EgressConnectorState>(dvar.entries[n].t
                                 , cr2.apply(((EgressDoorDir) dvar.entries[n].val)));

         return VariantUtil.newVariant(defConnState,entries);
      }
      assert(false); return null;
   }

   @Override public int hashCode() { return 31*(31*(31*7 + theUtil.hashCode(closed))+ theUtil.hashCode(open)) + theUtil.hashCode(openDir); }

   @Override public boolean equals(Object oth)
   {
      if (oth==this)
         return true;
      if (!(oth instanceof EgressConnectorState))
         return false;

      EgressConnectorState that=(EgressConnectorState)oth;
      // openDir is compared by value through Objects.equals, so two directional states with equal
      // vectors count as equal.
      return that.closed==closed && that.open==open && Objects.equals(that.openDir,openDir);
   }
}

/*
 * Lets scripts find geometry nodes and density regions by name, open or close nodes, and set a
 * node's door direction, all against the KB given at construction. Name lookups go through
 * ScriptingUtil with s_getNames, which supplies the names each kind of object can be matched by.
 * Door directions are parsed from short text forms into a 2D vector before being turned into a
 * DoorDir, and any change marks the KB mesh dirty.
 */
package inferno.sim.scripting;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.MeasurementRegion;
import inferno.elevator.ITimeEstimate;
import inferno.sim.KB;

import java.io.Serializable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import inferno.elevator.ITimeEstimate$Offset;

public class GeomApi
{
   public final ApiV1 v1;

   KB d_kb;
   
   public GeomApi(KB kb)
   {
      d_kb = kb;
      v1 = new ApiV1(this);
   }
   

   /**
    * An ANode matches on either its name or its annotated name, and a MeasurementRegion on its
    * name; any other type throws, so only node and region collections can be searched with this.
    */
   static final Function<Serializable, Stream<String>> s_getNames = (x) -> {
      if(x instanceof ANode)
      {
         var anode = (ANode)x;
         return Stream.of(anode.name, anode.annotatedName);
      }
      else if(x instanceof MeasurementRegion)
      {
         var region = (MeasurementRegion)x;
         return Stream.of(region.name);
      }
      else
      {
         throw new IllegalArgumentException(x.getClass().getName());
      }};
   
   public static class ApiV1
   {
      final GeomApi api;
      
      public ApiV1(GeomApi geomApi)
      {
         api = geomApi;
      }

      public Serializable find(String name)
      {
         // Searches all nodes before the density regions and returns the first exact match, or
         // null.
         return ScriptingUtil.findMultiName(name, s_getNames, api.d_kb.getNodes(), api.d_kb.getDensityRegions());
      }

      public List<Serializable> findAll(String name)
      {
         // The name is a regular expression that must match one of an object's names in full.
         return ScriptingUtil.findAllMultiName(name, s_getNames, api.d_kb.getNodes(), api.d_kb.getDensityRegions());
      }
   
      public void open(ANode node)
      {
         // Passing null to setClosed opens the node.
         node.setClosed(null);
       }

       public void close(ANode node)
       {
          // Closes the node with an offset estimate of 60.0.
          node.setClosed(new ITimeEstimate$Offset(60.0));
       }
      
       private Vector2d parseDir(String dir)
       {
          Runnable throwFireflowException = ()-> {throw new IllegalArgumentException("Door direction must be empty, {+|-}{x|y}, or two values indicating the 2d flow direction, separated by a space.");};
          Vector2d retval = null;
          // Accepted forms: "-x" gives (-1, 0), "+y" or "y" gives (0, 1), and "0.5 3" gives (0.5,
          // 3); a null or empty string gives null, meaning no direction.
          if(dir==null || dir.isEmpty())
             return null;
          double factor = 1.0;
          int c = 0;
          if(dir.charAt(0)=='-')
          {
             factor=-1.0;
             ++c;
          }
          if(dir.charAt(0)=='+')
             ++c;
          // c skips one leading sign, so the character checked is the first one after the sign.
          char typeOfDir = Character.toLowerCase(dir.charAt(c));
          switch(typeOfDir)
          {
             case 'x':
                retval = new Vector2d(factor*1.,0);
                break;
             case 'y':
                retval = new Vector2d(0,factor*1.);
                break;
             default:
                String sub = dir.substring(c);
                StringTokenizer tokens = new StringTokenizer(sub, " ");
                // Fewer than two tokens throws IllegalArgumentException; tokens after the second
                // are ignored.
                if(tokens.countTokens()<2)
                   throwFireflowException.run();
                // The leading sign applies only to x: "-0.5 3" gives (-0.5, 3).
                double x = factor*Double.parseDouble(tokens.nextToken());
                double y = Double.parseDouble(tokens.nextToken());
                retval = new Vector2d(x,y);
          }
          return retval;
       }
       
       public void setDoorDir(ANode node,
                              String dir)
       {
          Vector2d fflowDir2d = parseDir(dir);
          // The 2D direction becomes a 3D vector with z = 0 before DoorDir.get is called.
          var df = fflowDir2d!=null ? DoorDir.get(node, new Vector3d(fflowDir2d.x, fflowDir2d.y, 0)) : null;
          // Exit doors always end up with no door direction, whatever the argument.
          if(node.isExitDoor())
             df = null;
          // Compared by reference; when nothing changes the mesh is not marked dirty.
          if(df==node.getSetDoorDir())
             return;
          node.setDoorDir(df);
          api.d_kb.markMeshDirty();
       }
   }
}

/*
 * Exposes agent lookups to scripts through a versioned v1 object that reads agents from the KB
 * given at construction. Scripts can find agents by exact name or by regular expression, or
 * collect the agents inside a measurement region.
 */
package inferno.sim.scripting;

import inferno.data2.MeasurementRegion;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import thunderheadeng.geometry.search.ITest;

public class AgentsApi
{
   public final ApiV1 v1;

   KB d_kb;
   
   public AgentsApi(KB kb)
   {
      d_kb = kb;
      v1 = new ApiV1(this);
   }
   
   public static class ApiV1
   {
      final AgentsApi api;
      
      public ApiV1(AgentsApi agentsApi)
      {
         api = agentsApi;
      }

      /**
       * @deprecated use getAllAgentsEver()
       */
      @Deprecated
      public List<OccAgent> getAllAgents()
      {
         // Returns a new list built from the collection, whereas getAllAgentsEver returns the KB's
         // collection itself.
         return new ArrayList<OccAgent>(api.d_kb.getAllAgentsEver());
      }

      public Collection<OccAgent> getAllAgentsEver()
      {
         return api.d_kb.getAllAgentsEver();
      }

      public OccAgent find(String name)
      {
         // Gives the first agent whose name equals the argument exactly, or null if none does.
         return (OccAgent)ScriptingUtil.find(name, (x) -> {return ((OccAgent)x).getName();}, api.d_kb.getAllAgentsEver());
      }
      
      public List<OccAgent> findAll(String name)
      {
         // The name is a regular expression that must match an agent's whole name.
         return (List<OccAgent>)ScriptingUtil.findAll(name, (x) -> {return ((OccAgent)x).getName();}, api.d_kb.getAllAgentsEver());
      }
      
      // Return all occ agents in region
      public List<OccAgent> findAll(MeasurementRegion region)
      {
         ArrayList<OccAgent> a = new ArrayList();
         // The callback ignores isNear and checks containment itself, so only agents whose
         // position lies inside region.area are added.
         api.d_kb.findOccs((ITest)region.area, true, 
            (occ, isNear) -> {
               var occAgent = (OccAgent)occ;
               if(region.area.contains(occAgent.getPos()))
                  a.add(occAgent);
            });
         return a;
      }
   }
}

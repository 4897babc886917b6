/*
 * Runs user JavaScript in a GraalVM polyglot context and exposes the simulation's script APIs to
 * it as one global object. The constructor builds the context and binds an Api bundle named "api";
 * init evaluates the script, and invokeCallbacks turns event names into calls on the
 * simulation-control API. createNullHandler gives a handler whose init and invokeCallbacks do
 * nothing and that never builds a context.
 */
package inferno.sim.scripting;

import inferno.sim.Engine;
import inferno.sim.KB;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.io.IOAccess;

import thunderheadeng.util.Predicates;

public class ScriptHandler
{
   private static final String LANG_ID = "js";

   private Context d_jsContext;
   private Api d_api;
   private Engine d_pthEngine;

   public ScriptHandler(Engine pthEngine, KB kb)
   {
      d_pthEngine = pthEngine;
      // Set before the context is built, since the builder reads system properties when it creates
      // the engine.
      System.setProperty("polyglotimpl.DisableClassPathIsolation", "true");
      // The context may use all host objects, look up any host class and do file IO.
      d_jsContext = Context.newBuilder(LANG_ID)
            .allowHostAccess(HostAccess.ALL)
            .allowHostClassLookup(Predicates.alwaysTrue())
            .allowIO(IOAccess.ALL)
            .build();
      d_api = new Api(kb);
      Value bindings = d_jsContext.getBindings(LANG_ID);
      // Scripts reach every API through the global "api", for example api.geometry.v1.find(name).
      bindings.putMember("api", d_api);
   }

   /**
    * For subclasses that don't want to use real scripting
    */
   ScriptHandler() {}

   public static ScriptHandler createNullHandler()
   {
      // Uses the no-argument constructor, so no context exists and both overridden methods must
      // not touch it.
      return new ScriptHandler()
      {
         @Override
         public void init(String script) { }

         @Override
         public void invokeCallbacks(String event) { }
      };
   }
   
   public void init(String script)
   {
      d_jsContext.eval(LANG_ID, script);
   }
   
   public void invokeCallbacks(String event)
   {
      // Just a switch executor
      if("onUpdate".equals(event)) {
         d_api.simctl.invokeCallbacksOnUpdate();
      } else if("onExit".equals(event)) {
         d_api.simctl.invokeCallbacksOnExit();
      }
   }

   // 'apis' : Java API objects members of the global scope
   public static class Api
   {
      public final GeomApi geometry;
      public final SimulationControlApi simctl;
      public final AgentsApi agents;
      public final IoApi io;
      
      public Api(KB kb)
      {
         geometry = new GeomApi(kb);
         simctl = new SimulationControlApi(kb);
         agents = new AgentsApi(kb);
         io = new IoApi(kb);
      }
   }
}

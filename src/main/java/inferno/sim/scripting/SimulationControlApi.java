package inferno.sim.scripting;

import inferno.sim.KB;

import java.util.ArrayList;
import java.util.List;

public class SimulationControlApi
{
    private KB d_kb;
    List<OnUpdateFunc> d_onUpdateCallbacks;
    List<OnExitFunc> d_onExitCallbacks;

    public SimulationControlApi(KB kb)
    {
        d_kb = kb;
        d_onUpdateCallbacks = new ArrayList<>();
        d_onExitCallbacks = new ArrayList<>();
        v1 = new ApiV1(this);
    }

    public final ApiV1 v1;

    public void invokeCallbacksOnExit()
    {
        // Callbacks run in registration order. A RuntimeException is printed and the loop goes on,
        // so one failing callback never stops the rest; Errors still propagate.
        for(OnExitFunc fn : d_onExitCallbacks){
            try{
                fn.onExit();
            }catch(RuntimeException e){
                e.printStackTrace();
            }
        }
    }

    public void invokeCallbacksOnUpdate()
    {
        for(OnUpdateFunc fn : d_onUpdateCallbacks){
            try{
                // Sim time is read again for each callback rather than once per pass.
                fn.onUpdate(d_kb.getCurrentSimTime());
            }catch(RuntimeException e){
                e.printStackTrace();
            }
        }
    }

    public static class ApiV1
    {
        final SimulationControlApi owner;

        public ApiV1(SimulationControlApi owner)
        {
            this.owner = owner;
        }

        public void onUpdate(OnUpdateFunc fn)
        {
            // No null or duplicate check: a function added twice runs twice, and a null entry
            // throws inside the loop, where it is caught and printed.
            owner.d_onUpdateCallbacks.add(fn);
        }

        public void onExit(OnExitFunc fn)
        {
            owner.d_onExitCallbacks.add(fn);
        }
    }

    /**
     * A function to call when the simulator starts shutting down.
     */
    @FunctionalInterface
    public interface OnExitFunc
    {
        void onExit();
    }

    /**
     * A function to call when the simulator state is updated.
     */
    @FunctionalInterface
    public interface OnUpdateFunc
    {
        /**
         * Called when the simulator has been updated.
         * 
         * @param currentSimTime The current simulator time, as returned by
         * KB.getCurrentSimTime().
         */
        void onUpdate(double currentSimTime);
    }

}

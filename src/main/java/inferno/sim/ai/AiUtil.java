/*
 * Static helpers that read goal data from any agent. They delegate to the agent's AI core when
 * that core implements IGoalAiCore, and otherwise build defaults around the agent's current or
 * initial location. newCore picks the core type by whether the occupant's behavior is empty.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.PointGoal;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Optional;
import inferno.data2.ai.PointGoal$Instance;

public class AiUtil {
    // pulls goal data from the agent's aiCore, falling back to defaults when it is not an IGoalAiCore
    public static IGoalInstance getCurrentGoalInstance(OccAgent agent) {
        // orElse evaluates its argument first, so a default point goal is begun on every call,
        // even when a goal core supplies the answer; the two methods below likewise always build
        // their fallbacks.
        return getGoalCore(agent).map(c -> c.getCurrentGoalInstance(agent)).orElse(getDefaultCurrGoal(agent));
    }

    public static ISeekArea getCurrentSeekArea(KB kb, OccAgent agent) {
        return getGoalCore(agent).map(c -> c.getCurrentSeekArea(kb, agent)).orElse(IGoalInstance.getCurrentAreaAsPoint(kb, agent));
    }

    public static ISeekArea getPreviousSeekArea(KB kb, OccAgent agent) {
        return getGoalCore(agent).map(c -> c.getPreviousSeekArea(kb, agent)).orElse(getInitSeekArea(agent));
    }

    public static Optional<IGoalAiCore> getGoalCore(OccAgent agent) {
        final IAiCore aiCore = agent.getAiCore();
        return aiCore instanceof IGoalAiCore ? Optional.of((IGoalAiCore) aiCore) : Optional.empty();
    }

    public static PointGoal$Instance getDefaultCurrGoal(OccAgent agent) {
        return new PointGoal(agent.getLoc(), 0.5).begin(null, agent);
    }

    public static PointSeekArea getInitSeekArea(OccAgent agent) {
        return new PointSeekArea(agent.getOcc().initLoc, 0.5, 0);
    }

    public static IAiCore newCore(OccAgent agent) {
        // This is also how a finished ReqAssistedByAiCore is replaced, through EngineOp$SetAi.
        return agent.getOcc().behavior.isEmpty() ? new EmptyAiCore() : new DefaultAiCore();
    }

}

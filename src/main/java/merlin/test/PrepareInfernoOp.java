/*
 * Prepares the simulation engine for the active scenario of the loaded model, so that
 * BatchFileTest can submit it.
 */
package merlin.test;

import java.util.List;
import java.util.logging.Level;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.RunInferno;
import merlin.actions.RunInferno.InfernoData;
import merlin.data.MerlinData;

import thunderheadeng.util.CancelledException;

class PrepareInfernoOp extends AMerlinOp
{
  /**
   * Stays null when preparation is cancelled, and BatchFileTest then skips the file.
   */
  public InfernoData d_inferno = null;

  @Override
  public void run(final MerlinApp app, final MerlinData data)
  {
    try {
      // Only the first prepared item for the single active scenario is kept.
      d_inferno = RunInferno.prepareEngines(app, data, List.of(data.scenarios.getActive()), null, false).iterator()
          .next();
    } catch (final CancelledException e) {
      BatchFileTest.LOGGER.log(Level.WARNING, "Failed to prepare engine for Batch File Test");
    }
  }// run
}// PrepareInfernoOp

/*
 * Opens one model file as a Merlin operation and records whether the open succeeded.
 */
package merlin.test;

import java.io.File;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Open;
import merlin.data.MerlinData;

class OpenFileOp extends AMerlinOp
{
  /**
   * Starts as true and is read by BatchFileTest once runOnUI returns.
   */
  boolean       d_result = true;
  private final File d_pfFile;

  public OpenFileOp(final File file)
  {
    d_pfFile = file;
  }// OpenFileOp

  /**
   * @see merlin.actions.AMerlinOp#run(merlin.MerlinApp, merlin.data.MerlinData)
   */
  @SuppressWarnings("synthetic-access")
  @Override
  public void run(final MerlinApp app, final MerlinData data)
  {
    d_result = Open.open(app, data, d_pfFile.getAbsolutePath());
  }// run
}// OpenFileOp

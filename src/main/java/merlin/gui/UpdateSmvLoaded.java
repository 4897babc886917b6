/*
 * Turns the sections parsed from an SMV file into status messages on the FDS output linkage
 * editor. run first requires XYZ data in the sections, and then requires both the XYZ and PL3D
 * sections to pass SmvParseUtil's validity test against the directory. It then gathers the time
 * steps and quantity names of every PL3D section. If the data is unusable or has no time step, it
 * hands the editor to UpdateResultError. Otherwise it reports the source, the step interval and,
 * for each quantity the simulator reads, Found or Not Found.
 */
package merlin.gui;

import inferno.sim.OccEnvData;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import merlin.Intl;

import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.Global;
import thunderheadeng.util.SmvParseUtil;
import thunderheadeng.util.SmvParseUtil.Pl3dSectionData;
import thunderheadeng.util.SmvParseUtil.XYZSectionData;

/**
 * Runs on the event thread after an SMV file was parsed. It shows whether the PLOT3D data can be
 * used, the interval between its time steps and which of the quantities the simulator reads it holds.
 */
class UpdateSmvLoaded implements Runnable {
    /** FDS name of the gas temperature quantity. */
    private static final String FDS_TEMPERATURE = "TEMPERATURE";

    private final FdsOutputLinkageEditor d_editor;
    private final File d_dir;
    private final Collection<?> d_sections;

    /**
     * @param dir the directory that holds the SMV file, where its output files are looked for
     * @param sections the XYZ and PL3D sections read from the SMV file
     */
    public UpdateSmvLoaded(FdsOutputLinkageEditor editor, File dir, Collection<?> sections) {
      d_editor = editor;
      d_dir = dir;
      d_sections = sections;
    }

    @Override
    public void run() {
      // && short-circuits, so the validity tests run only when XYZ data exists, and the PL3D test
      // only after the XYZ test passed.
      final boolean usable = SmvParseUtil.checkHasXYZ(d_sections)
          && SmvParseUtil.testValidityForResultType(d_dir, d_sections, XYZSectionData.class)
          && SmvParseUtil.testValidityForResultType(d_dir, d_sections, Pl3dSectionData.class);

      final Set<String> quantities = new HashSet<>();
      // A TreeSet sorts the time steps and drops duplicates, so first and higher give the two
      // earliest distinct times.
      final TreeSet<Float> times = new TreeSet<>();
      for (Object o : d_sections) {
        if (o instanceof Pl3dSectionData) {
          final Pl3dSectionData pl3d = (Pl3dSectionData) o;
          // A section without a time step adds no time but still contributes its quantities.
          if (pl3d.timeStep != null)
            times.add(pl3d.timeStep);
          // Only the first element of each quantity info is taken as the name; the set merges a
          // name repeated across time steps.
          for (String[] q : pl3d.quantInfos)
            quantities.add(q[0]);
        }
      }

      // If no PL3D section has a time step, this counts as a failure even when every validity test
      // passed.
      if (!usable || times.isEmpty()) {
        new UpdateResultError(d_editor, false).run();
        return;
      }

      // 0 is the value of STATUS_HAPPY, 1 of STATUS_SAD.
      d_editor.updateStatusMsg(0, Intl.intl("PLOT3D"), d_editor.d_dataSourceMsg);
      if (times.size() > 1) {
        // Only the gap between the two earliest times is shown: times 0, 10 and 30 show 10 s, and
        // the later 20 s gap is not reported.
        final float interval = times.higher(times.first()) - times.first();
        d_editor.updateStatusMsg(0, String.format(Intl.intl("%s s"), Global.format(interval)), d_editor.d_dataFreqMsg);
      } else {
        d_editor.updateStatusMsg(0, Intl.intl("Single Time"), d_editor.d_dataFreqMsg);
      }

      showFound(quantities.contains(FDS_TEMPERATURE), d_editor.d_dataTempMsg);
      showFound(quantities.contains(OccEnvData.FDS_CO), d_editor.d_dataCoMsg);
      showFound(quantities.contains(OccEnvData.FDS_CO2), d_editor.d_dataCo2Msg);
      showFound(quantities.contains(OccEnvData.FDS_O2), d_editor.d_dataO2Msg);
      showFound(quantities.contains(OccEnvData.FDS_SOOT_VIS), d_editor.d_dataSootVisMsg);
      // The FED is computed from the CO, CO2 and O2 volume fractions.
      showFound(quantities.contains(OccEnvData.FDS_CO) && quantities.contains(OccEnvData.FDS_CO2)
          && quantities.contains(OccEnvData.FDS_O2), d_editor.d_dataFedMsg);
    }

    /**
     * Maps the boolean onto status 0 with Found or status 1 with Not Found, so every quantity row
     * is reported the same way.
     */
    private void showFound(boolean found, guiLabel lab) {
      if (found)
        d_editor.updateStatusMsg(0, Intl.intl("Found"), lab);
      else
        d_editor.updateStatusMsg(1, Intl.intl("Not Found"), lab);
    }
  }

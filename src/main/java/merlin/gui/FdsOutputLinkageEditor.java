/*
 * Builds the tab that links to fire output data through an SMV file. A checkbox turns on the file
 * selector, the status labels and the hypoxia field. Picking a file, checking the box or loading
 * parameters with the feature enabled starts an UpdateLoader on a new thread; the loader parses
 * the file and queues a result runnable on the event thread, and those runnables write the
 * package-private status labels through updateStatusMsg. validateData parses the file again
 * synchronously and refuses to continue when XYZ data is absent or the result files cannot be
 * accessed.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

import javafx.stage.FileChooser;

import javax.swing.JButton;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.data.SimParams;
import merlin.util.MerlinUtil;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.SmvParseUtil;
import thunderheadeng.util.SmvParseUtil.Pl3dSectionData;
import thunderheadeng.util.SmvParseUtil.XYZSectionData;

class FdsOutputLinkageEditor extends EditorPanel {
  private static final long serialVersionUID = 1L;
  private guiUtil.ScenarioComp<guiMultiStateCheckBox> d_enableSmvData;
  private JButton d_smvFileEdit;
  /**
   * Package-private so UpdateLoader can write the resolved path and tooltip into it.
   */
  guiTextField d_smvFileField;
  /**
   * One status label per data kind; the result runnables update them from outside this class.
   */
  guiLabel d_dataSourceMsg, d_dataFreqMsg, d_dataTempMsg, d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg,
      d_dataSootVisMsg, d_dataFedMsg;
  private final ValueField<UnitDouble> d_o2HypoxiaThreshold;

  public FdsOutputLinkageEditor(EditSimParamsDlg pd) {
    setLayout(new MigLayout("insets 12, gap 6"));
    final Unit PERCENT = NonSI.PERCENT;
    // Holds a percentage limited to the range 0 to 100.
    d_o2HypoxiaThreshold = MerlinValueFields.udFld(DoubleVR.between(0., 100., true, true), PERCENT, 10);

    final guiUtil.ScenarioComp<guiLabel> labOxygenLevel =
        EditSimParamsDlg.lblOverride(pd, SimParams.HYPOXIA_LIMIT);

    d_enableSmvData = EditSimParamsDlg.checkboxOverride(pd, SimParams.SMV_DATA_ENABLE, false);
    add(d_enableSmvData, "span, wrap");


    // smv file selector
    final guiUtil.ScenarioComp<guiLabel> labSmvSelect =
        EditSimParamsDlg.lblOverride(pd, SimParams.SMV_DATA_FILE_NAME);
    d_smvFileField = new guiTextField();
    // Widens the field to 200 pixels while keeping its default height.
    d_smvFileField.setPreferredSize(new Dimension(200, d_smvFileField.getPreferredSize().height));
    d_smvFileField.setEditable(false);
    d_smvFileEdit = new JButton(Intl.intl("Edit..."));
    Dimension bsz = d_smvFileEdit.getPreferredSize();
    // The button's height is set to the field's height plus 2 pixels, and its width is left as is.
    d_smvFileEdit.setPreferredSize(
        new Dimension(bsz.width, d_smvFileField.getPreferredSize().height + 2));

    MultiLineLabel noteLabel =
        new MultiLineLabel(
            Intl.intl(
                "NOTE: FED calculation will pause for occupants outside of FDS meshes or whose sample points are in an obstructed cell."));
    noteLabel.setFont(noteLabel.getFont().deriveFont(Font.BOLD));

    add(labSmvSelect, "grow");
    add(d_smvFileField, "grow");
    add(d_smvFileEdit, "wrap");
    add(new guiSeparator(), "span, grow, wrap");
    guiLabel pathfinderColorLabDataSource = new guiLabel(Intl.intl("Data Source:"));
    d_dataSourceMsg = new guiLabel();
    add(pathfinderColorLabDataSource, "grow");
    add(d_dataSourceMsg, "grow, wrap");
    guiLabel pathfinderColorLabTime = new guiLabel(Intl.intl("Data Interval:"));
    d_dataFreqMsg = new guiLabel();
    add(pathfinderColorLabTime, "grow");
    add(d_dataFreqMsg, "grow, wrap");
    guiLabel pathfindergreenColorLabTemperature = new guiLabel(Intl.intl("Temperature:"));
    d_dataTempMsg = new guiLabel();
    add(pathfindergreenColorLabTemperature, "grow");
    add(d_dataTempMsg, "grow, wrap");
    guiLabel pathfindergreenColorLabCo = new guiLabel(Intl.intl("CO Volume Fraction:"));
    d_dataCoMsg = new guiLabel();
    add(pathfindergreenColorLabCo, "grow");
    add(d_dataCoMsg, "grow, wrap");
    guiLabel pathfindergreenColorLabCo2 = new guiLabel(Intl.intl("CO2 Volume Fraction:"));
    d_dataCo2Msg = new guiLabel();
    add(pathfindergreenColorLabCo2, "grow");
    add(d_dataCo2Msg, "grow, wrap");
    guiLabel pathfindergreenColorLabO2 = new guiLabel(Intl.intl("O2 Volume Fraction:"));
    d_dataO2Msg = new guiLabel();
    add(pathfindergreenColorLabO2, "grow");
    add(d_dataO2Msg, "grow, wrap");
    guiLabel pathfinderColorLabVisibility = new guiLabel(Intl.intl("SOOT Visibility:"));
    d_dataSootVisMsg = new guiLabel();
    add(pathfinderColorLabVisibility, "grow");
    add(d_dataSootVisMsg, "grow, wrap");
    guiLabel pathfinderColorLabFEDOutput = new guiLabel(Intl.intl("FED Output:"));
    d_dataFedMsg = new guiLabel();
    add(pathfinderColorLabFEDOutput, "grow");
    add(d_dataFedMsg, "grow, wrap");
    add(noteLabel, "span, grow, wrap");
    add(new guiSeparator(), "span, grow, wrap");
    add(labOxygenLevel, "grow");
    add(d_o2HypoxiaThreshold, "wrap");

    // Every control listed after the checkbox is enabled only while that checkbox is selected.
    LinkStatus.link(d_enableSmvData.comp, labSmvSelect, d_smvFileField, d_smvFileEdit,
        labOxygenLevel, d_o2HypoxiaThreshold, pathfinderColorLabDataSource, d_dataSourceMsg,
        pathfinderColorLabTime, d_dataFreqMsg, pathfindergreenColorLabTemperature, d_dataTempMsg,
        pathfindergreenColorLabCo, d_dataCoMsg, pathfindergreenColorLabCo2, d_dataCo2Msg,
        pathfindergreenColorLabO2, d_dataO2Msg, pathfinderColorLabVisibility, d_dataSootVisMsg,
        pathfinderColorLabFEDOutput, d_dataFedMsg, noteLabel);

    // Before any file is read, every status label shows Not Found in gray.
    updateStatusMsg(STATUS_SAD, Intl.intl("Not Found"), d_dataSourceMsg, d_dataFreqMsg,
        d_dataTempMsg, d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg, d_dataFedMsg);

    d_smvFileEdit.addActionListener(e -> doClickEditButton());
    // when the checkbox gets selected, load the file
    d_enableSmvData.comp.addItemListener(e -> {
      final String inputFilename = d_smvFileField.getValue();
      if (e.getStateChange() == ItemEvent.SELECTED && (inputFilename != null)
          && (inputFilename.length() > 0)) {
        new Thread(new UpdateLoader(this, true, inputFilename)).start();
      }
    });
  }

  @Override
  public boolean validateData(boolean prompt, boolean skipValidConfirmation) {
    if (!super.validateData(prompt, skipValidConfirmation))
      return false;

    // skip if not checked
    if (!d_enableSmvData.comp.isSelected())
      return true;
    
    Collection sections = Collections.emptyList();
    boolean hasXYZ = false, validXYZ = false, validPl3d = false;
    try {
      sections = SmvParseUtil.parseSmv(d_smvFileField.getValue(), SmvParseUtil.SmvSectionType.PL3D, SmvParseUtil.SmvSectionType.XYZ);
      hasXYZ = SmvParseUtil.checkHasXYZ(sections);
      // The SMV file's parent directory is passed along with the sections to test whether the XYZ
      // and PL3D result files are valid.
      File p = new File(d_smvFileField.getValue()).getParentFile();
      validXYZ = SmvParseUtil.testValidityForResultType(p, sections, XYZSectionData.class);
      validPl3d = SmvParseUtil.testValidityForResultType(p, sections, Pl3dSectionData.class);
    } catch (IOException ex) {
      ex.printStackTrace();
      if (prompt)
        guiDialog.showInvalidEntryMessage(this, Intl.intl(
            "FDS integration is enabled, but FDS output data not found:\n"
            + d_smvFileField.getValue() + "\n\nDisable FDS integration to continue."));
      return false;
    }

    if (!hasXYZ) {
      if (prompt)
        guiDialog.showInvalidEntryMessage(this, Intl.intl(
            "FDS integration is enabled, but FDS output does not contain XYZ data.\nPlease verify FDS parameter WRITE_XYZ=.TRUE.\n\nDisable FDS integration to continue."));
      return false;
    } else if (!(validPl3d && validXYZ)) {
      if (prompt)
        guiDialog.showInvalidEntryMessage(this, Intl.intl("FDS integration in enabled, but some FDS results files cannot be accessed.\nPlease confirm that all Q and XYZ files are available in the results directory."));
      return false;
    }
    // we have resolved the Q and XYZ files, validated
    return true;
  }

  // Color Labels
  private static final int STATUS_HAPPY = 0;
  private static final int STATUS_SAD = 1;
  private static final Color PATHFINDERGREEN = new Color(0, 96, 0);
  private static final Color DISABLEDGRAY = new Color(109, 109, 109);

  /**
   * Gives each label the text and a bold font. A label is enabled and green only for STATUS_HAPPY,
   * and is disabled and gray for STATUS_SAD; any other code trips the assert when assertions are
   * on.
   */
  final void updateStatusMsg(int status, final String msg, guiLabel... labs) {
    for (guiLabel j : labs) {
      j.setText(msg);
      j.setFont(j.getFont().deriveFont(Font.BOLD));
      j.setEnabled(status == STATUS_HAPPY);
      if (status == STATUS_HAPPY)
        j.setForeground(PATHFINDERGREEN);
      else if (status == STATUS_SAD)
        j.setForeground(DISABLEDGRAY);
      else
        assert false : "Unknown status!";
    }
  }

  private void doClickEditButton() {
    
    final String inits = d_smvFileField.getValue();
    System.out.println(inits);

    // The chooser starts at the saved open directory when the field is null or blank, and at the
    // current path otherwise.
    guiJFXFileChooser jfc = new guiJFXFileChooser(null,
        (inits == null || inits.isBlank() || inits.isEmpty()) ?
            (String) MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF) :
              inits,
        null,
        false,
        false,
        false,
        new FileChooser.ExtensionFilter[] {FileFilters.EXT_FILTER_SMOKEVIEW});
    File f = jfc.showOpenDialog();
    // Cancelling leaves the field and status labels unchanged.
    if (f == null) /* cancelled */
      return;

    // Saves the chosen file's directory so the next chooser opens there.
    MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF,f.getParent());
    final File smvFile = f;

    updateStatusMsg(STATUS_SAD, Intl.intl("Detecting..."), d_dataSourceMsg, d_dataFreqMsg,
        d_dataTempMsg, d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg, d_dataFedMsg);

    // The loader receives a relativized path, resolves it back before parsing and writes the full
    // path into the field.
    Path relativized = MerlinUtil.relativizeFile(smvFile.toPath());
    new Thread(new UpdateLoader(this, true, relativized.toString())).start();
  }

  @Override
  public void load(SimParams params) {
    // The file name is copied only when it is non-null, so otherwise the field keeps its previous
    // text.
    d_enableSmvData.comp.setSelected(params.get(SimParams.SMV_DATA_ENABLE));

    // reload the SMV file data
    if (params.get(SimParams.SMV_DATA_FILE_NAME) != null) {
      d_smvFileField.setValue(params.get(SimParams.SMV_DATA_FILE_NAME));
      d_smvFileField.setToolTipText(params.get(SimParams.SMV_DATA_FILE_NAME));
    }
    // Parsing starts only when linkage is enabled and a file name exists. promptOnFail is false
    // here, so opening the dialog never pops up a load error.
    if (params.get(SimParams.SMV_DATA_ENABLE) && (params.get(SimParams.SMV_DATA_FILE_NAME) != null)) {
      updateStatusMsg(STATUS_SAD, Intl.intl("Detecting..."), d_dataSourceMsg, d_dataFreqMsg, d_dataTempMsg,
          d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg, d_dataFedMsg);
      new Thread(new UpdateLoader(this, false, params.get(SimParams.SMV_DATA_FILE_NAME))).start();
    }
    d_o2HypoxiaThreshold.setValue(params.get(SimParams.HYPOXIA_LIMIT));
  }

  @Override
  public void store(SimParams p) {
    p.set(SimParams.SMV_DATA_ENABLE, d_enableSmvData.comp.isSelected());
    // smv file name
    p.set(SimParams.SMV_DATA_FILE_NAME, MerlinUtil.relativizeFile(d_smvFileField.getValue()).toString());
    p.set(SimParams.HYPOXIA_LIMIT, d_o2HypoxiaThreshold.getValue());
  }
}

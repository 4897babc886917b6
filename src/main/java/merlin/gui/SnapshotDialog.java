/*
 * Gathers snapshot settings (output file, image size and render program) in a modal dialog. When
 * the dialog closes with result 1, it writes an image of a ModelView through the view's screenshot
 * generator. The constructor creates the widgets and file filters. setInitialProperties then fills
 * them from saved preferences and wires their listeners, and buildPanel lays them out. doModal
 * acts on the selected radio button, and takeShot writes the file and stores the filename, size
 * and render choice in preferences so the next dialog opens with them.
 */
package merlin.gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.mv.ModelView;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.TeciProps;

public class SnapshotDialog extends guiDialog {
	private static final long serialVersionUID = 8572283065869303522L;
	final ModelView d_mv;
    private final JRadioButton d_snapshotButton;
    private final JRadioButton d_povrayButton;
    final JCheckBox d_antiAlias;
    final JCheckBox d_shadows;
    final JCheckBox d_povFile;
    private final TitleSeparator d_exportTypeTitle;
    /**
     * Filters offered by the Browse chooser. The list is filled once in setInitialProperties and
     * depends on the saved render choice.
     */
    final List<ExtensionFilter> d_fileFilterList;
    private final guiPanel d_dlgPanel;
    final guiTextField d_filenameField;
    private final JButton d_filenameButton;
    final guiIntField d_widthField;
    final guiIntField d_heightField;
    private final JButton d_useWindowSizeButton;
    
    /**
     * JPEG and TIFF are replaced in setInitialProperties by filters with more extensions when the
     * built-in snapshot is the saved choice.
     */
    private ExtensionFilter d_filterJpeg;
    private ExtensionFilter d_filterPng;
    private ExtensionFilter d_filterBmp;
    private ExtensionFilter d_filterTiff;
    private ExtensionFilter d_filterTarga;
    private ExtensionFilter d_filterGif;
    private ExtensionFilter d_filterPpm;

    public SnapshotDialog(JFrame owner, ModelView mv) {
        super(owner, Intl.intl("Snapshot Properties"), 9);
        d_mv = mv;
        d_dlgPanel = super.getDialogPane();
        d_dlgPanel.setLayout(new GridBagLayout());
        d_filenameField = new guiTextField("");
        d_filenameButton = new JButton(Intl.intl("Browse") + "...");
        d_snapshotButton = new JRadioButton(Intl.intl("PyroSim"));
        d_povrayButton = new JRadioButton(Intl.intl("POV-Ray"));
        d_antiAlias = new JCheckBox(Intl.intl("Anti-alias"));
        d_shadows = new JCheckBox(Intl.intl("Shadows"));
        d_povFile = new JCheckBox(Intl.intl("Export POV File"));
        d_exportTypeTitle = new TitleSeparator(Intl.intl("Render Program"));
        d_fileFilterList = new ArrayList<ExtensionFilter>();
        d_widthField = new guiIntField();
        d_heightField = new guiIntField();
        d_useWindowSizeButton = new JButton(Intl.intl("Use window size"));
        
        d_filterJpeg = new ExtensionFilter("JPEG", new String[] {"*.jpg"});
        d_filterPng = new ExtensionFilter("PNG", new String[] {"*.png"});
        d_filterBmp = new ExtensionFilter("BMP", new String[] {"*.bmp"});
        d_filterTiff = new ExtensionFilter("TIFF", new String[] {"*.tif"});
        d_filterTarga = new ExtensionFilter("TARGA", new String[] {"*.tga","*.targa"});
        d_filterGif = new ExtensionFilter("GIF", new String[] {"*.gif"});
        d_filterPpm = new ExtensionFilter("PPM", new String[] {"*.ppm"});
        
        // This must run after the filters above are created, because it adds them to
        // d_fileFilterList, and after d_mv is set, because it reads the view's size.
        setInitialProperties();
        d_filenameButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser starts from the current field text, using its name and absolute
                // path, and offers the filter list built in setInitialProperties.
                File f = new File(d_filenameField.getText());
                guiJFXFileChooser fc = new guiJFXFileChooser(
                		f.getName(),
                		f.getAbsolutePath(),
                		null,
                		true,
                		true,
                		false,
                		d_fileFilterList);
                
                File pickedFile = fc.showSaveDialog();
        		// A cancelled chooser returns null, and the field keeps its old path.
        		if( pickedFile == null ) {
        			return;
        		}
        		String newFilename = pickedFile.getAbsolutePath();
        		// The field is not editable, so this is the only way to change the path. The
        		// tooltip shows the full path when the field is too narrow.
        		d_filenameField.setText(newFilename);
        		d_filenameField.setToolTipText(newFilename);
            }
        });

        buildPanel();
    }
    
    @Override
    public int doModal() {
    	int rc = super.doModal();
    	// Only result 1 starts an export, with the wait cursor shown around it; any other result
    	// returns with nothing written.
    	if (rc == 1) {
    		MerlinApp.getApp().beginWaitCursor();
            if (d_snapshotButton.isSelected()) {
            	takeShot();
            } else {
            	runPOV();
            }
            MerlinApp.getApp().endWaitCursor();
    	}
    	return rc;
    }

    private void buildPanel() {
        final guiLabel lblFile = new guiLabel(Intl.intl("File") + ":");
        final guiLabel lblSize = new guiLabel(Intl.intl("Size") + ":");
        final guiLabel pyrohint = new guiLabel(Intl.intl("(fast, medium quality)"));
        final guiLabel povhint = new guiLabel(Intl.intl("(slow, high quality)"));
        final guiLabel lblX = new guiLabel("x");
        
        guiPanel filePanel = new guiPanel(new GridBagLayout());
        int yf=0;
        GridBagUtil.add(filePanel, lblFile,             0, yf, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(filePanel, d_filenameField,     1, yf, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(filePanel, d_filenameButton,    2, yf, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, 17);

        guiPanel sizePanel = new guiPanel(new GridBagLayout());
        int ys=0;
        // The size row goes to grid row 1 of sizePanel.
        ys++;
        GridBagUtil.add(sizePanel, lblSize,             0, ys, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(sizePanel, d_widthField,        1, ys, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(sizePanel, lblX,                2, ys, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(sizePanel, d_heightField,       3, ys, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(sizePanel, d_useWindowSizeButton,       4, ys, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, 17);

        guiPanel exportTypePanel = new guiPanel(new GridBagLayout());
        int y = 0;
        GridBagUtil.add(exportTypePanel, d_exportTypeTitle,      0, y, 2, 1, 0, 0, 6, 0, 2, 1.0, 0.0, 17);
        y++;
        GridBagUtil.add(exportTypePanel, d_snapshotButton,       0, y, 1, 1, 0, 12, 2, 0, 0, 0.0, 0.0, 17);
        GridBagUtil.add(exportTypePanel, pyrohint,               1, y, 1, 1, 0, 6, 2, 0, 0, 0.0, 0.0, 17);
        y++;
        GridBagUtil.add(exportTypePanel, d_povrayButton,         0, y, 1, 1, 0, 12, 2, 0, 0, 0.0, 0.0, 17);
        GridBagUtil.add(exportTypePanel, povhint,                1, y, 1, 1, 0, 6, 2, 0, 0, 0.0, 0.0, 17);

        guiPanel checkBoxPanel = new guiPanel(new GridBagLayout());
        int yl = 0;
        GridBagUtil.add(checkBoxPanel, d_antiAlias,         0, yl, 1, 1, 0, 24, 6, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(checkBoxPanel, d_shadows,           1, yl, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(checkBoxPanel, d_povFile,           2, yl, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 17);

        int layoutrow = 0;
        // With the pre-increment, filePanel goes to row 1 and sizePanel to row 2 of the dialog
        // pane.
        GridBagUtil.add(d_dlgPanel, filePanel,         0, ++layoutrow, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 17);
        GridBagUtil.add(d_dlgPanel, sizePanel,         0, ++layoutrow, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 17);
    }

    private void setInitialProperties() {
    	MerlinApp app = MerlinApp.getApp();
    	
        int height = d_filenameField.getPreferredSize().height;
        // Keeps the natural height but fixes the preferred width at 200, so a long path does not
        // widen the dialog.
        d_filenameField.setPreferredSize(new Dimension(200, height));
        d_filenameField.setEditable(false);
        //Create a filename from the last snapshot saved if possible, else from current directory
        String currentDir                   = (String) MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF);
        TeciProps prop                      = app.getPrefs();
        final String lastScreenShotProp     = prop.getString(MerlinPrefs.LastScreenShotAbsoluteProp);
        // An empty saved path means no earlier snapshot. The default is snapshot.png under the
        // open-directory preference, or under the install directory if that preference is null;
        // for example "C:\models" gives "C:\models\snapshot.png".
        if (lastScreenShotProp.equals("")) {
            if (currentDir != null)
                d_filenameField.setText(currentDir + "\\snapshot.png");
            else {
            	Application teciApp = Application.getApp(); 
                final String installDir = teciApp.getInstallDir();
                d_filenameField.setText(installDir + "\\snapshot.png");
            }
        } else {
            d_filenameField.setText(lastScreenShotProp);
        }
        d_filenameField.setToolTipText(d_filenameField.getText());
        
		// If the built-in snapshot was the last choice, width and height are limited to between 1
		// and the generator's maximum size; otherwise the upper limit is 5000000.
		if (app.getPrefs().getBoolean(MerlinPrefs.LastScreenShotPyroButton)) {
			Dimension d = d_mv.getScreenshotGenerator().getMaximumSize();
			d_widthField.setValueRange(IntVR.between(1, d.width, true, true));
			d_heightField.setValueRange(IntVR.between(1, d.height, true, true));
		} else {
			d_widthField.setValueRange(IntVR.between(1, 5000000, true, true));
			d_heightField.setValueRange(IntVR.between(1, 5000000, true, true));
		}

        d_widthField.setColumns(5);
        d_heightField.setColumns(5);

        // The view's current size is the fallback. Both saved values are read before either is
        // set, so a NumberFormatException from either read leaves both fields at the view size.
        fillSizeFromView();
        try {
            int width               = app.getPrefs().getInt(MerlinPrefs.LastScreenShotWidth);
            int height2             = app.getPrefs().getInt(MerlinPrefs.LastScreenShotHeight);

            d_widthField.setValue(width);
            d_heightField.setValue(height2);
        } catch (NumberFormatException e1) {
            //If either of the prefs were not set we're ok with the actual view dimension
        }
        
        d_useWindowSizeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
		        fillSizeFromView();
			}
        });

        boolean defaultToPyro   = app.getPrefs().getBoolean(MerlinPrefs.LastScreenShotPyroButton);
        // The option check boxes apply only to the other renderer, so they are disabled when the
        // built-in snapshot is preselected.
        d_snapshotButton.setSelected(defaultToPyro);
        d_povrayButton.setSelected(!defaultToPyro);
        d_antiAlias.setSelected(app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotAntiAlias));
        d_antiAlias.setEnabled(!defaultToPyro);
        d_shadows.setSelected(app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotShadows));
        d_shadows.setEnabled(!defaultToPyro);
        d_povFile.setSelected(app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotPOVFile));
        d_povFile.setEnabled(!defaultToPyro);
        
        // On the built-in path the chooser lists BMP, JPEG, TIFF, PNG and TARGA in that order;
        // otherwise it lists PNG and TARGA.
        if (defaultToPyro) {
            d_filterJpeg = new ExtensionFilter("JPEG", new String[] {"*.jpg","*.jif","*.jpeg","*.jpe"});
            d_filterTiff = new ExtensionFilter("TIFF", new String[] {"*.tif","*.tiff"});
            d_fileFilterList.add(d_filterBmp);
            d_fileFilterList.add(d_filterJpeg);
            d_fileFilterList.add(d_filterTiff);
        } else {
            d_fileFilterList.remove(d_filterPpm);
        }
        d_fileFilterList.add(d_filterPng);
        d_fileFilterList.add(d_filterTarga);
        
        // The group makes the two render buttons mutually exclusive.
        ButtonGroup bgRender = new ButtonGroup();
        bgRender.add(d_snapshotButton);
        bgRender.add(d_povrayButton);
        
        d_snapshotButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                d_antiAlias.setEnabled(false);
                d_shadows.setEnabled(false);
                d_povFile.setEnabled(false);
                
				// Switching to the built-in snapshot restores the range limited by the generator's
				// maximum size.
				Dimension d = d_mv.getScreenshotGenerator().getMaximumSize();
				d_widthField.setValueRange(IntVR.between(1, d.width, true, true));
				d_heightField.setValueRange(IntVR.between(1, d.height, true, true));
				
                // A path ending in .ppm is switched to .png when the built-in snapshot is chosen.
                if (d_filenameField.getText().endsWith(".ppm")) {
                    String txt = d_filenameField.getText();
                    txt = txt.replace(".ppm", ".png");
                    d_filenameField.setText(txt);
                }
            }
        });
    }

    /** Fills the width and height fields from the {@link ModelView}'s dimensions. */
    final void fillSizeFromView() {
        // This runs once during setup, before saved sizes are applied, and again from the Use
        // window size button, so it takes the render component's size at call time.
        d_widthField.setValue(d_mv.getRenderComp().getWidth());
        d_heightField.setValue(d_mv.getRenderComp().getHeight());
    }

	private void runPOV() {
	}

	private boolean takeShot() {
		String filename = d_filenameField.getText();
		// A name with no dot is rejected with a message and nothing is written; for example
		// "C:\out\snap" fails.
		if (filename.lastIndexOf(".") < 0) {
			JOptionPane.showMessageDialog(d_dlgPanel, "Enter a file name.", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The generator is resized before writeFile, so the image uses the field values. The casts
		// expect the fields to return Integer.
		d_mv.getScreenshotGenerator().setSize((Integer) d_widthField.getValue(), (Integer) d_heightField.getValue());
		d_mv.getScreenshotGenerator().writeFile(filename);

		TeciProps prop = MerlinApp.getApp().getPrefs();
		
		// Records the file's absolute path under the open-directory preference, and the filename,
		// size and built-in choice in the app prefs. setInitialProperties reads these the next
		// time the dialog opens.
		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, new File(filename).getAbsolutePath());
		prop.set(MerlinPrefs.LastScreenShotAbsoluteProp, filename);
		prop.set(MerlinPrefs.LastScreenShotWidth, (Integer) d_widthField.getValue());
		prop.set(MerlinPrefs.LastScreenShotHeight, (Integer) d_heightField.getValue());
		prop.set(MerlinPrefs.LastScreenShotPyroButton, true);

		// Repaints the view after the generator has been resized and used for the file.
		d_mv.getRenderComp().repaint();

		return true;
	}
}

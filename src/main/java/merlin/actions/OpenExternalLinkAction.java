/*
 * Opens the first target that works from a list, either a local file with the desktop's default
 * application or a URI in the browser. The first success stops the loop; if every target fails,
 * the first exception is reported in an error dialog through data.ui.
 */
package merlin.actions;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class OpenExternalLinkAction extends AMerlinOp {
	
	public enum Type {URL, FILE};
	private final Type d_type;
	private final Collection<String> d_targets;
	
	public OpenExternalLinkAction(Type type, String ... target) {
		d_type = type;
		d_targets = Arrays.asList(target);
	}
	
	public Collection<String> getTargets() {
		return d_targets;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		// Holds the first failure and is cleared on success, so no dialog appears. With an empty
		// target list it stays null and the method does nothing.
		final Exception[] e = new Exception[1];
		for(String target : d_targets) {
			try {
				if(d_type == Type.FILE) {
					Desktop.getDesktop().open(new File(target));
				} else {
					Desktop.getDesktop().browse(URI.create(target));
				}
				System.out.println("Opened " + target);
				e[0] = null;
				break;
			} catch (Exception ex) {
				if(e[0] == null)
					e[0] = ex;
			}
		}
		
		if(e[0] != null) {
			data.ui(new Runnable() {
				@Override
				public void run() {
					JFrame uiParent = app.getMainFrame();
					e[0].printStackTrace();
					JOptionPane.showMessageDialog(uiParent, e[0].getLocalizedMessage(),
							Intl.intl("Error Opening Link"), JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}

}

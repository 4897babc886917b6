// Replacement for the maker's thunderheadeng library, written from this project's calls; its update source is a stand-in (no network).
package thunderheadeng.util;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.license3.LicenseManager;

/**
 * The update check. Its source of release information is a plain stand-in: there is no network
 * access here, so the source never arrives and the dialog reports that the check could not be
 * made.
 */
public final class VersionUtil {
	private VersionUtil() {
	}

	/** Where release information comes from. */
	public interface IVersionSource {
		/** The newest released version. */
		String getLatestVersion();
	}

	/**
	 * The release information of a product. Stand-in: nothing is fetched, so the future fails at
	 * once.
	 */
	public static CompletableFuture<IVersionSource> getDefaultSrc(String product) {
		CompletableFuture<IVersionSource> f = new CompletableFuture<>();
		f.completeExceptionally(new java.io.IOException("The update check is not available in this build (" + product + ")."));
		return f;
	}

	/** Describes the licence the update must be covered by. */
	public static Supplier<String> getVersionSupplier(LicenseManager lm) {
		return lm::getDescription;
	}

	/**
	 * Shows the current version and the result of the update check, with a choice to check on
	 * start-up and a way to skip the offered version.
	 */
	public static class CheckForUpdatesDlg extends guiDialog {
		static final long serialVersionUID = 1L;

		private final JCheckBox d_checkOnStart = new JCheckBox("Check for updates on start-up");
		private final JLabel d_status = new JLabel("Checking for updates...");
		private final JButton d_skip = new JButton("Skip This Version");

		public CheckForUpdatesDlg(Window owner, CompletableFuture<IVersionSource> future, boolean automatic, Icon icon, Supplier<String> licenseInfo,
				String currentVersion, Consumer<String> onSkip) {
			super(owner, "Check for Updates", OK);
			d_checkOnStart.setSelected(automatic);
			getDialogPane().setLayout(new BorderLayout(8, 8));
			if (icon != null) getDialogPane().add(new JLabel(icon), BorderLayout.WEST);
			getDialogPane().add(new JLabel("Current version: " + currentVersion), BorderLayout.NORTH);
			getDialogPane().add(d_status, BorderLayout.CENTER);
			getDialogPane().add(d_checkOnStart, BorderLayout.SOUTH);
			d_skip.setVisible(false);
			getButtonPanel().add(d_skip, 0);
			future.whenComplete((src, err) -> EventQueue.invokeLater(() -> {
				if (err != null || src == null) {
					d_status.setText("Unable to check for updates: " + (err != null ? err.getMessage() : "no information"));
				} else if (src.getLatestVersion().equals(currentVersion)) {
					d_status.setText("This is the latest version.");
				} else {
					d_status.setText("Version " + src.getLatestVersion() + " is available. " + licenseInfo.get());
					// Skipping records the offered version, so it is not offered again
					d_skip.addActionListener(e -> {
						onSkip.accept(src.getLatestVersion());
						d_skip.setEnabled(false);
					});
					d_skip.setVisible(true);
				}
				pack();
			}));
			pack();
			setLocationRelativeTo(owner);
		}

		public boolean isCheckOnStart() {
			return d_checkOnStart.isSelected();
		}
	}
}

// Stand-in for the maker's licence server: no licence is ever available, every check refuses.
package thunderheadeng.license3;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * The licensing dialog. With no licence server in this build it only shows the banner and the
 * licence manager's last error; nothing can be activated.
 */
public class ActivationDlg extends JDialog
{
	private static final long serialVersionUID = 1L;

	public ActivationDlg(final JFrame owner, final LicenseManager lm, final String title, final String product, final String productVersion,
		final TopBanner banner, final TeciProps prefs, final TypedProp<String> dirKey, final TypedProp<String> serverKey)
	{
		super(owner, title, true);
		setLayout(new BorderLayout());
		add(banner, BorderLayout.NORTH);
		final JLabel msg = new JLabel("<html>" + productVersion + "<br>" + lm.getLastError() + "</html>");
		msg.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		add(msg, BorderLayout.CENTER);
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		final JButton close = new JButton("Close");
		close.addActionListener((e) -> dispose());
		buttons.add(close);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Shows the dialog until it is closed; returns 0, as nothing was activated. */
	public int doModal()
	{
		setVisible(true);
		return 0;
	}
}

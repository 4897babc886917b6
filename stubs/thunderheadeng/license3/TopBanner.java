// Stand-in for the maker's licence server: no licence is ever available, every check refuses.
package thunderheadeng.license3;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** The banner at the top of the licence dialog: a title, a subtitle and an icon on a colored ground. */
public class TopBanner extends JPanel
{
	private static final long serialVersionUID = 1L;

	public TopBanner(final String title, final String subtitle, final Color background, final Icon icon)
	{
		super(new BorderLayout(8, 2));
		setBackground(background);
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		final JLabel titleLbl = new JLabel(title);
		titleLbl.setFont(titleLbl.getFont().deriveFont(Font.BOLD, titleLbl.getFont().getSize2D() * 1.4f));
		add(titleLbl, BorderLayout.CENTER);
		if (subtitle != null && !subtitle.isEmpty())
			add(new JLabel(subtitle), BorderLayout.SOUTH);
		if (icon != null)
			add(new JLabel(icon), BorderLayout.WEST);
	}
}

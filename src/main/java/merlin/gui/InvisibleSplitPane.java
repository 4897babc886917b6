/*
 * Installs a basic split-pane UI whose divider paints nothing and has no border, while the divider
 * keeps its size and mouse handling, so dragging still resizes the two sides.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A split pane whose divider is not drawn: the space between the two sides can still be dragged
 * to resize them, but shows no bar or border.
 */
public class InvisibleSplitPane extends JSplitPane {
	private static final long serialVersionUID = 1L;

	public InvisibleSplitPane(int orientation, boolean continuousLayout, Component left, Component right) {
		super(orientation, continuousLayout, left, right);
	}

	/**
	 * JSplitPane's constructor and look-and-feel changes both call this, so the custom UI is
	 * reinstalled each time; it must not rely on fields of this class.
	 */
	@Override
	public void updateUI() {
		setUI(new BasicSplitPaneUI() {
			@Override
			public BasicSplitPaneDivider createDefaultDivider() {
				final BasicSplitPaneDivider divider = new BasicSplitPaneDivider(this) {
					private static final long serialVersionUID = 1L;

					@Override
					public void paint(Graphics g) {
						// nothing: the divider is invisible
					}
				};
				divider.setBorder(null);
				return divider;
			}
		});
		setBorder(null);
	}
}

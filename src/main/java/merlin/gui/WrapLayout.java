package merlin.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * FlowLayout subclass that fully supports wrapping of components.
 */
public class WrapLayout extends FlowLayout
{
	private static final long serialVersionUID = -1408566704735107275L;
	
	/**
	 * Unused.
	 */
	private Dimension preferredLayoutSize;

    public WrapLayout() {
        super();
    }

    public WrapLayout(int align) {
        super(align);
    }

    public WrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    /**
     * Returns the preferred dimensions for this layout given the
     *		components in the specified target container.
     *
     * @param target the component which needs to be laid out
     * @return the prefferred dimensions to lay out the subcomponents
     *		of the specified container
     */
    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    /**
     * Returns the minimum dimensions needed to layout the components
     *		contained in the specified target container.
     *
     * @param target the component which needs to be laid out
     * @return the minimum dimensions to lay out the subcomponents
     *		of the specified container
     */
    @Override
    public Dimension minimumLayoutSize(Container target) {
        Dimension minimum = layoutSize(target, false);
        // Reports hgap + 1 pixels less than the computed width so a parent can shrink the
        // container and make rows rewrap. For example, hgap 5 gives 6 pixels less.
        minimum.width = minimum.width-(getHgap() + 1);
        return minimum;
    }

    /**
     * Returns the size needed by layout manager for the given container.
     * @param target the container to lay out
     * @param preferred whether to use preferred or minimum component sizes
     * @return Dimension
     */
    private Dimension layoutSize(Container target, boolean preferred) {
        // The AWT tree lock is held so the component list and sizes stay consistent while they are
        // measured.
        synchronized (target.getTreeLock()) {
        	// find width that we're drawing into
            int targetWidth = target.getSize().width;

            // use the width of the first ancestor that has a non-zero width
            Container container = target;
            // The target may not be sized yet, so its width is taken from the nearest ancestor
            // whose width is non-zero.
            while (container.getSize().width == 0 && container.getParent() != null) {
                container = container.getParent();
            }
            targetWidth = container.getSize().width;
            if (targetWidth == 0) {
                // If nothing in the chain has a width, the width is treated as unbounded and every
                // visible component goes on one row.
                targetWidth = Integer.MAX_VALUE;
            }
            
            // get gap parameters
            int hgap = getHgap();
            int vgap = getVgap();
            
            // get insets (i.e. border thickness)
            Insets insets = target.getInsets();
            // The gap counts on both sides because FlowLayout leaves hgap at the left and right
            // edges. For example, insets 2 + 2 and hgap 5 give 14.
            int horizontalInsetsAndGap = insets.left + insets.right + (hgap*2);
            targetWidth -= horizontalInsetsAndGap;

            //  What size is each row?
            Dimension dim = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;

            int nmembers = target.getComponentCount();

            for (int i = 0; i < nmembers; i++) {
                Component m = target.getComponent(i);

                if (m.isVisible()) {
                    Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();

                    // A component that would pass the available width starts a new row. The gap
                    // before it is not counted in this check.
                    if (rowWidth + d.width > targetWidth) {
                        addRow(dim, rowWidth, rowHeight);
                        rowWidth = 0;
                        rowHeight = 0;
                    }

                    // hgap goes only between components, never before the first one of a row.
                    if (rowWidth != 0) {
                        rowWidth += hgap;
                    }

                    rowWidth += d.width;
                    rowHeight = Math.max(rowHeight, d.height);
                }
            }

            // The last row is not closed inside the loop, so it is added here. With no visible
            // components the size is only insets and gaps.
            addRow(dim, rowWidth, rowHeight);

            dim.width += horizontalInsetsAndGap;
            // vgap counts above the first row and below the last, as well as between rows.
            dim.height += insets.top + insets.bottom + vgap * 2;
            
            //	When inside a scroll pane we need to make sure the preferred
            //	size is less than the size of the target containter so shrinking the width
            //	of the frame will cause the layout to exactly fit the area available.

            Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);

            // This shrink applies only once the target has been validated.
            if (scrollPane != null && target.isValid()) 
            {
                dim.width -= (hgap + 1);
            }

            return dim;
        }
    }

    /*
     *  A new row has been completed. Use the dimensions of this row
     *  to update the preferred size for the container.
     *
     *  param dim update the width and height when appropriate
     *  param rowWidth the width of the row to add
     *  param rowHeight the height of the row to add
     */
    private void addRow(Dimension dim, int rowWidth, int rowHeight) {
        dim.width = Math.max(dim.width, rowWidth);

        // vgap goes only between rows. For example, rows 20 and 30 high with vgap 5 total 55.
        if (dim.height > 0) {
            dim.height += getVgap();
        }

        dim.height += rowHeight;
    }
}

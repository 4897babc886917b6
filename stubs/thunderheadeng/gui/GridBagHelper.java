// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JSeparator;

/**
 * Builds a form in a container with a GridBagLayout, one row at a time.
 * <p>
 * A row is a list of items. A {@link Component} is a cell; a {@link String} becomes a
 * {@link guiLabel}; an {@link Icon} becomes a label showing it; {@code null} leaves a cell empty.
 * The other items change the cell before them: an {@link Integer} is its width in columns
 * ({@link #REMAINING} = the rest of the row), a {@link Double} its horizontal weight, a
 * {@code double[]} its horizontal and vertical weights, an {@code int[]} its width and height in
 * columns and rows ({@link #REMAINING} = the rest), a {@link Fill}, an {@link Anchor} or an
 * {@link Insets}. A nested {@code Object[]} is read as if its items stood in its place.
 */
public class GridBagHelper {
   /** Width of a cell that takes the rest of the row. */
   public static final int REMAINING = GridBagConstraints.REMAINDER;

   /** Left inset added per indent level. */
   public static final int INDENT = 18;

   public enum Fill {
      NONE(GridBagConstraints.NONE), HORIZONTAL(GridBagConstraints.HORIZONTAL),
      VERTICAL(GridBagConstraints.VERTICAL), BOTH(GridBagConstraints.BOTH);

      public final int gbc;

      Fill(int gbc) {
         this.gbc = gbc;
      }
   }

   public enum Anchor {
      CENTER(GridBagConstraints.CENTER), LEFT(GridBagConstraints.WEST), RIGHT(GridBagConstraints.EAST),
      TOP(GridBagConstraints.NORTH), BOTTOM(GridBagConstraints.SOUTH),
      TOP_LEFT(GridBagConstraints.NORTHWEST), TOP_RIGHT(GridBagConstraints.NORTHEAST),
      BOTTOM_LEFT(GridBagConstraints.SOUTHWEST), BOTTOM_RIGHT(GridBagConstraints.SOUTHEAST);

      public final int gbc;

      Anchor(int gbc) {
         this.gbc = gbc;
      }
   }

   /** Space between columns. */
   public int colSpace = 6;
   /** Space between rows. */
   public int rowSpace = 4;
   /** Fill of cells that name none; null fills those with a horizontal weight. */
   public Fill fill = null;
   /** Anchor of cells that name none. */
   public Anchor anchor = Anchor.LEFT;

   private final Container d_container;
   private final Deque<int[]> d_spacing = new ArrayDeque<>();
   private int d_row = 0;
   private int d_col = 0;
   private int d_indent = 0;
   private int d_rowIndent = 0;
   private ComponentGroup2 d_group = null;

   public GridBagHelper(Container c) {
      this(c, false);
   }

   /**
    * @param border whether the container gets an empty margin around the form
    */
   public GridBagHelper(Container c, boolean border) {
      d_container = c;
      if (!(c.getLayout() instanceof GridBagLayout))
         c.setLayout(new GridBagLayout());
      if (border && c instanceof JComponent)
         ((JComponent)c).setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
   }

   public GridBagHelper(Container c, boolean border, int colSpace, int rowSpace) {
      this(c, border);
      this.colSpace = colSpace;
      this.rowSpace = rowSpace;
   }

   public Container getContainer() {
      return d_container;
   }

   /** The container the form is built in. */
   public Container getPanel() {
      return d_container;
   }

   /** Index of the row the next cell goes into. */
   public int getCurrentRow() {
      return d_row;
   }

   /** Puts an empty margin around the form. */
   public void addBorder() {
      if (d_container instanceof JComponent)
         ((JComponent)d_container).setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
   }

   /** Index of the row the next cell goes into. */
   public int getRow() {
      return d_row;
   }

   /** Adds a full row made of the given items. */
   public void addRow(Object... items) {
      nextRow();
      add(items);
      nextRow();
   }

   /** Adds a full row made of the given items, one indent level deeper than the current one. */
   public void addIdentRow(Object... items) {
      nextRow();
      d_rowIndent = 1;
      add(items);
      nextRow();
   }

   /** Adds a row whose single item takes the whole width. */
   public void addFilledRow(Object item) {
      nextRow();
      add(item, REMAINING, 1.0, Fill.HORIZONTAL);
      nextRow();
   }

   /** Adds a row whose items take the whole width, the last one the rest of it. */
   public void addFilledRow(Object... items) {
      nextRow();
      add(items);
      nextRow();
   }

   /** Adds a titled separator across the whole width. */
   public void addTitle(String title) {
      addFilledRow(new TitleSeparator(title));
   }

   /** Adds a plain separator across the whole width. */
   public void addSeparator() {
      addFilledRow(new JSeparator());
   }

   /** Adds cells to the current row, without ending it. */
   public void add(Object... items) {
      final List<Object[]> cells = new ArrayList<>();
      collect(items, cells);
      for (Object[] cell : cells)
         place((Component)cell[0], (GridBagConstraints)cell[1]);
   }

   /** Adds cells to the current row, without ending it. */
   public void addCol(Object... items) {
      add(items);
   }

   /** Ends the current row; the next cell starts a new one. Does nothing on an empty row. */
   public void nextRow() {
      if (d_col > 0) {
         d_row++;
         d_col = 0;
      }
      d_rowIndent = 0;
   }

   public void indent() {
      d_indent++;
   }

   public void unindent() {
      if (d_indent > 0)
         d_indent--;
   }

   /** Saves the spacing and sets a new one, until {@link #popSpacing()}. */
   public void pushSpacing(int colSpace, int rowSpace) {
      d_spacing.push(new int[] { this.colSpace, this.rowSpace });
      this.colSpace = colSpace;
      this.rowSpace = rowSpace;
   }

   /** Restores the spacing saved by the matching {@link #pushSpacing(int, int)}. */
   public void popSpacing() {
      final int[] s = d_spacing.pop();
      colSpace = s[0];
      rowSpace = s[1];
   }

   /**
    * Starts gathering the components added from now on under a name, until {@link #endGroup()}.
    * When the container is a {@link guiPanel} the group is registered there, so it can be shown
    * or hidden with {@link guiPanel#setGroupVisible(String, boolean)}.
    */
   public void beginGroup(String name) {
      d_group = new ComponentGroup2(name);
      if (d_container instanceof guiPanel)
         ((guiPanel)d_container).putGroup(d_group);
   }

   /** Stops gathering and returns the group started by {@link #beginGroup(String)}. */
   public ComponentGroup2 endGroup() {
      final ComponentGroup2 g = d_group;
      d_group = null;
      return g;
   }

   /**
    * Ends the form: a glue below the last row takes all spare space, so the rows stay at the top
    * left of the container.
    */
   public void finalizeRows() {
      nextRow();
      final GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = d_row;
      gbc.gridwidth = REMAINING;
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      gbc.fill = GridBagConstraints.BOTH;
      d_container.add(Box.createGlue(), gbc);
      d_row++;
   }

   private void collect(Object[] items, List<Object[]> cells) {
      if (items == null)
         return;
      for (Object it : items) {
         final GridBagConstraints last = cells.isEmpty() ? null : (GridBagConstraints)cells.get(cells.size() - 1)[1];
         if (it instanceof Object[]) {
            collect((Object[])it, cells);
         } else if (it instanceof Integer) {
            if (last != null)
               last.gridwidth = (Integer)it;
         } else if (it instanceof Double || it instanceof Float) {
            if (last != null)
               last.weightx = ((Number)it).doubleValue();
         } else if (it instanceof double[]) {
            final double[] w = (double[])it;
            if (last != null) {
               if (w.length > 0)
                  last.weightx = w[0];
               if (w.length > 1)
                  last.weighty = w[1];
            }
         } else if (it instanceof int[]) {
            final int[] span = (int[])it;
            if (last != null) {
               if (span.length > 0)
                  last.gridwidth = span[0];
               if (span.length > 1)
                  last.gridheight = span[1];
            }
         } else if (it instanceof Fill) {
            if (last != null)
               last.fill = ((Fill)it).gbc;
         } else if (it instanceof Anchor) {
            if (last != null)
               last.anchor = ((Anchor)it).gbc;
         } else if (it instanceof Insets) {
            if (last != null)
               last.insets = (Insets)((Insets)it).clone();
         } else {
            final Component comp;
            if (it == null)
               comp = Box.createGlue();
            else if (it instanceof Component)
               comp = (Component)it;
            else if (it instanceof Icon)
               comp = new guiLabel((Icon)it);
            else
               comp = new guiLabel(it.toString());
            final GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = -1;   // decided in place()
            gbc.anchor = anchor.gbc;
            cells.add(new Object[] { comp, gbc });
         }
      }
   }

   private void place(Component comp, GridBagConstraints gbc) {
      gbc.gridx = d_col;
      gbc.gridy = d_row;
      if (gbc.fill == -1) {
         if (fill != null)
            gbc.fill = fill.gbc;
         else if (gbc.weighty > 0 && gbc.weightx > 0)
            gbc.fill = GridBagConstraints.BOTH;
         else if (gbc.weightx > 0 || gbc.gridwidth == REMAINING && !(comp instanceof javax.swing.JLabel)
               && !(comp instanceof javax.swing.AbstractButton))
            gbc.fill = GridBagConstraints.HORIZONTAL;
         else
            gbc.fill = GridBagConstraints.NONE;
      }
      final int top = d_row == 0 ? 0 : rowSpace;
      final int left = d_col == 0 ? (d_indent + d_rowIndent) * INDENT : colSpace;
      if (gbc.insets == null || gbc.insets.equals(new Insets(0, 0, 0, 0)))
         gbc.insets = new Insets(top, left, 0, 0);
      d_container.add(comp, gbc);
      if (d_group != null)
         d_group.add(comp);
      d_col += gbc.gridwidth == REMAINING || gbc.gridwidth == GridBagConstraints.RELATIVE ? 1000 : gbc.gridwidth;
   }
}

// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

/**
 * Static helpers that add a component to a container with a GridBagLayout at an explicit cell.
 */
public class GridBagUtil {
   private GridBagUtil() {
   }

   /**
    * Adds with no fill, no weight and a north-west anchor. Insets are top, left, bottom, right.
    */
   public static void add(Container c, Component comp, int x, int y, int w, int h,
                          int top, int left, int bottom, int right) {
      add(c, comp, x, y, w, h, top, left, bottom, right, GridBagConstraints.NONE, 0.0, 0.0,
          GridBagConstraints.NORTHWEST);
   }

   public static void add(Container c, Component comp, int x, int y, int w, int h,
                          int top, int left, int bottom, int right,
                          int fill, double wx, double wy) {
      add(c, comp, x, y, w, h, top, left, bottom, right, fill, wx, wy, GridBagConstraints.NORTHWEST);
   }

   public static void add(Container c, Component comp, int x, int y, int w, int h,
                          int top, int left, int bottom, int right,
                          int fill, double wx, double wy, int anchor) {
      ensureLayout(c);
      final GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = x;
      gbc.gridy = y;
      gbc.gridwidth = w;
      gbc.gridheight = h;
      gbc.insets = new Insets(top, left, bottom, right);
      gbc.fill = fill;
      gbc.weightx = wx;
      gbc.weighty = wy;
      gbc.anchor = anchor == 0 ? GridBagConstraints.CENTER : anchor;
      c.add(comp, gbc);
   }

   /**
    * Adds a glue below and right of everything in the container, taking all spare space, so the
    * rest stays in the top-left corner.
    */
   public static void addGlue(Container c) {
      ensureLayout(c);
      final GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = nextRow(c);
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      gbc.fill = GridBagConstraints.BOTH;
      c.add(Box.createGlue(), gbc);
   }

   /**
    * Adds a glue right of everything in the container, taking all spare width.
    */
   public static void addHorizontalGlue(Container c) {
      ensureLayout(c);
      final GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = nextCol(c);
      gbc.gridy = 0;
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      c.add(Box.createHorizontalGlue(), gbc);
   }

   static void ensureLayout(Container c) {
      if (!(c.getLayout() instanceof GridBagLayout))
         c.setLayout(new GridBagLayout());
   }

   private static int nextRow(Container c) {
      final GridBagLayout l = (GridBagLayout)c.getLayout();
      int row = 0;
      for (Component comp : c.getComponents()) {
         final GridBagConstraints g = l.getConstraints(comp);
         row = Math.max(row, g.gridy + Math.max(1, g.gridheight));
      }
      return row;
   }

   private static int nextCol(Container c) {
      final GridBagLayout l = (GridBagLayout)c.getLayout();
      int col = 0;
      for (Component comp : c.getComponents()) {
         final GridBagConstraints g = l.getConstraints(comp);
         col = Math.max(col, g.gridx + Math.max(1, g.gridwidth));
      }
      return col;
   }
}

// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.wizard;

import java.awt.Dimension;

import thunderheadeng.gui.guiPanel;

/**
 * One page of a {@link WizardDlg}. A card reads its settings from the wizard's data
 * ({@link #initFrom(Object)}), writes them back ({@link #saveTo(Object)}), names the card that
 * follows and tells which wizard buttons are enabled.
 */
public abstract class AWizardCard<T> extends guiPanel {
   private static final long serialVersionUID = 1L;

   /** Wizard action: cancel. */
   public static final int CANCEL = 0;
   /** Wizard action: go to the next card. */
   public static final int NEXT = 1;
   /** Wizard action: go back to the previous card. */
   public static final int BACK = 2;
   /** Wizard action: finish. */
   public static final int FINISH = 4;

   private final String d_title;

   protected AWizardCard(String title) {
      d_title = title;
   }

   public String getTitle() {
      return d_title;
   }

   /** Whether a wizard action ({@link #NEXT}, {@link #FINISH}...) is enabled now. */
   public abstract boolean isActionEnabled(T data, int action);

   public abstract void initFrom(T data);

   public abstract void saveTo(T data);

   /** The card after this one, or null for the last. */
   public abstract AWizardCard<?> getNext();

   /** Called when the wizard is cancelled on this card. */
   public void cancel() {
   }

   /** The size the wizard needs for this card. */
   protected Dimension getMaxCardSize() {
      return getPreferredSize();
   }

   /** The larger of this card's size and the sizes of the cards after it. */
   protected final Dimension getMaxSizeThisOrNext() {
      final Dimension d = new Dimension(getPreferredSize());
      final AWizardCard<?> next = getNext();
      if (next != null) {
         final Dimension n = next.getMaxCardSize();
         d.width = Math.max(d.width, n.width);
         d.height = Math.max(d.height, n.height);
      }
      return d;
   }
}

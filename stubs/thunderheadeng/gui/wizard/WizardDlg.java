// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.Timer;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

/**
 * A dialog that steps through {@link AWizardCard}s with Back, Next, Finish and Cancel; every card
 * reads and writes the same data. {@link #doModal()} returns {@link guiDialog#OK} when finished.
 */
public class WizardDlg extends guiDialog {
   private static final long serialVersionUID = 1L;

   private final JLabel d_header = new JLabel();
   private final JLabel d_cardTitle = new JLabel();
   private final JPanel d_cards = new JPanel(new CardLayout());
   private final JButton d_back = new JButton("< Back");
   private final JButton d_next = new JButton("Next >");
   private final JButton d_finish = new JButton("Finish");
   private final JButton d_cancel = new JButton("Cancel");
   private final Deque<AWizardCard<Object>> d_history = new ArrayDeque<>();
   private final Timer d_timer = new Timer(250, e -> syncButtons());
   private AWizardCard<Object> d_current;
   private Object d_data;
   private int d_cardCount = 0;

   @SuppressWarnings("unchecked")
   public WizardDlg(Window owner, String title, String header, AWizardCard<?> first) {
      super(owner, title, 0);
      d_current = (AWizardCard<Object>)first;
      d_header.setText(header);
      d_header.setFont(d_header.getFont().deriveFont(Font.BOLD, d_header.getFont().getSize2D() + 2f));
      d_cardTitle.setText(first.getTitle());

      final guiPanel pane = getDialogPane();
      pane.setLayout(new BorderLayout(0, 8));
      final JPanel top = new JPanel(new BorderLayout(0, 4));
      top.add(d_header, BorderLayout.NORTH);
      top.add(d_cardTitle, BorderLayout.CENTER);
      top.add(new JSeparator(), BorderLayout.SOUTH);
      pane.add(top, BorderLayout.NORTH);
      pane.add(d_cards, BorderLayout.CENTER);
      addCard(first);
      final Dimension size = first.getMaxCardSize();
      d_cards.setPreferredSize(new Dimension(Math.max(size.width, 400), Math.max(size.height, 150)));

      final JPanel btns = getButtonPanel();
      btns.removeAll();
      btns.setBorder(BorderFactory.createEmptyBorder(0, 6, 6, 6));
      btns.add(d_back);
      btns.add(d_next);
      btns.add(d_finish);
      btns.add(d_cancel);
      d_back.addActionListener(e -> back());
      d_next.addActionListener(e -> next());
      d_finish.addActionListener(e -> finish());
      d_cancel.addActionListener(e -> {
         d_current.cancel();
         buttonPressed(CANCEL);
      });
      getRootPane().setDefaultButton(d_next);
   }

   private void addCard(AWizardCard<?> card) {
      d_cards.add(card, "card" + d_cardCount++);
   }

   /** Gives the data the cards edit, and shows it on the first card. */
   public void init(Object data) {
      d_data = data;
      d_current.initFrom(data);
      syncButtons();
   }

   public Object getData() {
      return d_data;
   }

   private void show(AWizardCard<Object> card) {
      d_current = card;
      d_cardTitle.setText(card.getTitle());
      for (int i = 0; i < d_cards.getComponentCount(); i++)
         if (d_cards.getComponent(i) == card)
            ((CardLayout)d_cards.getLayout()).show(d_cards, "card" + i);
      syncButtons();
   }

   @SuppressWarnings("unchecked")
   private void next() {
      final AWizardCard<Object> n = (AWizardCard<Object>)d_current.getNext();
      if (n == null || !d_current.isActionEnabled(d_data, AWizardCard.NEXT) || !d_current.validateData(true, true))
         return;
      d_current.saveTo(d_data);
      d_history.push(d_current);
      boolean known = false;
      for (int i = 0; i < d_cards.getComponentCount(); i++)
         known |= d_cards.getComponent(i) == n;
      if (!known)
         addCard(n);
      n.initFrom(d_data);
      show(n);
   }

   private void back() {
      if (d_history.isEmpty())
         return;
      d_current.saveTo(d_data);
      final AWizardCard<Object> p = d_history.pop();
      p.initFrom(d_data);
      show(p);
   }

   private void finish() {
      if (!d_current.isActionEnabled(d_data, AWizardCard.FINISH) || !d_current.validateData(true, true))
         return;
      d_current.saveTo(d_data);
      d_status = OK;
      fireButtonPressed(OK);
      setVisible(false);
   }

   private void syncButtons() {
      if (d_data == null)
         return;
      d_back.setEnabled(!d_history.isEmpty());
      d_next.setEnabled(d_current.getNext() != null && d_current.isActionEnabled(d_data, AWizardCard.NEXT));
      d_finish.setEnabled(d_current.isActionEnabled(d_data, AWizardCard.FINISH));
      d_cancel.setEnabled(d_current.isActionEnabled(d_data, AWizardCard.CANCEL));
      getRootPane().setDefaultButton(d_next.isEnabled() ? d_next : d_finish);
   }

   @Override
   public int doModal() {
      d_timer.start();
      try {
         return super.doModal();
      } finally {
         d_timer.stop();
      }
   }
}

/*
 * Toggles whether series names show their full group path. When switched off, the dialog's raw and
 * translated headers are replaced by copies holding only the text after the last "->". When
 * switched on, the headers captured by reset() are put back. After swapping, the dialog refreshes
 * its data and list box while keeping the list selection by position. reset() must run after the
 * dialog has loaded its headers, because the originals it stores are null until then and are what
 * switching back restores.
 */
package merlin.gui;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import merlin.Intl;

import thunderheadeng.gui.BooleanAction;

class Plot2dDlg$AnnotateObjPathsAction extends BooleanAction {
   private static final long serialVersionUID = 4392472341570717399L;
   /**
    * Rebuilt on every toggle, and left empty while annotations are on.
    */
   private List<List<String>> shortenedHeaders = new ArrayList();
   private List<List<String>> shortenedTranslatedHeaders = new ArrayList();
   private List<List<String>> originalHeaders;
   private List<List<String>> originalTranslatedHeaders;
   final Plot2dDlg dlg;

   public Plot2dDlg$AnnotateObjPathsAction(Plot2dDlg dlg) {
      super(Intl.intl("Show Group Names"), dlg.d_annotateObjPaths);
      this.dlg = dlg;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      super.actionPerformed(e);
      // The dialog flag is updated first because calculateShortenedHeaders only builds shortened
      // names when the flag is false.
      this.dlg.d_annotateObjPaths = this.isSelected();
      List<Integer> selectedItems = new ArrayList();
      this.calculateShortenedHeaders();
      if (this.dlg.d_annotateObjPaths) {
         this.dlg.d_rawHeaders = this.originalHeaders;
         this.dlg.d_translatedHeaders = this.originalTranslatedHeaders;
      } else {
         this.dlg.d_rawHeaders = this.shortenedHeaders;
         this.dlg.d_translatedHeaders = this.shortenedTranslatedHeaders;
      }

      try {
         this.dlg.refreshData();
      } catch (IOException ex) {
         // A refresh failure is only printed, and the list box is still updated from whatever the
         // dialog now holds.
         ex.printStackTrace();
      }

      // Selection is read after refreshData and reapplied after updateListBox, by list position,
      // so the same rows stay selected when their names change.
      for(int i = 0; i < this.dlg.d_transformedData.size(); ++i) {
         if (this.dlg.d_list.isSelected(i)) {
            selectedItems.add(i);
         }
      }

      this.dlg.updateListBox();

      for (Integer item : selectedItems) {
         this.dlg.d_list.setSelected(item, true);
      }

   }

   // Strips the group path ("a->b->name") from each header, keeping only the last element
   private void calculateShortenedHeaders() {
      this.shortenedHeaders.clear();
      this.shortenedTranslatedHeaders.clear();
      if (!this.dlg.d_annotateObjPaths && this.shortenedHeaders.isEmpty()) {
         for(int i = 0; i < this.dlg.d_rawHeaders.size(); ++i) {
            List<String> shortenedHeader = new ArrayList();
            List<String> shortTranslatedHeader = new ArrayList();

            for(int j = 0; j < this.dlg.d_rawHeaders.get(i).size(); ++j) {
               String originalHeader = this.dlg.d_rawHeaders.get(i).get(j);
               String originalTranslatedHeader = this.dlg.d_translatedHeaders.get(i).get(j);
               int pathSeparatorLoc = originalHeader.lastIndexOf("->");
               int translatedSeparatorLoc = originalTranslatedHeader.lastIndexOf("->");
               // Example: "Floor 1->Stairs->Door A" becomes "Door A", and a name without "->" is
               // kept whole. Raw and translated names are split separately because their
               // separators may sit at different offsets.
               String shortenedName = pathSeparatorLoc == -1 ? originalHeader : originalHeader.substring(pathSeparatorLoc + "->".length());
               String shortenedTranslatedName = translatedSeparatorLoc == -1 ? originalTranslatedHeader : originalTranslatedHeader.substring(translatedSeparatorLoc + "->".length());
               shortenedHeader.add(shortenedName);
               shortTranslatedHeader.add(shortenedTranslatedName);
            }

            this.shortenedHeaders.add(shortenedHeader);
            this.shortenedTranslatedHeaders.add(shortTranslatedHeader);
         }

      }
   }

   public void reset() {
      this.shortenedHeaders.clear();
      this.shortenedTranslatedHeaders.clear();
      this.originalHeaders = this.dlg.d_rawHeaders;
      this.originalTranslatedHeaders = this.dlg.d_translatedHeaders;
   }
}

/*
 * Keeps the room info fields in step with the bound selection by starting a fresh background
 * PropUpdater thread on each bind or update. The panel's d_lastUpdaterThread field marks which
 * thread is current, so older threads stop early and only the newest one posts results.
 */
package merlin.mv.gui;

import java.util.Collection;
import java.util.Collections;

import merlin.data.ICompElement;

import thunderheadeng.util.Events;

/** watch for changes in the model selection and update fields with info about any selected geometry */
class SelectionEditorPanel$RoomInfoSect$Updater implements SelectionEditorPanel$IPropConnection {
    SelectionEditorPanel$RoomInfoSect$Updater(final SelectionEditorPanel$RoomInfoSect sect) {
        d_sect = sect;
    }
    
    @Override
    public void bind(final Collection<ICompElement> objs) {
        d_objs = objs;
        // Binding recomputes at once; the events argument is not read by update.
        update(null);
    }

    @Override
    public void release() {
        d_objs = Collections.<ICompElement>emptyList();
        // Nulling the marker makes any running PropUpdater see that it is no longer current and
        // return without writing to the fields.
        d_sect.d_lastUpdaterThread = null;
    }
    
    @Override
    public void commit() { return; }

    @Override
    public void update(Events tweaks) {
        // The marker is set before start() so the new thread's own checks match it. Any thread
        // still running from an earlier call now sees a different value and quits.
        d_sect.d_lastUpdaterThread = new Thread(new SelectionEditorPanel$RoomInfoSect$PropUpdater(d_sect, d_objs));
        d_sect.d_lastUpdaterThread.start();
    }
    
    private Collection<ICompElement> d_objs;
    final SelectionEditorPanel$RoomInfoSect d_sect;
}// Updater

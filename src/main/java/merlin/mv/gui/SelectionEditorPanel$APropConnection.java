/*
 * A connection keeps the bound objects, the control and a one-permit semaphore. Loads on bind and
 * update run initFromProp, and writes from onControlChanged or commit call forceCommit.
 * runCommitOp holds the permit during a write, so control events fired while writing or loading
 * are not written back. Subclasses supply forceCommit and initFromProp, and unless autoListen is
 * set they register the connection with their control themselves.
 */
package merlin.mv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import merlin.data.ICompElement;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.util.Events;

/**
 * Base of the connections that tie one control to the selected objects. The control is loaded from
 * the objects on bind and on every model change, and a change of the control (item selected, action,
 * Enter, focus lost) is written back through forceCommit. The update lock keeps a load from being
 * taken for a user change.
 */
public abstract class SelectionEditorPanel$APropConnection<CompT extends JComponent>
    implements SelectionEditorPanel$IPropConnection, ItemListener, ActionListener, FocusListener, KeyListener {

    protected final CompT d_control;
    /**
     * Never null: bind replaces null with an empty list, and release restores the empty list.
     */
    private Collection<ICompElement> d_objs = Collections.emptyList();
    /**
     * One permit, so zero available permits means a load or a write is in progress. setUpdateLock
     * may replace it with a lock shared with the control.
     */
    private Semaphore d_updateLock = new Semaphore(1);
    /**
     * Starts live, so every control change writes at once.
     */
    private boolean d_live = true;

    /**
     * @param autoListen when set, the connection listens to the control itself: item changes of a
     * combo box, actions of a button. Otherwise the subclass registers its own listener.
     */
    public SelectionEditorPanel$APropConnection(CompT control, boolean autoListen) {
        d_control = control;
        if (autoListen) {
            // Only combo boxes and buttons are listened to here; for any other control autoListen
            // has no effect. Focus and key listeners are never registered by this class.
            if (control instanceof JComboBox)
                ((JComboBox<?>) control).addItemListener(this);
            else if (control instanceof AbstractButton)
                ((AbstractButton) control).addActionListener(this);
        }
    }

    public SelectionEditorPanel$APropConnection(CompT control) {
        this(control, false);
    }

    /** Writes the control's value to the bound objects. */
    protected abstract void forceCommit();

    /** Loads the control from the bound objects. */
    protected abstract void initFromProp();

    public CompT getControl() {
        return d_control;
    }

    public Collection<ICompElement> getObjs() {
        return d_objs;
    }

    /** True when nothing is bound, so there is nothing to write to. */
    protected boolean isDataEmpty() {
        return d_objs.isEmpty();
    }

    /** A connection that is not live writes only on commit, not on every control change. */
    public void setLive(boolean live) {
        d_live = live;
    }

    public boolean isLive() {
        return d_live;
    }

    public Semaphore getUpdateLock() {
        return d_updateLock;
    }

    /** Shares the lock of a control that has one, so its own rebuilds also count as loads. */
    public void setUpdateLock(Semaphore lock) {
        d_updateLock = lock;
    }

    /** True while the control is being loaded from the objects. */
    protected boolean isLocked() {
        // Reads the permit count without taking a permit, so any holder of the same semaphore,
        // including a control sharing it, counts as a load in progress.
        return d_updateLock.availablePermits() == 0;
    }

    /** Runs r while holding the update lock; a nested call runs r directly. */
    protected void runWhileLocked(Runnable r) {
        // tryAcquire never blocks. It fails when the permit is already held, for example when
        // update runs initFromProp, which in a single-prop connection calls runWhileLocked again.
        // r then runs without a second acquire.
        if (d_updateLock.tryAcquire()) {
            try {
                r.run();
            } finally {
                // Released in finally, so an exception in r still frees the permit.
                d_updateLock.release();
            }
        } else {
            r.run();
        }
    }

    protected boolean isModified(CompT comp) {
        // A control that keeps no modified flag writes through onControlChanged only.
        return comp instanceof Modifiable && ((Modifiable) comp).isModified();
    }

    protected void setModified(CompT comp, boolean modified) {
        if (comp instanceof Modifiable)
            ((Modifiable) comp).setModified(modified);
    }

    /**
     * The control changed: writes it to the objects, unless the change comes from loading the
     * control or the connection is not live.
     */
    protected void onControlChanged() {
        // A locked state means the change came from a load or a running write, so writing it back
        // would store the value just read.
        if (isLocked() || !d_live)
            return;
        runCommitOp("onControlChanged");
    }

    /** Writes the control under the write lock and the update lock, as one operation. */
    protected void runCommitOp(String opName) {
        // The enabled flag is !isDataEmpty(), so nothing runs with no objects bound. Passing
        // d_updateLock makes the write skip while a load holds it, and holds it during
        // forceCommit.
        SelectionEditorPanel.runCommitOp(getClass(), opName, !isDataEmpty(), d_updateLock, (app, data) -> forceCommit());
    }

    @Override
    public void bind(Collection<ICompElement> sel) {
        // A null selection is stored as an empty list, then the control is loaded at once.
        d_objs = sel == null ? Collections.emptyList() : sel;
        initFromProp();
    }

    @Override
    public void release() {
        // Drops the objects but leaves the control showing its last values.
        d_objs = Collections.emptyList();
    }

    /** Writes a pending edit; the caller runs this inside its own undoable operation. */
    @Override
    public void commit() {
        // Only a pending edit of a Modifiable control is written. A control without that flag
        // never writes from here.
        if (!isDataEmpty() && isModified(d_control))
            forceCommit();
    }

    @Override
    public void update(Events events) {
        // Reloads on model changes while bound, so the control shows the stored state. An edit
        // the user has not committed yet is kept.
        if (!isDataEmpty() && !isModified(d_control))
            runWhileLocked(this::initFromProp);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // JComboBox fires DESELECTED for the old item and SELECTED for the new one, and both lead
        // to onControlChanged.
        if (e.getStateChange() == ItemEvent.SELECTED || e.getStateChange() == ItemEvent.DESELECTED)
            onControlChanged();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Buttons write on every action. Combo boxes and text fields write on it too when
        // registered for actions.
        onControlChanged();
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
        // A temporary loss (e.g. to a menu) keeps the edit pending.
        if (!e.isTemporary() && isModified(d_control))
            onControlChanged();
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Enter is the only key that writes, and only when a subclass registers this connection as
        // a key listener.
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
            onControlChanged();
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }
}

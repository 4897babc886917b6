/*
 * Turns an action event into a request to create a new element. Each event runs the held
 * NewObject's add method, with false, inside a UIHook operation named "NewAction" that is tied to
 * the component which fired the event.
 */
package merlin.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

public class NewActionListener<T extends ICompElement, TNewDlg extends INewDlg<T>> implements ActionListener {
    final NewObject<T, TNewDlg> d_newObj;
    public NewActionListener(NewObject<T, TNewDlg> newObj) {
        d_newObj = newObj;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        UIHook.run(UIHook.getComponent(e), "NewAction", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                d_newObj.add(app, data, false);
            }
        }, 0);
    }
}

/*
 * Observer that calls the connection's onControlChanged on every notification from the priority
 * chooser's comm object.
 */
package merlin.mv.gui;

import java.util.Observable;
import java.util.Observer;

class SelectionEditorPanel$ElevatorPriorityConn$1 implements Observer {

    final SelectionEditorPanel$ElevatorPriorityConn d_conn;

    SelectionEditorPanel$ElevatorPriorityConn$1(SelectionEditorPanel$ElevatorPriorityConn conn) {
        d_conn = conn;
    }

    @Override
    public void update(Observable o, Object arg) { d_conn.onControlChanged(); }
}

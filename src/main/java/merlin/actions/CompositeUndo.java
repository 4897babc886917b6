/*
 * Groups undo operations into one stack that is undone and redone as a unit. Entries are pushed as
 * the edit goes on; perform runs them newest first and builds the opposite composite from their
 * results. marker and cancel let a caller roll back to an earlier point.
 */
package merlin.actions;

import java.util.ArrayDeque;
import java.util.Iterator;

public class CompositeUndo implements Undo.UndoOp
{
    private ArrayDeque<Undo.UndoOp> d_undoStack = new ArrayDeque<>();
    private final String d_name;
    
    public CompositeUndo(String name) { d_name = name; }
    
    public String getName() { return d_name; }
    
    /**
     * The marker is the current stack depth; passing it later to cancel undoes only the entries
     * pushed after it.
     */
    public int marker() { return d_undoStack.size(); }
    
    public boolean isEmpty() { return d_undoStack.isEmpty(); }
    
    public void clear() { d_undoStack.clear(); }
    
    public void insertEntry(Undo.UndoOp func) { d_undoStack.push(func); }
    
    public void cancelEntry() { d_undoStack.pop(); }
    
    public void complete()
    {
        // More compact copy of the stack.
        // This operation is safe since d_undoStack never escapes.
        d_undoStack = new ArrayDeque<>(d_undoStack);
    }
    
    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer(getClass().getName());
        buffer.append("[");
        // The descending iterator lists entries oldest first.
        for(Iterator<Undo.UndoOp> it = d_undoStack.descendingIterator(); it.hasNext();)
        {
            buffer.append(it.next().toString());
            buffer.append(",");
        }
        buffer.append("]");
        
        return buffer.toString();
    }
    
    @Override
    public Undo.UndoOp perform()
    {
        CompositeUndo undo = new CompositeUndo(d_name);
        // The deque iterates from the most recent push, so entries are performed newest first;
        // pushing each result reverses the order again, so the returned redo composite also runs
        // in the correct order.
        for(Undo.UndoOp func : d_undoStack)
            undo.insertEntry(func.perform());
        return undo;
    }
    
    @Override
    public boolean isMajor()
    {
        // The composite counts as major if any one entry is major; an empty composite is not
        // major.
        for(Undo.UndoOp func : d_undoStack)
            if(func.isMajor()) return true;
        return false;
    }
    
    public void cancel(int marker)
    {
        while(d_undoStack.size() > marker) d_undoStack.pop().perform();
    }
}

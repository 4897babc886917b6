/*
 * Debug key listener: F12 prints the heap in use in megabytes, requests a garbage collection, then
 * prints usage afterwards, the amount freed, and the total and free heap.
 */
package merlin.mv;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ModelView$GCListener extends KeyAdapter {
    @Override
    public void keyPressed(final KeyEvent e) {
        if(e.getKeyCode() == KeyEvent.VK_F12) {
            // before GC
            long inUse = (Runtime.getRuntime().totalMemory()/1024L/1024L - Runtime.getRuntime().freeMemory()/1024L/1024L);
            System.out.printf("in use before: %d MB%n", inUse);

            // System.gc only requests a collection, so the freed figure can be zero.
            System.gc();

            // after GC
            long total = Runtime.getRuntime().totalMemory()/1024L/1024L;
            long free = Runtime.getRuntime().freeMemory()/1024L/1024L;
            long inUseAfter = total - free;
            System.out.printf("in use after: %d MB (freed %d MB)%n", inUseAfter, (inUse - inUseAfter));

            System.out.printf("total: %d (%d) MB%n", total, free);
        }
    }
}

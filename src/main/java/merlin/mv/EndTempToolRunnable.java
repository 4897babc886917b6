/*
 * Runnable that ends the view's current temporary tool when it runs.
 */
package merlin.mv;

class EndTempToolRunnable implements Runnable { 
    @Override public void run() { view.endTempTool(); } 
    
    final ModelView view;
    EndTempToolRunnable(ModelView view) { this.view = view; }
}

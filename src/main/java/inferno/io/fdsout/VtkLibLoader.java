/*
 * Loads each VTK wrapping library in turn through System.loadLibrary. A static flag means later
 * calls return at once, and the method is synchronized so that threads racing to it load only
 * once.
 */
package inferno.io.fdsout;

/**
 * Loads the VTK native libraries that the FDS output queries need, once per process.
 */
public class VtkLibLoader {

    /** Wrapping libraries of the VTK classes used here: arrays, data sets, probe filter. */
    private static final String[] REQ_LIBS = {
        "vtkCommonCoreJava",
        "vtkCommonDataModelJava",
        "vtkCommonExecutionModelJava",
        "vtkFiltersCoreJava",
    };

    /**
     * Guarded by the class lock of loadReq. It is set only after every library has loaded.
     */
    private static boolean s_loaded = false;

    /**
     * Loads the required libraries unless already loaded.
     *
     * @throws IllegalStateException if a library cannot be loaded, so callers that catch exceptions
     *         can turn the FDS output link off
     */
    public static synchronized void loadReq() {
        if (s_loaded)
            return;
        for (String lib : REQ_LIBS) {
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError e) {
                throw new IllegalStateException("VTK native library not available: " + lib, e);
            }
        }
        // Reached only when no library failed. After a failure the flag stays false, so the next
        // call tries every library again.
        s_loaded = true;
    }
}

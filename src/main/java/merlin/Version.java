/*
 * Product name and version strings, plus a check for whether the JVM is 64-bit.
 */
package merlin;

public class Version {
    public static final String NAME = "Pathfinder";
    public static final String REVISION = "2024.2.1224";
    public static final String LM_VERSION = "2024.12";
    public static final String FULL_NAME = "Pathfinder 2024.2.1224";

    public static boolean is64Bit() {
        // Uses the data-model property when present. Otherwise any "64" in the lower-cased VM name
        // counts as 64-bit.
        String arch = System.getProperty("sun.arch.data.model", null);
        if (arch == null) {
            String name = System.getProperty("java.vm.name");
            return name.toLowerCase().indexOf("64") >= 0;
        } else {
            return arch.equals("64");
        }
    }
}

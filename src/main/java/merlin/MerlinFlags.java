/*
 * Flags switched on by defining a system property with the constant's name, e.g. -DPLACEHOLDER.
 */
package merlin;

public enum MerlinFlags {
    PLACEHOLDER;
    public boolean isActive() {
        return System.getProperty(name()) != null;
    }
}

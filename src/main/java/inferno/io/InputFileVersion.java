/*
 * Numbered input-file format versions, with one constant for each format step from 1 to 18.
 */
package inferno.io;

public class InputFileVersion {
    public static final int VERSION_001 = 1;
    public static final int VERSION_002 = 2;
    public static final int VERSION_003 = 3;
    public static final int VERSION_004 = 4;
    public static final int VERSION_005 = 5;
    public static final int VERSION_006 = 6;
    public static final int VERSION_007 = 7;
    public static final int VERSION_008 = 8;
    public static final int VERSION_009 = 9;
    public static final int VERSION_010 = 10;
    public static final int VERSION_011 = 11;
    public static final int VERSION_012 = 12;
    public static final int VERSION_013 = 13;
    public static final int VERSION_014 = 14;
    public static final int VERSION_015 = 15;
    public static final int VERSION_016 = 16;
    public static final int VERSION_017 = 17;
    public static final int VERSION_018 = 18;

    /**
     * Aliases the highest constant, so a new version needs both a new constant and this alias
     * moved to it.
     */
    public static final int CURR_VERSION = VERSION_018;
}

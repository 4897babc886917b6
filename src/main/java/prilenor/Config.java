package prilenor;

import java.util.Properties;

/**
 * Properties whose defaults cover the two ports and the path file. A JVM system property of the
 * same name overrides each default, and is read once when the class loads.
 */
public class Config extends Properties {
    private static final long serialVersionUID = 1041554274304457652L;
    
    public static final String PORT_SYNC = "PORT_SYNC";
    public static final String PORT_ASYNC = "PORT_ASYNC";
    public static final String PTH_FILE = "PTH_FILE";
    
    private static Properties defProps = new Properties();
    
    static {
        defProps.setProperty(PORT_SYNC, System.getProperty(PORT_SYNC, "10010"));
        defProps.setProperty(PORT_ASYNC, System.getProperty(PORT_ASYNC, "10011"));
        defProps.setProperty(PTH_FILE, System.getProperty(PTH_FILE, ""));
    }
    
    public Config() {
        super(defProps);
    }

    public Integer getInt(String key) {
        // A missing key, or a value that is not a whole number, makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getProperty(key));
    }
    
    public String getString(String key) {
        return getProperty(key);
    }

}

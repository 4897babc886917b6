/*
 * Holds a named Javascript source string. Every setter fires a change event, and restoreFrom goes
 * through those setters, so restoring from a snapshot made by getRestoreObj also fires events.
 * Generic property access routes the name and script keys to the same setters and getters. getJson
 * wraps the Base64-encoded source and the name in a one-element "custom-scripts" array.
 */
package merlin.data.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IGetJson;
import merlin.data.IRestorable;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A named Javascript script.
 * 
 *
 */
public class ScriptObj extends AMerlinObj implements Cloneable, ICompElement, IGetJson, IRestorable
{
    static final long serialVersionUID = 1L;
    public static final Object PROP_NAME = "ScriptObj.Name";
    /**
     * Property key for the script source, with an empty default and the localized label
     * "Javascript"; setProperty and getProperty match it by reference.
     */
    public static final DisplayProp<String> PROP_SCRIPT = DisplayProps.build("ScriptObj.Script", "", Intl.intl("Javascript"), "").attrMarkScenarioSupported().attrToProp();
    /**
     * Only PROP_SCRIPT is registered here, so getPropTypes reports the script but not PROP_NAME,
     * although setProperty and getProperty still handle PROP_NAME.
     */
    public static final PropertyDefs<ScriptObj> PROP_TYPES = new PropertyDefs<ScriptObj>(ScriptObj.class, List.of(), PROP_SCRIPT);

    private String d_name = "";
    private String d_script = "";

    /**
     * Default empty constructor
     */
    public ScriptObj()
    {

    }

    /**
     * Readin a Javascript object
     * 
     * @param in - inputstream
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
    }

    /*
     * (non-Javadoc)
     * @see merlin.data.IRestorable#restoreFrom(java.lang.Object)
     */
    public void restoreFrom(Object o)
    {
        // A ClassCastException is thrown if o is not a ScriptObj; the copy goes through the
        // setters so that listeners see the name and script changes.
        ScriptObj s = (ScriptObj) o;
        this.setName(s.d_name);
        this.setScript(s.d_script);
    }

    /**
     * Return a dup of this object
     */
    public Object getRestoreObj()
    {
        // The clone serves as the snapshot that restoreFrom later reads d_name and d_script from.
        return clone();
    }

    /**
     * Return a dup of this object
     */
    public ScriptObj clone()
    {
        return (ScriptObj) super.clone();
    }

    /**
     * Set the script's internal source
     * 
     * @param s
     */
    public void setScript(String s)
    {
        d_script = s;
        // The event is raised without a property key, unlike setName, which passes PROP_NAME.
        changedEvt();
    }

    /**
     * Return the script's current source
     * 
     * @return
     */
    public String getScript()
    {
        return d_script;
    }

    /**
     * Return the correctly formated json for this object
     * 
     * @return
     */
    public String getJson()
    {
        JSONObject sObj = new JSONObject();
        {
            // The source bytes use the platform default charset before Base64 encoding; for
            // example, script "a" becomes "YQ==", giving
            // {"custom-scripts":[{"src_base64":"YQ==","name":...}]}.
            sObj.put("src_base64", Base64.getEncoder().encodeToString(d_script.getBytes()));
            sObj.put("name", this.getName());
        }
        JSONArray sObjs = new JSONArray();
        sObjs.add(sObj);
        JSONObject scriptsObj = new JSONObject();
        scriptsObj.put("custom-scripts", sObjs);
        return scriptsObj.toJSONString();
    }

    /**
     * Return the name of the script object
     */
    public String getName()
    {
        return d_name;
    }

    /**
     * Set the name of the script object
     */
    public void setName(String newName)
    {
        d_name = newName;
        // The event names PROP_NAME so that listeners can tell a rename apart from a script edit.
        changedEvt(PROP_NAME);
    }

    public PropertyDefs<ScriptObj> getAllLocalProperties()
    {
        return PROP_TYPES;
    }

    public Set<Object> getPropTypes(int editMode)
    {
        return (Set<Object>) (Set<?>) PROP_TYPES.props();
    }

    @SuppressWarnings("unchecked")
    public <T> void setProperty(Object prop, T value)
    {
        // Keys are compared by identity, so an equal but distinct key object matches nothing, and
        // unknown keys are silently ignored.
        if (prop == PROP_NAME)
            setName((String) value);

        if (prop == PROP_SCRIPT)
            setScript((String) value);
    }

    public Object getProperty(Object prop)
    {
        if (prop == PROP_NAME)
            return getName();

        if (prop == PROP_SCRIPT)
            return getScript();

        // Any key other than the two handled above yields NOT_SUPPORTED rather than null.
        return NOT_SUPPORTED;
    }

}

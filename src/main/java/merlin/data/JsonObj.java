/*
 * Holds one JSON text string as a component element with a fixed name, and exposes it through a
 * single property so generic property code can read and write it. Each write through setJson fires
 * a change event. Restoring works by cloning the object into a snapshot and later copying that
 * snapshot's text back through setJson.
 */
package merlin.data;

import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

public class JsonObj extends AMerlinObj implements Cloneable, ICompElement, IGetJson, IRestorable
{
  static final long serialVersionUID = 1;
  
  //properties
  public static final DisplayProp<String> PROP_JSON = DisplayProps.build("JsonObj.JSON", "", Intl.intl("JSON Text"), "")
      .attrMarkScenarioSupported().attrToProp();
  
  public static final PropertyDefs<JsonObj> PROP_TYPES = new PropertyDefs<>(
      JsonObj.class,
      List.of(),
      PROP_JSON);
  //END properties
  
  private String d_json = "";
 
  public JsonObj()
  {
    
  }

  /** {@inheritDoc} */
  @Override
  public void restoreFrom(Object other)
  {
    // The argument must be a JsonObj, such as the clone from getRestoreObj; any other type throws
    // ClassCastException. Copying through setJson rather than assigning the field directly raises
    // the change event.
    JsonObj precOther = (JsonObj)other;
    setJson(precOther.d_json);
  }

  /** {@inheritDoc} */
  @Override
  public Object getRestoreObj()
  {
    return clone();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JsonObj clone()
  {
    return (JsonObj)super.clone();
  }

  /**
   * Sets the JSON. No interpretation of whether it's a JSON object or JSON array or whether it's even valid JSON
   * is made.
   */
  public void setJson(String json)
  {
    d_json = json;
    // The event fires on every call, even when the new text equals the old, because there is no
    // equality check.
    changedEvt();
  }

  @Override
  public String getJson()
  {
    return d_json;
  }

  /**
   * The name is fixed and not user-specified.
   */
  @Override
  public String getName()
  {
    return "Json";
  }

  /**
   * Renaming is ignored: getName always returns "Json" and isSetNameSupported reports false, so
   * callers can tell that a rename will not take effect.
   */
  @Override
  public void setName(String name)
  {
    // ignore
  }

  @Override
  public boolean isSetNameSupported()
  {
    return false;
  }

  @Override
  public PropertyDefs<? extends ICompElement> getAllLocalProperties()
  {
    return PROP_TYPES;
  }

  @Override
  public Set<Object> getPropTypes(int flags)
  {
    return PROP_TYPES.props();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> void setProperty(Object type, T value)
  {
    // PROP_JSON is the only writable key, and any other key is silently ignored. The value must be
    // a String, or the cast throws.
    if(type == PROP_JSON)
      setJson((String)value);
  }

  @Override
  public Object getProperty(Object type)
  {
    if(type == PROP_JSON)
      return getJson();
    // Any key other than PROP_JSON yields NOT_SUPPORTED rather than null.
    return NOT_SUPPORTED;
  }

}

package merlin.gui;

import java.util.Collections;
import java.util.Set;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;

import merlin.Intl;
import merlin.util.StringTagsUtil;

import thunderheadeng.gui.ValueField;

/**
 * Special subclass of {@link ValueField} designed to edit a set of string tags.
 */
public class StrTagsField extends ValueField<Set<String>> {

  // Serial version id
  private static final long serialVersionUID = 1L;

  /**
   * Whether an empty field (string or value) is allowed.
   */
  private boolean d_emptyAllowed = true;

  /**
   * Whether null is allowed.
   */
  private boolean d_nullAllowed = false;

  /**
   * Whether to allow predefined tags or not.
   */
  private final boolean d_allowPredef;

  /**
   *  Predefined tags
   */
  private final Set<String> d_predefTags;

  /**
   * Constructor.
   */
  public StrTagsField() {
    this(false);
  }

  /**
   * Constructor.
   * @param predef whether to allow predefined tags
   */
  public StrTagsField(boolean predef) {
    this(predef, StringTagsUtil.getDefaultPredefTags());
  }

  /**
   * Constructor.
   * @param predef whether to allow predefined tags
   * @param predefTags Predefined tags
   */
  public StrTagsField(boolean predef, Set<String> predefTags) {
    // The flags passed here (empty allowed, null not allowed) match the starting values of
    // d_emptyAllowed and d_nullAllowed. If those defaults change, change them here too, or the
    // first formatter will disagree with the fields.
    super(getFormatterFactory(true, false, predef, predefTags),
        Collections.emptySet());
    d_allowPredef = predef;
    d_predefTags = predefTags;
    setToolTipText(Intl
        .intl("Enter a space-separated list of tags."));
    setColumns(20);
    setAccurateValidate(true);
  }

  /**
   * Sets the value.
   * @param value to set to
   */
  @Override
  public void setValue(Object value) {
    super.setValue(value);
  }

  /**
   * Sets whether an empty value is allowed or not.
   */
  public void setEmptyAllowed(boolean emptyAllowed) {
    // An unchanged flag returns early, so the formatter factory is not rebuilt for nothing.
    if (d_emptyAllowed == emptyAllowed) {
      return;
    }
    d_emptyAllowed = emptyAllowed;
    updateFormatterFactory();
  }

  /**
   * Sets whether null is allowed or not.
   */
  @Override
  public void setNullAllowed(boolean nullAllowed) {
    if (nullAllowed == d_nullAllowed) {
      return;
    }
    // The formats and formatters hold their flags as final fields, so every change builds a whole
    // new factory.
    d_nullAllowed = nullAllowed;
    updateFormatterFactory();
  }

  /**
   * Updates the formatter factory using the current state.
   */
  private void updateFormatterFactory() {
    // This builds both the edit formatter and the display formatter from the current flags and
    // predefined tags.
    setFormatterFactory(getFormatterFactory(d_emptyAllowed, d_nullAllowed,
        d_allowPredef, d_predefTags));
  }

  /**
   * Returns whether null is allowed.
   */
  public boolean getNullAllowed() {
    return d_nullAllowed;
  }

  /**
   * Creates a formatter factory for entering a string tag.
   */
  private static JFormattedTextField.AbstractFormatterFactory getFormatterFactory(
      boolean emptyAllowed,
      boolean nullAllowed,
      boolean predef,
      Set<String> predefTags) {
    // The edit format shows null as an empty string. The display format shows null as "<mixed>"
    // and parses that text back to null.
    StrTagsField$TagFormat editFormat = new StrTagsField$TagFormat(predef, emptyAllowed, false, predefTags);
    StrTagsField$TagFormatter editing = new StrTagsField$TagFormatter(editFormat, nullAllowed);
    StrTagsField$TagFormat displayFormat = new StrTagsField$TagFormat(predef, emptyAllowed, true, predefTags);
    StrTagsField$TagFormatter displaying = new StrTagsField$TagFormatter(displayFormat, nullAllowed);

    return new DefaultFormatterFactory(editing,
        displaying);
  }

}

package merlin.gui;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.util.StringTagsUtil;

import thunderheadeng.gui.format.AFormat;

/**
 * Formatter.
 */
class StrTagsField$TagFormat extends AFormat<Set<String>> {
  /**
   * Implementation required for this class.
   */
  private static final long serialVersionUID = 1L;

  /**
   * String shown when multiple values/mixed.
   */
  private static final String s_mixed = Intl.intl("<mixed>");

  /**
   * Allow predefined tags or not.
   */
  private final boolean d_allowPredefs;

  /**
   * Predefined tags.
   */
  private final Set<String> d_predefTags;

  /**
   * Display or edit mode.
   */
  private final boolean d_display;

  /**
   * Allow empty values.
   */
  private final boolean d_allowEmpty;

  /**
   * Constructor.
   * @param allowPredefs whether predefined tags are allowed
   * @param allowEmpty whether empty values are allowed
   * @param display whether this is the display format
   * @param predefTags predefined tags
   */
  StrTagsField$TagFormat(boolean allowPredefs, boolean allowEmpty,
      boolean display, Set<String> predefTags) {
    super();
    d_allowPredefs = allowPredefs;
    d_display = display;
    d_allowEmpty = allowEmpty;
    d_predefTags = predefTags;
  }

  protected Map<String, Set<String>> newAliasMap() {
    // keep the order in the aliasmap the same as the order in which things are added
    return new LinkedHashMap<>();
  }

  /**
   * Parse.
   */
  @Override
  protected  Set<String> parse(String input) throws ParseException {
    // Only the display format treats the "<mixed>" text as null. In edit mode the same text goes
    // to the tag parser like any other input.
    if (d_display && input.equals(s_mixed)) {
      return null;
    }
    return StringTagsUtil.parse(input, d_allowEmpty, d_allowPredefs,
        d_predefTags);
  }

  /**
   * Format.
   */
  @Override
  protected String toString(Set<String> value) {
    // This must mirror parse: in display mode null becomes "<mixed>", which parses back to null.
    // In edit mode null becomes an empty string, which the tag parser then judges.
    if (value == null) {
      if(d_display) {
        return s_mixed;
      }
      else {
        return "";
      }
    }
    else {
      return StringTagsUtil.format(value);
    }
  }

}

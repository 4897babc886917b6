package merlin.gui;

import java.text.ParseException;
import java.util.Set;

import thunderheadeng.gui.guiFormattedFld;

/**
 * Formatter.
 */
class StrTagsField$TagFormatter extends guiFormattedFld.Formatter<Set<String>> {
  /**
   * Implementation required for this class.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Tag format.
   */
  private final StrTagsField$TagFormat d_tagFormat;

  /**
   * Constructor.
   */
  public StrTagsField$TagFormatter(StrTagsField$TagFormat tagFormat, boolean nullAllowed) {
    super(tagFormat, nullAllowed);
    d_tagFormat = tagFormat;
  }

  /**
   * A ParseException from this round trip is thrown out of the method, so the value fails
   * validation as if it had been typed.
   */
  @Override
  public void validateValue(Set<String> v) throws ParseException {
    super.validateValue(v);
    // different values may map to the same string, so check that
    // the formatted value parses back
    d_tagFormat.parse(d_tagFormat.format(v));
  }
}

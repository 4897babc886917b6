/*
 * Adapts a prototype UnitDouble ValueField into an IVariantEditor. DefaultVarEditorPnl builds each
 * editing panel from that field, the accumulated extra messages and the requested unit type, and
 * load and save delegate to that panel. describe formats a variant using the unit type of the
 * field's UnitDoubleFormat. The constructor lets the field's formatter accept empty input.
 */
package merlin.gui.value;

import java.util.ArrayList;
import java.util.List;

import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

public class UDVarEditor implements IVariantEditor<UnitDouble> {
  private final ValueField<UnitDouble> d_protoField;
  private final List<String> d_additionalMessages = new ArrayList<>();
  
  public UDVarEditor(ValueField<UnitDouble> protoField) {
    // The field's formatter must be a guiFormattedFld.Formatter, or this cast fails in the
    // constructor.
    d_protoField = protoField;
    ((guiFormattedFld.Formatter) d_protoField.getFormatter()).setNullAllowed(true);
  }
  
  @Override public String describe(IVariant<UnitDouble> val) {
    return VariantUtil.describeUDVariant(val, getUnitType());
  }
  
  private IUnitSrc getUnitType() {
    // Requires the prototype field's format to be a UnitDoubleFormat.
    return ((UnitDoubleFormat) d_protoField.getFormat()).getUnitType();
  }
  
  /**
   * Messages accumulate in order, and duplicates are kept.
   */
  public void addAdditionalMessage(String msg) {
    d_additionalMessages.add(msg);
  }
  
  @Override public guiPanel getEditorPanel(IUnitSrc unitType) {
    return DefaultVarEditorPnl.newPnl(unitType, UnitDouble.class, d_protoField, d_additionalMessages);
  }
  
  /**
   * The panel must come from getEditorPanel; any other guiPanel fails the cast.
   */
  @SuppressWarnings("unchecked")
  @Override public void load(guiPanel pnl, IVariant<UnitDouble> val) {
    ((DefaultVarEditorPnl<UnitDouble>) pnl).load(val);
  }
  
  @SuppressWarnings("unchecked")
  @Override public IVariant<UnitDouble> save(guiPanel pnl) {
    return ((DefaultVarEditorPnl<UnitDouble>) pnl).save();
  }
}

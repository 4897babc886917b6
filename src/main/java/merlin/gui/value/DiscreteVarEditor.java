/*
 * Edits variants whose values come from a fixed set, each with a description. getEditorPanel
 * builds a DefaultVarEditorPnl in discrete mode, load and save cast the panel back and delegate to
 * it, and describe labels values with the map's descriptions.
 */
package merlin.gui.value;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;

/**A variant editor with discrete configuration options.
 */
public class DiscreteVarEditor<ValType> implements IVariantEditor<ValType> {
	private final Map<ValType, String> d_vals;
	
	/**
	 * Takes alternating value and description arguments, such as (a, "A", b, "B").
	 */
	public DiscreteVarEditor(Object ...objs) {
		this(DiscreteVarEditor.<ValType>toMap(objs));
	}
	
	@SuppressWarnings("unchecked")
	private static <ValType> Map<ValType, String> toMap(Object ...objs) {
		// The LinkedHashMap keeps pair order, which becomes the combo box and column option order.
		// A repeated value keeps its first position but takes its last description.
		assert(objs.length % 2 == 0);
		Map<ValType, String> vals = new LinkedHashMap<>();
		for(int i = 0; i < objs.length;) {
			ValType val = (ValType)objs[i++];
			String desc = (String)objs[i++];
			vals.put(val, desc);
		}
		return vals;
	}
	
	public DiscreteVarEditor(Map<ValType, String> vals) {
		d_vals = vals;
	}
	
	@Override
	public String describe(IVariant<ValType> var) {
		return VariantUtil.describeVariant(var, d_vals::get);
	}

	@Override
	public guiPanel getEditorPanel(IUnitSrc unitSrc) {
		return DefaultVarEditorPnl.newPnl(unitSrc, d_vals, Collections.emptyList());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void load(guiPanel pnl, IVariant<ValType> var) {
		((DefaultVarEditorPnl<ValType>)pnl).load(var);
	}

	@SuppressWarnings("unchecked")
	@Override
	public IVariant<ValType> save(guiPanel pnl) {
		return ((DefaultVarEditorPnl<ValType>)pnl).save();
	}
}

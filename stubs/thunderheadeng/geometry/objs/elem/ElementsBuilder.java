// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.elem;

import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.util.IPropertySet;

/** Joins element sets, each covering a number of primitives, into one set. */
public class ElementsBuilder
{
	private final Map<Elements.ElemProp<?>, ElementBuilder<?>> d_builders = new LinkedHashMap<>();
	private int d_count;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ElementsBuilder add(IPropertySet elems, int numPrims)
	{
		for (Elements.ElemProp<?> p : Elements.KINDS)
		{
			ElementBuilder b = d_builders.computeIfAbsent(p, k -> {
				ElementBuilder nb = new ElementBuilder(k.defVal);
				if (d_count > 0)
					nb.add(k.defVal, d_count);
				return nb;
			});
			b.add(elems.get(p), numPrims);
		}
		d_count += numPrims;
		return this;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public IPropertySet finish()
	{
		IPropertySet res = Elements.newElements();
		for (Map.Entry<Elements.ElemProp<?>, ElementBuilder<?>> e : d_builders.entrySet())
			res.setIfNotDefault((IPropertySet.Prop) e.getKey(), e.getValue().finish());
		return res;
	}
}

/*
 * Object stream that writes a header before any model: the format number, TECI_VERSION and a
 * version string. The model is then serialized as a single object. The stream also exposes a
 * property set that code can use while writing.
 */
package merlin.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import merlin.data.MerlinData;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class MerlinOOS extends ObjectOutputStream implements IPropertySet {
	
	private final PropertySet d_props = new PropertySet();
	
	
	
	public MerlinOOS(OutputStream out) throws IOException {
		super(out);
		// The header is written in the constructor, so it always comes before anything written
		// later.
		writeInt(MerlinIO$Version.curr().num);
		writeInt(MerlinIO.TECI_VERSION);
		writeObject("2024.2.1224");
	}
	
	
	public boolean writeModel(MerlinData model) throws IOException {
		// Always returns true; a failure surfaces as IOException instead.
		writeObject(model);
		return true;
	}
	
	
	@Override
	public <T> void set(IPropertySet.Prop<T> prop, T val) {
		d_props.set(prop, val);
	}
	
	
	@Override
	public <T> void remove(IPropertySet.Prop<T> prop) {
		d_props.remove(prop);
	}
	
	
	@Override
	public <T> T get(IPropertySet.Prop<T> prop) {
		return d_props.get(prop);
	}
	
	
	@Override
	public <T> boolean isDefined(IPropertySet.Prop<T> prop) {
		return d_props.isDefined(prop);
	}
	
	
}

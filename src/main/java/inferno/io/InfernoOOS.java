/*
 * An ObjectOutputStream that also carries a property set, which objects being serialized can query
 * through the stream. Construction turns Texture.PROP_CACHE_IN_STREAM off and writes an int 0
 * right after the stream header, before any object.
 */
package inferno.io;

import inferno.sim.Engine;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class InfernoOOS extends ObjectOutputStream implements IPropertySet {

	private final PropertySet d_props = new PropertySet();

	public InfernoOOS(OutputStream out) throws IOException {
		super(out);
		set(Texture.PROP_CACHE_IN_STREAM, false);
		writeInt(0);
	}

	public boolean writeSnapshot(Engine e) throws IOException {
		writeObject(e);
		// Always reports true; write failures arrive as IOException.
		return true;
	}

	@Override
	public <T> void set(IPropertySet.Prop<T> prop, T val) {
		d_props.set(prop, val);
	}

	@Override
	public <T> boolean isDefined(IPropertySet.Prop<T> prop) {
		return d_props.isDefined(prop);
	}

	@Override
	public <T> void remove(IPropertySet.Prop<T> prop) {
		d_props.remove(prop);
	}

	@Override
	public <T> T get(IPropertySet.Prop<T> prop) {
		return d_props.get(prop);
	}
}

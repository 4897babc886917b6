/*
 * Clipboard payload that pairs a format version with the copied object map, serialized to bytes
 * through MerlinOOS when the container is built. getObjs reads the bytes back with MerlinOIS.
 * Write or read failures are printed and give an empty array or an empty map, so a payload that
 * cannot be read pastes nothing.
 */
package merlin.actions.copypaste;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import merlin.io.MerlinOIS;
import merlin.io.MerlinOOS;

import thunderheadeng.gui.IDomainObject;

public class PthCopyDataContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Paste checks the clipboard for this flavor before reading a container.
	 */
	public static final DataFlavor DATAFLAVOR_BINARY = new DataFlavor(PthCopyDataContainer.class, "Copied Pathfinder Data");
	public static final DataFlavor DATAFLAVOR_STRING = DataFlavor.stringFlavor;

	private final int d_version;
	private final byte[] d_data;

	public PthCopyDataContainer(int version, Map<IDomainObject,String> objs) {
		d_version = version;
		// The map must be Serializable at runtime; otherwise this cast throws before anything is
		// serialized.
		d_data = serialize((Serializable) objs);
	}

	public int getVersion() { return d_version; }

	@SuppressWarnings("unchecked")
	public Map<IDomainObject,String> getObjs() { return (Map<IDomainObject,String>)deserialize(d_data); }

	private byte[] serialize(Serializable obj) {
		try(var baos=new ByteArrayOutputStream(); var oos=new MerlinOOS(baos)) {
			oos.writeObject(obj);
			return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	private Serializable deserialize(byte[] bytes) {
		// Read failures fall back to an empty map; the reader is given a two-argument callback
		// that does nothing.
		try(var bais=new ByteArrayInputStream(bytes); var ois=new MerlinOIS(bais,true,null,(a,b)->{})) {
			return (Serializable) ois.readObject();
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			return (Serializable) Collections.emptyMap();
		}
	}

	@Override
	public String toString() {
		return String.format("PthCopyDataContainer[d_version=%d,d_data=%s]",d_version,d_data);
	}

}

/*
 * Bundles the model data, the cached extraction properties and a face cache built from that model,
 * and hands out increasing integer ids starting at 100.
 */
package merlin.actions.floorextract;

import merlin.data.MerlinData;

import thunderheadeng.util.IPropertySet;

/** Local information about the geometry extraction tool. */
class ExtractInfo {
	public final MerlinData md;
	public final ExtractProps eprops;
	public int nextid = 100;
	public final FaceCache faceCache;
	
	public ExtractInfo(final MerlinData md, final ExtractProps eprops) {
		this.md = md;
		this.eprops = eprops;
		faceCache = new FaceCache(md);
	}
	
	/**
	 * Post-increment, so the first call returns 100 and the next 101.
	 */
	public int nextId() {
		return nextid++;
	}

	public <T> T getProp(IPropertySet.Prop<T> prop) {
		return eprops.get(prop);
	}
}

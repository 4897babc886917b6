/*
 * Adapts a Merlin object to the geometry writer's IObject, leaving type and display to subclasses.
 * The id is the object's results id, and the parent id is the parent's results id, or 0 when the
 * parent is the domain or is not a Merlin object.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Collections;

import merlin.data.IMerlinObj;
import merlin.util.MerlinUtil;

import thunderheadeng.cad.out.TeciGeomWriter.IObject;

abstract class AGeomWrapper<T extends IMerlinObj> implements IObject {
	public final T obj;
	public AGeomWrapper(T obj) {
		this.obj = obj;
	}

	@Override
	public String getName() {
		return MerlinUtil.getName(obj);
	}

	@Override
	public long getId() {
		return obj.getResultsId();
	}

	@Override
	public long getParentId() {
		var parent = obj.getParent();
		if (parent instanceof IMerlinObj && parent != obj.getDomain()) {
			return ((IMerlinObj)parent).getResultsId();
		}
		return 0;
	}

	@Override
	 public Collection<Integer> getFDSRepIds() {
		return Collections.emptyList();
	}
}

/*
 * Groups view objects in a composite whose add accepts only CameraList, Camera and CameraTour
 * elements, silently dropping anything else. New subgroups are created as CameraList as well.
 */
package merlin.data.camera;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

public class CameraList extends Composite<ICameraObj> {
	static final long serialVersionUID = 1;

	/** Constructor.
	 * @param name The group name. */
	public CameraList(String name) { super(name); }

	private static final Predicate<ICompElement>  s_filter = new TypeFilter(CameraList.class,
			Camera.class,
			CameraTour.class
			);
	public Predicate<ICompElement> getFilter() { return s_filter; }

	public Composite<?> newGroup(String name) {
		return new CameraList(name); }

	// === ICOMPOSITE INTERFACE =========================================================================================
	public void add(ICompElement elem) {
		final Predicate<ICompElement> f = getFilter();
		// An element rejected by the filter is dropped with no error and no event.
		if(!f.test(elem)) return;
		super.add(elem);
	}
	public String getNewGroupName() { return Intl.intl("View Group"); };

}

// Stand-in for the maker's link to its native viewer: calls to the viewer are dropped, readers get no answer.
package thunderheadeng.io.nativexfer;

import java.util.ArrayList;
import java.util.List;

/** An array of object references answered by the native viewer. */
public class NativeArrayInfo {
	private final List<Object> d_objs;

	public NativeArrayInfo(List<?> objs) {
		d_objs = new ArrayList<>(objs);
	}

	/** The objects of the array. */
	public List<Object> toList(NativeManager manager) {
		return new ArrayList<>(d_objs);
	}
}

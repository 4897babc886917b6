/*
 * Geometry group whose visibility is held either on the group itself or on its members. When
 * VISIBILITY is among the local property types, a stored flag is read and written and a change
 * event fires. Otherwise reads combine the members' values through Composite, and writes pass the
 * value to every member.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.io.MerlinIO$Version;
import merlin.io.MerlinOIS;

import thunderheadeng.util.Filters;

public class GeomComposite<ObjT extends ICompElement> extends Composite<ObjT>
{
	private static final long serialVersionUID = 6410485383956905837L;

	private boolean d_visible = true;

	public GeomComposite(String name)
	{
		super(name);
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();

		// Only for streams of exactly this version, the flag is recomputed through isVisible after
		// the default fields are read.
		if (MerlinOIS.isVersion(s, MerlinIO$Version.VER_0007)) {
			d_visible = isVisible();
		}
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return new GeomComposite(name);
	}

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return Filters.acceptAll();
	}

	@Override
	public void restoreFrom(Object restoreObj)
	{
		super.restoreFrom(restoreObj);
		// Members are restored first, then the local flag is copied, so a restore brings back
		// both.
		d_visible = ((GeomComposite) restoreObj).d_visible;
	}

	protected boolean isVisibilityLocal()
	{
		return getPropTypes(1).contains(MerlinData.VISIBILITY);
	}

	public boolean isVisible()
	{
		if (!isVisibilityLocal()) {
			Object vis = super.getProperty(MerlinData.VISIBILITY);
			// Mixed or unsupported member values count as visible. An empty group, whose members
			// give NOT_SUPPORTED, therefore reports true.
			return (vis == NON_UNIFORM || vis == NOT_SUPPORTED) || (Boolean) vis;
		}

		return d_visible;
	}

	public void setVisible(boolean vis)
	{
		if (!isVisibilityLocal()) {
			super.setProperty(MerlinData.VISIBILITY, vis);
		} else {
			d_visible = vis;
			changedEvt(MerlinData.VISIBILITY);
		}
	}

	@Override
	public Object getProperty(final Object key)
	{
		if (key == MerlinData.VISIBILITY) {
			if (!isVisibilityLocal()) {
				return super.getProperty(key);
			}

			return d_visible;
		} else {
			return super.getProperty(key);
		}
	}

	@Override
	public <T> void setProperty(final Object key, T value)
	{
		if (key == MerlinData.VISIBILITY) {
			setVisible((Boolean) value);
		} else {

			super.setProperty(key, value);
		}
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("Geometry Group");
	}
}

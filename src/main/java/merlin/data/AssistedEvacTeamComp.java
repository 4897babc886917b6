/*
 * Holds assisted evacuation teams and nested groups of them, and keeps a team named Default Team
 * present after the no-argument constructor, after reset and after loading from a source that
 * leaves it empty. Loading and resetting run between pauseUpdates and resumeUpdates.
 */
package merlin.data;

import java.util.function.Predicate;

import merlin.Intl;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.TypeFilter;

/**
 * Composite represent all assisted evacuation
 */
public class AssistedEvacTeamComp extends Composite<AssistedEvacTeam>
{
	static final long serialVersionUID = -1713272126346035603L;
	
	/**
	 * The default assisted evacuation team
	 */
	@SkipDep
	private AssistedEvacTeam d_default;
	
	
	public AssistedEvacTeamComp()
	{
		this(Intl.intl("Assisted Evacuation Teams"));
		
		addDefault();
	}
	
	/**
	 * Adds no default team; newGroup uses this, so nested groups start empty.
	 */
	public AssistedEvacTeamComp(String ms_name)
	{
		super(ms_name);
	}
	
	private AssistedEvacTeam addDefault()
	{
		d_default = new AssistedEvacTeam();
		d_default.setProperty(AssistedEvacTeam.PROP_NAME, Intl.intl("Default Team"));
		add(d_default);
		
		return d_default;
	}
	
	private final static Predicate<ICompElement> s_filter = new TypeFilter(AssistedEvacTeam.class, AssistedEvacTeamComp.class);
	
	@Override
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}
	
	@Override
	public Composite<?> newGroup(String name)
	{
		return new AssistedEvacTeamComp(name);
	}
	
	public void loadFrom(AssistedEvacTeamComp src)
	{
		this.pauseUpdates();
		super.loadFrom(src);
		
		// An empty source would leave no teams, so a fresh default is added.
		if(this.isEmpty())
		{
			addDefault();
		}

		this.resumeUpdates();
	}
	
	@Override
	public void loadFrom(Composite<AssistedEvacTeam> c)
	{
		// Only another AssistedEvacTeamComp is expected here.
		assert(c instanceof AssistedEvacTeamComp);
		loadFrom((AssistedEvacTeamComp)c);
	}
	
	@Override
	public void reset()
	{
		this.pauseUpdates();
		super.reset();
		addDefault();
		this.resumeUpdates();
	}
	
	@Override
	public Object getProperty(Object key)
	{
		// The team name key returns the composite's own name.
		if(key == AssistedEvacTeam.PROP_NAME)
		{
			return getName();
		}
		return super.getProperty(key);
	}
	
	@Override
	public String getNewGroupName()
	{
		return Intl.intl("Assisted Evacuation Team Group");
	}
}

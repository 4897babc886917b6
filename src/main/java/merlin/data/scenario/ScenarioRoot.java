/*
 * Holds the scenarios of a model and tracks the one default scenario and the active one. An
 * element's local properties hold the values of the active scenario. While a non-default scenario
 * is active, the default values it hides are kept in the default scenario. setActive and
 * setOverrides move values between local properties and scenario storage with d_updateLock set, so
 * notifyObjModified does not copy those writes back. Otherwise, notifyObjModified copies edits to
 * overridden properties into the active scenario. add, insert and remove keep d_default
 * registered, and takeDepSnapshot ties the active scenario to a weak dependency callback.
 */
package merlin.data.scenario;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.property.CompositeProp;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Property;
import thunderheadeng.util.TypeFilter;

/**
 * Holder of scenarios.
 */
public class ScenarioRoot extends Composite<Scenario> implements IDirectDependent<MerlinData>
{
   private static final long serialVersionUID = 1L;

   /**
    * getProperty and setProperty intercept this property and route it to d_activeScenario and
    * setActive, not to generic property storage.
    */
   public final static DisplayProp<Scenario> ACTIVE_SCENARIO = DisplayProps.build("ACTIVE_SCENARIO", Scenario.class, null,
      Intl.intl("Active Scenario"), Intl.intl("Specifies the active scenario"))
         .attrFormatValue(Scenario::getName).attrToProp();

   /**
    * Returned by getAllLocalProperties, and by getPropTypes when MerlinUtil.test(mask, 1) passes.
    */
   public final static PropertyDefs<ScenarioRoot> LOCAL_PROPS = new PropertyDefs<>(ScenarioRoot.class, PROP_TYPES,
      ACTIVE_SCENARIO);

   /** The default scenario. This is the final fallback of all properties. */
   @SkipDep
   private Scenario d_default;
   /** The active scenario's properties take precedence. */
   @SkipDep
   private Scenario d_activeScenario;
   
   /** Set while scenario values are being applied, so that the resulting modifications are not fed back. */
   private transient boolean d_updateLock = false;

   /**
    * Returned by getFilter; it matches Scenario children.
    */
   private static final Predicate<ICompElement> s_filter = new TypeFilter(Scenario.class);

   /**
    * Registered by takeDepSnapshot as a weak link from this root to its active scenario; the
    * resolver yields the replacement it is given, or d_default when that replacement is null.
    */
   private static final DepCallback<MerlinData, ScenarioRoot, Scenario, Scenario> ACTIVE_SCENARIO_CALLBACK = Dependencies.newDependency(
      ScenarioRoot.ACTIVE_SCENARIO, DLink.WEAK,
      Scenario.class, 
      (data, comp, sl) -> Stream.of(sl),
      Predicates.alwaysTrue(),
      (data, comp, sl, dep, sl2) -> 
      {
         // The dependency handled here must be the currently active scenario.
         assert(dep==comp.d_activeScenario);
         return (sl2 != null ? sl2 : comp.d_default);
      });

   /**
    * add registers the new default scenario as d_default through checkForAdd, and setActive then
    * makes it active.
    */
   public ScenarioRoot()
   {
      super(Intl.intl("Scenarios"));
      setActive(addDefault());
   }
   
   /**
    * Unlike the no-argument constructor, this creates no default scenario, so d_default and
    * d_activeScenario stay null until set.
    */
   public ScenarioRoot(String name)
   {
      super(name);
   }

   @Override
   public ScenarioRoot clone()
   {
      ScenarioRoot root = (ScenarioRoot) super.clone();
      // The copy starts with no default or active reference, so it does not point at this root's
      // scenario objects.
      root.d_default = null;
      root.d_activeScenario = null;
      return(root);
   }

   @Override
   public ScenarioRoot getRestoreObj()
   {
      // The snapshot keeps both references so restoreFrom can reinstate the same default and
      // active scenarios.
      ScenarioRoot root = (ScenarioRoot) super.getRestoreObj();
      root.d_default = d_default;
      root.d_activeScenario = d_activeScenario;
      return(root);
   }

   @Override
   public void restoreFrom(Object obj)
   {
      if (!(obj instanceof ScenarioRoot))
         return;
      ScenarioRoot root = (ScenarioRoot) obj;
      pauseUpdates();
      super.restoreFrom(obj);
      d_default = root.d_default;
      // setActive is used here instead of a plain assignment, so local properties are swapped to
      // match the restored active scenario; it does nothing if that scenario is already active.
      setActive(root.d_activeScenario);
      resumeUpdates();
   }

   @Override
   public boolean getScenariosSupported()
   {
      return(false);
   }

   /**
    * Get the default-scenario value for the given properties.
    */
   public <ObjT extends ICompElement, ValT> Property<ValT> getDefaultScenarioValue(ObjT obj, IDisplayProp<ValT> prop)
   {
      // Under a non-default active scenario, an overridden property's default is kept in
      // d_default, because the local property holds the override. Example: the default width is 5
      // and scenario A overrides it with 8; d_default stores 5, the local width is 8, and this
      // returns 5.
      if (!d_activeScenario.isDefault())
      {
         Property<ValT> val = d_default.getObjValue(obj, prop);
         if (val.isSupported())
            return(val);
      }
      // An empty Optional means the element lacks the property, which is reported as notSupported;
      // a present Nullable may still wrap null.
      Optional<Nullable<ValT>> val = obj.getNullableProp(prop.asProp());
      if (val.isEmpty())
         return(Property.notSupported());
      return(Property.of(val.get().val));
   }

   /**
    * Get the value from a specified scenario.
    *
    * @param scenario A specific scenario.
    * @param obj      Object to get.
    * @param prop     Property of the object to get.
    * @return (overridden, value) if the object contains the property. overridden is true if the value
    * is defined by the given scenario itself. It is false when this object doesn't have an override
    * in the scenario and its value is obtained from the default scenario.
    */
   public <ObjT extends ICompElement, ValT> Property<ScenarioValue<ValT>> getScenarioValue(Scenario scenario, ObjT obj, IDisplayProp<ValT> prop)
   {
      // The default scenario always reports customized as true, because it is the final fallback.
      if (scenario.isDefault())
      {
         Property<ValT> val = getDefaultScenarioValue(obj, prop);
         if (!val.isSupported())
            return(Property.notSupported());
         return(Property.of(new ScenarioValue<>(true, val.get())));
      }
      // A scenario with no override inherits the value through a recursive call on the default
      // scenario, and the result is flagged as not customized.
      if (!scenario.isOverridden(obj, prop))
      {
         Property<ScenarioValue<ValT>> val = getScenarioValue(getDefault(), obj, prop);
         if (!val.isSupported())
            return(Property.notSupported());
         return(Property.of(new ScenarioValue<>(false, val.get().value)));
      }
      Property<ValT> val = scenario.getObjValue(obj, prop);
      if (!val.isSupported())
         return(Property.notSupported());
      return(Property.of(new ScenarioValue<>(true, val.get())));
   }
   
   /**
    * Sets the default-scenario value for the given object/property.
    */
   public <ObjT extends ICompElement, ValT> void setDefaultScenarioValue(ObjT obj, IDisplayProp<ValT> prop, ValT val)
   {
      // The default value is stored in d_default only while a non-default active scenario
      // overrides this property, because the local property is then taken by the override; in
      // every other case the local property is the default.
      if (!d_activeScenario.isDefault() && d_activeScenario.isOverridden(obj, prop))
      {
         d_default.setObjValue(obj, prop, val);
      }
      else
      {
         obj.setProp(prop.asProp(), val);
      }
   }

   /**
    * Sets the given scenario's value for the given object/property to the given value.
    * @return true if the value was overridden.
    */
   public <ObjT extends ICompElement, ValT> boolean setScenarioValue(Scenario scenario, ObjT obj, IDisplayProp<ValT> prop, ValT val)
   {
      // A non-default scenario accepts values only for properties it overrides; for any other
      // property it returns false and changes nothing.
      if (!scenario.isDefault() && !scenario.isOverridden(obj, prop))
         return(false);
      if (scenario.isDefault())
         setDefaultScenarioValue(obj, prop, val);
      else
         scenario.setObjValue(obj, prop, val);
      return(true);
   }
   
   /**
    * Change which scenario is active.
    */
   public void setActive(Scenario scenario)
   {
      if (d_activeScenario == scenario)
         return;
      pauseUpdates();
      assert(!d_updateLock);
      // The lock keeps notifyObjModified from writing the setProp calls below back into a
      // scenario; the assert requires that no other setActive or setOverrides is already running.
      d_updateLock = true;
      
      try 
      {
         d_activeScenario = scenario;
         changedEvt(ACTIVE_SCENARIO);

         // Example: the local width is 5, and scenario A overrides it with 8. Switching to A saves
         // 5 into d_default and sets the local width to 8. Switching back to the default writes 5
         // back to the local width and empties d_default.
         if (scenario.isDefault())
         {
            // When switching to the default, move the default scenario's customizations
            // into the local properties.
            for (ICompElement obj : scenario.getCustomizedObjects())
            {
               scenario.streamCustomVals(obj).forEach(val -> obj.setProp((Prop) val.v1, val.v2));
            }
            // Once its values are back in local properties, the default scenario stores nothing,
            // and local properties alone hold the defaults again.
            scenario.clearAllObjValues();
         }
         else 
         {
            // A local-prop value to be stored in the default scenario.
            record ObjPropVal(ICompElement obj, IDisplayProp prop, Object val) {}

            // Gather the local-prop values that are used as fall-back values
            // of the scenario customizations.
            List<ObjPropVal> localVals = new ArrayList<>();
            // For each property the new scenario overrides, the current local value is saved as
            // its default unless d_default already holds one. A property that d_default lacks is
            // not displaced by any override, so its local value is the default.
            for (ICompElement obj : scenario.getCustomizedObjects())
            {
               scenario.streamCustomVals(obj).forEach(val ->
               {  
                  if (!d_default.isObjValueDefined(obj, val.v1)) 
                  {
                     Optional<? extends Nullable<?>> nullable = obj.getNullableProp(val.v1.asProp());
                     if (nullable.isPresent())
                        localVals.add(new ObjPropVal(obj, val.v1, nullable.get().val));
                  }
               });
            }
            
            // The customizations of the default-scenario that the new scenario doesn't define
            // go back into the local props.
            List<Pair<ICompElement, IDisplayProp>> objVals = new ArrayList<>();
            // d_default entries that the new scenario does not override are written back to local
            // properties and queued for clearing; entries it does override stay in d_default.
            for (ICompElement obj : d_default.getCustomizedObjects())
            {
               d_default.streamCustomVals(obj).forEach(val ->
               {
                  if (!scenario.isObjValueDefined(obj, val.v1))
                  {
                     obj.setProp((Prop) val.v1, val.v2);   
                     objVals.add(new Pair<>(obj,val.v1));
                  }
               });
            }
            
            // clear the restored customizations of the default-scenario.
            objVals.stream().forEach(e -> d_default.clearObjValue(e.v1, e.v2));
            // The saved defaults are written only after the loop over d_default's values has
            // finished, so d_default is not changed while it is being streamed.
            localVals.forEach(e -> d_default.setObjValue(e.obj(), e.prop(), e.val()));

            // This must run after localVals is gathered, because that step reads the local values
            // this loop overwrites.
            for (ICompElement obj : scenario.getCustomizedObjects())
            {
               scenario.streamCustomVals(obj).forEach(val -> obj.setProp((Prop) val.v1, val.v2));
            }
         }
      }
      finally
      {
         // The lock is released and updates resume even if a swap throws.
         d_updateLock = false;
         resumeUpdates();
      }
   }

   /**
    * Return the scenario that is active.
    */
   public Scenario getActive()
   {
      return(d_activeScenario);
   }

   @Override
   public PropertyDefs<ScenarioRoot> getAllLocalProperties()
   {
      return(LOCAL_PROPS);
   }

   @Override
   public Set<Object> getPropTypes(int mask)
   {
      if (MerlinUtil.test(mask, 1))
         return(LOCAL_PROPS.props());
      return(super.getPropTypes(mask));
   }

   @Override
   public Object getProperty(Object prop)
   {
      // The check uses identity, so only the ACTIVE_SCENARIO constant itself is intercepted.
      if (prop == ACTIVE_SCENARIO)
         return(d_activeScenario);
      return(super.getProperty(prop));
   }

   @SuppressWarnings("unchecked")
   @Override
   public <T> void setProperty(Object prop, T val)
   {
      // Going through setActive makes setting this property swap local values, not just store a
      // reference.
      if (prop == ACTIVE_SCENARIO)
         setActive((Scenario) val);
      else
         super.setProperty(prop, val);
   }
   
   /**
    * Keeps the active scenario's stored overrides equal to the element's local values after an
    * edit. It returns early while d_updateLock is set. It also returns early when the default is
    * active, because the local properties are then the default values themselves.
    */
   public void notifyObjModified(ICompElement obj, Object[] properties)
   {
      // Cached values in the active scenario are updated from the current
      // local-property values of the modified object.
      if (d_updateLock || d_activeScenario.isDefault())
         return;
      if (!d_activeScenario.isOverridden(obj))
         return;
      // strict is true only for properties named individually in the event, where a missing local
      // property fails the assertion; a general refresh accepts that case and stores defVal.
      BiConsumer<IDisplayProp<?>, Boolean> update = (prop, strict) -> 
      {
         // The obj might have lost the override prop and therefore doesn't have this prop.
         Optional<? extends Nullable<?>> val = obj.getNullableProp(prop.asProp());
         Object objVal;
         if (val.isPresent())
            objVal = val.get().val;
         else
         {
            // Fall back to the property's declared default value.
            assert(!strict) : String.format("The property, %s, was customized in scenario %s, but isn't supported by %s.", 
               prop.asProp().key, d_activeScenario.getName(), obj.getClass().getSimpleName());
            objVal = prop.asProp().defVal;
         }
         d_activeScenario.setObjValue(obj, (IDisplayProp) prop, objVal);
      };
      // An empty property array, or one containing EVT_GENERAL, means any property may have
      // changed, so every override the element has is refreshed.
      if ((properties.length == 0) || Stream.of(properties).anyMatch(e -> e == EventChannel.EVT_GENERAL))
      {
         // toList collects the properties before update calls setObjValue, so the scenario is not
         // written while its stream is being read.
         d_activeScenario.streamCustomProps(obj).toList()
            .forEach(prop -> update.accept(prop, false));
      }
      else
      {
         // Only event properties that ScenarioUtil.asScenarioProp maps to a scenario property, and
         // that the active scenario overrides, are copied.
         Stream.of(properties)
            .map(p -> ScenarioUtil.asScenarioProp(p))
            .filter(p -> p.isPresent())
            .map(p -> p.get())
            .filter(p -> d_activeScenario.isOverridden(obj, p))
            .forEach(prop -> update.accept(prop, true));
      }
   }
   
   /**
    * @param obj The element.
    * @return the properties of {@code obj} that are overridden by the active
    * scenario.
    */
   public Stream<? extends IDisplayProp<?>> streamActiveOverrides(ICompElement obj)
   {
      return(d_activeScenario.streamCustomProps(obj));
   }
   
   /**
    * Whether any non-default scenario overrides any of the elements within the given objects.
    */
   public boolean anyOverriden(Collection<? extends IDomainObject> objs)
   {
      Collection<Scenario> scenarios = this.flatten(Scenario.class);
      Collection<ICompElement> components = MerlinUtil.flatten(objs, ICompElement.class);
      // This returns false when objs contains no ICompElement, or when the default is the only
      // scenario.
      return(scenarios.stream()
         .filter(s -> !s.isDefault())
         .anyMatch(s -> components.stream().anyMatch(s::isOverridden)));
   }
   
   /**
    * Set the properties overridden within the currently active scenario.
    * @return true if the overrides were successfully set.
    */
   public boolean setOverrides(MerlinData data, ICompElement obj, Collection<? extends IDisplayProp<?>> newOverrides)
   {
      // While the default scenario is active there are no overrides to edit, so this returns false
      // and changes nothing.
      if (d_activeScenario.isDefault())
         return(false);
      setOverrides(data, obj, Map.of(d_activeScenario, newOverrides));
      return(true);
   }

   /**
    * Change the properties overridden within each scenario.
    */
   public void setOverrides(MerlinData data, ICompElement obj, Map<Scenario, ? extends Collection<? extends IDisplayProp<?>>> newOverrides)
   {
      assert(newOverrides.values().stream().noneMatch(x -> x instanceof CompositeProp));
      pauseUpdates();
      assert(!d_updateLock);
      d_updateLock = true;
      
      try {
         // propsChanges collects edits to scenario storage, which are applied together and
         // recorded as one undo entry; objPropChanges collects local values to restore, which get
         // their own undo entries below.
         List<ScenarioChange> propsChanges = new ArrayList<>();
         List<Pair<IDisplayProp<?>, Object>> objPropChanges = new ArrayList<>();
         for (var entry : newOverrides.entrySet())
         {
            Scenario scenario = entry.getKey();
            // The default scenario has no overrides, so any entry for it is ignored.
            if (scenario.isDefault())
               continue;
            Collection<? extends IDisplayProp<?>> overrides = entry.getValue();
            // An override missing from the new set is cleared through a notSupported value. If
            // that scenario is active, its local property holds the override, so the default kept
            // in d_default is queued to return to the local property and is also cleared from
            // d_default.
            scenario.streamCustomProps(obj).forEach(prop -> 
            {
               if (overrides.contains(prop))
                  return;
               propsChanges.add(new ScenarioChange(scenario, prop, Property.notSupported()));
               if (d_activeScenario == scenario)
               {
                  Property<?> def = d_default.getObjValue(obj, prop);
                  if (def.isSupported())
                  {
                     // Restore the default scenario's value into the local property of the obj.
                     objPropChanges.add(new Pair<>(prop, def.get()));
                     propsChanges.add(new ScenarioChange(d_default, prop, Property.notSupported()));
                  }
               }
            });
            // A new override starts from the element's current local value, or from the property's
            // defVal if the element lacks the property. Example: the local width is 5 and width is
            // added to active scenario A; both A and d_default then store 5, and later edits reach
            // only A. Properties the scenario already defines are skipped.
            for (IDisplayProp<?> prop : overrides)
            {
               if (scenario.isObjValueDefined(obj, prop))
                  continue;
               // Use the obj's current value or the prop's default.
               Optional<? extends Nullable<?>> val = obj.getNullableProp(prop.asProp());
               Property<Object> fallback = val.isPresent() ?
                  Property.of(val.get().val) :
                  Property.of(prop.asProp().defVal);

               propsChanges.add(new ScenarioChange(scenario, prop, fallback));
               if (d_activeScenario == scenario)
                  propsChanges.add(new ScenarioChange(d_default, prop, fallback));
            }
         }
         
         if (!propsChanges.isEmpty())
            Undo.insertEntry(data, new ApplyScenarioOverrides(obj, propsChanges).perform());
         if (!objPropChanges.isEmpty())
         {
            // If any property to restore is a wrapper property of a restorable element, one
            // whole-object restore entry is recorded; otherwise one property-restore entry is
            // recorded per property. Both kinds are recorded before setProperty changes the
            // values.
            if (obj instanceof IRestorable
               && objPropChanges.stream().map(e -> e.v1).anyMatch(prop -> obj.isWrapperProp(prop)))
            {
               Undo.insertUndoEntry_restore(data, (IRestorable) obj);
            }
            else
            {
               objPropChanges.stream().map(e -> e.v1).forEach(prop -> Undo.insertUndoEntry_propRestore(data, Collections.singleton(obj), prop));
            }
            // d_updateLock is still held here, so if these writes reach notifyObjModified, they
            // are not copied into the active scenario.
            objPropChanges.stream().forEach(val -> obj.setProperty(val.v1, val.v2));
         }
      }
      finally 
      {
         d_updateLock = false;
         resumeUpdates();
      }
   }

   /**
    * Retrieve the default scenario.
    */
   public Scenario getDefault()
   {
      return(d_default);
   }

   private Scenario addDefault()
   {
      Scenario defScenario = new Scenario();
      add(defScenario);
      // This relies on checkForAdd having registered the new Scenario as d_default during add.
      assert(d_default == defScenario);
      return(defScenario);
   }

   // ---------------------------------------------------------------------------
   // OVERRIDES OF Composite<Scenario>
   // ---------------------------------------------------------------------------

   @Override
   public void clear()
   {
      pauseUpdates();
      // Every scenario, the default included, is removed, so both references are dropped; the root
      // then has no default until one is added.
      d_default = null;
      d_activeScenario = null;
      super.clear();
      changedEvt();
      resumeUpdates();
   }

   @Override
   public boolean remove(ICompElement obj)
   {
      assert(obj != d_activeScenario) : "The active scenario must not be removed without using the dependency system.";
      if (obj instanceof Scenario)
      {
         Scenario scenario = (Scenario) obj;
         // Removing the registered default clears d_default; a different scenario flagged as
         // default is refused, and the call returns false.
         if (scenario.isDefault())
         {
            if (scenario != d_default)
            {
               assert(false) : "Trying to remove a default scenario that is not currently the registered default.";
               return(false);
            }
            d_default = null;
         }
      }
      return(super.remove(obj));
   }

   @Override
   public void add(ICompElement obj)
   {
      // checkForAdd runs before super.add, so d_default is already set when the child joins the
      // composite.
      checkForAdd(obj);
      super.add(obj);
   }

   @Override
   public void insert(Scenario[] list, int[] indices)
   {
      Stream.of(list).forEach(this::checkForAdd);
      super.insert(list, indices);
   }

   @Override
   public void insert(Collection<? extends ICompElement> list, int index)
   {
      list.forEach(this::checkForAdd);
      super.insert(list, index);
   }

   /**
    * Registers a default-flagged scenario as d_default and ignores other elements. Adding the
    * registered default again is allowed; a second, distinct default fails the assertion, and with
    * assertions disabled it replaces d_default.
    */
   private void checkForAdd(ICompElement obj)
   {
      if (!(obj instanceof Scenario))
         return;
      Scenario scenario = (Scenario)obj;
      if (!scenario.isDefault())
         return;
      assert(d_default == null || d_default == scenario) : "Trying to add a default scenario when there is already one defined.";
      d_default = scenario;
   }
   
   @Override
   protected void restoreFromLoad(Composite<Scenario> frozen)
   {
      assert(frozen instanceof ScenarioRoot);
      if (!(frozen instanceof ScenarioRoot))
         return;
      ScenarioRoot root = (ScenarioRoot) frozen;
      pauseUpdates();
      d_activeScenario = null;
      super.restoreFrom(frozen);
      d_default = root.d_default;
      // Unlike restoreFrom, the loaded active reference is assigned directly instead of through
      // setActive, so no values move between local properties and scenarios; only the change event
      // fires.
      d_activeScenario = root.d_activeScenario;
      changedEvt(ACTIVE_SCENARIO);
      resumeUpdates();
   }

   @Override
   public Predicate<ICompElement> getFilter()
   {
      return(s_filter);
   }

   @Override
   public boolean canAddGroup()
   {
      return(false);
   }
   
   @Override
   public Composite<?> newGroup(String name)
   {
      // Groups are built with the named constructor, so they get no default scenario of their own.
      return(new ScenarioRoot(name));
   }

   @Override
   public String getNewGroupName()
   {
      return(Intl.intl("Scenario Group"));
   }
   
   @Override
   public void reset()
   {
      pauseUpdates();
      super.reset();
      // As in the no-argument constructor, a new default scenario is added and made active after
      // the reset.
      setActive(addDefault());
      resumeUpdates();
   }
   
   // ---------------------------------------------------------------------------
   // DEPENDENCIES
   // ---------------------------------------------------------------------------
   
   @Override
   public void takeDepSnapshot(DepList<MerlinData> list)
   {
      // Registers the active scenario under ACTIVE_SCENARIO_CALLBACK, which resolves to d_default
      // when no replacement is given.
      list.add(this, d_activeScenario, ACTIVE_SCENARIO_CALLBACK);
   }
   

   /**
    * The value of a property in a scenario, and whether the scenario customizes it (true) or
    * inherits it from the default scenario (false).
    */
   public static record ScenarioValue<T>(boolean customized, T value)
   {
   }
}

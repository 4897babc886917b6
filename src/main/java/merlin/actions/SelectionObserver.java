/*
 * Fans model change events out to observers registered per object class, so actions can refresh
 * their enabled state when the selection or an object set changes. One shared instance subscribes
 * itself to the application's event source when it is created. The add method files observers
 * under classes, and update gathers the matching observers for each changed channel and notifies
 * each of them once.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class SelectionObserver implements IEventObserver {
    /**
     * Registration order is kept per class, and adding the same observer twice under one class
     * stores it twice, but update still calls it only once per batch.
     */
    private Map<Class<?>, List<IEventObserver>> d_observers = new LinkedHashMap<>();
    /**
     * The first use of the class creates this instance, which needs MerlinApp.getApp().getData()
     * to be available at that moment.
     */
    private static final SelectionObserver s_instance = new SelectionObserver();
    
    public static void add(IEventObserver observer, Class<?>... clses){
        for(Class<?> cls : clses){
            List<IEventObserver> list = s_instance.d_observers.get(cls);
            if(list==null){
                list = new ArrayList<>();
                s_instance.d_observers.put(cls, list);
            }
            list.add(observer);
        }       
    }
    
    public SelectionObserver(){
        MerlinApp.getApp().getData().getEvents().addObserver(this);
    }
    
    @Override
    public void update(final Events events){
        // An identity-based set, so an observer registered under several matching classes is
        // notified once, in the order it was first found.
        Set<IEventObserver> observers = new LinkedIdentityHashSet<>();
        
        for(EventChannel<Object> ec : events.<Object>getAffectedChannels(Object.class)){
            if(ec.containsChange(MerlinData.SELECTION_CHANGED) || ec.hasRemovedObjs() || ec.hasAddedObjs()){
                theUtil.findObjectsForClass(d_observers, ec.getObjectType(), list -> {
                    observers.addAll(list);
                });
            }
        }
        
        for(IEventObserver observer : observers){
            observer.update(events);
        }
    }
}

/*
 * Holds one animation session together with the animators, event observers and animation views to
 * attach to it, plus an optional time view and a status list. start and stop mirror each other:
 * start adds animators, then adds observers to the session's events, connects the views and only
 * then starts the session; stop halts the session first and undoes the other steps in reverse
 * order.
 */
package merlin.mv;

import java.awt.Component;
import java.util.List;
import java.util.Optional;

import merlin.mv.animate.session.MVAnimSession;

import thunderheadeng.animate.IAnimator;
import thunderheadeng.gui.animate.IAnimView;
import thunderheadeng.util.IEventObserver;

class TimeAnimInfo {
    public final MVAnimSession session;
    public final Optional<Component> timeView;
    public final List<IEventObserver> observers;
    public final List<IAnimView> views;
    public final List<Integer> status;
    public final List<IAnimator> animators;

    public TimeAnimInfo(MVAnimSession session, Optional<Component> timeView, List<IEventObserver> obs, List<IAnimView> views,
            List<Integer> status, List<IAnimator> animators) {
        this.session= session;
        this.timeView= timeView;
        this.observers= obs;
        this.views= views;
        this.status= status;
        this.animators= animators;
    }

    final void start() {
        animators.forEach( session::addAnimator );
        observers.forEach( session.getEvents()::addObserver );
        views.forEach( IAnimView::connect );
        session.start();
    }

    final void stop() {
        session.stop();
        views.forEach( IAnimView::disconnect );
        observers.forEach( session.getEvents()::removeObserver );
        animators.forEach( session::removeAnimator );
    }
}

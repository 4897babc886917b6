// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.io.Serializable;

import thunderheadeng.util.Events;

/**
 * The domain of a model: the objects of the model belong to it ({@link IDomainObject}) and
 * report their changes through its {@link Events}. Notifications can be paused and resumed, so
 * that many changes reach the observers as one batch.
 */
public class Mediator implements Serializable {
   private static final long serialVersionUID = 1L;

   /** Not saved with the model; a domain read back gets fresh events. */
   private transient Events d_events;

   public Mediator() {
   }

   /** The events of this domain (created on first use when none were set). */
   public Events getEvents() {
      if (d_events == null)
         d_events = new Events();
      return d_events;
   }

   /** Sets the events of this domain; done once, before objects are added. */
   protected void setEvents(Events events) {
      d_events = events;
   }

   /** Holds back notifications until the matching {@link #resumeUpdates()}. */
   public void pauseUpdates() {
      getEvents().pause();
   }

   /**
    * Holds back notifications until the matching {@link #resumeUpdates()}.
    *
    * @param undo whether the batch is an undoable step; the events keep their own record
    */
   public void pauseUpdates(boolean undo) {
      getEvents().pause();
   }

   /** Ends a pause; returns true when the notifications were sent. */
   public boolean resumeUpdates() {
      return getEvents().resume();
   }
}

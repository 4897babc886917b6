/*
 * Registers itself with the session mediator's event set on connect and removes itself on
 * disconnect; update receives those events but does nothing with them.
 */
package results.nativebuffered.mv;

import results.nativebuffered.session.SessionMediator;

import thunderheadeng.util.Events;
import thunderheadeng.util.IBindable;
import thunderheadeng.util.IEventObserver;

public class MVActions implements IBindable, IEventObserver {
   private final SessionMediator d_mediator;

   public MVActions(SessionMediator mediator) {
      d_mediator = mediator;
   }

   @Override
   public void connect() {
      d_mediator.getEvents().addObserver(this);
   }

   @Override
   public void disconnect() {
      d_mediator.getEvents().removeObserver(this);
   }

   @Override
   public void update(Events events) {
   }
}

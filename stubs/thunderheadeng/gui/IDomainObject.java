// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

/**
 * An object of a model that belongs to a domain ({@link Mediator}) and reports its changes to
 * it.
 */
public interface IDomainObject<D extends Mediator> {
   /** The domain this object belongs to, or null. */
   D getDomain();

   /** Moves the object into a domain (null takes it out). */
   void setDomain(D domain);

   /**
    * Reports a change of the given properties to the domain.
    *
    * @return true when the change was reported
    */
   boolean changedEvt(Object... props);

   /** Holds back the notifications of the domain. */
   void pauseUpdates();

   /** Ends a pause of the domain's notifications. */
   boolean resumeUpdates();
}

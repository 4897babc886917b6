// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.io.Serializable;

/**
 * Base of the model objects: keeps the domain the object belongs to and reports added, removed
 * and changed events to it. Equality is identity.
 */
public abstract class ADomainObject<D extends Mediator> implements IDomainObject<D>, Serializable, Cloneable {
   private static final long serialVersionUID = 1L;

   /** Not saved: an object read back or copied belongs to no domain until it is added to one. */
   private transient D d_domain;

   protected ADomainObject() {
   }

   @Override
   public D getDomain() {
      return d_domain;
   }

   @Override
   public void setDomain(D domain) {
      d_domain = domain;
   }

   /** Reports that the object was added to its domain. */
   protected boolean addedEvt(Object obj) {
      if (d_domain == null)
         return false;
      d_domain.getEvents().added(obj);
      return true;
   }

   /** Reports that the object was removed from its domain. */
   protected boolean removedEvt(Object obj) {
      if (d_domain == null)
         return false;
      d_domain.getEvents().removed(obj);
      return true;
   }

   @Override
   public boolean changedEvt(Object... props) {
      if (d_domain == null)
         return false;
      d_domain.getEvents().changed(this, props);
      return true;
   }

   @Override
   public void pauseUpdates() {
      if (d_domain != null)
         d_domain.pauseUpdates();
   }

   @Override
   public boolean resumeUpdates() {
      return d_domain != null && d_domain.resumeUpdates();
   }

   /** A shallow copy that belongs to no domain. */
   @Override
   public Object clone() {
      try {
         @SuppressWarnings("unchecked")
         final ADomainObject<D> c = (ADomainObject<D>)super.clone();
         c.d_domain = null;
         return c;
      } catch (CloneNotSupportedException e) {
         throw new InternalError(e);
      }
   }

   @Override
   public int hashCode() {
      return System.identityHashCode(this);
   }

   @Override
   public boolean equals(Object obj) {
      return this == obj;
   }
}

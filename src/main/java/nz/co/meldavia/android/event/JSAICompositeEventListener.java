package nz.co.meldavia.android.event;

/**
 An object that holds a set of listeners and passes the events it dispatches on to each of them.

 @param <E> The type of event that the listeners receive
 */
public interface JSAICompositeEventListener<E> {

  /**
   Returns whether the listener is currently registered

   @param listener The listener to look for
   @return True if the listener is registered, otherwise false
   */
  boolean isListenerRegistered(JSAOnEventListener<E> listener);

  /**
   Registers the listener, so that it receives every event dispatched from now on. The listener is
   strongly referenced, so it has to be unregistered when it is no longer used.

   @param listener The listener to register
   @return True if the listener was added, false if it was already registered
   */
  boolean registerListener(JSAOnEventListener<E> listener);

  /**
   Registers the listener, so that it receives every event dispatched from now on

   @param listener The listener to register
   @param weaklyReferenceListener True to hold the listener through a weak reference, so it is
   dropped once nothing else refers to it
   @return True if the listener was added, false if it was already registered
   */
  boolean registerListener(JSAOnEventListener<E> listener, boolean weaklyReferenceListener);

  /**
   Unregisters the listener, so that it receives no further events

   @param listener The listener to unregister
   @return True if the listener was registered and has been removed, otherwise false
   */
  boolean unregisterListener(JSAOnEventListener<E> listener);
}

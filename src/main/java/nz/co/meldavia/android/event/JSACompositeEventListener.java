package nz.co.meldavia.android.event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 A listener that passes each event it receives on to all of its registered listeners, in the order
 they were registered. Each listener is held either strongly or through a weak reference.

 @param <E> The type of event that the listeners receive
 */
public class JSACompositeEventListener<E> implements JSAICompositeEventListener<E>, JSAOnEventListener<E> {

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Attribute(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

  /** The registered listeners, each one a strong or a weak reference, guarded by itself */
  private final List<ListenerReference<E>> mListeners = new ArrayList<ListenerReference<E>>();

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Constructor(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

  /** Creates a composite listener without any listeners */
  public JSACompositeEventListener() {
    super();
  }

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Method(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   Passes the event on to every registered listener. The listeners are read before any of them is
   called, so a listener may register or unregister listeners while it handles the event; those
   changes apply from the next event. Weakly referenced listeners that have been collected are
   dropped.

   @param event The event to pass on
   */
  @Override
  public void onEvent(final E event) {
    final List<JSAOnEventListener<E>> listeners = new ArrayList<JSAOnEventListener<E>>();

    synchronized (this.mListeners) {
      final Iterator<ListenerReference<E>> iterator = this.mListeners.iterator();

      while (iterator.hasNext()) {
        final JSAOnEventListener<E> listener = iterator.next().get();

        if (listener == null) {
          iterator.remove();
        }
        else {
          listeners.add(listener);
        }
      }
    }

    for (final JSAOnEventListener<E> listener : listeners) {
      listener.onEvent(event);
    }
  }

  /**
   {@inheritDoc}
   */
  @Override
  public boolean isListenerRegistered(final JSAOnEventListener<E> listener) {
    synchronized (this.mListeners) {
      return this.indexOf(listener) >= 0;
    }
  }

  /**
   {@inheritDoc}
   */
  @Override
  public boolean registerListener(final JSAOnEventListener<E> listener) {
    return this.registerListener(listener, false);
  }

  /**
   {@inheritDoc}
   */
  @Override
  public boolean registerListener(final JSAOnEventListener<E> listener,
                                  final boolean weaklyReferenceListener) {
    final boolean added;

    synchronized (this.mListeners) {
      // A listener is held once; registering it again changes nothing.
      added = this.indexOf(listener) < 0;

      if (added) {
        this.mListeners.add(new ListenerReference<E>(listener, weaklyReferenceListener));
      }
    }

    return added;
  }

  /**
   {@inheritDoc}
   */
  @Override
  public boolean unregisterListener(final JSAOnEventListener<E> listener) {
    synchronized (this.mListeners) {
      final int index = this.indexOf(listener);

      if (index >= 0) {
        this.mListeners.remove(index);
      }

      return index >= 0;
    }
  }

  /**
   Moves the listeners of this composite listener to the given composite listener, keeping each
   one's strong or weak reference. Listeners already registered there stay as they are, and this
   composite listener is left without listeners.

   @param compositeListener The composite listener that receives the listeners
   */
  public void transferListeners(final JSACompositeEventListener<E> compositeListener) {
    final List<ListenerReference<E>> listeners;

    synchronized (this.mListeners) {
      listeners = new ArrayList<ListenerReference<E>>(this.mListeners);
      this.mListeners.clear();
    }

    for (final ListenerReference<E> reference : listeners) {
      final JSAOnEventListener<E> listener = reference.get();

      if (listener != null) {
        compositeListener.registerListener(listener, reference.mIsWeak);
      }
    }
  }

  /**
   Returns the position of the listener in the list, the caller holds the list's lock

   @param listener The listener to look for
   @return The index of the listener, or -1 if it is not registered
   */
  private int indexOf(final JSAOnEventListener<E> listener) {
    for (int i = 0; i < this.mListeners.size(); i++) {
      if (this.mListeners.get(i).get() == listener) {
        return i;
      }
    }

    return -1;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Inner Classe(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   Holds a listener either strongly or weakly
   */
  private static final class ListenerReference<E> {

    /** The listener when it is held strongly, otherwise null */
    private final JSAOnEventListener<E> mListener;

    /** The listener when it is held weakly, otherwise null */
    private final WeakReference<JSAOnEventListener<E>> mWeakListener;

    /** True if the listener is held weakly */
    private final boolean mIsWeak;

    private ListenerReference(final JSAOnEventListener<E> listener,
                              final boolean isWeak) {
      this.mIsWeak = isWeak;
      this.mListener = isWeak ? null : listener;
      this.mWeakListener = isWeak ? new WeakReference<JSAOnEventListener<E>>(listener) : null;
    }

    /**
     @return The listener, or null if it was weakly held and has been collected
     */
    private JSAOnEventListener<E> get() {
      return this.mIsWeak ? this.mWeakListener.get() : this.mListener;
    }
  }
}

package nz.co.meldavia.android.model;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAStringUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 Base functionality for models: property change event dispatching, shared preference access and an
 optional background thread.
 */
 abstract class JSAModelBase implements JSAICompositeEventListener<JSAPropertyChangeEvent> {

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Attribute(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

  /** The listener that contains all the functionality of this composite listener */
  protected final transient JSACompositeEventListener<JSAPropertyChangeEvent> mListener;

  /** The primary thread handler, used for dispatching events on the ui thread */
  protected final transient Handler mUIThreadHandler;

  /** The background thread, this allows work to be carried out in the background */
  protected final transient HandlerThread mBackgroundThread;

  /** The background thread handler, used for posting work on the background thread */
  protected final transient Handler mBackgroundThreadHandler;

  /** Provides a message for when a shared preference cannot be obtained */
  private static final String SHARED_PREFERENCE_ERROR = "error accessing shared preference. override getSharedPreferences() to use";

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Constructor(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

  /** Handles the initialisation of the attributes in the model */
  protected JSAModelBase() {
    // Models created through this constructor get no background thread, so runOnBackgroundThread
    // returns false for them.
    this(false);
  }

  /**
   Handles the initialisation of the attributes in the model

   @param isApplicationModel True to indicate that it is an application model, which means that a background thread is started
   */
  protected JSAModelBase(final boolean isApplicationModel) {
    super();
    // constructEventListener is overridable and runs here, inside the base constructor, before any
    // subclass field initialisers or constructor body have executed. An override must build its
    // listener without reading subclass fields, which still hold their default values at this
    // point. If it returns null, mListener stays null and every register, unregister and dispatch
    // call then fails with a NullPointerException.
    this.mListener = this.constructEventListener();
    // The handler is bound to the main looper explicitly, so it delivers to the UI thread
    // whichever thread constructs the model.
    this.mUIThreadHandler = new Handler(Looper.getMainLooper());
    // Each application model creates and starts its own thread, all under the same name. This
    // class never quits the thread.
    this.mBackgroundThread = isApplicationModel ? new HandlerThread("JSAModelBackgroundThread") : null;

    if (this.mBackgroundThread != null) {
      this.mBackgroundThread.start();
    }

    // The thread has to be started before this line. getLooper blocks until the started thread has
    // prepared its looper, and returns null if the thread was never started, so swapping the two
    // steps would hand a null looper to the handler. When isApplicationModel is false the handler
    // stays null, and runOnBackgroundThread uses that null to report that there is no background
    // thread.
    this.mBackgroundThreadHandler = isApplicationModel ? new Handler(this.mBackgroundThread.getLooper()) : null;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Method(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   Dispatches an event to all the currently registered listeners

   @param type The event of the property to dispatch
   @return True if the dispatch was called, otherwise false if the dispatch was deferred to the main thread
   */
  protected boolean dispatchEvent(final String type) {
    return this.dispatchEvent(type, null);
  }

  /**
   Dispatches an event to all the currently registered listeners, with a value

   @param type        The event of the property to dispatch
   @param value    The value of the property to dispatch to all of the listeners
   @return True if the dispatch was called, otherwise false if the dispatch was deferred to the main thread
   */
  protected boolean dispatchEvent(final String type,
                                  final Object value) {
    final boolean valueReturned;

    // Listeners are only invoked on the main thread. On the main thread the event goes to the
    // listener immediately, inside this call. From any other thread it is queued behind whatever
    // the main looper already holds. So an event posted from a worker thread can reach listeners
    // after an event that the UI thread dispatches later but before the queue drains.
    if (JSAThreadUtil.isUiThread()) {
      this.mListener.onEvent(new JSAPropertyChangeEvent(type, value));
      valueReturned = true;
    }
    else {
      // Off the main thread the type is validated by the DispatchEventRunnable constructor, so a
      // null type throws IllegalArgumentException here in the calling thread. On the main thread a
      // null type is passed straight into the event. The runnable holds a strong reference to this
      // model until the main looper runs it. A false return means listeners have not seen the
      // event yet, not that it was dropped.
      this.mUIThreadHandler.post(new DispatchEventRunnable(this, type, value));
      valueReturned = false;
    }

    return valueReturned;
  }

  /**
   Creates the listener that this composite listener will use for dispatching events, this can be overridden
   if its required to modify the listener

   @return The listener to use for dispatching property modified events
   */
  protected JSACompositeEventListener<JSAPropertyChangeEvent> constructEventListener() {
    return new JSACompositeEventListener<JSAPropertyChangeEvent>();
  }

  /**
   Returns the listener that this composite listener uses for dispatching events

   @return The listener to use for dispatching property modified events
   */
  protected JSACompositeEventListener<JSAPropertyChangeEvent> getEventListener() {
    // This returns the same instance that dispatchEvent delivers through, so registering on it is
    // equivalent to registering on the model.
    return this.mListener;
  }

  /**
   {@inheritDoc}
   */
  @Override
  public final boolean isListenerRegistered(final JSAOnEventListener<JSAPropertyChangeEvent> listener) {
    return this.mListener.isListenerRegistered(listener);
  }

  /**
   {@inheritDoc}
   */
  @Override
  public final boolean registerListener(final JSAOnEventListener<JSAPropertyChangeEvent> listener) {
    // This calls mListener directly rather than the two-argument overload. Overriding
    // registerListener(listener, weaklyReferenceListener) in a subclass therefore does not change
    // registrations made through this method.
    return this.mListener.registerListener(listener);
  }

  /**
   {@inheritDoc}
   */
  @Override
  public boolean registerListener(final JSAOnEventListener<JSAPropertyChangeEvent> listener,
                                  final boolean weaklyReferenceListener) {
    // This is the only registration method a subclass can override. The weak or strong choice is
    // passed through unchanged.
    return this.mListener.registerListener(listener, weaklyReferenceListener);
  }

  /**
   {@inheritDoc}
   */
  @Override
  public final boolean unregisterListener(final JSAOnEventListener<JSAPropertyChangeEvent> listener) {
    return this.mListener.unregisterListener(listener);
  }

  /**
   Moves the listeners between this class's listener and the given composite listener.
   */
  final void transferListeners(final JSACompositeEventListener<JSAPropertyChangeEvent> compositeListener) {
    this.mListener.transferListeners(compositeListener);
  }

  /**
   Returns the lock object that this class uses for synchronization flags. It extends the base object,
   therefore it has all the functionality associated with it, including the "wait()" and "notify()" methods.

   @return The lock class for explicit synchronization of the object
   */
  protected final Object getLock() {
    // The lock is the model instance itself. synchronized(getLock()) therefore shares one monitor
    // with any synchronized instance method of a subclass. wait() and notify() on it must be
    // called while holding that monitor, or they throw IllegalMonitorStateException.
    return this;
  }

  /* #############################################################################################
   *                      Shared Preference(s)
   */

  /**
   Attempts to get a shared preference object for quick access, which can be shared handled together between multiple
   individual modules. It is recommended that this object is stored in a field within the specialised class. Note, the
   default implementation warrants an override, as it return null.

   @return The shared preference for the local application, extra processing may be provided if required
   */
  protected SharedPreferences getSharedPreferences() {
    // Every key-only getter, setter and remover calls this on each use and throws
    // IllegalStateException while it returns null. A subclass that uses those forms has to
    // override it, and returning a stored instance avoids repeating the lookup on every call.
    return null;
  }

  /**
   Sets the shared preference with a boolean, this call must be synchronised with other (potential) setShared... calls.
   The shared preference object is obtained from the "getSharedPreferences" method, with an exception being thrown if
   it cannot be obtained.

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final void setSharedPreference(@NonNull final String key,
                                           final boolean value) {
    // A null event means the write is applied without notifying any listener.
    this.setSharedPreference(key, value, null);
  }

  /**
   Sets the shared preference with a boolean, this call must be synchronised with other (potential) setShared... calls.
   The shared preference object is obtained from the "getSharedPreferences" method, with an exception being thrown if
   it cannot be obtained.

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final void setSharedPreference(@NonNull final String key,
                                           final boolean value,
                                           @Nullable final String event) {
    // The key is validated before getSharedPreferences is consulted, so a null key reports
    // IllegalArgumentException even when no preferences are available. No lock is taken anywhere
    // on this path. Each call builds its own editor, so concurrent writes to the same key leave
    // whichever apply ran last.
    if (key != null) {
      final SharedPreferences preferences = this.getSharedPreferences();

      if (preferences != null) {
        this.setSharedPreference(preferences, key, value, event);
      }
      else {
        throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
      }
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   Sets the shared preference with a boolean, this call must be synchronised with other (potential) setShared... calls.
   The shared preference object is obtained from the "getSharedPreferences" method, with an exception being thrown if
   it cannot be obtained.

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @param qualify Ignored
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   @deprecated Use {@link #setSharedPreference(String, boolean, String)} instead
   */
  @Deprecated
  protected final void setSharedPreference(@NonNull final String key,
                                           final boolean value,
                                           @Nullable final String event,
                                           final boolean qualify) {
    // qualify has no effect; the call behaves exactly like the three-argument form.
    this.setSharedPreference(key, value, event);
  }

  /**
   Sets the shared preference using a boolean, this call must be synchronised with other (potential) setShared... calls.

   @param preferences The shared preference object to modify with a new boolean
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           final boolean value) {
    this.setSharedPreference(preferences, key, value, null);
  }

  /**
   Sets the shared preference using a boolean, this call must be synchronised with other (potential) setShared... calls.

   @param preferences The shared preference object to modify with a new boolean
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           final boolean value,
                                           @Nullable final String event) {
    if (preferences != null && key != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean(key, value);
      // apply() exists from API level 9. It updates the in-memory map before returning and writes
      // to disk asynchronously, while commit() writes synchronously. In both branches a read made
      // right after this call sees the new value, and a failed disk write is not reported to the
      // caller.
      if (Build.VERSION.SDK_INT >= 9) {
        editor.apply();
      }
      else {
        editor.commit();
      }

      if (event != null) {
        // The event is dispatched only after the edit is applied, so a listener that reads the key
        // back sees the new value. The value reaches listeners boxed as a Boolean. The result of
        // dispatchEvent is ignored, so when this runs off the main thread the method returns
        // before listeners are notified.
        this.dispatchEvent(event, value);
      }
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   Sets the shared preference using a boolean, this call must be synchronised with other (potential) setShared... calls

   @param preferences The shared preference object to modify with a new boolean
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @param qualify Ignored
   @throws IllegalArgumentException Thrown if either preferences or key is null
   @deprecated Use {@link #setSharedPreference(android.content.SharedPreferences, String, boolean, String)} instead
   */
  @Deprecated
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           final boolean value,
                                           @Nullable final String event,
                                           final boolean qualify) {
    this.setSharedPreference(preferences, key, value, event);
  }

  /**
   Sets the shared preference with a float, this call must be synchronised with other (potential) setShared... calls.
   The shared preference object is obtained from the "getSharedPreferences" method, with an exception being thrown if
   it cannot be obtained.

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final void setSharedPreference(@NonNull final String key,
                                           final float value) {
    this.setSharedPreference(key, value, null);
  }

  /**
   Sets the shared preference with a float, this call must be synchronised with other (potential) setShared... calls.
   The shared preference object is obtained from the "getSharedPreferences" method, with an exception being thrown if
   it cannot be obtained.

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final void setSharedPreference(@NonNull final String key,
                                           final float value,
                                           @Nullable final String event) {
    if (key != null) {
      final SharedPreferences preferences = this.getSharedPreferences();

      if (preferences != null) {
        this.setSharedPreference(preferences, key, value, event);
      }
      else {
        throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
      }
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   Sets the shared preference with a float, this call must be synchronised with other (potential) setShared... calls.
   The shared preference object is obtained from the "getSharedPreferences" method, with an exception being thrown if
   it cannot be obtained.

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @param qualify Ignored
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   @deprecated Use {@link #setSharedPreference(String, float, String)} instead
   */
  @Deprecated
  protected final void setSharedPreference(@NonNull final String key,
                                           final float value,
                                           @Nullable final String event,
                                           final boolean qualify) {
    this.setSharedPreference(key, value, event);
  }

  /**
   Sets the shared preference using a float, this call must be synchronised with other (potential) setShared... calls.

   @param preferences The shared preference object to modify with a new float
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it

   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           final float value) {
    this.setSharedPreference(preferences, key, value, null);
  }

  /**
   Sets the shared preference using a float, this call must be synchronised with other (potential) setShared... calls

   @param preferences The shared preference object to modify with a new float
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           final float value,
                                           @Nullable final String event) {
    if (preferences != null && key != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      editor.putFloat(key, value);
      if (Build.VERSION.SDK_INT >= 9) {
        editor.apply();
      }
      else {
        editor.commit();
      }

      if (event != null) {
        this.dispatchEvent(event, value);
      }
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   Sets the shared preference using a float, this call must be synchronised with other (potential) setShared... calls

   @param preferences The shared preference object to modify with a new float
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @param qualify Ignored
   @throws IllegalArgumentException Thrown if either preferences or key is null
   @deprecated Use {@link #setSharedPreference(android.content.SharedPreferences, String, float, String)} instead
   */
  @Deprecated
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           final float value,
                                           @Nullable final String event,
                                           final boolean qualify) {
    this.setSharedPreference(preferences, key, value, event);
  }

  /**
   Sets the shared preference with an integer, this call must be synchronised with other (potential) setShared... calls.
   The shared preference object is obtained from the "getSharedPreferences" method, with an exception being thrown if
   it cannot be obtained.

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final void setSharedPreference(@NonNull final String key,
                                           final int value) {
    // The setter is chosen from the static type of the value. setSharedPreference("count", 5)
    // stores an int, 5L stores a long and 5f stores a float. A literal such as 0.5 without a
    // suffix does not compile, because there is no double overload. Byte, short and char values
    // widen to the int overload.
    this.setSharedPreference(key, value, null);
  }

  /**
   Sets the shared preference with an integer, this call must be synchronised with other (potential) setShared... calls.
   The shared preference object is obtained from the "getSharedPreferences" method, with an exception being thrown if
   it cannot be obtained.

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final void setSharedPreference(@NonNull final String key,
                                           final int value,
                                           @Nullable final String event) {
    if (key != null) {
      final SharedPreferences preferences = this.getSharedPreferences();

      if (preferences != null) {
        this.setSharedPreference(preferences, key, value, event);
      }
      else {
        throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
      }
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   Sets the shared preference with an integer, this call must be synchronised with other (potential) setShared... calls.
   The shared preference object is obtained from the "getSharedPreferences" method, with an exception being thrown if
   it cannot be obtained.

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @param qualify Ignored
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   @deprecated Use {@link #setSharedPreference(String, int, String)} instead
   */
  @Deprecated
  protected final void setSharedPreference(@NonNull final String key,
                                           final int value,
                                           @Nullable final String event,
                                           final boolean qualify) {
    this.setSharedPreference(key, value, event);
  }

  /**
   Sets the shared preference using an integer, this call must be synchronised with other (potential) setShared... calls.

   @param preferences The shared preference object to modify with a new integer
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it

   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           final int value) {
    this.setSharedPreference(preferences, key, value, null);
  }

  /**
   Sets the shared preference using an integer, this call must be synchronised with other (potential) setShared... calls

   @param preferences The shared preference object to modify with a new integer
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           final int value,
                                           @Nullable final String event) {
    if (preferences != null && key != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      editor.putInt(key, value);
      if (Build.VERSION.SDK_INT >= 9) {
        editor.apply();
      }
      else {
        editor.commit();
      }

      if (event != null) {
        this.dispatchEvent(event, value);
      }
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   Sets the shared preference using an integer, this call must be synchronised with other (potential) setShared... calls.

   @param preferences The shared preference object to modify with a new integer
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @param qualify Ignored
   @throws IllegalArgumentException Thrown if either preferences or key is null
   @deprecated Use {@link #setSharedPreference(android.content.SharedPreferences, String, int, String)}  instead
   */
  @Deprecated
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           final int value,
                                           @Nullable final String event,
                                           final boolean qualify) {
    this.setSharedPreference(preferences, key, value, event);
  }

  /**
   Sets the shared preference with a long, this call must be synchronised with other (potential) setShared... calls.
   The shared preference object is obtained from the "getSharedPreferences" method, with an exception being thrown if
   it cannot be obtained.

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final void setSharedPreference(@NonNull final String key,
                                           final long value) {
    this.setSharedPreference(key, value, null);
  }

  /**
   Sets the shared preference with a long, this call must be synchronised with other (potential) setShared... calls.
   The shared preference object is obtained from the "getSharedPreferences" method, with an exception being thrown if
   it cannot be obtained.

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final void setSharedPreference(@NonNull final String key,
                                           final long value,
                                           @Nullable final String event) {
    if (key != null) {
      final SharedPreferences preferences = this.getSharedPreferences();

      if (preferences != null) {
        this.setSharedPreference(preferences, key, value, event);
      }
      else {
        throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
      }
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   Sets the shared preference with a long, this call must be synchronised with other (potential) setShared... calls.
   The shared preference object is obtained from the "getSharedPreferences" method, with an exception being thrown if
   it cannot be obtained.

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @param qualify Ignored
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   @deprecated Use {@link #setSharedPreference(String, long, String)} instead
   */
  @Deprecated
  protected final void setSharedPreference(@NonNull final String key,
                                           final long value,
                                           @Nullable final String event,
                                           final boolean qualify) {
    this.setSharedPreference(key, value, event);
  }

  /**
   Sets the shared preference using a long, this call must be synchronised with other (potential) setShared... calls.

   @param preferences The shared preference object to modify with a new long
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it

   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           final long value) {
    this.setSharedPreference(preferences, key, value, null);
  }

  /**
   Sets the shared preference using a long, this call must be synchronised with other (potential) setShared... calls

   @param preferences The shared preference object to modify with a new long
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           final long value,
                                           @Nullable final String event) {
    if (preferences != null && key != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      editor.putLong(key, value);
      if (Build.VERSION.SDK_INT >= 9) {
        editor.apply();
      }
      else {
        editor.commit();
      }

      if (event != null) {
        this.dispatchEvent(event, value);
      }
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   Sets the shared preference using a long, this call must be synchronised with other (potential) setShared... calls.

   @param preferences The shared preference object to modify with a new long
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @param qualify Ignored
   @throws IllegalArgumentException Thrown if either preferences or key is null
   @deprecated Use {@link #setSharedPreference(android.content.SharedPreferences, String, long, String)} instead
   */
  @Deprecated
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           final long value,
                                           @Nullable final String event,
                                           final boolean qualify) {
    this.setSharedPreference(preferences, key, value, event);
  }

  /**
   Sets the shared preference with a string, this call must be synchronised with other (potential) setShared... calls.
   The shared preference object is obtained from the "getSharedPreferences" method, with an exception being thrown if
   it cannot be obtained.

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final void setSharedPreference(@NonNull final String key,
                                           @Nullable final String value) {
    this.setSharedPreference(key, value, null);
  }

  /**
   Sets the shared preference with a string, this call must be synchronised with other (potential) setShared... calls.
   The shared preference object is obtained from the "getSharedPreferences" method, with an exception being thrown if
   it cannot be obtained.

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @param qualify Ignored
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   @deprecated Use {@link #setSharedPreference(String, String, String)} instead
   */
  @Deprecated
  protected final void setSharedPreference(@NonNull final String key,
                                           final String value,
                                           @Nullable final String event,
                                           final boolean qualify) {
    this.setSharedPreference(key, value, event);
  }

  /**
   Sets the shared preference with a string, this call must be synchronised with other (potential) setShared... calls.
   The shared preference object is obtained from the "getSharedPreferences" method, with an exception being thrown if
   it cannot be obtained.

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final void setSharedPreference(@NonNull final String key,
                                           final String value,
                                           @Nullable final String event) {
    if (key != null) {
      final SharedPreferences preferences = this.getSharedPreferences();

      if (preferences != null) {
        this.setSharedPreference(preferences, key, value, event);
      }
      else {
        throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
      }
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   Sets the shared preference using a string, this call must be synchronised with other (potential) setShared... calls.

   @param preferences The shared preference object to modify with a new string
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it

   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           @Nullable final String value) {
    this.setSharedPreference(preferences, key, value, null);
  }

  /**
   Sets the shared preference using a string, this call must be synchronised with other (potential) setShared... calls

   @param preferences The shared preference object to modify with a new string
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           @Nullable final String value,
                                           @Nullable final String event) {
    if (preferences != null && key != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      // Passing null to putString removes the key, so storing a null string leaves the map in the
      // same state as removeSharedPreference. Listeners receive null in both cases.
      editor.putString(key, value);
      if (Build.VERSION.SDK_INT >= 9) {
        editor.apply();
      }
      else {
        editor.commit();
      }

      if (event != null) {
        // The value may be null here, which listeners cannot tell apart from the null sent on
        // removal.
        this.dispatchEvent(event, value);
      }
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   Sets the shared preference using a string, this call must be synchronised with other (potential) setShared... calls.

   @param preferences The shared preference object to modify with a new string
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @param qualify Ignored
   @throws IllegalArgumentException Thrown if either preferences or key is null
   @deprecated Use {@link #setSharedPreference(android.content.SharedPreferences, String, String, String)} instead
   */
  @Deprecated
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           @Nullable final String value,
                                           @Nullable final String event,
                                           final boolean qualify) {
    this.setSharedPreference(preferences, key, value, event);
  }

  /**
   Sets the shared preference with an enum stored as a string, this call must be synchronised with other (potential)
   setShared... calls. The shared preference object is obtained from the "getSharedPreferences" method, with an
   exception being thrown if it cannot be obtained. <i>Note: the setting of an enum requires a call to getEnumSharedPreference</i>

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final void setSharedPreference(@NonNull final String key,
                                           @NonNull final Enum<?> value) {
    // The enum is turned into a string by JSAStringUtil.enumToString and written through the
    // string path. It must be read back with getEnumSharedPreference, which converts in the other
    // direction with the same utility. Reading it with getStringSharedPreference returns the
    // converted string, not the enum.
    this.setSharedPreference(key, JSAStringUtil.enumToString(value), null);
  }

  /**
   Sets the shared preference with an enum stored as a string, this call must be synchronised with other (potential)
   setShared... calls. The shared preference object is obtained from the "getSharedPreferences" method, with an
   exception being thrown if it cannot be obtained. <i>Note: the setting of an enum requires a call to getEnumSharedPreference</i>

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final void setSharedPreference(@NonNull final String key,
                                           @NonNull final Enum<?> value,
                                           @Nullable final String event) {
    this.setSharedPreference(key, JSAStringUtil.enumToString(value), event);
  }

  /**
   Sets the shared preference with an enum stored as a string, this call must be synchronised with other (potential)
   setShared... calls. The shared preference object is obtained from the "getSharedPreferences" method, with an
   exception being thrown if it cannot be obtained. <i>Note: the setting of an enum requires a call to getEnumSharedPreference</i>

   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @param qualify Ignored
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   @deprecated Use {@link #setSharedPreference(String, Enum, String)} instead
   */
  @Deprecated
  protected final void setSharedPreference(@NonNull final String key,
                                           @NonNull final Enum<?> value,
                                           @Nullable final String event,
                                           final boolean qualify) {
    this.setSharedPreference(key, JSAStringUtil.enumToString(value), event);
  }

  /**
   Sets the shared preference using an enum stored as a string, this call must be synchronised with other (potential)
   setShared... calls. <i>Note: the setting of an enum requires a call to getEnumSharedPreference</i>

   @param preferences The shared preference object to modify
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it

   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           @NonNull final Enum<?> value) {
    // This goes through the three-argument string overload, so no event is dispatched.
    this.setSharedPreference(preferences, key, JSAStringUtil.enumToString(value));
  }

  /**
   Sets the shared preference using an enum stored as a string, this call must be synchronised with other (potential)
   setShared... calls. <i>Note: the setting of an enum requires a call to getEnumSharedPreference</i>

   @param preferences The shared preference object to modify
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           @NonNull final Enum<?> value,
                                           @Nullable final String event) {
    this.setSharedPreference(preferences, key, JSAStringUtil.enumToString(value), event);
  }

  /**
   Sets the shared preference using an enum stored as a string, this call must be synchronised with other (potential)
   setShared... calls. <i>Note: the setting of an enum requires a call to getEnumSharedPreference</i>

   @param preferences The shared preference object to modify
   @param key The key to insert the object in the shared preference map, which can be seen through a dump
   @param value The value to add to the shared preference, the key will be linked to it
   @param event The event to dispatch with the value. Can be null if no event is expected to be dispatched
   @param qualify Ignored
   @throws IllegalArgumentException Thrown if either preferences or key is null
   @deprecated Use {@link #setSharedPreference(android.content.SharedPreferences, String, Enum, String)} instead
   */
  @Deprecated
  protected final void setSharedPreference(@NonNull final SharedPreferences preferences,
                                           @NonNull final String key,
                                           @NonNull final Enum<?> value,
                                           @Nullable final String event,
                                           final boolean qualify) {
    this.setSharedPreference(preferences, key, JSAStringUtil.enumToString(value), event);
  }

  /**
   Retrieves a boolean from the applications shared preferences

   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final boolean getBooleanSharedPreference(@NonNull final String key,
                                                     final boolean defaultValue) {
    final boolean preferenceValue;

    if (key != null) {
      final SharedPreferences preferences = this.getSharedPreferences();

      if (preferences != null) {
        preferenceValue = this.getBooleanSharedPreference(preferences, key, defaultValue);
      }
      else {
        throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
      }
    }
    else {
      throw new IllegalArgumentException();
    }

    return preferenceValue;
  }

  /**
   Retrieves a boolean from the applications shared preferences

   @param preferences The shared preference object to read from
   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  protected final boolean getBooleanSharedPreference(@NonNull final SharedPreferences preferences,
                                                     @NonNull final String key,
                                                     final boolean defaultValue) {
    final boolean preferenceValue;

    if (preferences != null && key != null) {
      // The default is returned only when the key is absent. If the key holds a value of another
      // type, for example an int written by the int setter, the SharedPreferences getter throws
      // ClassCastException instead of returning the default.
      preferenceValue = preferences.getBoolean(key, defaultValue);
    }
    else {
      throw new IllegalArgumentException();
    }

    return preferenceValue;
  }

  /**
   Retrieves a boolean from the applications shared preferences

   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if key is null
   @deprecated Use {@link #getBooleanSharedPreference(String, boolean)} instead
   */
  @Deprecated
  protected final boolean getCachedBooleanSharedPreference(@NonNull final String key,
                                                           final boolean defaultValue) {
    // Nothing is cached. Each call reads through getSharedPreferences and throws the same
    // exceptions as the delegate, including IllegalStateException when no preferences are
    // available.
    return this.getBooleanSharedPreference(key, defaultValue);
  }

  /**
   Retrieves a float from the applications shared preferences

   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final float getFloatSharedPreference(@NonNull final String key,
                                                 final float defaultValue) {
    final float preferenceValue;

    if (key != null) {
      final SharedPreferences preferences = this.getSharedPreferences();

      if (preferences != null) {
        preferenceValue = this.getFloatSharedPreference(preferences, key, defaultValue);
      }
      else {
        throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
      }
    }
    else {
      throw new IllegalArgumentException();
    }

    return preferenceValue;
  }

  /**
   Retrieves a float from the applications shared preferences

   @param preferences The shared preference object to read from
   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  protected final float getFloatSharedPreference(@NonNull final SharedPreferences preferences,
                                                 @NonNull final String key,
                                                 final float defaultValue) {
    final float preferenceValue;

    if (preferences != null && key != null) {
      // Stored numbers are not converted between types. A key written with
      // setSharedPreference(key, 1) holds an int, so reading it here with a default of 0f throws
      // ClassCastException rather than returning 1.0.
      preferenceValue = preferences.getFloat(key, defaultValue);
    }
    else {
      throw new IllegalArgumentException();
    }

    return preferenceValue;
  }

  /**
   Retrieves a float from the applications shared preferences

   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if key is null
   @deprecated Use {@link #getFloatSharedPreference(String, float)} instead
   */
  @Deprecated
  protected final float getCachedFloatSharedPreference(@NonNull final String key,
                                                       final float defaultValue) {
    return this.getFloatSharedPreference(key, defaultValue);
  }

  /**
   Retrieves an integer from the applications shared preferences

   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final int getIntSharedPreference(@NonNull final String key,
                                             final int defaultValue) {
    final int preferenceValue;

    if (key != null) {
      final SharedPreferences preferences = this.getSharedPreferences();

      if (preferences != null) {
        preferenceValue = this.getIntSharedPreference(preferences, key, defaultValue);
      }
      else {
        throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
      }
    }
    else {
      throw new IllegalArgumentException();
    }

    return preferenceValue;
  }

  /**
   Retrieves an integer from the applications shared preferences

   @param preferences The shared preference object to read from
   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  protected final int getIntSharedPreference(@NonNull final SharedPreferences preferences,
                                             @NonNull final String key,
                                             final int defaultValue) {
    final int preferenceValue;

    if (preferences != null && key != null) {
      preferenceValue = preferences.getInt(key, defaultValue);
    }
    else {
      throw new IllegalArgumentException();
    }

    return preferenceValue;
  }

  /**
   Retrieves an integer from the applications shared preferences

   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if key is null
   @deprecated Use {@link #getIntSharedPreference(String, int)} instead
   */
  @Deprecated
  protected final int getCachedIntSharedPreference(@NonNull final String key,
                                                   final int defaultValue) {
    return this.getIntSharedPreference(key, defaultValue);
  }

  /**
   Retrieves a long from the applications shared preferences

   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final long getLongSharedPreference(@NonNull final String key,
                                               final long defaultValue) {
    final long preferenceValue;

    if (key != null) {
      final SharedPreferences preferences = this.getSharedPreferences();

      if (preferences != null) {
        preferenceValue = this.getLongSharedPreference(preferences, key, defaultValue);
      }
      else {
        throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
      }
    }
    else {
      throw new IllegalArgumentException();
    }

    return preferenceValue;
  }

  /**
   Retrieves a long from the applications shared preferences

   @param preferences The shared preference object to read from
   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  protected final long getLongSharedPreference(@NonNull final SharedPreferences preferences,
                                               @NonNull final String key,
                                               final long defaultValue) {
    final long preferenceValue;

    if (preferences != null && key != null) {
      // An int is not widened on read. A key written as setSharedPreference(key, 7) holds an int,
      // so getLong throws ClassCastException for it; the value must be written with 7L to be read
      // here.
      preferenceValue = preferences.getLong(key, defaultValue);
    }
    else {
      throw new IllegalArgumentException();
    }

    return preferenceValue;
  }

  /**
   Retrieves a long from the applications shared preferences

   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if key is null
   @deprecated Use {@link #getLongSharedPreference(String, long)} instead
   */
  @Deprecated
  protected final long getCachedLongSharedPreference(@NonNull final String key,
                                                     final long defaultValue) {
    return this.getLongSharedPreference(key, defaultValue);
  }

  /**
   Retrieves a string from the applications shared preferences

   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  @Nullable
  protected final String getStringSharedPreference(@NonNull final String key,
                                                   final String defaultValue) {
    final String preferenceValue;

    if (key != null) {
      final SharedPreferences preferences = this.getSharedPreferences();

      if (preferences != null) {
        preferenceValue = this.getStringSharedPreference(preferences, key, defaultValue);
      }
      else {
        throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
      }
    }
    else {
      throw new IllegalArgumentException();
    }

    return preferenceValue;
  }

  /**
   Retrieves a string from the applications shared preferences

   @param preferences The shared preference object to read from
   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  @Nullable
  protected final String getStringSharedPreference(@NonNull final SharedPreferences preferences,
                                                   @NonNull final String key,
                                                   @Nullable final String defaultValue) {
    final String preferenceValue;

    if (preferences != null && key != null) {
      // With a null default, a missing key yields null, which is why the method is marked
      // @Nullable.
      preferenceValue = preferences.getString(key, defaultValue);
    }
    else {
      throw new IllegalArgumentException();
    }

    return preferenceValue;
  }

  /**
   Retrieves a string from the applications shared preferences

   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if key is null
   @deprecated Use {@link #getStringSharedPreference(String, String)} instead
   */
  @Nullable
  @Deprecated
  protected final String getCachedStringSharedPreference(@NonNull final String key,
                                                         @Nullable final String defaultValue) {
    return this.getStringSharedPreference(key, defaultValue);
  }

  /**
   Retrieves an enum from the shared preferences

   @param key The key to retrieve the object from the shared preference map
   @param defaultValue The default value to return if the enum does not exist or it cannot be processed
   @param cls The enum class used to check if the enum can be created
   @param <T> The enum type for generic processing
   @return The enum that was associated with the shared reference or the default value if it cannot be parsed
   @throws IllegalArgumentException Thrown if key or cls is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  @Nullable
  protected final <T extends Enum<T>> T getEnumSharedPreference(@NonNull final String key,
                                                                @Nullable final T defaultValue,
                                                                @NonNull final Class<T> cls) {
    if (key != null && cls != null) {
      // A missing key reaches stringToEnum as null, because defaultValue is passed to the
      // conversion rather than used as the string fallback. How null or an unknown name maps to
      // defaultValue is decided by JSAStringUtil. This lookup can also throw IllegalStateException
      // when getSharedPreferences returns null, and ClassCastException when the key holds a
      // non-string value.
      final String string = this.getStringSharedPreference(key, null);

      return JSAStringUtil.stringToEnum(string, defaultValue, cls);
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   Retrieves an enum from the shared preferences

   @param preferences The shared preference object that contains all the preferences
   @param key The key to retrieve the object from the shared preference map
   @param defaultValue The default value to return if the enum does not exist or it cannot be processed
   @param cls The enum class used to check if the enum can be created
   @param <T> The enum type for generic processing
   @return The enum that was associated with the shared reference or the default value if it cannot be parsed
   @throws IllegalArgumentException Thrown if either preferences, key or cls are null
   */
  @Nullable
  protected final <T extends Enum<T>> T getEnumSharedPreference(@NonNull final SharedPreferences preferences,
                                                                @NonNull final String key,
                                                                @Nullable final T defaultValue,
                                                                @NonNull final Class<T> cls) {
    if (preferences != null && key != null && cls != null) {
      // The string is read with a null fallback, so an absent key and an unreadable one both reach
      // the conversion, which then decides between the stored name and defaultValue.
      final String string = this.getStringSharedPreference(preferences, key, null);

      return JSAStringUtil.stringToEnum(string, defaultValue, cls);
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   Retrieves an enum from the shared preferences

   @param key The key to retrieve the object from the shared preference map
   @param defaultValue The default value to return if the enum does not exist or it cannot be processed
   @param cls The enum class used to check if the enum can be created
   @param <T> The enum type for generic processing
   @return The enum that was associated with the shared reference or the default value if it cannot be parsed
   @throws IllegalArgumentException Thrown if either key or cls are null
   @deprecated Use {@link #getEnumSharedPreference(String, Enum, Class)} instead
   */
  @Nullable
  @Deprecated
  protected final <T extends Enum<T>> T getCachedEnumSharedPreference(@NonNull final String key,
                                                                      @Nullable final T defaultValue,
                                                                      @NonNull final Class<T> cls) {
    if (key != null && cls != null) {
      // Besides IllegalArgumentException, the delegate throws IllegalStateException when
      // getSharedPreferences returns null. Nothing is cached by this method.
      return this.getEnumSharedPreference(key, defaultValue, cls);
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   Removes the shared preference, this call must be synchronised with other (potential) setShared... calls.
   The shared preference object is obtained from the "getSharedPreferences" method, with an exception being thrown if
   it cannot be obtained.

   @param key The key to remove from the shared preference map
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final void removeSharedPreference(@NonNull final String key) {
    if (key != null) {
      // This delegates with a null event, so removing through this form notifies no listeners. The
      // delegate repeats the key check and also needs getSharedPreferences to return a non-null
      // object.
      this.removeSharedPreference(key, null);
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   Removes the shared preference, this call must be synchronised with other (potential) setShared... calls.
   The shared preference object is obtained from the "getSharedPreferences" method, with an exception being thrown if
   it cannot be obtained.

   @param key The key to remove from the shared preference map
   @param event The event to dispatch with a null value. Can be null if no event is expected to be dispatched
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if the shared preference cannot be obtained
   */
  protected final void removeSharedPreference(@NonNull final String key,
                                              @Nullable final String event) {
    if (key != null) {
      final SharedPreferences preferences = this.getSharedPreferences();

      if (preferences != null) {
        this.removeSharedPreference(preferences, key, event);
      }
      else {
        throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
      }
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   Removes the shared preference, this call must be synchronised with other (potential) setShared... calls

   @param preferences The shared preference object to remove the entry from
   @param key The key to remove from the shared preference map
   @throws IllegalArgumentException Thrown if key is null
   @throws IllegalStateException Thrown if preferences is null
   */
  protected final void removeSharedPreference(@NonNull final SharedPreferences preferences,
                                              @NonNull final String key) {
    // Unlike the three-argument form, a null preferences object here raises IllegalStateException.
    // The key is checked first, so a null key reports IllegalArgumentException even when
    // preferences is also null.
    if (key != null) {
      if (preferences != null) {
        this.removeSharedPreference(preferences, key, null);
      }
      else {
        throw new IllegalStateException(SHARED_PREFERENCE_ERROR);
      }
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   Removes the shared preference, this call must be synchronised with other (potential) setShared... calls.

   @param preferences The shared preference object to remove the entry from
   @param key The key to remove from the shared preference map
   @param event The event to dispatch with a null value. Can be null if no event is expected to be dispatched
   @throws IllegalArgumentException Thrown if preferences or key is null
   */
  protected final void removeSharedPreference(@NonNull final SharedPreferences preferences,
                                              @NonNull final String key,
                                              @Nullable final String event) {
    if (preferences != null && key != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      editor.remove(key);

      if (Build.VERSION.SDK_INT >= 9) {
        editor.apply();
      }
      else {
        editor.commit();
      }

      if (event != null) {
        // The event is dispatched whether or not the key existed, because removing an absent key
        // leaves nothing to detect. Listeners receive a null value.
        this.dispatchEvent(event, null);
      }
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /**
   Retrieves a boolean from the applications shared preferences

   @param preferences The shared preference object to read from
   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if either preferences or key is null
   @deprecated Use {@link #getBooleanSharedPreference(android.content.SharedPreferences, String, boolean)} instead
   */
  @Deprecated
  protected boolean getCachedBooleanSharedPreference(@NonNull final SharedPreferences preferences,
                                                     @NonNull final String key,
                                                     final boolean defaultValue) {
    // Unlike the key-only aliases, this method is not final, so a subclass can override it. The
    // call still reads straight from the given preferences.
    return this.getBooleanSharedPreference(preferences, key, defaultValue);
  }

  /**
   Retrieves a float from the applications shared preferences

   @param preferences The shared preference object to read from
   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if either preferences or key is null
   @deprecated Use {@link #getFloatSharedPreference(android.content.SharedPreferences, String, float)} instead
   */
  @Deprecated
  protected float getCachedFloatSharedPreference(@NonNull final SharedPreferences preferences,
                                                 @NonNull final String key,
                                                 final float defaultValue) {
    return this.getFloatSharedPreference(preferences, key, defaultValue);
  }

  /**
   Retrieves an integer from the applications shared preferences

   @param preferences The shared preference object to read from
   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if either preferences or key is null
   @deprecated Use {@link #getIntSharedPreference(android.content.SharedPreferences, String, int)} instead
   */
  @Deprecated
  protected int getCachedIntSharedPreference(@NonNull final SharedPreferences preferences,
                                             @NonNull final String key,
                                             final int defaultValue) {
    return this.getIntSharedPreference(preferences, key, defaultValue);
  }

  /**
   Retrieves a long from the applications shared preferences

   @param preferences The shared preference object to read from
   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  protected long getCachedLongSharedPreference(@NonNull final SharedPreferences preferences,
                                               @NonNull final String key,
                                               final long defaultValue) {
    // Nothing is cached here either. The value is read from the given preferences on every call,
    // and a non-long value under the key throws ClassCastException.
    return this.getLongSharedPreference(preferences, key, defaultValue);
  }

  /**
   Retrieves a string from the applications shared preferences

   @param preferences The shared preference object to read from
   @param key The key of the value in the shared preference map
   @param defaultValue The default value to return if the shared preference entry does not exist
   @return The stored value, or the default value
   @throws IllegalArgumentException Thrown if either preferences or key is null
   */
  @Nullable
  protected String getCachedStringSharedPreference(@NonNull final SharedPreferences preferences,
                                                   @NonNull final String key,
                                                   @Nullable final String defaultValue) {
    return this.getStringSharedPreference(preferences, key, defaultValue);
  }

  /* #############################################################################################
   *                      Background Thread
   */

  /**
   Posts the runnable to the background thread, which only exists for application models.

   @param runnable The runnable to execute on the background thread
   @return True if the runnable was posted, false if there is no background thread
   @throws java.lang.IllegalArgumentException Thrown if the runnable is null
   */
  protected boolean runOnBackgroundThread(final Runnable runnable) {
    // Validate the arguments passed to the method
    if (runnable == null) {
      // A null runnable is rejected before the handler check, so models without a background
      // thread also throw for it.
      throw new IllegalArgumentException();
    }

    final boolean isValueAdded;

    // Only models built with isApplicationModel true have a handler. For every other model this
    // returns false and the runnable is never run.
    if (this.mBackgroundThreadHandler == null) {
      isValueAdded = false;
    }
    else {
      // Runnables run one at a time on the single background thread, in posting order, so a long
      // task delays every later one. An exception escaping a runnable is thrown on that thread,
      // not in the caller. The true result reports only that a handler was present; the result of
      // post is not part of it.
      this.mBackgroundThreadHandler.post(runnable);
      isValueAdded = true;
    }

    return isValueAdded;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Inner Classe(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   This class encapsulates all the important parameters that are required for a property modification event
   */
  protected static final class DispatchEventRunnable implements Runnable {

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Attribute(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

    /** The model that handles the dispatching to all listeners */
    protected final JSAModelBase mModel;

    /** The property name that was changed */
    protected final String mPropertyName;

    /** The value that was set onto the property, which can be null */
    protected final Object mValue;

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Constructor(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

    protected DispatchEventRunnable(final JSAModelBase model,
                                    final String propertyName,
                                    final Object value) {
      super();

      // The model and the property name are checked when the runnable is built, so run() cannot
      // fail on them later on the main thread. The value may be null.
      if (model != null && propertyName != null) {
        this.mModel = model;
        this.mPropertyName = propertyName;
        this.mValue = value;
      }
      else {
        throw new IllegalArgumentException();
      }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Method(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     {@inheritDoc}
     */
    @Override
    public void run() {
      // This always runs on the main looper, so the nested dispatchEvent takes the direct branch
      // and never posts again.
      this.mModel.dispatchEvent(this.mPropertyName, this.mValue);
    }
  }
}

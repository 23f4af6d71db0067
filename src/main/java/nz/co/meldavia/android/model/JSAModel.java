package nz.co.meldavia.android.model;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

/**
 Base of an application model: a model with a context and a background thread (see
 {@link JSAModelBase}), and persistent properties. The persistent properties are the model's only
 serialized state; everything else it holds is transient.
 */
public abstract class JSAModel extends JSAModelBase implements Serializable {

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Attribute(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = -2384617096538417210L;

  /** The context that the model was created with */
  private final transient Context mContext;

  /** The persistent properties by key, guarded by the model's lock */
  private final HashMap<String, Object> mPersistentProperties = new HashMap<String, Object>();

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Constructor(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   Creates the model as an application model, which starts its background thread

   @param context The context of the application
   */
  protected JSAModel(final Context context) {
    super(true);
    this.mContext = context;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Method(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   @return The context that the model was created with
   */
  public Context getContext() {
    return this.mContext;
  }

  /**
   Returns the value of a persistent property

   @param key The key of the property
   @param defaultValue The value to return when the property has not been set
   @return The value of the property, or the default value
   */
  public Object getPersistentProperty(final String key,
                                      final Object defaultValue) {
    synchronized (this.getLock()) {
      return this.mPersistentProperties.containsKey(key) ? this.mPersistentProperties.get(key) : defaultValue;
    }
  }

  /**
   Sets the value of a persistent property, then dispatches an event named by the key with the
   value, so listeners of that property are told of every set.

   @param key The key of the property, which is also the name of the event dispatched
   @param value The value of the property
   */
  public void setPersistentProperty(final String key,
                                    final Object value) {
    synchronized (this.getLock()) {
      this.mPersistentProperties.put(key, value);
    }

    this.dispatchEvent(key, value);
  }
}

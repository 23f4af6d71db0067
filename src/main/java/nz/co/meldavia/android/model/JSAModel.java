package nz.co.meldavia.android.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.HashMap;

/**
 Base of an application model: a model with a context and a background thread (see
 {@link JSAModelBase}), and persistent properties. The persistent properties are the model's only
 serialized state; everything else it holds is transient. They are kept in a shared preferences file
 of their own, so a model created in a new process reads back the values set in the last one.
 */
public abstract class JSAModel extends JSAModelBase implements Serializable {

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Attribute(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = -2384617096538417210L;

  /** The context that the model was created with */
  private final transient Context mContext;

  /** The name of the shared preferences file that keeps the persistent properties */
  private static final String PERSISTENT_PROPERTIES = "JSAModel.persistentProperties";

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
    this.mPersistentProperties.putAll(this.getPersistentPreferences().getAll());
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
   @return The shared preferences file that keeps the persistent properties
   */
  private SharedPreferences getPersistentPreferences() {
    return this.mContext.getSharedPreferences(PERSISTENT_PROPERTIES, Context.MODE_PRIVATE);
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
   Sets the value of a persistent property and keeps it in the shared preferences (as the types
   that they hold: a boolean, integer, long, float or string), then dispatches an event named by
   the key with the value, so listeners of that property are told of every set.

   @param key The key of the property, which is also the name of the event dispatched
   @param value The value of the property
   */
  public void setPersistentProperty(final String key,
                                    final Object value) {
    synchronized (this.getLock()) {
      this.mPersistentProperties.put(key, value);
      final SharedPreferences.Editor editor = this.getPersistentPreferences().edit();
      if (value instanceof Boolean) {
        editor.putBoolean(key, (Boolean) value);
      }
      else if (value instanceof Integer) {
        editor.putInt(key, (Integer) value);
      }
      else if (value instanceof Long) {
        editor.putLong(key, (Long) value);
      }
      else if (value instanceof Float) {
        editor.putFloat(key, (Float) value);
      }
      else {
        // A null string removes the key.
        editor.putString(key, value == null ? null : value.toString());
      }
      editor.apply();
    }

    this.dispatchEvent(key, value);
  }
}

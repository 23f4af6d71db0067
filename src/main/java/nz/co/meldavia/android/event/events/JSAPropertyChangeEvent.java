package nz.co.meldavia.android.event.events;

import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 The event a model dispatches when one of its properties changes: the name of the property and its
 new value.
 */
public class JSAPropertyChangeEvent {

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Attribute(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

  /** The name of the property that changed */
  private final String mPropertyName;

  /** The value of the property, which can be null */
  private final Object mValue;

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Constructor(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   Creates the event

   @param propertyName The name of the property that changed
   @param value The value of the property, which can be null
   */
  public JSAPropertyChangeEvent(final String propertyName,
                                final Object value) {
    super();
    this.mPropertyName = propertyName;
    this.mValue = value;
  }

////////////////////////////////////////////////////////////////////////////////////////////////////
//  Method(s)
////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   @return The name of the property that changed
   */
  public String getPropertyName() {
    return this.mPropertyName;
  }

  /**
   @return The value of the property, which can be null
   */
  public Object getValue() {
    return this.mValue;
  }

  /**
   Compares the property name: the event equals a String that is its property name, as in
   event.equals("adImage"), and another event with the same property name. The value is not
   compared.

   @param object The property name or the event to compare with
   @return True if the property names match
   */
  @Override
  public boolean equals(final Object object) {
    final boolean isEqual;

    if (object instanceof String) {
      isEqual = object.equals(this.mPropertyName);
    }
    else if (object instanceof JSAPropertyChangeEvent) {
      isEqual = JSAObjectUtil.equals(this.mPropertyName, ((JSAPropertyChangeEvent) object).mPropertyName);
    }
    else {
      isEqual = false;
    }

    return isEqual;
  }

  /**
   {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // The hash follows equals, which only looks at the property name.
    return this.mPropertyName != null ? this.mPropertyName.hashCode() : 0;
  }
}

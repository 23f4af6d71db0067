package nz.co.meldavia.android.event;

/**
 Receives the events of the type given, for example the property change events of a model or the
 button events of a dialog.

 @param <E> The type of event that is received
 */
public interface JSAOnEventListener<E> {

  /**
   Called with each event dispatched to this listener

   @param event The event that occurred
   */
  void onEvent(E event);
}

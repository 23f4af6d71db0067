/*
 * Robolectric test of JSAModel's persistent properties. A set stores the value, so the next get
 * returns it, and dispatches a JSAPropertyChangeEvent to each registered listener. An unregistered
 * listener hears nothing more.
 */
package nz.co.meldavia.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * Persistent properties and the event each set dispatches, named by the key.
 */
@RunWith(RobolectricTestRunner.class)
public class JSAModelTest {

  @Test
  public void setPersistentPropertyStoresTheValueAndDispatchesTheKey() {
    // An empty anonymous subclass is enough, since only the base class behaviour is tested.
    final JSAModel model = new JSAModel(RuntimeEnvironment.getApplication()) { };
    final List<JSAPropertyChangeEvent> events = new ArrayList<JSAPropertyChangeEvent>();
    final JSAOnEventListener<JSAPropertyChangeEvent> listener = new JSAOnEventListener<JSAPropertyChangeEvent>() {
      @Override
      public void onEvent(final JSAPropertyChangeEvent event) {
        events.add(event);
      }
    };

    // Before any set, the given default comes back.
    assertEquals(1, model.getPersistentProperty("currentListingTypeId", 1));

    assertTrue(model.registerListener(listener));
    model.setPersistentProperty("currentListingTypeId", 5);
    assertEquals(5, model.getPersistentProperty("currentListingTypeId", 1));
    // One set gives one event, carrying both the key and the new value.
    assertEquals(1, events.size());
    assertEquals("currentListingTypeId", events.get(0).getPropertyName());
    assertEquals(5, events.get(0).getValue());
    // Listeners match the name with equals, as in event.equals("adImage").
    assertTrue(events.get(0).equals("currentListingTypeId"));
    assertFalse(events.get(0).equals("adImage"));

    // After unregistering, the next set dispatches nothing, so the list keeps its single event.
    assertTrue(model.unregisterListener(listener));
    model.setPersistentProperty("currentListingTypeId", 1);
    assertEquals(1, events.size());
  }
}

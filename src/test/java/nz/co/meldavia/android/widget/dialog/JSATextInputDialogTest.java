/*
 * Two Robolectric tests of the dialogs. The first shows that after registerListener a button click
 * closes the dialog, while after addButtonClickHandler the dialog stays open. Both record the
 * event type and the field text in one list. The second shows two fragment dialogs on a host
 * activity that implements DialogFragmentEventListener. The dialog shown with show reports its id
 * and "ok" to the activity, while the one shown with showNoCallback reports nothing.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSATextInputDialogTest {

   /**
    * The fragment dialogs report to this activity through the listener interface, and mEvents
    * keeps each report as the dialog id followed by the event type.
    */
   public static class HostActivity extends FragmentActivity implements JSADialog.DialogFragmentEventListener {
      final List<String> mEvents = new ArrayList<String>();

      @Override
      public void onDialogEvent(int dialogId, Serializable dialogData, JSADialog.DialogEvent event) {
         mEvents.add(dialogId + " " + event.getType());
      }
   }

   /**
    * Idling the main looper runs the work the click queued, such as dismissing and calling back,
    * before the test checks the result.
    */
   private static void click(AlertDialog dialog, int which) {
      dialog.getButton(which).performClick();
      shadowOf(Looper.getMainLooper()).idle();
   }

   @Test
   public void buttonsReportOkWithTheTextOrCancel() {
      // A plain Activity is enough here, since these two dialogs are not fragments.
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      final List<String> events = new ArrayList<String>();

      // Listeners: the dialog closes by itself; an empty field is reported as "".
      final JSATextInputDialog search = JSATextInputDialog.create(activity, "Listing number",
            new JSATextInputDialog.DefaultTextInputDialogConfigurator("Search", "Cancel"));
      search.registerListener(new JSAOnEventListener<JSADialog.DialogEvent>() {
         @Override
         public void onEvent(JSADialog.DialogEvent event) {
            // The text is read inside the callback, and the field was left empty, so the entry is
            // "ok []".
            events.add(event.getType() + " [" + search.getText() + "]");
         }
      });
      search.show();
      assertEquals("Search", search.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
      click(search, AlertDialog.BUTTON_POSITIVE);
      assertFalse(search.isShowing());

      // Handlers: the buttons leave the dialog open until the handler closes it.
      final JSATextInputDialog note = JSATextInputDialog.create(activity, "Edit note").setText("Roof leaks").setSingleLine(false);
      note.addButtonClickHandler(new JSAOnEventListener<JSADialog.DialogEvent>() {
         @Override
         public void onEvent(JSADialog.DialogEvent event) {
            events.add(event.getType() + " [" + note.getText() + "]");
         }
      });
      note.show();
      // Each click reports its event to the handler with the note's text, and the dialog stays
      // showing.
      click(note, AlertDialog.BUTTON_POSITIVE);
      click(note, AlertDialog.BUTTON_NEGATIVE);
      assertTrue(note.isShowing());
      // cancel also reaches the handler, giving the fourth entry after the Cancel button's.
      note.cancel();
      assertFalse(note.isShowing());

      // The search dialog gives one entry and the note dialog gives three.
      assertEquals(Arrays.asList("ok []", "ok [Roof leaks]", "cancel [Roof leaks]", "cancel [Roof leaks]"), events);
   }

   @Test
   public void fragmentDialogsReportToTheirActivityWithTheirId() {
      HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

      JSADialog.DialogFragment<JSADialog.DialogConfigurator> prompt = JSATextDialog.DialogFragment.create("Location", "Needed for the map",
            new JSADialog.DecisionDialogConfigurator(activity, android.R.string.ok, android.R.string.cancel));
      // setId returns the fragment, and 101 is the dialogId the activity receives; idling runs the
      // fragment transaction so that getDialog is not null.
      prompt.setId(101).show(activity);
      shadowOf(Looper.getMainLooper()).idle();
      click((AlertDialog) prompt.getDialog(), AlertDialog.BUTTON_POSITIVE);

      JSADialog.DialogFragment<JSADialog.DialogConfigurator> silent = JSATextDialog.DialogFragment.create("Storage", "Needed for photos",
            new JSADialog.DecisionDialogConfigurator(activity, android.R.string.ok, android.R.string.cancel));
      // showNoCallback shows the same kind of dialog, but its click reports nothing to the
      // activity.
      silent.setId(102).showNoCallback(activity);
      shadowOf(Looper.getMainLooper()).idle();
      click((AlertDialog) silent.getDialog(), AlertDialog.BUTTON_POSITIVE);

      // Only the dialog shown with show reported.
      assertEquals(Arrays.asList("101 ok"), activity.mEvents);
   }
}

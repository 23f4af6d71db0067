/*
 * Tests the inspection option screen of a saved listing by adding, editing and deleting notes and
 * setting a rating, then reading the listing back from the database. Listing 7 is written into the
 * database and the model's cache before the activity is built. After each edit, runUpdateService
 * runs the update service that the screen started, waits in real time until it stops itself, and
 * checks that it then started the sync service.
 */
package nz.co.bratebex.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import nz.co.meldavia.android.widget.dialog.JSATextInputDialog;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESDbHelperBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil.SynchroniseMyPropertyListingsIntentService;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil.UpdateMyPropertyDetailsIntentService;

/**
 * The inspection option screen of a saved listing: each edit a user makes reaches the database.
 */
@RunWith(RobolectricTestRunner.class)
public class RESPropertyInspectionOptionFragmentActivityTest {

  @Before
  public void clearStartWork() {
    // Removes services started while the application started, so that the first
    // getNextStartedService returns the screen's update.
    shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
  }

  /** Runs the update service the screen started last, to its end; it then starts the sync with the server. */
  private static void runUpdateService() throws InterruptedException {
    final Application application = RuntimeEnvironment.getApplication();
    Intent intent = shadowOf(application).getNextStartedService();
    assertEquals(UpdateMyPropertyDetailsIntentService.class.getName(), intent.getComponent().getClassName());
    // Builds and runs the started service from its intent, with flags 0 and startId 1.
    final UpdateMyPropertyDetailsIntentService service = Robolectric.buildService(UpdateMyPropertyDetailsIntentService.class, intent).create().startCommand(0, 1).get();
    // The service finishes off the main thread, so this polls every 10 ms and fails after 10
    // seconds.
    final long deadline = System.currentTimeMillis() + 10000;
    while (!shadowOf(service).isStoppedBySelf()) {
      assertTrue("service did not finish", System.currentTimeMillis() < deadline);
      Thread.sleep(10);
    }
    // Runs the main-thread work the service posted, which starts the sync.
    shadowOf(Looper.getMainLooper()).idle();
    intent = shadowOf(application).getNextStartedService();
    assertEquals(SynchroniseMyPropertyListingsIntentService.class.getName(), intent.getComponent().getClassName());
  }

  private static void typeAndConfirm(final String text) {
    final JSATextInputDialog dialog = (JSATextInputDialog) ShadowDialog.getLatestDialog();
    dialog.setText(text);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void chooseNoteOption(final ListView notes, final int option) {
    // Tapping the first note opens its menu; in this test option 0 edits the note and option 1
    // deletes it.
    notes.performItemClick(notes.getAdapter().getView(0, null, notes), 0, 0);
    final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    shadowOf(menu).clickOnItem(option);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void notesAndRatingOfAnAreaReachTheDatabase() throws Exception {
    final RESDbHelperBase helper = RESApplicationBase.getDbHelperBase();
    final SQLiteDatabase db = helper.getWritableDatabase();
    final RESListing.FullListing listing = new RESListing.FullListing();
    listing.id = 7;
    // The listing needs a detail row, a My Property row and a cache entry before the screen can
    // find it.
    helper.getDbListingDetail().insertOrUpdateItem(listing, db);
    helper.getDbMyPropertyListing().insertItem(7, db);
    RESApplicationBase.getApplicationModelBase().addCachedMyPropertyListing(7, helper.getDbMyPropertyListing().getItem("7", db, true));

    final Intent intent = new Intent(RuntimeEnvironment.getApplication(), RESPropertyInspectionOptionFragmentActivity.class);
    // Listing 7, area 2, which is the index read back by getComments(2) and getRating(2).
    RESPropertyInspectionOptionFragmentActivity.putBundle(intent, 7, 2, "Living", "living");
    final RESPropertyInspectionOptionFragmentActivity activity = Robolectric.buildActivity(RESPropertyInspectionOptionFragmentActivity.class, intent).setup().get();
    final ListView notes = (ListView) activity.findViewById(R.id.notes_listview);

    activity.findViewById(R.id.add_note_button).performClick();
    typeAndConfirm("Damp in the corner");
    runUpdateService();
    activity.findViewById(R.id.add_note_button).performClick();
    typeAndConfirm("Sunny");
    runUpdateService();
    chooseNoteOption(notes, 0);
    typeAndConfirm("Damp behind the couch");
    runUpdateService();
    List<RESListing.MyPropertyComment> comments = helper.getDbMyPropertyListing().getItem("7", db, true).getComments(2);
    assertEquals(2, comments.size());
    // The edited first note keeps its place as comment 0.
    assertEquals("Damp behind the couch", comments.get(0).comment);
    assertEquals(2, notes.getAdapter().getCount());

    chooseNoteOption(notes, 1);
    runUpdateService();
    activity.findViewById(R.id.poor_rating_imageview).performClick();
    runUpdateService();

    final RESListing.MyPropertyListing saved = helper.getDbMyPropertyListing().getItem("7", db, true);
    assertEquals(1, saved.getComments(2).size());
    assertEquals("Sunny", saved.getComments(2).get(0).comment);
    // The poor rating is stored for area 2 as 3, and the next check shows area 1 got no notes.
    assertEquals(Integer.valueOf(3), saved.getRating(2));
    assertEquals(0, saved.getComments(1).size());
    assertTrue(activity.findViewById(R.id.poor_rating_imageview).isSelected());
  }
}

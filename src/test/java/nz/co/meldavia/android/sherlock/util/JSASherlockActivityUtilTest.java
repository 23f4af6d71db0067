/*
 * Robolectric test of the "[DEBUG]" options on the home screen. It seeds a database row and a
 * preference, opens the home screen, picks the table print option and then the preferences email
 * option. It reads the dialogs and the started chooser intent they produce.
 */
package nz.co.meldavia.android.sherlock.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.ui.RESHomeFragmentActivity;

/**
 * The debug items that the home screen adds to its options menu, chosen as a user chooses them.
 */
@RunWith(RobolectricTestRunner.class)
public class JSASherlockActivityUtilTest {

  /**
   * Finds the item whose title is the label with the "[DEBUG] " prefix, selects it as the menu
   * would, and idles so its dialog or started activity appears.
   */
  private static void choose(final RESHomeFragmentActivity activity, final String title) {
    final Menu menu = shadowOf(activity).getOptionsMenu();
    for (int i = 0; i < menu.size(); i++) {
      final MenuItem item = menu.getItem(i);
      if (item.getTitle().toString().equals("[DEBUG] " + title)) {
        activity.onOptionsItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    throw new AssertionError("no menu item " + title);
  }

  @Test
  public void printDatabaseTableShowsItsRowsAndEmailPreferencesCarriesThem() {
    // The row and the preference are written before the activity is built, so both are there when
    // the options read them.
    final SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getWritableDatabase();
    RESApplicationBase.getDbHelperBase().getDbMyPropertyListing().insertItem(4321, db);
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("inspectionCount", 3).commit();
    final RESHomeFragmentActivity activity = Robolectric.buildActivity(RESHomeFragmentActivity.class).setup().get();

    choose(activity, "Print database table");
    final AlertDialog tables = (AlertDialog) ShadowDialog.getLatestDialog();
    final ListAdapter names = tables.getListView().getAdapter();
    int table = 0;
    // Walks the table list to the index of "mypropertylisting".
    while (!names.getItem(table).equals("mypropertylisting")) {
      table++;
    }
    shadowOf(tables).clickOnItem(table);
    shadowOf(Looper.getMainLooper()).idle();
    final AlertDialog rows = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("mypropertylisting", shadowOf(rows).getTitle().toString());
    final String text = shadowOf(rows).getMessage().toString();
    // The message contains the inserted id and ends with the row count line, "1 rows" for the
    // single insert.
    assertTrue(text, text.contains("4321") && text.endsWith("\n1 rows"));

    choose(activity, "Email preferences");
    Intent chooser;
    // Skips activities the home screen started on its own until the chooser appears.
    do {
      chooser = shadowOf(activity).getNextStartedActivity();
    } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
    final Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, email.getAction());
    // Each preference appears as "name [type] : value" on a line of its own.
    assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("inspectionCount [int] : 3\n"));
  }
}

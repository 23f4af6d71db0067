/*
 * Builds and dispatches a debug section of an options menu. Each debug item is added with its
 * title prefixed by "[DEBUG] ", and a selected item is later recognised only by comparing its full
 * title with that prefix plus the same localized string. Adding and checking are linked by title
 * text alone, so both must use the same string resources. onDebugOptionsItemSelected tries five
 * titles in turn, runs the matching action and returns true, or returns false so the caller can
 * carry on with its own menu handling.
 */
package nz.co.meldavia.android.sherlock.util;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.List;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSADatabaseUtil;
import nz.co.meldavia.android.util.JSAPreferenceUtil;
import nz.co.meldavia.android.util.JSAPrintDatabaseTableUtil;
import nz.co.meldavia.android.widget.dialog.JSAConfigureProxyDialog;

/**
 * <p>
 * {@link JSASherlockActivityUtil} is a utility class for adding and handling debug menu items.
 */
public class JSASherlockActivityUtil {

   // onDebugCreateOptionsMenu - Create options menu...
   public static void onDebugCreateOptionsMenu(Context context, Menu menu) {
      // Items are added with no id, group or order, so they appear in the order of these calls and
      // can only be told apart by their titles.
      JSASherlockActivityUtil.addDebugMenuItem(context, menu, R.string.JSAActivity_email_application_info_bundle);
      JSASherlockActivityUtil.addDebugMenuItem(context, menu, R.string.JSAActivity_email_database);
      JSASherlockActivityUtil.addDebugMenuItem(context, menu, R.string.JSAActivity_email_preferences);
      JSASherlockActivityUtil.addDebugMenuItem(context, menu, R.string.JSAActivity_configure_proxy);
      JSASherlockActivityUtil.addDebugMenuItem(context, menu, R.string.JSAActivity_print_database_table);
   }

   // addDebugMenuItem - Add a debug menu item...
   public static void addDebugMenuItem(Context context, Menu menu, int itemStringId) {
      if(context == null || menu == null) {
         throw new IllegalArgumentException();
      }

      // The string resource is resolved here, so a bad itemStringId fails in getString before the
      // menu is touched.
      JSASherlockActivityUtil.addDebugMenuItem(context, menu, context.getString(itemStringId));
   }

   // addDebugMenuItem - Add a debug menu item...
   public static void addDebugMenuItem(Context context, Menu menu, String item) {
      if(context == null || menu == null || item == null) {
         throw new IllegalArgumentException();
      }

      // This prefix must stay identical to the one in isDebugMenuItem, or no selected item will
      // ever match.
      menu.add("[DEBUG] " + item);
   }

   // isDebugMenuItem - Is the menu item the debug menu item with the given title?
   public static boolean isDebugMenuItem(Context context, MenuItem item, int itemStringId) {
      if(context == null || item == null) {
         throw new IllegalArgumentException();
      }

      return isDebugMenuItem(context, item, context.getString(itemStringId));
   }

   // isDebugMenuItem - Is the menu item the debug menu item with the given title?
   public static boolean isDebugMenuItem(Context context, MenuItem item, String itemTitle) {
      if(context == null || item == null || itemTitle == null) {
         throw new IllegalArgumentException();
      }

      // The match is exact and case-sensitive: with itemTitle "X", only an item titled "[DEBUG] X"
      // returns true.
      return item.getTitle().equals("[DEBUG] " + itemTitle);
   }

   // onDebugOptionsItemSelected - Menu item selected...
   public static boolean onDebugOptionsItemSelected(Activity activity, MenuItem item) {
      // The titles are checked in order and the first match wins, so two debug items with the same
      // title would both run the earliest branch. A null activity or item throws
      // IllegalArgumentException from isDebugMenuItem.
      if(isDebugMenuItem(activity, item, R.string.JSAActivity_email_application_info_bundle)) {
         JSAApplicationUtil.emailApplicationInfoBundle(activity);
         return true;
      }
      else if(isDebugMenuItem(activity, item, R.string.JSAActivity_email_database)) {
         JSADatabaseUtil.emailDatabase(activity);
         return true;
      }
      else if(isDebugMenuItem(activity, item, R.string.JSAActivity_email_preferences)) {
         JSAPreferenceUtil.emailPreferences(activity);
         return true;
      }
      else if(isDebugMenuItem(activity, item, R.string.JSAActivity_configure_proxy)) {
         // A fragment-hosting activity gets the dialog-fragment form of the proxy dialog, and any
         // other activity gets the plain dialog.
         FragmentActivity fragmentActivity = (activity instanceof FragmentActivity) ? (FragmentActivity) activity : null;

         if(fragmentActivity != null) {
            JSAConfigureProxyDialog.DialogFragment.create(activity).showNoCallback(fragmentActivity);
         }
         else {
            JSAConfigureProxyDialog.create(activity).show();
         }

         return true;
      }
      else if(isDebugMenuItem(activity, item, R.string.JSAActivity_print_database_table)) {
         JSASherlockActivityUtil.printApplicationDatabaseTable(activity);
         return true;
      }

      return false;
   }

   // printApplicationDatabaseTable - Print an application database table...
   private static void printApplicationDatabaseTable(Activity activity) {
      List<SQLiteOpenHelper> applicationDatabaseHelpers = JSAApplicationUtil.getApplicationDatabaseHelpers(activity.getApplication());
      // Only the first registered helper's database is printed. An empty list gives null, and a
      // toast is shown instead of a dialog.
      SQLiteDatabase applicationDatabase = (applicationDatabaseHelpers.size() != 0) ? applicationDatabaseHelpers.get(0).getReadableDatabase() : null;

      if(applicationDatabase != null) {
         JSAPrintDatabaseTableUtil.createPrintDatabaseTableDialog(activity, applicationDatabase).show();
      }
      else {
         Toast.makeText(activity, R.string.JSAPrintDatabaseTableDialog_application_database_not_found, Toast.LENGTH_LONG).show();
      }
   }
}

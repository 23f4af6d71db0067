/*
 * Reads every cached open home from the local database, keeps those whose start time is within the
 * last fourteen days or later, and deletes rows whose start is more than sixty days old. Rows that
 * fall between the two cutoffs are left alone. Each kept open home is paired with the listing
 * loaded from the same row, and the pairs are sorted by OpenHome's natural ordering. The sorted
 * pairs are stored on the shared application model together with a flat list of date-header and
 * open-home adapter items, and are also returned. Failures are logged and yield a null result.
 */
package nz.co.bratebex.android.lib.eo.server.job;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.RESDbOpenHome;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.FullListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.OpenHome;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.myproperty.RESOpenHomesArrayAdapter.AdapterItem;
import nz.co.bratebex.android.lib.ui.myproperty.RESOpenHomesArrayAdapter.DateHeaderAdapterItem;
import nz.co.bratebex.android.lib.ui.myproperty.RESOpenHomesArrayAdapter.OpenHomeAdapterItem;
import nz.co.bratebex.android.lib.util.RESListingUtil;

public class RESUpdateOpenHomesJob
extends JSABackgroundJob.SimpleBackgroundJob<List<JSATuple<OpenHome, FullListing>>> {

    //----
    // constants
    //----
    private static final long DISPLAY_CUTOFF = (1000L * 60L * 60L * 24L * 14L);
    /**
     * Both cutoffs are durations in milliseconds: fourteen days is 1,209,600,000 and sixty days is
     * 5,184,000,000. The L suffixes keep the products in long arithmetic, because sixty days would
     * overflow an int.
     */
    private static final long DELETION_CUTOFF = (1000L * 60L * 60L * 24L * 60L);

    //----
    // job implementation
    //----
    @Override
    public List<JSATuple<OpenHome, FullListing>> execute(Context theContext, Bundle theBundle, Handler theUiThreadHandler)
    throws Exception {
        SQLiteDatabase readableDb = RESApplicationBase.getDbHelperBase().getReadableDatabase();
        final RESDbOpenHome dbOpenHome = RESApplicationBase.getDbHelperBase().getDbOpenHome();
        RESApplicationModelBase model = RESApplicationBase.getApplicationModelBase();

        //
        // calculate cutoffs
        //
        Date now = new Date();
        Date displayCutoff = new Date(now.getTime() - DISPLAY_CUTOFF);
        // With these two dates, an open home that started 30 days ago is older than the display
        // cutoff but newer than the deletion cutoff, so it is neither shown nor deleted.
        Date deletionCutoff = new Date(now.getTime() - DELETION_CUTOFF);

        //
        // get cursor of all cached open homes
        //
        Cursor cursor = dbOpenHome.getAllItemsCursor(readableDb, true);

        //
        // build list of displayable open homes,
        // build list of open home ids to delete
        //
        Map<OpenHome, FullListing> displayOpenHomes = new HashMap<OpenHome, FullListing>();
        List<OpenHome> deleteOpenHomes = new ArrayList<OpenHome>();
        OpenHome openHome;
        try {
        // The cursor is closed in the finally block so it is released even if loading a row
        // throws.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            openHome = dbOpenHome.loadItemFromCursor(cursor, readableDb, true, null);
            // Rows that fail to load or have no start time are skipped entirely: they are neither
            // displayed nor deleted.
            if (openHome != null && openHome.getStartTime() != null) {
                // after() is strict, so a start exactly at the display cutoff is not displayed; it
                // falls through to the deletion check and is kept.
                if (openHome.getStartTime().after(displayCutoff)) {
                    // The map is keyed by OpenHome. Two rows whose OpenHome objects are equal
                    // under its equals and hashCode therefore keep only the listing loaded last.
                    displayOpenHomes.put(openHome, dbOpenHome.loadListingFromCursor(cursor, readableDb, true, null));
                }
                // check for deletion
                else if (openHome.getStartTime().before(deletionCutoff)) {
                    deleteOpenHomes.add(openHome);
                }
            }
            cursor.moveToNext();
        }
        } finally {
            cursor.close();
        }

        //
        // deleted stored open homes that are too old
        //
        List<String> deleteIds = JSAArrayUtil.map(deleteOpenHomes, new JSAArrayUtil.MapFunction<OpenHome, String>() {
            @Override
            public String map(OpenHome openHome) {
                // Deletion is done by row id, turned into a string for deleteRows.
                return Integer.toString(openHome.id);
            }
        });
        // Deletion runs only after the cursor has been closed, so no rows are removed while they
        // are still being iterated.
        dbOpenHome.deleteRows(deleteIds, readableDb);

        //
        // sort displayable open homes and update results
        //
        List<JSATuple<OpenHome, FullListing>> resultOpenHomes;
        // With nothing to show, fresh empty lists replace whatever the model cached before, so
        // earlier results are not left on screen.
        if (displayOpenHomes.size() == 0) {
            model.setCachedOpenHomes(new ArrayList<JSATuple<OpenHome, FullListing>>());
            model.setCachedOpenHomeAdapterItems(new ArrayList<AdapterItem>());
            resultOpenHomes = new ArrayList<JSATuple<OpenHome, FullListing>>();
        } else {
            // sort open homes
            List<OpenHome> keys = new ArrayList<OpenHome>(displayOpenHomes.keySet());
            // createAdapterItems starts a new header whenever the calendar date changes. Same-day
            // open homes share one header only if this ordering places them next to each other.
            Collections.sort(keys);

            // load listings into sorted order
            resultOpenHomes = new ArrayList<JSATuple<OpenHome, FullListing>>();
            for (OpenHome thisOpenHome : keys) {
                resultOpenHomes.add(new JSATuple<OpenHome, FullListing>(thisOpenHome, displayOpenHomes.get(thisOpenHome)));
            }

            // update the values
            model.setCachedOpenHomes(resultOpenHomes);

            // build adapter items and update them too
            model.setCachedOpenHomeAdapterItems(createAdapterItems(resultOpenHomes));
        }

        return resultOpenHomes;
    }

    /**
     * Walks the sorted pairs and emits a DateHeaderAdapterItem whenever the calendar date differs
     * from the previous header's date, then one OpenHomeAdapterItem per pair. Each header also
     * collects the pairs listed under it. For dates Mon, Mon, Tue the result is header(Mon), item,
     * item, header(Tue), item.
     */
    private List<AdapterItem> createAdapterItems(List<JSATuple<OpenHome, FullListing>> displayOpenHomes) {
        List<AdapterItem> adapterItems;

        if (displayOpenHomes.size() == 0) {
            adapterItems = new ArrayList<AdapterItem>();
        } else {
            adapterItems = new ArrayList<AdapterItem>();
            DateHeaderAdapterItem item = null;
            for (JSATuple<OpenHome, FullListing> openHome : displayOpenHomes) {
                Date openHomeDate = RESListingUtil.getCalendarDate(openHome.getA().getStartTime());
                // A null header means this is the first pair; otherwise the date is compared with
                // equals against the current header's date.
                if (item == null || !item.getDate().equals(openHomeDate)) {
                    item = new DateHeaderAdapterItem(new ArrayList<JSATuple<OpenHome, FullListing>>(), openHomeDate);
                    adapterItems.add(item);
                }
                item.getOpenHomes().add(openHome);
                adapterItems.add(new OpenHomeAdapterItem(openHome));
            }
        }

        return adapterItems;
    }

    @Override
    public List<JSATuple<OpenHome, FullListing>> handleException(Context theContext, Bundle theBundle, Exception theException, Handler theUiThreadHandler) {
        // The toast appears only in debug builds, while the error is always logged.
        if (RESApplicationBase.isDebugging()) {
            theUiThreadHandler.post(new JSAShowToastRunnable(theContext, theContext.getString(R.string.error_updating_open_homes), Toast.LENGTH_LONG));
        }
        JSALogUtil.e("error in " + this.getClass().getSimpleName(), theException);
        // A null result tells the caller no list was produced; the model keeps whatever it cached
        // before.
        return null;
    }
}

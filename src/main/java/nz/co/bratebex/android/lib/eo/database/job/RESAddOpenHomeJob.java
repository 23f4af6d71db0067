/*
 * Background job that saves one chosen open home from a listing into the local open-home table.
 * execute rejects the add when 50 or more open homes are already stored, or when the listing has
 * no open home with the requested id. It then deletes and re-inserts the row and, on success,
 * starts an open-homes refresh job and a sync service. The listing and open-home id travel in a
 * Bundle built by buildBundle under the same keys that execute reads.
 */
package nz.co.bratebex.android.lib.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.RESDbOpenHome;
import nz.co.bratebex.android.lib.eo.server.job.RESUpdateOpenHomesJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;

public class RESAddOpenHomeJob extends JSABackgroundJob.SimpleBackgroundJob<RESListing.OpenHome>
{
	/**
	 * Upper limit on stored open homes, checked against the count of all rows in the open-home
	 * table.
	 */
	public static final int MAX_OPEN_HOME_LISTINGS = 50;

	private static final String LISTING = "listing";
	private static final String OPEN_HOME_ID = "openHomeId";

	/**
	 * The listing is stored as a Serializable, so it travels as a copy of the listing object
	 * rather than by reference.
	 */
	public static Bundle buildBundle(RESListing.FullListing listing, int openHomeId)
	{
		Bundle b = new Bundle();
		b.putSerializable(LISTING, listing);
		b.putInt(OPEN_HOME_ID, openHomeId);
		return b;
	}

	@Override
	public RESListing.OpenHome execute(Context context,
			Bundle bundle,
			Handler handler) throws Exception
	{
		final RESListing.FullListing listing = (RESListing.FullListing) bundle.getSerializable(LISTING);
		final int openHomeId = bundle.getInt(OPEN_HOME_ID);

		SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getWritableDatabase();

		// Counts every stored open home. With 50 or more, the job throws before the listing itself
		// is checked.
		int openHomeCount = RESApplicationBase.getDbHelperBase().getDbOpenHome().getAllItemsCount(db, false);
		if (openHomeCount >= MAX_OPEN_HOME_LISTINGS)
			throw new Exception("max open homes exceeded");
		if (listing == null || listing.open_homes == null || listing.open_homes.size() == 0)
			throw new Exception("invalid open home listing");

		// Finds the first open home in the listing whose id equals the requested id, or null when
		// none matches.
		RESListing.OpenHome openHome = JSAArrayUtil.find(listing.open_homes, new JSAArrayUtil.FindFunction<RESListing.OpenHome>()
		{
			@Override
			public boolean matches(RESListing.OpenHome openHome)
			{
				return (openHome.id == openHomeId);
			}
		});
		if (openHome == null)
			throw new Exception("invalid open home listing");

		// replace any existing entry for this open home
		RESApplicationBase.getDbHelperBase().getDbOpenHome().deleteRow(Integer.toString(openHomeId), db);

		// The UpdateParams carry the parent listing id, so the stored open home keeps a link to
		// its listing.
		boolean success = RESApplicationBase.getDbHelperBase().getDbOpenHome().insertItem(openHome, db, new RESDbOpenHome.UpdateParams(listing.id));
		if (!success)
		{
			throw new Exception("error inserting open home into database");
		}
		else
		{
			// Runs only after a successful insert: it refreshes open homes with the same handler,
			// then starts the sync service.
			JSABackgroundJob.Helper.execute(new RESUpdateOpenHomesJob(), context, null, handler);

			RESServerRequestUtil.SynchroniseMyPropertyOpenHomesIntentService.startServiceOnUiThreadLoggedIn(context);
		}

		return openHome;
	}

	@Override
	public RESListing.OpenHome handleException(final Context context,
			Bundle bundle,
			Exception error,
			Handler handler)
	{
		// The error toast is shown only in debug builds, and null is the job's result on failure.
		if (RESApplicationBase.isDebugging())
			handler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_adding_open_home), Toast.LENGTH_LONG));

		return null;
	}
}

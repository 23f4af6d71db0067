/*
 * Background job that deletes one open home from the local open-home table by its id. It then
 * starts the same open-homes refresh job and sync service that adding an open home starts. The id
 * travels in a Bundle built by buildBundle, and execute returns that id.
 */
package nz.co.bratebex.android.lib.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.job.RESUpdateOpenHomesJob;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;

public class RESRemoveOpenHomeJob extends JSABackgroundJob.SimpleBackgroundJob<Integer>
{
	private static final String OPEN_HOME_ID = "openHomeId";

	public static Bundle buildBundle(int openHomeId)
	{
		Bundle b = new Bundle();
		b.putInt(OPEN_HOME_ID, openHomeId);
		return b;
	}

	@Override
	public Integer execute(Context context,
			Bundle bundle,
			Handler handler) throws Exception
	{
		// getInt gives 0 when the key is absent, so a bundle without the id leads to a delete for
		// id 0.
		final int openHomeId = bundle.getInt(OPEN_HOME_ID);

		SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getWritableDatabase();
		// The delete's result is not checked, so the follow-up steps run whether or not a row
		// existed.
		RESApplicationBase.getDbHelperBase().getDbOpenHome().deleteRow(Integer.toString(openHomeId), db);

		// Refreshes open homes with the same handler, and then starts the sync service, in the
		// same order as the add job.
		JSABackgroundJob.Helper.execute(new RESUpdateOpenHomesJob(), context, null, handler);

		RESServerRequestUtil.SynchroniseMyPropertyOpenHomesIntentService.startServiceOnUiThreadLoggedIn(context);

		// Returns the id the job was asked to remove.
		return openHomeId;
	}

	@Override
	public Integer handleException(final Context context,
			Bundle bundle,
			Exception error,
			Handler handler)
	{
		if (RESApplicationBase.isDebugging())
			handler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_adding_open_home), Toast.LENGTH_LONG));

		return null;
	}
}

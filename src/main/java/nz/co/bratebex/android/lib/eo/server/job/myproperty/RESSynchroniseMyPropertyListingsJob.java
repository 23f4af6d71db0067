/*
 * Synchronises the user's saved property listings, and each listing's comments and ratings,
 * between the local SQLite database and the server. execute reads the bundle into a shared
 * SyncParams and sets the synchronising flag. It then migrates legacy preference data, fetches the
 * server time and the server listings, and hands both sides to synchroniseListings.
 * synchroniseListings picks one of five actions per listing and delegates comment and rating
 * merges to synchroniseListingDetails, which refreshes the listing cache when device rows change.
 * A failed merge throws, so the sync times are not recorded, and handleException then shows a
 * toast, logs the error and clears the synchronising flag.
 */
package nz.co.bratebex.android.lib.eo.server.job.myproperty;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAMapUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAPreferenceUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESDbHelperBase;
import nz.co.bratebex.android.lib.eo.database.RESDbMyPropertyComment;
import nz.co.bratebex.android.lib.eo.database.RESDbMyPropertyRating;
import nz.co.bratebex.android.lib.eo.database.job.RESCacheMyPropertyListingJob;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.job.RESGetServerTimeJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.MyPropertyComment;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.MyPropertyListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.MyPropertyRating;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.shared.RESInspectionOption;
import nz.co.bratebex.android.lib.util.RESListingUtil;

/**
 * The Boolean result is true after a full sync or a migration-only run; failures reach the caller
 * as exceptions rather than as false from execute.
 */
public final class RESSynchroniseMyPropertyListingsJob extends RESServerRequestJob<Boolean>
{
	private static final boolean DEBUG = false;

	/**
	 * Bundle keys written by the two builders below and read back in execute, so both sides must
	 * use the same constants.
	 */
	private static final String USERNAME                                  = "username";
	private static final String PASSWORD                                  = "password";
	private static final String CHANNEL                                   = "channel";
	private static final String MIGRATE_LEGACY_LISTINGS_ONLY              = "migration_only";

	/**
	 * With this bundle, execute runs only the legacy migration and returns true without fetching
	 * listings, setting the synchronising flag or touching the recorded sync times.
	 */
	public static Bundle buildBundleMigrateLegacyListingsOnly()
	{
		Bundle params = new Bundle();
		params.putBoolean(MIGRATE_LEGACY_LISTINGS_ONLY, true);
		return params;
	}

	/**
	 * If username or password is null, isAuthenticationProvided is false, and every server job is
	 * then built without credentials.
	 */
	public static Bundle buildBundle(String username, String password, int channel)
	{
		Bundle params = new Bundle();
		params.putString(USERNAME, username);
		params.putString(PASSWORD, password);
		params.putInt(CHANNEL, channel);
		return params;
	}

	/**
	 * Per-run state handed to every merge method, so they all use the same server time, the same
	 * previous-sync threshold, the same credentials and the same UI handler.
	 */
	private static class SyncParams
	{
		/**
		 * Server time fetched after migration, before any merge. It is written as the update
		 * timestamp on rows that are pushed to the server.
		 */
		protected Date mCurrentServerSyncTime;
		protected Date mLastServerSyncTime;
		/**
		 * Threshold for server-only items: those updated after it are added to the device, and
		 * older ones are taken as deleted on the device and removed from the server.
		 */
		protected Date mLastServerSyncEndTime;
		protected String mUsername;
		protected String mPassword;
		protected int mChannel;
		protected Context mContext;
		protected Handler mUiThreadHandler;

		/**
		 * Both values must be non-null; an empty string still counts as provided.
		 */
		protected boolean isAuthenticationProvided()
		{
			return this.mUsername != null && this.mPassword != null;
		}
	}

	@Override
	public Boolean execute(Context context, Bundle params, Handler uiThreadHandler)
			throws Exception
	{
		// A null bundle means a full sync on the model's default channel, with no credentials.
		boolean migrateLegacyListingsOnly = false;
		if(params != null)
		{
			migrateLegacyListingsOnly = params.getBoolean(MIGRATE_LEGACY_LISTINGS_ONLY, false);
		}

		String section = "my_property_listings";
		SyncParams syncParams = new SyncParams();
		// The bundle's channel is used only when the key is present, so an explicit 0 overrides
		// the model's channel.
		syncParams.mChannel
		= params != null && params.containsKey(CHANNEL) ?
				params.getInt(CHANNEL) :
					RESApplicationBase.getApplicationModelBase().getMyPropertyChannel();
		syncParams.mUsername  = params != null ? params.getString(USERNAME)    : null;
		syncParams.mPassword  = params != null ? params.getString(PASSWORD)    : null;
		syncParams.mUiThreadHandler = uiThreadHandler;
		syncParams.mContext   = context;
		syncParams.mLastServerSyncTime = RESApplicationBase.getApplicationModelBase().getLastServerSyncTime(section);
		if(syncParams.mLastServerSyncTime == null)
		{
			// With no recorded sync, the epoch is the threshold, so on a first run every
			// server-only item counts as new and is added to the device.
			syncParams.mLastServerSyncTime = new Date(0 /* unix epoch */);
		}
		syncParams.mLastServerSyncEndTime = RESApplicationBase.getApplicationModelBase().getLastServerSyncEndTime(section);
		if(syncParams.mLastServerSyncEndTime == null)
		{
			// Falls back to the start time, for example when a start time was recorded but no end
			// time.
			syncParams.mLastServerSyncEndTime = syncParams.mLastServerSyncTime;
		}

		if(!migrateLegacyListingsOnly)
		{
			// Set before migration, and only for full syncs.
			RESApplicationBase.getApplicationModelBase().setIsSynchronising(section, true);
		}

		// Migration runs on every execution, before the server time is fetched.
		this.migrateLegacyListings(context, uiThreadHandler);

		if(migrateLegacyListingsOnly)
		{
			return true;
		}

		// Retrieve current data from the server and local database to coalesce...
		SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getWritableDatabase();

		// The server's clock is used rather than the device's, so the stamps written locally can
		// be compared with the update times that come from the server.
		Date currentServerSyncTime
		= syncParams.mCurrentServerSyncTime
		= JSABackgroundJob.Helper.execute
		(
			new RESGetServerTimeJob(),
			context, null,
			uiThreadHandler
		);

		// A null time would later be written as update timestamps and used as sync marks, so the
		// run stops here instead.
		if(currentServerSyncTime == null)
		{
			// A missing server time is treated as a failure to synchronise.
			throw new IllegalStateException();
		}

		// Without credentials, the fetch job gets a null bundle.
		Bundle getMyPropertyParams = syncParams.isAuthenticationProvided() ?
				RESGetMyPropertyListingsJob.buildBundle(syncParams.mUsername, syncParams.mPassword, syncParams.mChannel) :
					null;

				List<RESListing.MyPropertyListing> serverMyPropertyItems
				= JSABackgroundJob.Helper.execute
				(
						new RESGetMyPropertyListingsJob(),
						context, getMyPropertyParams,
						uiThreadHandler
				);
				// The device listings are read from the same writable database that the merge then
				// writes to.
				List<RESListing.MyPropertyListing> deviceMyPropertyItems
				= RESApplicationBase.getDbHelperBase().getDbMyPropertyListing().getAllItems(db, false);
				// A failed merge throws, so the sync times below are not recorded.
				if(!this.synchroniseListings(deviceMyPropertyItems, serverMyPropertyItems, syncParams))
				{
					// Throwing skips the time updates and the flag reset below; handleException
					// clears the flag instead.
					throw new IllegalStateException();
				}

				// The start time is stored only after every listing merged successfully.
				RESApplicationBase.getApplicationModelBase().setLastServerSyncTime(section, currentServerSyncTime);
				// A second server time marks the end of the run and becomes the next run's
				// threshold for deciding which server-only items are new.
				currentServerSyncTime
				= JSABackgroundJob.Helper.execute
				(
						new RESGetServerTimeJob(),
						context, null,
						uiThreadHandler
				);
				RESApplicationBase.getApplicationModelBase().setLastServerSyncEndTime(section, currentServerSyncTime);

				// Cleared only on this success path.
				RESApplicationBase.getApplicationModelBase().setIsSynchronising(section, false);
				return true;
	}

	/**
	 * Scans the default preference keys for ones shaped like inspectionOption:<digits>:<word
	 * characters>, e.g. inspectionOption:42:kitchen gives listing 42 and category kitchen. For
	 * each key whose details exist in the application model, it runs a migrate job for that
	 * listing, so a listing with several such keys is migrated once per key.
	 */
	private void migrateLegacyListings(Context context, Handler uiThreadHandler)
	{
		Collection<String> keys
		= JSAPreferenceUtil.getPreferenceKeys(PreferenceManager.getDefaultSharedPreferences(context));

		// Use regular expressions, to dig out what we need...

		Pattern pattern = Pattern.compile("inspectionOption:(\\d+):(\\w+)");

		for(String k: keys)
		{
			Matcher matches = pattern.matcher(k);
			if(matches.matches())
			{
				// Parse the legacy key, which contains all possible data:
				try
				{
					// parseInt throws for digit runs beyond the int range; the catch below skips
					// that key.
					int listingId = Integer.parseInt(matches.group(1));
					String categoryId = matches.group(2);

					// Delegate from the Application Model:
					RESInspectionOption.Details details
					= RESApplicationBase.getApplicationModelBase().getInspectionOption(listingId, categoryId);

					// Request migration of the data:
					Bundle getMyPropertyParams
					= RESMigrateMyPropertyListingJob.buildBundle(listingId);

					// Keys with no details in the model are passed over without a job.
					if(details != null)
					{
						JSABackgroundJob.Helper.execute
						(
								new RESMigrateMyPropertyListingJob(),
								context, getMyPropertyParams,
								uiThreadHandler
						);
					}
				}
				catch(Exception e)
				{
					// Skip keys that cannot be migrated and continue with the remaining ones.
				}
			}
		}
	}

	/**
	 * Merges the two listing sets, matched by listing_id, into five cases: on both sides, unsynced
	 * device-only, synced device-only, new server-only and stale server-only. Each case's outcome
	 * is ANDed into success, and the loop keeps going after a failure, so one bad listing still
	 * lets the others sync.
	 */
	private boolean synchroniseListings
	(
		Collection<MyPropertyListing> deviceMyPropertyItems,
		Collection<MyPropertyListing> serverMyPropertyItems,
		final SyncParams params
	)
	{
		// If no fresh data was returned from the server, don't attempt to re-synchronise.
		if(serverMyPropertyItems == null)
		{
			// Null differs from an empty list: an empty server list means every synced device
			// listing is deleted locally and every unsynced one is pushed.
			return false;
		}

		boolean success = true;
		Collection<MyPropertyListing> mergedMyPropertyItems
		= JSAArrayUtil.union(serverMyPropertyItems, deviceMyPropertyItems);

		RESDbHelperBase dbHelper = RESApplicationBase.getDbHelperBase();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Each merged entry is looked up again on both sides with a linear find, so the cost grows
		// with the product of the list sizes.
		for(final MyPropertyListing myPropertyListing: mergedMyPropertyItems)
		{
			// Find counterparts in the member-specific data sets provided...
			MyPropertyListing deviceItem //
			= JSAArrayUtil.find(deviceMyPropertyItems, new JSAArrayUtil.FindFunction<MyPropertyListing>()
			{
				public boolean matches ( MyPropertyListing item )
				{
					return item.listing_id == myPropertyListing.listing_id;
				}
			});
			MyPropertyListing serverItem //
			= JSAArrayUtil.find(serverMyPropertyItems, new JSAArrayUtil.FindFunction<MyPropertyListing>()
			{
				public boolean matches ( MyPropertyListing item )
				{
					return item.listing_id == myPropertyListing.listing_id;
				}
			});

			// Both sides already hold the listing, so only its comments and ratings are merged.
			if(deviceItem != null && serverItem != null) // Update only, on device and server.
			{
				this.synchroniseListingDetails(deviceItem, serverItem, params);
			}
			else if(deviceItem != null && deviceItem.getUpdateTime() == null) // Adding to the server
			{
				// A device-only listing with no update time has never been sent, so it is added on
				// the server.
				boolean result;
				Bundle addMyPropertyParams
				= params.isAuthenticationProvided() ?
						RESAddMyPropertyListingJob.buildBundle(myPropertyListing.listing_id, params.mUsername, params.mPassword, params.mChannel) :
							RESAddMyPropertyListingJob.buildBundle(myPropertyListing.listing_id);
						Boolean response
						= JSABackgroundJob.Helper.execute(new RESAddMyPropertyListingJob(),
								params.mContext, addMyPropertyParams, params.mUiThreadHandler);
						result = response.booleanValue();
						// After the stamp is saved, a later run that finds this listing only on
						// the device deletes it locally instead of pushing it again.
						deviceItem.setUpdateTime(params.mCurrentServerSyncTime);

						// Update the deviceItem:
						if(result)
						{
							// The device row is written only if the server accepted the add.
							result = dbHelper.getDbMyPropertyListing().updateItem(deviceItem, db);
						}

						// Update comments and ratings:
						if(result)
						{
							// serverItem is null here, so the comment and rating merges take
							// device items and push them to the server.
							result = this.synchroniseListingDetails(deviceItem, serverItem, params);
						}

						success = success && result;
			}
			else if(deviceItem != null) // Deleting from the device
			{
				// A device-only listing that has an update time was synced before and is now
				// missing on the server, so it is removed locally. A row count of zero counts as
				// failure.
				boolean result
				= dbHelper.getDbMyPropertyListing().deleteItem(myPropertyListing, db)
				!= 0;

				success = success && result;
			}
			else if(serverItem.getUpdateTime().after(params.mLastServerSyncEndTime)) // Adding to the device.
			{
				// The listing detail row is stored before the saved-listing row that refers to it,
				// and the chain stops at the first failed step.
				boolean result = dbHelper.getDbListingDetail().insertOrUpdateItem(myPropertyListing.listing, db);
				if(result)
				{
					result = dbHelper.getDbMyPropertyListing().insertOrUpdateItem(myPropertyListing, db);
				}

				if(result)
				{
					// deviceItem is null here, so the comment and rating merges read existing
					// device rows from the database by listing id.
					result = this.synchroniseListingDetails(deviceItem, serverItem, params);
				}

				success = success && result;
			}
			else // Deleting from the server
			{
				// A server-only listing not updated since the last sync end was removed on the
				// device, so it is deleted on the server. Example: last end 10:02, server update
				// 09:50, so it is deleted.
				Bundle deleteMyPropertyParams
				= params.isAuthenticationProvided() ?
						RESDeleteMyPropertyListingJob.buildBundle(myPropertyListing.listing_id, params.mUsername, params.mPassword, params.mChannel) :
							RESDeleteMyPropertyListingJob.buildBundle(myPropertyListing.listing_id);

						Boolean response
						= JSABackgroundJob.Helper.execute(
								new RESDeleteMyPropertyListingJob(),
								params.mContext, deleteMyPropertyParams, params.mUiThreadHandler);
						boolean result = response.booleanValue();

						success = success && result;
			}
		}

		return success;
	}

	/**
	 * At least one listing must be non-null, and the device listing is preferred for its id.
	 */
	private boolean synchroniseListingDetails
	(
		MyPropertyListing deviceListing,
		MyPropertyListing serverListing,
		SyncParams params
	)
	{
		if(deviceListing == null && serverListing == null)
		{
			throw new IllegalArgumentException();
		}

		MyPropertyListing listing = deviceListing != null ? deviceListing : serverListing;
		RESApplicationModelBase applicationModel = RESApplicationBase.getApplicationModelBase();

		List<RESInspectionOption.Config> inspectionOptions
		= applicationModel.getInspectionOptions(applicationModel.getCurrentListingTypeId());
		List<RESInspectionOption.Details> inspectionDetails = new ArrayList< RESInspectionOption.Details >();
		for(RESInspectionOption.Config c: inspectionOptions)
		{
			RESInspectionOption.Details d
			= applicationModel.getInspectionOption(listing.listing_id, c.mCategoryTitle);

			if(d != null)
			{
				inspectionDetails.add(d);
			}
		}

		// Sync comments and ratings...
		int deviceCommentsChangeCount = this.synchroniseListingComments(deviceListing, serverListing, params);
		// Both merges run even if the comment merge failed. Each returns -1 on failure, otherwise
		// the number of device rows it changed.
		int deviceRatingsChangeCount = this.synchroniseListingRatings(deviceListing, serverListing, params);

		// Self-updating caching...
		if(deviceCommentsChangeCount > 0 || deviceRatingsChangeCount > 0)
		{
			// Rebuilds the cached listing only when device rows changed, e.g. two comments
			// inserted and zero ratings. A result of -1 never triggers it alone.
			Bundle params0
			= RESCacheMyPropertyListingJob.buildBundle(listing.listing_id);
			JSABackgroundJob.Helper.execute(
				new RESCacheMyPropertyListingJob(),
				params.mContext, params0, params.mUiThreadHandler);
		}

		// True only if neither merge reported failure.
		return deviceCommentsChangeCount != -1 && deviceRatingsChangeCount != -1;
	}

	/**
	 * Merges one listing's comments and returns the number of device rows changed, or -1 if any
	 * step failed. Device comments come from the listing or, when it has none, from the database
	 * by listing id; a missing server list counts as empty.
	 */
	private int synchroniseListingComments
	(
		MyPropertyListing deviceListing,
		MyPropertyListing serverListing,
		SyncParams params
	)
	{
		if(deviceListing == null && serverListing == null)
		{
			throw new IllegalArgumentException();
		}

		MyPropertyListing listing = deviceListing != null ? deviceListing : serverListing;
		SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getWritableDatabase(); boolean success = true;

		List<MyPropertyComment> serverItems
		= serverListing != null && serverListing.comments != null ? serverListing.comments : new ArrayList<MyPropertyComment>();
		List<MyPropertyComment> deviceItems
		= deviceListing != null && deviceListing.comments != null ? deviceListing.comments :
			RESApplicationBase.getDbHelperBase().getDbMyPropertyComment().getSelectedItems("mypropertycomment_listing_id", Integer.toString(listing.listing_id), db, true);

		// Comments hash by category but match by a non-null equal internal_id or a non-null equal
		// server id, so a device comment without a server id matches only on its internal_id.
		JSAMapUtil.ProxyHashFunction<MyPropertyComment> comparator = new JSAMapUtil.ProxyHashFunction<MyPropertyComment>()
		{
			public int hashCode ( MyPropertyComment c )
			{
				return c.category;
			}

			public boolean equals ( MyPropertyComment c1, MyPropertyComment c2 )
			{
				// Example: a device comment with internal_id 5 and id null does not match a server
				// comment with id 9, so the two are handled as separate comments.
				return(JSAObjectUtil.equals(c1.internal_id, c2.internal_id) && c1.internal_id != null) ||
						(JSAObjectUtil.equals(c1.id, c2.id) && c1.id != null);
			}
		};

		Collection<MyPropertyComment> mergedComments
		= JSAArrayUtil.union(deviceItems, serverItems, comparator);

		// Merge comments:
		int deviceChangeCount = 0;
		for(final MyPropertyComment comment: mergedComments)
		{
			MyPropertyComment deviceComment
			= JSAArrayUtil.find(deviceItems, new JSAArrayUtil.FindFunction<MyPropertyComment>()
			{
				public boolean matches ( MyPropertyComment t )
				{
					return comparator.equals(t, comment);
				}
			});

			MyPropertyComment serverComment
			= JSAArrayUtil.find(serverItems, new JSAArrayUtil.FindFunction<MyPropertyComment>()
			{
				public boolean matches ( MyPropertyComment t )
				{
					return comparator.equals(t, comment);
				}
			});

			// Equal text means nothing to do, whatever the timestamps.
			if(deviceComment != null && serverComment != null && JSAObjectUtil.equals(deviceComment.comment, serverComment.comment))
			{
				continue;
			}
			else if(deviceComment != null && serverComment != null && deviceComment.getUpdateTime() == null) // Update the server
			{
				// Text differs and the device copy has no update time, so it was edited locally
				// and is pushed; this needs a non-null server id.
				Bundle params0
				= RESUpdateMyPropertyCommentJob.buildBundle(listing.listing_id, deviceComment.category, deviceComment.id.intValue(), deviceComment.comment);
				Boolean response
				= JSABackgroundJob.Helper.execute(
						new RESUpdateMyPropertyCommentJob(),
						params.mContext, params0, params.mUiThreadHandler);

				boolean result = response.booleanValue();
				ContentValues cv = new ContentValues();
				// The new stamp is written only if the server accepted the update.
				cv.put("mypropertycomment_update_timestamp", RESListingUtil.encodeDate(params.mCurrentServerSyncTime));
				if(result)
				{
					result
					= RESApplicationBase.getDbHelperBase().getDbMyPropertyComment().updateSelectedRows(
							"mypropertycomment_internal_id",
							Integer.toString(deviceComment.internal_id.intValue()),
							cv,
							db)
					!= 0;
				}

				success = success && result;
			}
			else if(deviceComment != null && serverComment != null) // Update the device
			{
				// Text differs and the device copy has an update time, so the server text and its
				// updated_at overwrite the device row.
				ContentValues cv = new ContentValues();
				cv.put("mypropertycomment_comment", serverComment.comment);
				cv.put("mypropertycomment_update_timestamp", serverComment.updated_at);
				boolean result
				=
						RESApplicationBase.getDbHelperBase().getDbMyPropertyComment().updateSelectedRows(
								"mypropertycomment_internal_id",
								Integer.toString(deviceComment.internal_id.intValue()),
								cv,
								db)
								!= 0;
				deviceChangeCount++;

				success = success && result;
			}
			else if(deviceComment != null && deviceComment.getUpdateTime() == null) // Add to the server
			{
				// ASSUME deviceComment is not already on the server, because its update_timestamp
				// data member is unset.

				Bundle params0
				= params.isAuthenticationProvided() ?
						RESAddMyPropertyCommentJob.buildBundle(listing.listing_id, deviceComment.category, deviceComment.comment, params.mCurrentServerSyncTime, params.mUsername, params.mPassword, params.mChannel) :
							RESAddMyPropertyCommentJob.buildBundle(listing.listing_id, deviceComment.category, deviceComment.comment, params.mCurrentServerSyncTime);

				// The add job returns the created comment or null. Its server id is stored locally
				// so later runs can match this comment by id.
				MyPropertyComment serverItem0
				= JSABackgroundJob.Helper.execute(
						new RESAddMyPropertyCommentJob(),
						params.mContext, params0, params.mUiThreadHandler);

				// Update the device record:
				ContentValues cv = new ContentValues();
				cv.put("mypropertycomment_update_timestamp", RESListingUtil.encodeDate(params.mCurrentServerSyncTime));
				if(serverItem0 != null)
				{
					cv.put("mypropertycomment_id", serverItem0.id);
				}

				// False if the add returned null. The row is found by the merged entry's
				// internal_id, which here is the device comment.
				boolean result
				= serverItem0 != null &&
				RESApplicationBase.getDbHelperBase().getDbMyPropertyComment().updateSelectedRows(
						"mypropertycomment_internal_id",
						Integer.toString(comment.internal_id.intValue()),
						cv,
						db)
				!= 0;

				success = success && result;
			}
			else if(deviceComment != null) // DELETE from the device.
			{
				// ASSUME `deviceComment` isn't needed on the server:
				boolean result
				= RESApplicationBase.getDbHelperBase().getDbMyPropertyComment().deleteSelectedRows(
						"mypropertycomment_internal_id",
						Integer.toString(deviceComment.internal_id.intValue()),
						db)
				!= 0;
				deviceChangeCount++;

				success = success && result;
			}
			else if(serverComment.getUpdateTime().after(params.mLastServerSyncEndTime)) // Add to the device
			{
				// ASSUME `serverComment` isn't already on the device:
				boolean result;
				RESDbMyPropertyComment.UpdateParams updateParams
				= new RESDbMyPropertyComment.UpdateParams(listing.listing_id);
				result
				=
						RESApplicationBase.getDbHelperBase().getDbMyPropertyComment().insertItem(
								serverComment, db, updateParams);
				deviceChangeCount++;

				success = success && result;
			}
			else // DELETE from the server.
			{
				// A stale server-only comment was deleted on the device, so it is deleted on the
				// server by its server id.
				Bundle params0
				= params.isAuthenticationProvided() ?
						RESDeleteMyPropertyCommentJob.buildBundle(listing.listing_id, serverComment.id.intValue(), params.mUsername, params.mPassword, params.mChannel) :
							RESDeleteMyPropertyCommentJob.buildBundle(listing.listing_id, serverComment.id.intValue());
						Boolean response
						= JSABackgroundJob.Helper.execute(
								new RESDeleteMyPropertyCommentJob(),
								params.mContext, params0, params.mUiThreadHandler);
						boolean result = response.booleanValue();

						success = success && result;
			}
		}

		// Any failure returns -1 even if rows were changed; earlier writes stay in place.
		return !success ? -1 : deviceChangeCount;
	}

	/**
	 * Same merge scheme as for comments, but ratings match on category alone, so each listing has
	 * at most one rating per category. Ratings have no delete path: a device-only rating is always
	 * pushed and a server-only rating is always inserted.
	 */
	private int synchroniseListingRatings
	(
		MyPropertyListing deviceListing,
		MyPropertyListing serverListing,
		SyncParams params
	)
	{
		if(deviceListing == null && serverListing == null)
		{
			throw new IllegalArgumentException();
		}

		MyPropertyListing listing = deviceListing != null ? deviceListing : serverListing;
		SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getWritableDatabase(); boolean success = true;

		List<MyPropertyRating> serverItems
		= serverListing != null && serverListing.ratings != null ? serverListing.ratings : new ArrayList<MyPropertyRating>();
		List<MyPropertyRating> deviceItems
		= deviceListing != null && deviceListing.ratings != null ? deviceListing.ratings :
			RESApplicationBase.getDbHelperBase().getDbMyPropertyRating().getSelectedItems("mypropertyrating_listing_id", Integer.toString(listing.listing_id), db, true);

		JSAMapUtil.ProxyHashFunction<MyPropertyRating> comparator = new JSAMapUtil.ProxyHashFunction<MyPropertyRating>()
		{
			public int hashCode ( MyPropertyRating c )
			{
				return c.category;
			}

			public boolean equals ( MyPropertyRating c1, MyPropertyRating c2 )
			{
				// Example: device rating 3 and server rating 5 in category 2 are the same entry,
				// and the two values are compared below.
				return c1.category == c2.category;
			}
		};

		Collection<MyPropertyRating> mergedRatings
		= JSAArrayUtil.union(deviceItems, serverItems, comparator);

		int deviceChangeCount = 0;
		for(final MyPropertyRating rating: mergedRatings)
		{
			MyPropertyRating deviceRating
			= JSAArrayUtil.find(deviceItems, new JSAArrayUtil.FindFunction<MyPropertyRating>()
			{
				public boolean matches ( MyPropertyRating t )
				{
					return comparator.equals(t, rating);
				}
			});

			MyPropertyRating serverRating
			= JSAArrayUtil.find(serverItems, new JSAArrayUtil.FindFunction<MyPropertyRating>()
			{
				public boolean matches ( MyPropertyRating t )
				{
					return comparator.equals(t, rating);
				}
			});

			// Same value means nothing to do.
			if(
					deviceRating != null && serverRating != null &&
					JSAObjectUtil.equals(
							Integer.valueOf(deviceRating.rating),
							Integer.valueOf(serverRating.rating)))
			{
				continue;
			}
			else if(deviceRating != null && serverRating != null && deviceRating.getUpdateTime() == null) // Update the server
			{
				// The values differ and the device has no update time, so the local value is sent
				// to the server.
				Bundle params0
				= RESUpdateMyPropertyRatingJob.buildBundle(listing.listing_id, deviceRating.category, deviceRating.rating);

				Boolean response
				= JSABackgroundJob.Helper.execute(
						new RESUpdateMyPropertyRatingJob(),
						params.mContext, params0, params.mUiThreadHandler);

				boolean result = response.booleanValue();
				ContentValues cv = new ContentValues();
				cv.put("mypropertyrating_update_timestamp", RESListingUtil.encodeDate(params.mCurrentServerSyncTime));
				if(result)
				{
					result
					= RESApplicationBase.getDbHelperBase().getDbMyPropertyRating().updateSelectedRows(
							"mypropertyrating_internal_id",
							Integer.toString(deviceRating.internal_id.intValue()),
							cv,
							db)
					!= 0;
				}

				success = success && result;
			}
			else if(deviceRating != null && serverRating != null) // Update the device
			{
				// The values differ and the device has an update time, so the server value and its
				// updated_at win.
				ContentValues cv = new ContentValues();
				cv.put("mypropertyrating_rating", Integer.valueOf(serverRating.rating));
				cv.put("mypropertyrating_update_timestamp", serverRating.updated_at);
				boolean result
				=
						RESApplicationBase.getDbHelperBase().getDbMyPropertyRating().updateSelectedRows(
								"mypropertyrating_internal_id",
								Integer.toString(deviceRating.internal_id.intValue()),
								cv,
								db)
								!= 0;
				deviceChangeCount++;

				success = success && result;
			}
			else if(deviceRating != null) // Add to the server
			{
				// ASSUME deviceRating is not already on the server; here there is no need to test
				// its update_timestamp.

				Bundle params0
				= params.isAuthenticationProvided() ?
						RESAddMyPropertyRatingJob.buildBundle(listing.listing_id, deviceRating.category, deviceRating.rating, params.mUsername, params.mPassword, params.mChannel) :
							RESAddMyPropertyRatingJob.buildBundle(listing.listing_id, deviceRating.category, deviceRating.rating);

				// The returned rating's id is saved locally, and the row is stamped with the
				// current sync time.
				MyPropertyRating serverItem0
				= JSABackgroundJob.Helper.execute(
						new RESAddMyPropertyRatingJob(),
						params.mContext, params0, params.mUiThreadHandler);

				ContentValues cv = new ContentValues();
				if(serverItem0 != null)
				{
					cv.put("mypropertyrating_id", serverItem0.id);
				}
				cv.put("mypropertyrating_update_timestamp", RESListingUtil.encodeDate(params.mCurrentServerSyncTime));

				boolean result
				= serverItem0 != null &&
				RESApplicationBase.getDbHelperBase().getDbMyPropertyRating().updateSelectedRows(
						"mypropertyrating_internal_id",
						Integer.toString(rating.internal_id.intValue()),
						cv,
						db)
				!= 0;

				success = success && result;
			}
			else // Add to the device.
			{
				// ASSUME serverRating is not on the device...
				boolean result;

				// Any server-only rating is inserted under this listing, with no time threshold.
				RESDbMyPropertyRating.UpdateParams updateParams
				= new RESDbMyPropertyRating.UpdateParams(listing.listing_id);
				result
				=
						RESApplicationBase.getDbHelperBase().getDbMyPropertyRating().insertItem(
								serverRating, db, updateParams);
				deviceChangeCount++;

				success = success && result;
			}
		}

		// -1 signals failure to synchroniseListingDetails, otherwise it gets the count of device
		// changes.
		return !success ? -1 : deviceChangeCount;
	}

	/**
	 * Handles a failed run by posting a long toast on the UI handler, logging the exception,
	 * clearing the synchronising flag and returning false. The recorded sync times keep their
	 * previous values.
	 */
	@Override
	public Boolean handleException(Context context, Bundle params, Exception exception, Handler uiThreadHandler)
	{
		uiThreadHandler.post(
				new JSAShowToastRunnable(
						context,
						context.getString(R.string.error_synchronising_my_property),
						Toast.LENGTH_LONG));

		JSALogUtil.e("error in "+this.getClass().getSimpleName(), exception);

		String section = "my_property_listings";
		RESApplicationBase.getApplicationModelBase().setIsSynchronising(section, false);
		return false;
	}
}

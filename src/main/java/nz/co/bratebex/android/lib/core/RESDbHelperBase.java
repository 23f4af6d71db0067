/*
 * Opens the app's SQLite database res.db at version 11 and keeps one wrapper object per table,
 * each built as a final field together with the helper. SQLiteOpenHelper calls onCreate when the
 * database is first opened and onUpgrade when the stored version is older than 11. Both walk the
 * same list from getTables, in its fixed order, and hand each table the open database. A failure
 * in any table is rethrown as an SQLException naming that table. The getters hand out the same
 * wrapper instances for the whole life of the helper.
 */
package nz.co.bratebex.android.lib.core;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.List;

import nz.co.bratebex.android.lib.eo.database.RESDbDistrict;
import nz.co.bratebex.android.lib.eo.database.RESDbFeaturedListing;
import nz.co.bratebex.android.lib.eo.database.RESDbImage;
import nz.co.bratebex.android.lib.eo.database.RESDbListingDetail;
import nz.co.bratebex.android.lib.eo.database.RESDbListingType;
import nz.co.bratebex.android.lib.eo.database.RESDbListingTypeSubType;
import nz.co.bratebex.android.lib.eo.database.RESDbMyPropertyComment;
import nz.co.bratebex.android.lib.eo.database.RESDbMyPropertyListing;
import nz.co.bratebex.android.lib.eo.database.RESDbMyPropertyPhoto;
import nz.co.bratebex.android.lib.eo.database.RESDbMyPropertyRating;
import nz.co.bratebex.android.lib.eo.database.RESDbOpenHome;
import nz.co.bratebex.android.lib.eo.database.RESDbPricingMethod;
import nz.co.bratebex.android.lib.eo.database.RESDbRecentPropertyListing;
import nz.co.bratebex.android.lib.eo.database.RESDbRegion;
import nz.co.bratebex.android.lib.eo.database.RESDbSuburb;
import nz.co.bratebex.android.lib.eo.database.RESDbWestpacATM;
import nz.co.bratebex.android.lib.eo.database.RESDbWestpacBranch;
import nz.co.bratebex.android.lib.eo.database.core.RESDbBase;

/**
 * Opens the app's database and holds one wrapper for each of its tables. Each table creates and
 * upgrades itself; this helper only runs them.
 */
public class RESDbHelperBase extends SQLiteOpenHelper
{
	//////////////////////////////
	// constants
	//////////////////////////////
	private static final String DATABASE_NAME = "res.db";
	/**
	 * Version 11 is the latest step of the tables' upgrades (the listing detail columns).
	 */
	private static final int DATABASE_VERSION = 11;

	//////////////////////////////
	// tables
	//////////////////////////////
	private final RESDbDistrict mDbDistrict = new RESDbDistrict ();
	/**
	 * Each wrapper is made once per helper; the helper itself is made once, in the application's
	 * onCreate, so callers share these instances.
	 */
	private final RESDbFeaturedListing mDbFeaturedListing = new RESDbFeaturedListing ();
	private final RESDbImage mDbImage = new RESDbImage ();
	private final RESDbListingDetail mDbListingDetail = new RESDbListingDetail ();
	private final RESDbListingType mDbListingType = new RESDbListingType ();
	private final RESDbListingTypeSubType mDbListingTypeSubType = new RESDbListingTypeSubType ();
	private final RESDbMyPropertyComment mDbMyPropertyComment = new RESDbMyPropertyComment ();
	private final RESDbMyPropertyListing mDbMyPropertyListing = new RESDbMyPropertyListing ();
	private final RESDbMyPropertyPhoto mDbMyPropertyPhoto = new RESDbMyPropertyPhoto ();
	private final RESDbMyPropertyRating mDbMyPropertyRating = new RESDbMyPropertyRating ();
	private final RESDbOpenHome mDbOpenHome = new RESDbOpenHome ();
	private final RESDbPricingMethod mDbPricingMethod = new RESDbPricingMethod ();
	private final RESDbRecentPropertyListing mDbRecentPropertyListing = new RESDbRecentPropertyListing ();
	private final RESDbRegion mDbRegion = new RESDbRegion ();
	private final RESDbSuburb mDbSuburb = new RESDbSuburb ();
	private final RESDbWestpacATM mDbWestpacATM = new RESDbWestpacATM ();
	private final RESDbWestpacBranch mDbWestpacBranch = new RESDbWestpacBranch ();

	//////////////////////////////
	// constructor
	//////////////////////////////
	public RESDbHelperBase (Context context)
	{
		// A null cursor factory gives the platform's default cursors. Raising DATABASE_VERSION is
		// what makes SQLiteOpenHelper call onUpgrade on databases already on a device.
		super (context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	//////////////////////////////
	// SQLiteOpenHelper
	//////////////////////////////
	@Override
	public void onCreate (SQLiteDatabase db)
	{
		// Tables are created one by one in getTables order; the first that throws stops the loop,
		// so the tables after it are not created in this pass.
		for (RESDbBase<?, ?, ?> table : getTables ())
		{
			try
			{
				table.createTable (db);
			}
			catch (Exception e)
			{
				// The original exception is kept as the cause, and the message names the table, so
				// a failed open shows which table's create step broke.
				throw new SQLException ("unable to create table: " + table.getTableName (), e);
			}
		}
	}

	/**
	 * Every table takes every upgrade; each one picks the steps between the two versions.
	 */
	@Override
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
	{
		for (RESDbBase<?, ?, ?> table : getTables ())
		{
			try
			{
				// For example, a database stored at version 9 opened by this helper gives every
				// table oldVersion 9 and newVersion 11, and each table runs only its own steps for
				// 10 and 11.
				table.upgradeTable (db, oldVersion, newVersion);
			}
			catch (Exception e)
			{
				// As in onCreate, the first failing table ends the upgrade, and the exception
				// leaves onUpgrade with the table's name in its message.
				throw new SQLException ("unable to upgrade table: " + table.getTableName (), e);
			}
		}
	}

	/**
	 * This list is the only place onCreate and onUpgrade learn about tables. A new table needs
	 * both a field and an entry here; with only the field, it is never created or upgraded. A
	 * fresh list is built on each call, but it holds the same field objects.
	 */
	private List<RESDbBase<?, ?, ?>> getTables ()
	{
		return Arrays.<RESDbBase<?, ?, ?>> asList (mDbDistrict, mDbFeaturedListing, mDbImage, mDbListingDetail,
				mDbListingType, mDbListingTypeSubType, mDbMyPropertyComment, mDbMyPropertyListing, mDbMyPropertyPhoto,
				mDbMyPropertyRating, mDbOpenHome, mDbPricingMethod, mDbRecentPropertyListing, mDbRegion, mDbSuburb,
				mDbWestpacATM, mDbWestpacBranch);
	}

	//////////////////////////////
	// public apis
	//////////////////////////////
	public RESDbDistrict getDbDistrict ()
	{
		// The getters return the final fields, so each call gives the same wrapper; they are set
		// at construction and are never null.
		return mDbDistrict;
	}

	public RESDbFeaturedListing getDbFeaturedListing ()
	{
		return mDbFeaturedListing;
	}

	public RESDbImage getDbImage ()
	{
		return mDbImage;
	}

	public RESDbListingDetail getDbListingDetail ()
	{
		return mDbListingDetail;
	}

	public RESDbListingType getDbListingType ()
	{
		return mDbListingType;
	}

	public RESDbListingTypeSubType getDbListingTypeSubType ()
	{
		return mDbListingTypeSubType;
	}

	public RESDbMyPropertyComment getDbMyPropertyComment ()
	{
		return mDbMyPropertyComment;
	}

	public RESDbMyPropertyListing getDbMyPropertyListing ()
	{
		return mDbMyPropertyListing;
	}

	public RESDbMyPropertyPhoto getDbMyPropertyPhoto ()
	{
		return mDbMyPropertyPhoto;
	}

	public RESDbMyPropertyRating getDbMyPropertyRating ()
	{
		return mDbMyPropertyRating;
	}

	public RESDbOpenHome getDbOpenHome ()
	{
		return mDbOpenHome;
	}

	public RESDbPricingMethod getDbPricingMethod ()
	{
		return mDbPricingMethod;
	}

	public RESDbRecentPropertyListing getDbRecentPropertyListing ()
	{
		return mDbRecentPropertyListing;
	}

	public RESDbRegion getDbRegion ()
	{
		return mDbRegion;
	}

	public RESDbSuburb getDbSuburb ()
	{
		return mDbSuburb;
	}

	public RESDbWestpacATM getDbWestpacATM ()
	{
		return mDbWestpacATM;
	}

	public RESDbWestpacBranch getDbWestpacBranch ()
	{
		// The wrapper is available as soon as the helper exists, even before any database has been
		// opened.
		return mDbWestpacBranch;
	}
}

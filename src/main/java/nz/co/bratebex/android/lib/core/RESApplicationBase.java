package nz.co.bratebex.android.lib.core;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;

import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.bratebex.android.lib.eo.location.util.RESLocationUtil;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.util.RESAnalyticsUtil;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The application, and the static access point to what the whole app shares: the application
 * model, the database helper, the debug flag, the analytics tracker, the JSON mapper and the image
 * folders. Everything is set up in onCreate, before any activity, service or job runs. The app
 * layer supplies the model through createApplicationModel.
 */
public abstract class RESApplicationBase extends Application
{
	//////////////////////////////
	// constants
	//////////////////////////////
	private static final String PROPERTY_IMAGES_FOLDER = "property_images";
	private static final String AGENT_IMAGES_FOLDER = "agent_images";
	private static final String AGENT_LOGO_FOLDER = "agent_logos";
	private static final String AD_IMAGES_FOLDER = "ad_images";
	private static final String CONTACT_IMAGES_FOLDER = "contact_images";
	private static final String INSPECTION_IMAGES_FOLDER = "inspection_images";

	//////////////////////////////
	// shared state
	//////////////////////////////
	private static volatile RESApplicationBase sInstance;
	private static volatile boolean sDebugging;
	private static volatile RESDbHelperBase sDbHelperBase;
	private static volatile RESApplicationModelBase sApplicationModelBase;
	private static volatile RESAnalyticsUtil.AnalyticsTracker sAnalyticsTracker;
	private static volatile RESImageLoader sImageLoader;
	/**
	 * Unknown properties are ignored: the data classes have derived getters (getStartTime, ...)
	 * that the mapper writes into the database text but that have no field to read back into.
	 */
	private static final ObjectMapper sObjectMapper = new ObjectMapper ()
			.configure (DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private static Handler sUiThreadHandler;

	//////////////////////////////
	// lifecycle
	//////////////////////////////
	/**
	 * The order matters: the model's class needs the context when it loads, the tables read the
	 * debug flag when the helper builds them, and the tracker reads the model's tracking code.
	 */
	@Override
	public void onCreate ()
	{
		super.onCreate ();
		sInstance = this;
		sUiThreadHandler = new Handler (Looper.getMainLooper ());
		sDebugging = JSAApplicationUtil.isDebugBuild (this);
		// The helper is in place before any database is opened, because a table reaches it
		// through getDbHelperBase while the helper creates the database.
		sDbHelperBase = new RESDbHelperBase (this);
		sApplicationModelBase = createApplicationModel ();
		sAnalyticsTracker = new RESAnalyticsUtil.LoggedGoogleAnalyticsTracker (
				GoogleAnalytics.getInstance (this).newTracker (sApplicationModelBase.getGoogleAnalyticsTrackingCode ()));
		sImageLoader = new RESImageLoader (this);
		startStartupWork ();
	}

	/**
	 * Starts the work that the screens read but that none of them starts: regions, districts and
	 * suburbs (the location pickers), listing types with their sub types (the refine options),
	 * Westpac locations and rates, the open homes list, and the expiry of cached listings. Each
	 * job reads its table while it is fresh and asks the server otherwise. The user's location is
	 * found here too when location was granted before this start: the home screen starts that job
	 * only after a grant that it asked for.
	 */
	private void startStartupWork ()
	{
		startService (new Intent (this, RESServerRequestUtil.SendRegionsRequestIntentService.class));
		RESServerRequestUtil.SendDistrictsRequestIntentService.startService (this, false);
		RESServerRequestUtil.SendSuburbsRequestIntentService.startService (this, false);
		startService (new Intent (this, RESServerRequestUtil.SendListingTypesRequestIntentService.class));
		RESServerRequestUtil.SendWestpacRequestIntentService.startServiceLocations (this);
		RESServerRequestUtil.SendWestpacRequestIntentService.startServiceRates (this);
		startService (new Intent (this, RESServerRequestUtil.UpdateOpenHomesIntentService.class));
		startService (new Intent (this, RESServerRequestUtil.ExpireMyPropertyListingsIntentService.class));
		startService (new Intent (this, RESServerRequestUtil.ExpireOpenHomesListingsIntentService.class));
		startService (new Intent (this, RESServerRequestUtil.ExpireRecentListingsIntentService.class));
		if (ContextCompat.checkSelfPermission (this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			startService (new Intent (this, RESLocationUtil.UpdateUserLocationIntentService.class));
		}
	}

	/**
	 * @return the application model of this build; called once, from onCreate
	 */
	protected abstract RESApplicationModelBase createApplicationModel ();

	//////////////////////////////
	// public apis
	//////////////////////////////
	public static RESApplicationBase getInstance ()
	{
		return sInstance;
	}

	public static Context getContext ()
	{
		return sInstance;
	}

	/**
	 * @return the application model; null only before onCreate has created it
	 */
	public static RESApplicationModelBase getApplicationModelBase ()
	{
		return sApplicationModelBase;
	}

	public static RESDbHelperBase getDbHelperBase ()
	{
		return sDbHelperBase;
	}

	/**
	 * @return true in a debuggable build
	 */
	public static boolean isDebugging ()
	{
		return sDebugging;
	}

	public static RESImageLoader getImageLoader ()
	{
		return sImageLoader;
	}

	public static RESAnalyticsUtil.AnalyticsTracker getAnalyticsTracker ()
	{
		return sAnalyticsTracker;
	}

	/**
	 * @return the one mapper used for all JSON, so that what is written parses back the same way
	 */
	public static ObjectMapper getObjectMapper ()
	{
		return sObjectMapper;
	}

	/**
	 * Runs the runnable at once on the UI thread, and posts it there from any other thread.
	 */
	public static void runOnUiThread (Runnable runnable)
	{
		if (Looper.myLooper () == Looper.getMainLooper ())
		{
			runnable.run ();
		}
		else
		{
			sUiThreadHandler.post (runnable);
		}
	}

	/**
	 * The image folders are on external storage, in the app's own folder there. Each is created
	 * when first asked for, and is null while external storage is not available.
	 */
	public static String getPropertyImagesFolder ()
	{
		return getExternalFolder (PROPERTY_IMAGES_FOLDER);
	}

	public static String getAgentImagesFolder ()
	{
		return getExternalFolder (AGENT_IMAGES_FOLDER);
	}

	public static String getAgentLogoFolder ()
	{
		return getExternalFolder (AGENT_LOGO_FOLDER);
	}

	public static String getAdImagesFolder ()
	{
		return getExternalFolder (AD_IMAGES_FOLDER);
	}

	public static String getContactImagesFolder ()
	{
		return getExternalFolder (CONTACT_IMAGES_FOLDER);
	}

	/**
	 * The camera app writes the inspection photos here.
	 */
	public static String getInspectionImagesFolder ()
	{
		return getExternalFolder (INSPECTION_IMAGES_FOLDER);
	}

	private static String getExternalFolder (String name)
	{
		File folder = sInstance.getExternalFilesDir (name);
		return (folder == null) ? null : folder.getAbsolutePath ();
	}
}

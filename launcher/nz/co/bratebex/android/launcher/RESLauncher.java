package nz.co.bratebex.android.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import nz.co.bratebex.android.core.RESApplication;
import nz.co.bratebex.android.stub.server.RESStubServer;
import nz.co.bratebex.android.ui.RESStartActivity;

/**
 * The start command's launcher. Robolectric is the app's host here: this creates the application,
 * starts {@link RESStartActivity} with the launcher intent, or with the reapp:// URI given as the
 * first argument, and follows what the app starts (activities, intent services, the permission
 * prompt, which it allows), with the stand-in server running. It prints the screen it lands on
 * (activity, action bar title, visible texts and list rows) and writes a PNG of it
 * (target/screen.png, or the second argument). The device's part is played here: storage is
 * mounted and the location providers know a position in central Auckland. With the system property
 * reapp.granted set to true, the launch is one after the first: both permissions were granted
 * before the application started.
 * <p/>
 * The tests drive the app through the same methods: {@link #startDevice()}, {@link #start(Uri)},
 * {@link #follow(Activity)} and {@link #settle()}.
 */
@RunWith(RESHostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RESLauncher {

	public static final double DEVICE_LATITUDE = -36.8485;
	public static final double DEVICE_LONGITUDE = 174.7633;

	/** How long the app may stay busy (background jobs, server calls) before a screen is read. */
	private static final long SETTLE_MAX_MILLIS = 20000;
	/** How long nothing must happen for the app to count as settled. */
	private static final long SETTLE_QUIET_MILLIS = 700;

	public static void main(String[] args) {
		System.setProperty("reapp.uri", args.length > 0 ? args[0] : "");
		System.setProperty("reapp.png", args.length > 1 ? args[1] : "target/screen.png");
		Result result = new JUnitCore().run(Request.method(RESLauncher.class,
				Boolean.getBoolean("reapp.granted") ? "laterLaunch" : "launch"));
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The launch itself, run by {@link #main(String[])} inside Robolectric's sandbox. */
	@Test
	public void launch() throws Exception {
		startDevice();
		String uri = System.getProperty("reapp.uri", "");
		Activity screen = start(uri.isEmpty() ? null : Uri.parse(uri));
		System.out.println(describe(screen));
		File png = new File(System.getProperty("reapp.png", "target/screen.png"));
		snapshot(screen, png);
		System.out.println("PNG: " + png.getPath());
	}

	/** A launch after the first, run by {@link #main(String[])} when reapp.granted is true. */
	@Test
	@Config(application = GrantedApplication.class)
	public void laterLaunch() throws Exception {
		launch();
	}

	/** The application as it starts on a launch after the first: both permissions are granted. */
	public static class GrantedApplication extends RESApplication {
		@Override
		public void onCreate() {
			shadowOf(this).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			super.onCreate();
		}
	}

	/**
	 * The stand-in server, mounted storage, the permissions' owner and the device's position.
	 */
	public static void startDevice() {
		// The native graphics look up their java.nio classes once, on first use; from the image
		// loader's threads that lookup can fail, so it is made here, on the main thread.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		RESStubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application application = RuntimeEnvironment.getApplication();
		LocationManager locationManager = (LocationManager) application.getSystemService(Application.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location location = new Location(provider);
			location.setLatitude(DEVICE_LATITUDE);
			location.setLongitude(DEVICE_LONGITUDE);
			location.setAccuracy(20);
			location.setTime(System.currentTimeMillis());
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(locationManager).setProviderEnabled(provider, true);
			shadowOf(locationManager).simulateLocation(location);
		}
	}

	/**
	 * Starts the start activity as the launcher does (uri null) or as a reapp:// link does, and
	 * follows the app to the screen it lands on.
	 */
	public static Activity start(Uri uri) {
		Intent intent = uri == null
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, uri);
		intent.setClassName(RuntimeEnvironment.getApplication(), RESStartActivity.class.getName());
		return follow(Robolectric.buildActivity(RESStartActivity.class, intent).setup().get());
	}

	/**
	 * Lets the app settle, then opens each activity it started (the last of a stack), until it
	 * starts no more; returns the screen it lands on.
	 */
	public static Activity follow(Activity activity) {
		Application application = RuntimeEnvironment.getApplication();
		while (true) {
			allowRequestedPermissions(activity);
			settle();
			Intent next = null;
			for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null;) {
				// The permission prompt is answered above.
				if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
					next = started;
				}
			}
			if (next == null) {
				return activity;
			}
			if (next.getComponent() == null) {
				// Another app's screen (browser, maps, e-mail): the host would open it.
				System.out.println("Started outside the app: " + next);
				return activity;
			}
			activity = open(next);
		}
	}

	/** Opens the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(activityClass, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the intent services that the app started, and waits for its async tasks and the work
	 * they post, until all is quiet.
	 */
	public static void settle() {
		Application application = RuntimeEnvironment.getApplication();
		List<Service> running = new ArrayList<Service>();
		long deadline = SystemClock.uptimeMillis() + SETTLE_MAX_MILLIS;
		long quietSince = System.currentTimeMillis();
		int startId = 0;
		while (System.currentTimeMillis() - quietSince < SETTLE_QUIET_MILLIS && SystemClock.uptimeMillis() < deadline) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
					|| ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null;) {
				if (intent.getComponent() == null) {
					System.out.println("Service outside the app: " + intent);
					continue;
				}
				running.add(startService(intent, ++startId));
				busy = true;
			}
			for (int i = running.size() - 1; i >= 0; i--) {
				if (shadowOf(running.get(i)).isStoppedBySelf()) {
					running.remove(i);
				} else {
					busy = true;
				}
			}
			if (busy) {
				quietSince = System.currentTimeMillis();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Service startService(Intent intent, int startId) {
		try {
			Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildService(serviceClass, intent).create().startCommand(0, startId).get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ShadowActivity.PermissionsRequest sAnsweredRequest;

	/** Answers a permission prompt as a user who allows it. */
	private static void allowRequestedPermissions(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null && request != sAnsweredRequest && !activity.isFinishing()) {
			sAnsweredRequest = request;
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
			int[] results = new int[request.requestedPermissions.length];
			Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		}
	}

	/** The screen as text: the activity, its action bar title, and the texts and list rows shown. */
	public static String describe(Activity activity) {
		StringBuilder text = new StringBuilder("Screen: ").append(activity.getClass().getSimpleName()).append('\n');
		if (activity instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
			if (actionBar != null && actionBar.getTitle() != null) {
				text.append("Title: ").append(actionBar.getTitle()).append('\n');
			}
		}
		describe(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void describe(View view, StringBuilder text) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				collectTexts(list.getChildAt(i), row);
				text.append("Row: ").append(row.toString().trim()).append('\n');
			}
		} else if (view instanceof TextView) {
			CharSequence shown = ((TextView) view).getText();
			if (shown != null && shown.toString().trim().length() > 0) {
				text.append("Text: ").append(shown.toString().trim()).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), text);
			}
		}
	}

	private static void collectTexts(View view, StringBuilder row) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
			row.append(((TextView) view).getText().toString().trim()).append(" | ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), row);
			}
		}
	}

	/**
	 * Draws the activity's window into a PNG file: once, to start the images' fade-in, which
	 * begins on the first draw, then again when it is over.
	 */
	public static void snapshot(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		root.draw(new Canvas(bitmap));
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

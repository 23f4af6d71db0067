/*
 * Gates app launch on external storage being mounted and Google Play Services being available.
 * When a check fails it shows the layout's problem text or the Play Services error dialog.
 * onResume reruns the checks each time the activity returns to the foreground. When all pass,
 * continueToHomeActivity either rebuilds a back stack from the launch intent's data URI through
 * the subclass's resolveStackFromUri or starts the home activity, then finishes. If storage is
 * unmounted, a receiver waits for a media-mounted broadcast and continues the same way, and
 * onDestroy unregisters it.
 */
package nz.co.bratebex.android.lib.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.TaskStackBuilder;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import nz.co.meldavia.android.app.JSAActivity;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;

/**
 * The default launcher activity.  Performs basic checking to make sure that
 * all dependencies are met, before continuing into {@link nz.co.bratebex.android.lib.ui.RESHomeFragmentActivity}
 */
public abstract class RESStartActivityBase extends JSAActivity {
  /**
   * Null until storage is first found unmounted, and created at most once, so repeated onResume
   * calls never register a second receiver.
   */
  private BroadcastReceiver mExternalStorageReceiver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.start);
  }

  @Override
  protected void onResume() {
    if (RESApplicationBase.isDebugging()) {
      JSALogUtil.currentMethod();
    }
    super.onResume();

    // TODO: need to check whether google maps exists
    boolean isGoogleMapsInstalled = true;

    // Only the exact MEDIA_MOUNTED state passes, so read-only or shared storage counts as not
    // mounted.
    boolean isExternalStorageMounted = Environment.getExternalStorageState().equals(
      Environment.MEDIA_MOUNTED);

    int playServiceAvailableCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    boolean isPlayServiceAvailable = playServiceAvailableCode == ConnectionResult.SUCCESS;

    // Checks are tested in order, so when several fail only the first failing one is reported.
    if (isGoogleMapsInstalled && isExternalStorageMounted && isPlayServiceAvailable) {
      continueToHomeActivity();
    } else if (!isGoogleMapsInstalled) {
      TextView textview = (TextView) findViewById(R.id.problem_textview);
      textview.setText(R.string._googlemaps_not_installed);
    } else if (!isExternalStorageMounted) {
      TextView textview = (TextView) findViewById(R.id.problem_textview);
      textview.setText(R.string._sdcard_not_mounted);

      // Leaves the activity waiting: once storage is mounted, the broadcast moves on without
      // needing another onResume.
      initialiseExternalStorageReceiver();
    } else {
      // Request code 0; the dialog lets the user resolve the Play Services problem, and coming
      // back to the activity reruns the checks in onResume.
      Dialog dialog = GooglePlayServicesUtil.getErrorDialog(playServiceAvailableCode, this, 0);
      dialog.show();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The receiver exists only if the storage branch ran, and unregistering a receiver that was
    // never registered throws.
    if (mExternalStorageReceiver != null) {
      unregisterReceiver(mExternalStorageReceiver);
    }
  }

  private void continueToHomeActivity() {
    Uri uri = getIntent() != null ? getIntent().getData() : null;
    if (uri != null) {
      // Started with a data URI: rebuild the back stack for it
      TaskStackBuilder builder = resolveStackFromUri(uri);
      builder.startActivities();
    } else {
      // Normal app launch
      Intent intent = new Intent(this, RESHomeFragmentActivity.class);
      startActivity(intent);
    }
    // Removes the launcher from the back stack, so Back from the next screen does not land here
    // again.
    finish();
  }

  private void initialiseExternalStorageReceiver() {
    if (mExternalStorageReceiver == null) {
      mExternalStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          continueToHomeActivity();
        }
      };

      IntentFilter iFilter = new IntentFilter();
      iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
      // Media-mounted broadcasts carry a file: data URI, so without this scheme the filter would
      // not match them.
      iFilter.addDataScheme("file");
      registerReceiver(mExternalStorageReceiver, iFilter);
    }
  }

  /**
   * Maps the launch URI to the activities to start; the result must not be null, since
   * startActivities is called on it directly.
   */
  protected abstract TaskStackBuilder resolveStackFromUri(Uri uri);
}

package nz.co.bratebex.android.lib.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import nz.co.meldavia.android.sherlock.util.JSATabManagerUtil;

/**
 * A utility for dealing with functionality added in API level 11.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RESSupportUtil {
    /**
     * A {@link ActionBar.TabListener} that forwards tab events to a
     * {@link JSATabManagerUtil.ActionBarTabListener}, leaving out the {@link FragmentTransaction}.
     */
    public static class ProxiedActionBarTabListener implements ActionBar.TabListener {

        /**
         * The listener to which to delegate actions.
         */
        protected JSATabManagerUtil.ActionBarTabListener mListener;

        /**
         * The activity holding on to this listener.
         */
        protected FragmentActivity mActivity;

        /**
         * Creates a {@link ActionBar.TabListener} based on another one.
         *
         * @param listener The listener to which to delegate actions.
         * @param activity The activity holding on to this listener.
         */
        public ProxiedActionBarTabListener(JSATabManagerUtil.ActionBarTabListener listener, FragmentActivity activity) {
            // Tab events are forwarded with only the tab. The FragmentTransaction from the action
            // bar is dropped.
            mListener = listener;
            mActivity = activity;
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // The listener must be non-null, as each callback calls it without a check.
            mListener.onTabReselected(tab);
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            mListener.onTabSelected(tab);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            mListener.onTabUnselected(tab);
        }
    }
}

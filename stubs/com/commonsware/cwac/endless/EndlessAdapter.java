// Stand-in for CWAC's com.commonsware.cwac.endless.EndlessAdapter (a library that is not served):
// written from this app's caller only (RESPropertyArrayAdapter.EndlessPropertyArrayAdapter).
package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps a list adapter and adds a pending row after its rows. When the list shows the pending row,
 * {@link #cacheInBackground()} runs on a thread of its own; then, on the UI thread,
 * {@link #appendCachedData()} adds what it fetched to the wrapped adapter. The pending row stays
 * while cacheInBackground answers true and goes for good once it answers false or throws.
 */
public abstract class EndlessAdapter extends BaseAdapter implements WrapperListAdapter {

	private static final String TAG = "EndlessAdapter";

	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private final Context mContext;
	private final ListAdapter mWrapped;
	private final int mPendingResource;
	private View mPendingView;
	// whether there may be more rows to fetch (the pending row is shown while so)
	private boolean mKeepOnAppending = true;
	// whether a fetch is running
	private boolean mFetching;

	/**
	 * @param context The context the pending row is inflated with.
	 * @param wrapped The adapter whose rows are shown and to which fetched rows are added.
	 * @param pendingResource The layout of the pending row.
	 */
	public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
		mContext = context;
		mWrapped = wrapped;
		mPendingResource = pendingResource;

		// Changes of the wrapped adapter are changes of this one.
		mWrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * Fetches the next rows and keeps them for {@link #appendCachedData()}. Runs off the UI
	 * thread.
	 *
	 * @return Whether more rows may follow these.
	 * @throws Exception When the fetch fails: nothing is appended and no more rows are fetched.
	 */
	protected abstract boolean cacheInBackground() throws Exception;

	/**
	 * Adds the rows fetched by {@link #cacheInBackground()} to the wrapped adapter. Runs on the UI
	 * thread.
	 */
	protected abstract void appendCachedData();

	/**
	 * @return The context given to the constructor.
	 */
	protected Context getContext() {
		return mContext;
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return mWrapped;
	}

	private boolean isPendingRow(int position) {
		return mKeepOnAppending && position == mWrapped.getCount();
	}

	@Override
	public int getCount() {
		return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return isPendingRow(position) ? null : mWrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPendingRow(position) ? -1 : mWrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mWrapped.hasStableIds();
	}

	@Override
	public int getViewTypeCount() {
		return mWrapped.getViewTypeCount();
	}

	/**
	 * The pending row is of no recycled type, so the list never hands it to the wrapped adapter.
	 */
	@Override
	public int getItemViewType(int position) {
		return isPendingRow(position) ? IGNORE_ITEM_VIEW_TYPE : mWrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return isPendingRow(position) ? false : mWrapped.isEnabled(position);
	}

	/**
	 * Showing the pending row starts a fetch, unless one is running.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isPendingRow(position)) {
			if (mPendingView == null) {
				mPendingView = LayoutInflater.from(mContext).inflate(mPendingResource, parent, false);
			}
			if (!mFetching) {
				fetch();
			}
			return mPendingView;
		}
		return mWrapped.getView(position, convertView, parent);
	}

	private void fetch() {
		mFetching = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean more;
				boolean fetched;
				try {
					more = cacheInBackground();
					fetched = true;
				} catch (Exception e) {
					Log.e(TAG, "fetching more rows failed", e);
					more = false;
					fetched = false;
				}
				final boolean keepOnAppending = more;
				final boolean append = fetched;
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						mFetching = false;
						mKeepOnAppending = keepOnAppending;
						if (append) {
							appendCachedData();
						}
						notifyDataSetChanged();
					}
				});
			}
		}, TAG).start();
	}
}

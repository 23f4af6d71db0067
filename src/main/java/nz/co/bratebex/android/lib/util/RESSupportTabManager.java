package nz.co.bratebex.android.lib.util;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.LinkedHashMap;

import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * A tab manager to help facilitate multiple tab implementations.
 * <p/>
 * <p>The tab manager can handle either {@link TabHost} or {@link ActionBar} tabs.</p>
 * <p/>
 * <p>An {@code activity} must be provided.
 * A {@code tabhost} and {@code fragment container} are required if the desired implementation
 * uses a {@link TabHost} rather than just {@link ActionBar} tabs.</p>
 */
public class RESSupportTabManager implements TabHost.OnTabChangeListener, ActionBar.TabListener {
    /**
     * Passed to setNavigationMode to put the support action bar into tab navigation.
     */
    protected static final int ACTION_BAR_NAVIGATION_MODE_TABS = 2;

    /**
     * The tab host.
     */
    protected final TabHost mTabHost;

    /**
     * A mapping of tabs to the corresponding {@link TabInfo} object.
     */
    protected final HashMap<String, TabInfo> mTabs = new LinkedHashMap<String, TabInfo>();

    /**
     * The activity responsible for displaying this tab manager.
     */
    protected final AppCompatActivity mActivity;

    /**
     * The {@link TabInfo} object for the last tab that was selected.
     */
    protected TabInfo mLastTabInfo;

    /**
     * The id of the Fragment Container for the {@link Fragment}s that need to be placed on the tabs.
     */
    protected final int mFragmentContainerId;

    /**
     * The {@link TabListener} used for dealing with tab changed events in this manager.
     */
    protected TabListener mTabListener;

    /**
     * Creates a tab manager for use with a {@link TabHost}.
     *
     * @param activity            The activity that will display this fragment.
     * @param tabHost             The tab host.
     * @param fragmentContainerId The id of the Fragment Container for the
     *                            {@link Fragment}s that need to be placed on the tabs.
     */
    public RESSupportTabManager(AppCompatActivity activity, TabHost tabHost, int fragmentContainerId) {
        // Tab host mode with no listener yet; one can be set later with setTabListener.
        this(activity, tabHost, null, fragmentContainerId);
    }

    /**
     * Creates a tab manager for use with an {@link ActionBar}.
     *
     * @param activity            The activity that will display this fragment.
     * @param tabListener         The listener for dealing with tab changes.
     * @param fragmentContainerId The id of the Fragment Container for the
     *                            {@link Fragment}s that need to be placed on the tabs.
     */
    public RESSupportTabManager(AppCompatActivity activity, TabListener tabListener, int fragmentContainerId) {
        // A null tab host selects the action bar path in the main constructor.
        this(activity, null, tabListener, fragmentContainerId);
    }

    /**
     * Creates a tab manager for use with a {@link TabHost} or {@link ActionBar}.
     * <p>If a {@link TabHost} is not set then an ActionBar is assumed.
     * The {@code listener} parameter, if set, is notified of tab changes.</p>
     *
     * @param activity            The activity that will display this fragment.
     * @param tabHost             The tab host, or null if using {@link ActionBar} tabs.
     * @param tabListener         The listener for dealing with tab changes.
     * @param fragmentContainerId The id of the Fragment Container for the
     *                            {@link Fragment}s that need to be placed on the tabs.
     */
    public RESSupportTabManager(AppCompatActivity activity, TabHost tabHost, TabListener tabListener, int fragmentContainerId) {
        // All fields are assigned before initialisation, because both initialisers read mActivity
        // and mTabHost.
        mActivity = activity;
        mTabHost = tabHost;
        mFragmentContainerId = fragmentContainerId;
        mTabListener = tabListener;

        // Only one kind of tab is set up. With a null tab host, only the action bar is prepared,
        // and the TabSpec overloads of addTab then always return false.
        if (mTabHost != null)
            initialiseTabHost();
        else
            initialiseTabbedActionBar();
    }

    /**
     * Creates a tab with the given {@code tag} and {@code title}
     * containing the {@link Fragment} of the type of the specified {@code fragmentClass}.
     *
     * @param tag           The tag for the tab.
     * @param title         The title for the tab.
     * @param fragmentClass The class for the {@link Fragment} contained in the tab.
     * @return {@code true} if it was successfully added, {@code false} otherwise.
     */
    public boolean addTab(String tag, String title, Class<? extends Fragment> fragmentClass) {
        return addTab(tag, title, fragmentClass, null);
    }

    /**
     * Creates a tab with the given {@code tag} and {@code title}
     * containing the {@link Fragment} of the type of the specified {@code fragmentClass}.
     *
     * @param tag           The tag for the tab.
     * @param title         The title for the tab.
     * @param fragmentClass The class for the {@link Fragment} contained in the tab.
     * @param args          The optional arguments for the Fragment.
     * @return {@code true} if it was successfully added, {@code false} otherwise.
     */
    public boolean addTab(String tag, String title, Class<? extends Fragment> fragmentClass, Bundle args) {
        // Picks the tab kind from whether a tab host was given. Action bar tabs carry the tag as
        // their tag object and the title as their text.
        return (mTabHost != null) ? addTab(mTabHost.newTabSpec(tag).setIndicator(title), fragmentClass, args) : addTab(newTab(mActivity, tag, title), fragmentClass, args);
    }

    /**
     * Adds the specified {@code tabSpec} to the {@link TabHost},
     * ensuring to use the specified {@code fragmentClass} to render the tab's contents.
     *
     * @param tabSpec       The TabSpec for the tab.
     * @param fragmentClass The class for the {@link Fragment} contained in the tab.
     * @return {@code true} if it was successfully added, {@code false} otherwise.
     */
    public boolean addTab(TabHost.TabSpec tabSpec, Class<? extends Fragment> fragmentClass) {
        return addTab(tabSpec, fragmentClass, null);
    }

    /**
     * Adds the specified {@code tabSpec} to the {@link TabHost},
     * ensuring to use the specified {@code fragmentClass} to render the tab's contents.
     *
     * @param tabSpec       The TabSpec for the tab.
     * @param fragmentClass The class for the {@link Fragment} contained in the tab.
     * @param args          The optional arguments for the Fragment.
     * @return {@code true} if it was successfully added, {@code false} otherwise.
     */
    public boolean addTab(TabHost.TabSpec tabSpec, Class<? extends Fragment> fragmentClass, Bundle args) {
        boolean tabAdded = false;

        // Returns false and changes nothing if an argument is null or the manager uses action bar
        // tabs.
        if (tabSpec != null && fragmentClass != null && mTabHost != null) {
            // The fragment itself is created and shown when the tab is selected;
            // the tab host only gets an empty view as content.
            mTabs.put(tabSpec.getTag(), new TabInfo(tabSpec.getTag(), fragmentClass, args));

            tabSpec.setContent(new EmptyTabFactory(mActivity));
            // The first tab added to a TabHost becomes current and fires onTabChanged. The TabInfo
            // must already be in mTabs by then, so keep the put above this call.
            mTabHost.addTab(tabSpec);

            tabAdded = true;
        }

        return tabAdded;
    }

    /**
     * Adds the specified {@code tabSpec} to the {@link TabHost}
     * with the tab's contents set to the specified {@code intent}.
     *
     * @param tabSpec The TabSpec for the tab.
     * @param intent  The intent for the tab contents to change to when the tab is selected.
     * @return {@code true} if it was successfully added, {@code false} otherwise.
     */
    public boolean addTab(TabHost.TabSpec tabSpec, Intent intent) {
        boolean tabAdded = false;

        if (tabSpec != null && intent != null && mTabHost != null) {
            // Intent tabs keep their spec so updateTabIntent can change it later. They have no
            // fragment class, so showTab gives the full height to the tab content.
            mTabs.put(tabSpec.getTag(), new TabInfo(tabSpec.getTag(), tabSpec));

            tabSpec.setContent(intent);
            // As with fragment tabs, mTabs is filled first, because adding the first tab fires
            // onTabChanged.
            mTabHost.addTab(tabSpec);

            tabAdded = true;
        }

        return tabAdded;
    }

    /**
     * Associates the specified {@code fragmentClass} with the tab referenced by {@code tab}.
     * Then adds the specified {@code tab} to the {@link android.support.v7.app.ActionBar}.
     *
     * @param tab           The TabSpec for the tab.
     * @param fragmentClass The class for the {@link Fragment} contained in the tab.
     * @return {@code true} if it was successfully added, {@code false} otherwise.
     */
    public boolean addTab(ActionBar.Tab tab, Class<? extends Fragment> fragmentClass) {
        return addTab(tab, fragmentClass, null);
    }

    /**
     * Associates the specified {@code fragmentClass} with the tab referenced by {@code tab}.
     * Then adds the specified {@code tab} to the {@link android.support.v7.app.ActionBar}.
     *
     * @param tab           The TabSpec for the tab.
     * @param fragmentClass The class for the {@link Fragment} contained in the tab.
     * @param args          The optional arguments for the Fragment.
     * @return {@code true} if it was successfully added, {@code false} otherwise.
     */
    public boolean addTab(ActionBar.Tab tab, Class<? extends Fragment> fragmentClass, Bundle args) {
        // If there is no support action bar, this returns false and nothing is recorded.
        boolean tabAdded = tab != null && fragmentClass != null
                && mActivity.getSupportActionBar() != null;

        if (tabAdded) {
            // The tab must have a non-null tag, or this throws. Tabs from newTab carry the string
            // tag.
            String tag = tab.getTag().toString();

            // The tab's tag identifies it among the other tabs.
            mTabs.put(tag, new TabInfo(tag, fragmentClass, args));

            // Action bar tabs report selection through a TabListener.
            tab.setTabListener(this);
            // Adding the first action bar tab selects it and calls onTabSelected at once. The put
            // and setTabListener above must therefore come first.
            mActivity.getSupportActionBar().addTab(tab);
        }

        return tabAdded;
    }

    /**
     * Creates a new {@link ActionBar} tab for the specified {@code tag} and {@code title}.
     *
     * @param activity The activity to reference when creating a tab for the {@link ActionBar}.
     * @param tag      The tag for the tab.
     * @param title    The title for the tab.
     * @return A new {@link ActionBar} tab.
     */
    private ActionBar.Tab newTab(AppCompatActivity activity, String tag, String title) {
        // Uses mActivity rather than the activity parameter.
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar == null)
            return null;
        ActionBar.Tab tab = actionBar.newTab();
        tab.setTag(tag);
        tab.setText(title);
        return tab;
    }

    /**
     * Initialises the tab host.
     */
    protected void initialiseTabHost() {
        // Intent-based tabs need a LocalActivityManager in TabHost.setup. It is moved to the
        // created state, with no saved state, before setup uses it.
        LocalActivityManager localActivityManager = new LocalActivityManager(mActivity, true);
        localActivityManager.dispatchCreate(null);
        mTabHost.setup(localActivityManager);
        // From here on, every tab switch in the host goes through onTabChanged.
        mTabHost.setOnTabChangedListener(this);
    }

    /**
     * Initialises the {@link ActionBar}.
     */
    protected void initialiseTabbedActionBar() {
        // With no action bar this does nothing, and addTab for action bar tabs later returns
        // false.
        if (mActivity.getSupportActionBar() != null)
            mActivity.getSupportActionBar().setNavigationMode(ACTION_BAR_NAVIGATION_MODE_TABS);
    }

    /**
     * Sets the {@link TabListener} to use with this tab manager.
     *
     * @param listener The {@link TabListener}.
     */
    public void setTabListener(TabListener listener) {
        mTabListener = listener;
    }

    /**
     * Selects the tab at the given {@code position} currently associated with this tab manager.
     *
     * @param position The position of the tab.
     * @see #selectTab(String)
     */
    public void selectTab(int position) {
        if (position >= 0 && position < mTabs.size()) {
            // Positions follow the insertion order of the LinkedHashMap. Re-adding an existing tag
            // replaces its TabInfo but keeps its original position. Out-of-range positions are
            // ignored.
            Object[] tags = mTabs.keySet().toArray();
            selectTab(tags[position].toString());
        }
    }

    /**
     * Selects the tab with the given {@code tag} currently associated with this tab manager.
     *
     * @param tag The tag of the tab.
     * @see #selectTab(int)
     */
    public void selectTab(String tag) {
        // Unknown tags are ignored.
        if (mTabs.containsKey(tag)) {
            Object[] tags = mTabs.keySet().toArray();
            int position = JSAArrayUtil.indexOf(tag, tags);

            if (mTabHost != null) {
                // setCurrentTab fires onTabChanged, which shows the fragment and notifies the
                // listener.
                mTabHost.setCurrentTab(position);
            } else {
                // Selects the action bar tab at the same position.
                mActivity.getSupportActionBar().setSelectedNavigationItem(position);
            }
        }
    }

    /**
     * Gets the position of the tab that is currently selected.
     *
     * @return The position of the tab that is currently selected,
     * or {@code -1} if no tab has been selected yet.
     */
    public int getSelectedTabIndex() {
        // Example: with tags "a", "b", "c" added in that order and "b" last shown, this returns 1.
        int position = (mLastTabInfo == null) ? -1 : JSAArrayUtil.indexOf(mLastTabInfo.mTag, mTabs.keySet().toArray());
        return position;
    }

    /**
     * Gets the tag of the tab that is currently selected.
     *
     * @return The tag of the tab that is currently selected, or {@code null} if a corresponding tab has not yet been selected.
     */
    public String getSelectedTabTag() {
        return (mLastTabInfo == null) ? null : mLastTabInfo.mTag;
    }

    /**
     * Updates the intent of the tab with the specified tag.
     *
     * @param tag    The tag of the tab with the tab spec containing the intent for the tab to be updated.
     * @param intent The new intent for the tab.
     */
    public void updateTabIntent(String tag, Intent intent) {
        TabInfo tabInfo = mTabs.get(tag);

        if (tabInfo != null && tabInfo.mTabSpec != null) {
            // Only intent tabs have a spec, so fragment tabs and unknown tags are left unchanged.
            tabInfo.mTabSpec.setContent(intent);
        }
    }

    @Override
    public void onTabChanged(String tag) {
        // The old tab must be read before showTab replaces mLastTabInfo. Otherwise the listener
        // would get the new tab as the old one.
        TabInfo oldTabInfo = mLastTabInfo;
        showTab(tag);
        updateTabListener(oldTabInfo, tag);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // No Op
    }

    /**
     * Reselecting the current tab needs no work, and showTab would skip it anyway.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // No Op
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The transaction passed in is not used. showTab begins and commits its own.
        String tag = tab.getTag().toString();
        TabInfo oldTabInfo = mLastTabInfo;
        showTab(tag);
        updateTabListener(oldTabInfo, tag);
    }

    /**
     * Updates the current tab listener.
     *
     * @param oldTabInfo The tab info of the old tab that was current.
     * @param newTag     The tag of the new current tab.
     */
    protected void updateTabListener(TabInfo oldTabInfo, String newTag) {
        if (mTabListener != null) {
            Object[] tags = mTabs.keySet().toArray();
            // If nothing was shown before, the old index is -1. The first selection of the first
            // tab reports (-1, 0).
            int oldIndex = (oldTabInfo == null) ? -1 : JSAArrayUtil.indexOf(oldTabInfo.mTag, tags);
            int newIndex = JSAArrayUtil.indexOf(newTag, tags);

            // An ExtendedTabListener receives this call as well as the four-argument one below.
            mTabListener.onTabChanged(oldIndex, newIndex);

            String oldTag = (oldTabInfo == null) ? null : oldTabInfo.mTag;

            // Call an extended tab listener if it is implemented.
            if (mTabListener instanceof ExtendedTabListener) {
                ((ExtendedTabListener) mTabListener).onTabChanged(oldIndex, newIndex, oldTag, newTag);
            }
        }
    }

    /**
     * Gets the tab host that this tab manager is using,
     * if one is being used rather than action bar tabs.
     *
     * @return The tab host, or {@code null} if one is not being used.
     */
    public TabHost getTabHost() {
        return mTabHost;
    }

    /**
     * Gets the {@link Fragment} with the specified {@code tag},
     * if one exists for that particular tag.
     * Otherwise {@code null} is returned.
     *
     * @param tag The tag for the tab that contains a fragment to retrieve.
     * @return The {@link Fragment}, if one exists, or {@code null} otherwise.
     */
    public Fragment getFragment(String tag) {
        TabInfo tabInfo = mTabs.get(tag);

        if (tabInfo == null) {
            return null;
        } else {
            if (tabInfo.mFragment == null) {
                // Finds a fragment that showTab added under this tab's tag, or one the fragment
                // manager already holds.
                tabInfo.mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
            }

            if (tabInfo.mFragment == null && tabInfo.mFragmentClass != null) {
                // The instance is created but not added. It is cached, so a later showTab adds
                // this same instance.
                tabInfo.mFragment = Fragment.instantiate(mActivity, tabInfo.mFragmentClass.getName(), tabInfo.mFragmentArgs);
            }

            return tabInfo.mFragment;
        }
    }

    /**
     * Shows the corresponding {@link Fragment} for the tab referenced by the specified {@code tag}.
     *
     * @param tag The tag of the {@link TabInfo} object corresponding to the tab.
     */
    protected void showTab(String tag) {
        TabInfo newTabInfo = mTabs.get(tag);

        // Showing the tab that is already current does nothing and begins no transaction.
        if (mLastTabInfo != newTabInfo) {
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

            // Detach any old tab if its fragment exists.
            if (mLastTabInfo != null && mLastTabInfo.mFragment != null) {
                // Detaching keeps the fragment in the manager, so returning to the tab reattaches
                // the same instance.
                ft.detach(mLastTabInfo.mFragment);
            }

            // Determine whether there is an associated fragment with the current tab
            // and if so ensure it attaches or instantiates a new one if need be.
            if (newTabInfo != null && newTabInfo.mFragmentClass != null) {
                if (newTabInfo.mFragment == null) {
                    newTabInfo.mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
                }

                if (newTabInfo.mFragment == null) {
                    newTabInfo.mFragment = Fragment.instantiate(mActivity, newTabInfo.mFragmentClass.getName(), newTabInfo.mFragmentArgs);
                }

                // A detached fragment is reattached. One never added is added under the tab tag,
                // so findFragmentByTag finds it later. One already attached is left as is.
                if (newTabInfo.mFragment.isDetached()) {
                    ft.attach(newTabInfo.mFragment);
                } else if (newTabInfo.mFragment.isAdded() == false) {
                    ft.add(mFragmentContainerId, newTabInfo.mFragment, newTabInfo.mTag);
                }
            }

            // Size the tab content and fragment container for the selected tab.
            // If no fragment is associated with the current tab then the tabcontent
            // should take up the full space, otherwise the fragment container should.
            boolean tabHasFragment = (newTabInfo != null && newTabInfo.mFragmentClass != null);

            // android.R.id.tabcontent only exists in tab host layouts, hence the null checks
            // below.
            View tabContent = mActivity.findViewById(android.R.id.tabcontent);
            View fragmentContainer = mActivity.findViewById(mFragmentContainerId);

            if (tabContent != null) {
                ViewGroup.LayoutParams tabContentLayoutParams = tabContent.getLayoutParams();
                // A height of 0 collapses the tab content while the fragment container holds the
                // tab.
                tabContentLayoutParams.height = (tabHasFragment) ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
            }

            // The fragment container must exist in the layout.
            ViewGroup.LayoutParams fragmentContainerLayoutParams = fragmentContainer.getLayoutParams();
            fragmentContainerLayoutParams.height = (!tabHasFragment) ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;

            if (tabContent != null) {
                tabContent.requestLayout();
            }
            fragmentContainer.requestLayout();

            // Set even when the tag is unknown. In that case the selection becomes null and
            // getSelectedTabTag returns null.
            mLastTabInfo = newTabInfo;

            // The commit is scheduled, so the detach, attach and add take effect on a later pass
            // of the main thread.
            ft.commit();
        }
    }

    /**
     * A reference to a tab that has an associated Fragment contained within that is shown when the tab is selected.
     */
    static final class TabInfo {
        protected final String mTag;
        protected final Class<? extends Fragment> mFragmentClass;
        protected final Bundle mFragmentArgs;
        /**
         * Filled lazily by showTab or getFragment, then reused.
         */
        protected Fragment mFragment;
        /**
         * Only set for intent tabs.
         */
        protected TabHost.TabSpec mTabSpec;

        /**
         * Creates a {@link TabInfo} object.
         *
         * @param tag          The tag of the Fragment.
         * @param fragmentClas The class of the Fragment.
         * @param fragmentArgs The optional arguments of the fragment.
         */
        TabInfo(String tag, Class<? extends Fragment> fragmentClas, Bundle fragmentArgs) {
            // A fragment tab has no tab spec, so updateTabIntent ignores it.
            mTag = tag;
            mFragmentClass = fragmentClas;
            mFragmentArgs = fragmentArgs;
        }

        /**
         * Creates a {@link TabInfo} object.
         *
         * @param tag     The tag of the Fragment.
         * @param tabSpec The TabSpec of the TabHost that contains the intent for the tab.
         */
        TabInfo(String tag, TabHost.TabSpec tabSpec) {
            mTag = tag;
            // With no fragment class, showTab neither attaches nor adds anything for this tab.
            mFragmentClass = null;
            mFragmentArgs = null;
            mTabSpec = tabSpec;
        }
    }

    /**
     * A factory that creates an empty tab content.
     */
    static class EmptyTabFactory implements TabHost.TabContentFactory {
        protected final Context mContext;

        /**
         * Creates an {@link EmptyTabFactory} object.
         *
         * @param context The context referenced by this factory.
         */
        public EmptyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            // Zero minimum size makes the host's content take no space. The fragment is placed in
            // the separate container instead.
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    /**
     * The contract for listeners responsible for dealing with tab changes.
     */
    public interface TabListener {
        /**
         * Called when a tab change occurs.
         *
         * @param oldTabIndex The index of the old tab.
         * @param newTabIndex The index of the new tab.
         */
        void onTabChanged(int oldTabIndex, int newTabIndex);
    }

    /**
     * The contract for listeners responsible for dealing with tab changes.
     */
    public interface ExtendedTabListener extends TabListener {
        /**
         * Called when a tab change occurs.
         *
         * @param oldTabIndex The index of the old tab.
         * @param newTabIndex The index of the new tab.
         * @param oldTag      The tag of the old tab.
         * @param newTag      The tag of the new tab.
         */
        void onTabChanged(int oldTabIndex, int newTabIndex, String oldTag, String newTag);
    }
}

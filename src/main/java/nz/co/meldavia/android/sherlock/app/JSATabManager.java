package nz.co.meldavia.android.sherlock.app;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import nz.co.meldavia.android.sherlock.util.JSAActionBarUtil;
import nz.co.meldavia.android.sherlock.util.JSATabManagerUtil;

/**
 * <p>
 * {@link JSATabManager} shows one fragment per tab, with the tabs either on a {@link TabHost} or on
 * the activity's native action bar (reached through {@link JSAActionBarUtil}). The selected tab's
 * fragment is added to (or attached in) the fragment container, and the previous one is detached.
 * <p>
 * Action bar tabs report to this manager through a listener of the given class, which must implement
 * the framework's {@code ActionBar.TabListener} and have a public
 * {@code (JSATabManagerUtil.ActionBarTabListener, FragmentActivity)} constructor.
 */
public class JSATabManager implements TabHost.OnTabChangeListener, JSATabManagerUtil.ActionBarTabListener {

   // The action bar's tab navigation mode (ActionBar.NAVIGATION_MODE_TABS)...
   private static final int ACTION_BAR_NAVIGATION_MODE_TABS = 2;

   private final FragmentActivity mActivity;
   private final TabHost mTabHost;
   private final int mFragmentContainerId;
   private final Class<?> mActionBarTabListenerClass;
   private final Map<String, TabInfo> mTabs = new LinkedHashMap<String, TabInfo>();
   private TabInfo mLastTabInfo;

   // supportsActionBar - Does the activity have a native action bar to put tabs on?
   public static boolean supportsActionBar(FragmentActivity activity) {
      return JSAActionBarUtil.hasActionBar(activity);
   }

   // JSATabManager - Create a manager for the tab host, or for the action bar if the tab host is
   // null.
   public JSATabManager(FragmentActivity activity, TabHost tabHost, int fragmentContainerId, Class<?> actionBarTabListenerClass) {
      mActivity = activity;
      mTabHost = tabHost;
      mFragmentContainerId = fragmentContainerId;
      mActionBarTabListenerClass = actionBarTabListenerClass;

      if(mTabHost != null) {
         // Intent tabs need a local activity manager in the created state.
         LocalActivityManager localActivityManager = new LocalActivityManager(activity, true);
         localActivityManager.dispatchCreate(null);
         mTabHost.setup(localActivityManager);
         mTabHost.setOnTabChangedListener(this);
      }
      else {
         JSAActionBarUtil.setNavigationMode(JSAActionBarUtil.getActionBar(activity), ACTION_BAR_NAVIGATION_MODE_TABS);
      }
   }

   // addTab - Add a tab with the given tag and title showing a fragment of the given class...
   public boolean addTab(String tag, String title, Class<? extends Fragment> fragmentClass, Bundle args) {
      if(mTabHost != null) {
         return addTab(mTabHost.newTabSpec(tag).setIndicator(title), fragmentClass, args);
      }

      Object tab = JSAActionBarUtil.newTab(mActivity, tag, title);

      if(tab == null) {
         return false;
      }

      // The tab info must exist before the tab is added: adding the first tab selects it.
      mTabs.put(tag, new TabInfo(fragmentClass, args));
      JSAActionBarUtil.setTabListener(tab, JSAActionBarUtil.constructProxiedActionBarTabListener(mActionBarTabListenerClass, this, mActivity));
      JSAActionBarUtil.addTab(JSAActionBarUtil.getActionBar(mActivity), tab);

      return true;
   }

   // addTab - Add the tab host tab showing a fragment of the given class...
   public boolean addTab(TabHost.TabSpec tabSpec, Class<? extends Fragment> fragmentClass, Bundle args) {
      if(mTabHost == null) {
         return false;
      }

      // The tab host gets empty content; the fragment goes to the fragment container. The tab info
      // must exist before the tab is added: adding the first tab selects it.
      mTabs.put(tabSpec.getTag(), new TabInfo(fragmentClass, args));
      tabSpec.setContent(new TabHost.TabContentFactory() {
         @Override
         public android.view.View createTabContent(String tag) {
            return new android.view.View(mActivity);
         }
      });
      mTabHost.addTab(tabSpec);

      return true;
   }

   // addTab - Add the tab host tab showing the given intent's activity...
   public boolean addTab(TabHost.TabSpec tabSpec, Intent intent) {
      if(mTabHost == null) {
         return false;
      }

      mTabs.put(tabSpec.getTag(), new TabInfo(null, null));
      tabSpec.setContent(intent);
      mTabHost.addTab(tabSpec);

      return true;
   }

   @Override
   public void onTabChanged(String tag) {
      showTab(tag);
   }

   @Override
   public void onTabSelected(Object tab) {
      showTab(String.valueOf(JSAActionBarUtil.getTabTag(tab)));
   }

   @Override
   public void onTabReselected(Object tab) {
   }

   @Override
   public void onTabUnselected(Object tab) {
   }

   // showTab - Detach the last tab's fragment and add or attach the given tab's one...
   private void showTab(String tag) {
      TabInfo newTabInfo = mTabs.get(tag);

      if(newTabInfo == mLastTabInfo) {
         return;
      }

      FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();

      if(mLastTabInfo != null && mLastTabInfo.mFragment != null) {
         fragmentTransaction.detach(mLastTabInfo.mFragment);
      }

      if(newTabInfo != null && newTabInfo.mFragmentClass != null) {
         if(newTabInfo.mFragment == null) {
            // A fragment the manager kept (after recreation) is reused.
            newTabInfo.mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
         }

         if(newTabInfo.mFragment == null) {
            newTabInfo.mFragment = Fragment.instantiate(mActivity, newTabInfo.mFragmentClass.getName(), newTabInfo.mArgs);
            fragmentTransaction.add(mFragmentContainerId, newTabInfo.mFragment, tag);
         }
         else {
            fragmentTransaction.attach(newTabInfo.mFragment);
         }
      }

      mLastTabInfo = newTabInfo;
      fragmentTransaction.commit();
   }

   /**
    * <p>
    * A tab's fragment class and arguments, and its fragment once made.
    */
   private static final class TabInfo {
      private final Class<? extends Fragment> mFragmentClass;
      private final Bundle mArgs;
      private Fragment mFragment;

      private TabInfo(Class<? extends Fragment> fragmentClass, Bundle args) {
         mFragmentClass = fragmentClass;
         mArgs = args;
      }
   }
}

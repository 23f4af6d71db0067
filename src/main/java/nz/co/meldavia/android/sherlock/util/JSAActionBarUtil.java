package nz.co.meldavia.android.sherlock.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import nz.co.meldavia.android.sherlock.R;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

/**
 * <p>
 * {@link JSAActionBarUtil} is a utility class for working with action bars through reflection.
 */
public class JSAActionBarUtil {

   // hasActionBar - This method returns true if this activity has an action bar.
   public static boolean hasActionBar(Activity activity) {
      boolean hasActionBar = false;
      
      try {
         // Any failure (no public getActionBar method, or the call throws) is swallowed, so this
         // returns false rather than throwing. It also returns false when the method exists but
         // returns null.
         Method methodActionBar = activity.getClass().getMethod("getActionBar");
         Object actionBar = methodActionBar.invoke(activity, (Object[]) null);
          
         hasActionBar = (actionBar != null);
      } catch (Exception e) { }
      
      return hasActionBar;
   }
   
   // getActionBar - This method uses reflection to obtain the action bar of the calling activity.
   public static Object getActionBar(Activity activity) {
      Object actionBar = null;
      
      try {
         // getMethod only finds public methods, including inherited ones. If the lookup or call
         // fails, the error is logged and null is returned.
         Method methodActionBar = activity.getClass().getMethod("getActionBar");
         actionBar = methodActionBar.invoke(activity, (Object[]) null);
      } catch (Exception e) {
         JSALogUtil.e("action bar could not be retrieved", e, JSAActionBarUtil.class);
      }
      
      return actionBar;
   }
   
   // getSupportActionBar - This method uses reflection to obtain the support action bar of the calling activity.
   public static Object getSupportActionBar(Activity activity) {
      Object supportActionBar = null;
      
      try {
         // The method is looked up by name, so this works for any activity class with a public
         // no-argument getSupportActionBar. Otherwise it returns null.
         Method methodSupportActionBar = activity.getClass().getMethod("getSupportActionBar");
         supportActionBar = methodSupportActionBar.invoke(activity, (Object[]) null);
      }
      catch (Exception e) {
         JSALogUtil.e("support action bar could not be retrieved", e, JSAActionBarUtil.class);
      }
      
      return supportActionBar;
   }
   
   // setNavigationMode - This method uses reflection to set the navigation mode of the action bar.
   public static void setNavigationMode(Object actionBar, int mode) {
      try {
         // A null or unsupported action bar is caught and logged here, so the mode is left
         // unchanged.
         Method methodNavigationMode = actionBar.getClass().getMethod("setNavigationMode", int.class);
         methodNavigationMode.invoke(actionBar, mode);
      } catch (Exception e) {
         JSALogUtil.e("navigation mode could not be set", e, JSAActionBarUtil.class);
      }
   }
   
   // newTab - This method uses reflection to create a tab for the action bar.
   public static Object newTab(FragmentActivity fragmentActivity, String tag, String text) {
      Object tab = null;
      
      try {
         // This uses the native getActionBar, never the support one. If that returns null, the
         // resulting exception is caught and null is returned.
         Object actionBar = getActionBar(fragmentActivity);
         
         Method methodNewTab = actionBar.getClass().getMethod("newTab");
         tab = methodNewTab.invoke(actionBar, (Object[]) null);
         
         Method methodSetTag = tab.getClass().getMethod("setTag", Object.class);
         methodSetTag.invoke(tab, tag);
         
         Method methodSetText = tab.getClass().getMethod("setText", CharSequence.class);
         methodSetText.invoke(tab, text);
      } catch (Exception e) {
         JSALogUtil.e("new tab could not be created", e, JSAActionBarUtil.class);
         // A tab may already exist when setting the tag or text fails. Resetting to null ensures
         // callers never get a half-configured tab.
         tab = null;
      }
      
      return tab;
   }
   
   // addTab - This method uses reflection to add a tab to the action bar.
   public static void addTab(Object actionBar, Object tab) {
      try {
         // The parameter type is the framework android.app.ActionBar$Tab, so the lookup only
         // matches an action bar with that addTab signature. Any other bar is logged and left
         // unchanged.
         Method methodAddTab = actionBar.getClass().getMethod("addTab", Class.forName("android.app.ActionBar$Tab"));
         methodAddTab.invoke(actionBar, tab);
      } catch (Exception e) {
         JSALogUtil.e("tab could not be added", e, JSAActionBarUtil.class);
      }
   }
   
   // getTabTag - This method uses reflection to get the tag of a tab.
   public static Object getTabTag(Object tab) {
      Object tabTag = null;
      
      try {
         Method methodGetTag = tab.getClass().getMethod("getTag");
         tabTag = methodGetTag.invoke(tab, (Object[]) null);
      } catch (Exception e) {
         JSALogUtil.e("tab tag could not be retrieved", e, JSAActionBarUtil.class);
      }
      
      return tabTag;
   }
   
   // setTabListener - This method uses reflection to set the tab listener of a tab.
   public static void setTabListener(Object tab, Object tabListener) {
      try {
         // The listener must implement the framework android.app.ActionBar$TabListener, or the
         // invoke fails and is logged.
         Method methodSetTabListener = tab.getClass().getMethod("setTabListener", Class.forName("android.app.ActionBar$TabListener"));
         methodSetTabListener.invoke(tab, tabListener);
      } catch (Exception e) {
         JSALogUtil.e("tab listener could not be set", e, JSAActionBarUtil.class);
      }
   }
   
   // setSelectedNavigationItem - This method uses reflection to set the selected navigation
   // item of the action bar.
   public static void setSelectedNavigationItem(Object actionBar, int position) {   
      try {
         Method methodSetSelectedNavigationItem = actionBar.getClass().getMethod("setSelectedNavigationItem", int.class);
         methodSetSelectedNavigationItem.invoke(actionBar, position);
      } catch (Exception e) {
         JSALogUtil.e("navigation item could not be selected", e, JSAActionBarUtil.class);
      }
   }
   
   // constructProxiedActionBarTabListener - This method uses reflection to construct an instance of the
   // given listener class from the tab listener and the fragment activity.
   public static Object constructProxiedActionBarTabListener(Class<?> actionBarListenerClass, final JSATabManagerUtil.ActionBarTabListener actionBarTabListener, final FragmentActivity fragmentActivity) {
      Object proxiedActionBarListener = null;
      
      try {
         // The class needs a public constructor taking exactly (ActionBarTabListener,
         // FragmentActivity). getConstructor does not see non-public ones.
         Constructor<?> actionBarTabListenerConstructor = actionBarListenerClass.getConstructor(JSATabManagerUtil.ActionBarTabListener.class, FragmentActivity.class);
         proxiedActionBarListener = actionBarTabListenerConstructor.newInstance(actionBarTabListener, fragmentActivity);
      } catch (Exception e) {
         JSALogUtil.e("proxied action bar tab listener could not be constructed", e, JSAActionBarUtil.class);
      }
      
      return proxiedActionBarListener;
   }
   
   // getActionBarHeight - This method returns the action bar height from the theme, or from the action bar itself.
   @SuppressLint("InlinedApi")
   public static int getActionBarHeight(Activity activity) {
     // Below Honeycomb, the framework attribute is not used, so this package's own attr is
     // resolved instead.
     int actionBarSizeResId = 0;
     
     // Check if the device is running HONEYCOMB so we get the correct resource ID...
     if(JSADeviceUtil.isHoneycomb()) {
        actionBarSizeResId = android.R.attr.actionBarSize;
     }
     else {
        actionBarSizeResId = R.attr.actionBarSize;
     }
     
     // Resolve the specified attribute (from the activity theme)...
     TypedValue actionBarSizeThemeAttribute = JSAResourceUtil.resolveThemeAttribute(activity, actionBarSizeResId);
     
     // Now get the resource ID, if the theme specified it...
     int actionBarSizeResourceId = actionBarSizeThemeAttribute.resourceId;
     
     // Now determine whether the value was not defined by the theme (resource ID in this case is 0) and
     // whether the height could be retrieved...
     if(actionBarSizeResourceId != 0) {
        try {
           // getDimension returns pixels, and the cast truncates. For example, 48dp at density 1.5
           // gives 72.0, which becomes 72.
           return (int) activity.getResources().getDimension(actionBarSizeResourceId);
        } catch(Resources.NotFoundException e) {
           JSALogUtil.e("action bar height cannot be retrieved from theme", e, JSAActionBarUtil.class);
        }  
     }
     
     // Fall back to the action bar, or the support action bar if there is no action bar...
     Object actionBar = JSAActionBarUtil.getActionBar(activity);
     if(actionBar == null) {
        actionBar = JSAActionBarUtil.getSupportActionBar(activity);
     }
     
     // If there is no action bar, return a height of zero...
     if(actionBar == null) {
        return 0;
     }
     
     // Try to obtain the action bar height, return zero if it cannot be obtained...
     try {
        Method methodActionBarHeight = actionBar.getClass().getMethod("getHeight");
        // The reflected getHeight is expected to return an int, which arrives boxed as an Integer
        // and is unboxed here.
        return (int) (Integer) methodActionBarHeight.invoke(actionBar, (Object[]) null);
     } catch (Exception e) {
        JSALogUtil.e("action bar height cannot be retrieved", e, JSAActionBarUtil.class);
     }
     
     // Reached only when the reflective height lookup failed.
     return 0;
   }
}

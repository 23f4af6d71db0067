package nz.co.meldavia.android.sherlock.util;

/**
 * <p>
 * {@link JSATabManagerUtil} holds the types shared by the tab managers and the action bar utility.
 */
public class JSATabManagerUtil {

   /**
    * <p>
    * Receives the events of native action bar tabs. The tabs are passed as objects, because they are
    * reached through reflection ({@link JSAActionBarUtil}); a listener class implementing the
    * framework's {@code ActionBar.TabListener} forwards to it (see
    * {@link JSAActionBarUtil#constructProxiedActionBarTabListener}).
    */
   public interface ActionBarTabListener {
      void onTabReselected(Object tab);
      void onTabSelected(Object tab);
      void onTabUnselected(Object tab);
   }
}

package nz.co.meldavia.android.sherlock.app;

import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import nz.co.meldavia.android.sherlock.util.JSASherlockActivityUtil;

/**
 * <p>
 * {@link JSASherlockFragmentActivity} is the library's base for fragment activities with an action bar. When
 * {@link #getIncludeDebugOptionsMenuItems()} returns true, the options menu also gets the debug items
 * of {@link JSASherlockActivityUtil}, and selecting one runs it. Subclasses call the super methods
 * of the options menu so that these items are added and handled.
 */
public class JSASherlockFragmentActivity extends AppCompatActivity {

   // getIncludeDebugOptionsMenuItems - Should the options menu include the debug items? (false
   // unless a subclass says otherwise)
   protected boolean getIncludeDebugOptionsMenuItems() {
      return false;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      boolean result = super.onCreateOptionsMenu(menu);

      if(getIncludeDebugOptionsMenuItems()) {
         JSASherlockActivityUtil.onDebugCreateOptionsMenu(this, menu);
         // The menu has items now, so it must be shown.
         result = true;
      }

      return result;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if(getIncludeDebugOptionsMenuItems() && JSASherlockActivityUtil.onDebugOptionsItemSelected(this, item)) {
         return true;
      }

      return super.onOptionsItemSelected(item);
   }
}

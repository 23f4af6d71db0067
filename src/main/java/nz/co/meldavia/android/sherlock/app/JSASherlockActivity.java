package nz.co.meldavia.android.sherlock.app;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import nz.co.meldavia.android.sherlock.util.JSASherlockActivityUtil;

/**
 * <p>
 * {@link JSASherlockActivity} is the library's base for activities with an action bar. When
 * {@link #getIncludeDebugOptionsMenuItems()} returns true, the options menu also gets the debug items
 * of {@link JSASherlockActivityUtil}, and selecting one runs it. Subclasses call the super methods
 * of the options menu so that these items are added and handled.
 */
public class JSASherlockActivity extends AppCompatActivity {

   // getIncludeDebugOptionsMenuItems - Should the options menu include the debug items? (false
   // unless a subclass says otherwise)
   protected boolean getIncludeDebugOptionsMenuItems() {
      return false;
   }

   /**
    * The action bar's spinner (AppCompat no longer draws one): a small indeterminate progress bar
    * at the end of the action bar, shown while visible is true.
    */
   @Override
   public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
      ActionBar actionBar = getSupportActionBar();
      if(actionBar.getCustomView() == null) {
         actionBar.setCustomView(new ProgressBar(this, null, android.R.attr.progressBarStyleSmall), new ActionBar.LayoutParams(Gravity.END | Gravity.CENTER_VERTICAL));
      }
      actionBar.setDisplayShowCustomEnabled(visible);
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

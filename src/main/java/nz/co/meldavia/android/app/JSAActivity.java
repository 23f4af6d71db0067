package nz.co.meldavia.android.app;

import android.app.Activity;

/**
 * <p>
 * {@link JSAActivity} is the library's base for plain activities (those without an action bar or
 * fragments).
 */
public class JSAActivity extends Activity {
}

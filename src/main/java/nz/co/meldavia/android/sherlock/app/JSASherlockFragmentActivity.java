package nz.co.meldavia.android.sherlock.app;

/**
 * <p>
 * {@link JSASherlockFragmentActivity} is the library's base for fragment activities with an action
 * bar. On AppCompat every activity base is a fragment activity, so it is {@link JSASherlockActivity}
 * under the name its subclasses use, with the same debug items in the options menu.
 */
public class JSASherlockFragmentActivity extends JSASherlockActivity {
}

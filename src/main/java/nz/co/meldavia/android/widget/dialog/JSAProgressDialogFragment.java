package nz.co.meldavia.android.widget.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * <p>
 * {@link JSAProgressDialogFragment} shows an indeterminate progress dialog with a title and a message.
 * It is shown under a tag, so that the caller can find it in the fragment manager to dismiss it.
 */
public class JSAProgressDialogFragment extends DialogFragment {

   private static final String ARGUMENT_TITLE = "title";
   private static final String ARGUMENT_MESSAGE = "message";

   // create - Create a progress dialog with the given title and message...
   public static JSAProgressDialogFragment create(Context context, int titleResId, int messageResId, boolean cancelable) {
      Bundle arguments = new Bundle();
      arguments.putString(ARGUMENT_TITLE, context.getString(titleResId));
      arguments.putString(ARGUMENT_MESSAGE, context.getString(messageResId));

      JSAProgressDialogFragment progressDialogFragment = new JSAProgressDialogFragment();
      progressDialogFragment.setArguments(arguments);
      progressDialogFragment.setCancelable(cancelable);
      return progressDialogFragment;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      ProgressDialog progressDialog = new ProgressDialog(getActivity());
      progressDialog.setTitle(getArguments().getString(ARGUMENT_TITLE));
      progressDialog.setMessage(getArguments().getString(ARGUMENT_MESSAGE));
      progressDialog.setIndeterminate(true);
      return progressDialog;
   }

   // show - Show the dialog in the activity under the given tag...
   public void show(FragmentActivity activity, String tag) {
      show(activity.getSupportFragmentManager(), tag);
   }
}

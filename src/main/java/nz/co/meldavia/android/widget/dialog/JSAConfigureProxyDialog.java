package nz.co.meldavia.android.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.event.JSAOnEventListener;

/**
 * <p>
 * {@link JSAConfigureProxyDialog} is a debug dialog that sets the HTTP and HTTPS proxy of this process
 * (the {@code http.proxyHost}, {@code http.proxyPort}, {@code https.proxyHost} and
 * {@code https.proxyPort} system properties). It shows the proxy in use; OK with an empty host
 * removes the proxy.
 */
public class JSAConfigureProxyDialog extends JSADialog {

   /**
    * <p>
    * A fragment showing a {@link JSAConfigureProxyDialog}.
    */
   public static class DialogFragment extends JSADialog.DialogFragment<JSADialog.DefaultDialogConfigurator> {

      // create - Create the fragment of the dialog...
      public static DialogFragment create(Activity activity) {
         DialogFragment dialogFragment = new DialogFragment();
         dialogFragment.putArgumentTitle(activity, R.string.JSAActivity_configure_proxy);
         return dialogFragment;
      }

      @Override
      public JSADialog onCreateDialogInternal(Bundle savedInstanceState) {
         return new JSAConfigureProxyDialog(getActivity());
      }
   }

   private final EditText mHostEditText;
   private final EditText mPortEditText;

   // create - Create the dialog...
   public static JSAConfigureProxyDialog create(Activity activity) {
      JSAConfigureProxyDialog dialog = new JSAConfigureProxyDialog(activity);
      dialog.setTitle(R.string.JSAActivity_configure_proxy);
      return dialog;
   }

   // JSAConfigureProxyDialog - Create the dialog showing the proxy in use...
   public JSAConfigureProxyDialog(Context context) {
      super(context);

      mHostEditText = new EditText(context);
      mHostEditText.setSingleLine(true);
      mHostEditText.setHint(R.string.JSAConfigureProxyDialog_host);
      mHostEditText.setText(System.getProperty("http.proxyHost", ""));

      mPortEditText = new EditText(context);
      mPortEditText.setSingleLine(true);
      mPortEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
      mPortEditText.setHint(R.string.JSAConfigureProxyDialog_port);
      mPortEditText.setText(System.getProperty("http.proxyPort", ""));

      LinearLayout layout = new LinearLayout(context);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.addView(mHostEditText);
      layout.addView(mPortEditText);

      int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
      setView(layout, padding, padding / 2, padding, 0);

      registerListener(new JSAOnEventListener<DialogEvent>() {
         @Override
         public void onEvent(DialogEvent event) {
            if(event.getType().equals("ok")) {
               applyProxy(mHostEditText.getText().toString().trim(), mPortEditText.getText().toString().trim());
            }
         }
      });
   }

   // applyProxy - Set the proxy of both schemes, or remove it when the host is empty...
   private static void applyProxy(String host, String port) {
      for(String scheme : new String[] { "http", "https" }) {
         if(host.length() == 0) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
         }
         else {
            System.setProperty(scheme + ".proxyHost", host);

            // Without a port the JVM's default for the scheme is used.
            if(port.length() == 0) {
               System.clearProperty(scheme + ".proxyPort");
            }
            else {
               System.setProperty(scheme + ".proxyPort", port);
            }
         }
      }
   }
}

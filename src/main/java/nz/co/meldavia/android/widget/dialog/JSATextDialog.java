package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;

/**
 * <p>
 * {@link JSATextDialog} shows a title and a text (plain or styled, from HTML for example) with an OK
 * button.
 */
public class JSATextDialog extends JSADialog {

   /**
    * <p>
    * A fragment showing a {@link JSATextDialog} with the buttons of the given configurator.
    */
   public static class DialogFragment extends JSADialog.DialogFragment<JSADialog.DialogConfigurator> {
      private static final String ARGUMENT_TEXT = "JSATextDialog.text";

      // create - Create the fragment of a dialog with the given title, text and buttons...
      public static DialogFragment create(String title, String text, JSADialog.DialogConfigurator configurator) {
         DialogFragment dialogFragment = new DialogFragment();
         dialogFragment.putArgumentTitle(title);
         dialogFragment.putArgumentSerializable(ARGUMENT_TEXT, text);
         dialogFragment.putArgumentConfigurator(configurator);
         return dialogFragment;
      }

      @Override
      public JSADialog onCreateDialogInternal(Bundle savedInstanceState) {
         return new JSATextDialog(getActivity(), null, getArguments().getString(ARGUMENT_TEXT));
      }
   }

   // create - Create a dialog showing the given text...
   public static JSATextDialog create(Context context, String title, CharSequence text) {
      return new JSATextDialog(context, title, text);
   }

   // createFromHtml - Create a dialog showing the given HTML, styled...
   public static JSATextDialog createFromHtml(Context context, String title, String html) {
      return new JSATextDialog(context, title, Html.fromHtml(html));
   }

   // JSATextDialog - Create a dialog with the given title (none if null) and text, and an OK button.
   public JSATextDialog(Context context, String title, CharSequence text) {
      super(context);

      setButtons(context.getString(android.R.string.ok), null);

      if(title != null) {
         setTitle(title);
      }

      setMessage(text);
   }
}

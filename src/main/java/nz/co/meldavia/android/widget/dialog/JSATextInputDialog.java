package nz.co.meldavia.android.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * <p>
 * {@link JSATextInputDialog} asks for a line (or lines) of text. The text is read with
 * {@link #getText()} when the "ok" event comes; it is given as typed, so it may be empty.
 * <p>
 * The keyboard's action key (set with {@link #setImeOptions(int)}) chooses the positive button.
 */
public class JSATextInputDialog extends JSADialog {

   /**
    * <p>
    * Gives a text input dialog a positive and a negative button with the given texts.
    */
   public static class DefaultTextInputDialogConfigurator extends JSADialog.DecisionDialogConfigurator {
      private static final long serialVersionUID = 1L;

      // DefaultTextInputDialogConfigurator - Buttons with the given texts...
      public DefaultTextInputDialogConfigurator(String positiveText, String negativeText) {
         super(positiveText, negativeText);
      }
   }

   private final EditText mEditText;
   private boolean mSingleLine = true;

   // create - Create a dialog with the given title and OK and Cancel buttons...
   public static JSATextInputDialog create(Activity activity, String title) {
      return new JSATextInputDialog(activity, title, new JSADialog.DefaultDialogConfigurator());
   }

   // create - Create a dialog with the given title and buttons...
   public static JSATextInputDialog create(Activity activity, String title, DefaultTextInputDialogConfigurator configurator) {
      return new JSATextInputDialog(activity, title, configurator);
   }

   // JSATextInputDialog - Create a dialog with the given title and buttons and an empty single-line
   // field.
   public JSATextInputDialog(Context context, String title, JSADialog.DialogConfigurator configurator) {
      super(context, configurator);

      setTitle(title);

      mEditText = new EditText(context);
      mEditText.setSingleLine(true);
      mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if(actionId != EditorInfo.IME_NULL && getButton(BUTTON_POSITIVE) != null) {
               // The button's own path runs, so the dialog closes (or not) as for a click.
               getButton(BUTTON_POSITIVE).performClick();
               return true;
            }

            return false;
         }
      });

      int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
      setView(mEditText, padding, padding / 2, padding, 0);
   }

   // setText - Set the text of the field...
   public JSATextInputDialog setText(String text) {
      mEditText.setText(text);
      return this;
   }

   // getText - The text of the field, as typed ("" when empty).
   public String getText() {
      return mEditText.getText().toString();
   }

   // setSingleLine - Keep the field to one line, or let it wrap onto more...
   public JSATextInputDialog setSingleLine(boolean singleLine) {
      mSingleLine = singleLine;
      mEditText.setSingleLine(singleLine);
      return this;
   }

   // setMaxLines - Set the number of lines the field grows to...
   public JSATextInputDialog setMaxLines(int maxLines) {
      mEditText.setMaxLines(maxLines);
      return this;
   }

   // setInputType - Set the kind of text and its flags (InputType.TYPE_TEXT_FLAG_*). The field stays
   // a text field, on as many lines as setSingleLine allowed.
   public JSATextInputDialog setInputType(int inputType) {
      if((inputType & InputType.TYPE_MASK_CLASS) == 0) {
         inputType |= InputType.TYPE_CLASS_TEXT;
      }

      if(!mSingleLine) {
         inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
      }

      mEditText.setInputType(inputType);
      return this;
   }

   // setHint - Set the hint shown while the field is empty...
   public void setHint(String hint) {
      mEditText.setHint(hint);
   }

   // setImeOptions - Set the keyboard's action (EditorInfo.IME_ACTION_*)...
   public void setImeOptions(int imeOptions) {
      mEditText.setImeOptions(imeOptions);
   }
}

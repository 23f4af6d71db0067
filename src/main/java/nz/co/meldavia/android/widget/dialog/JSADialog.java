package nz.co.meldavia.android.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;

/**
 * <p>
 * {@link JSADialog} is an {@link AlertDialog} whose buttons are set by a {@link DialogConfigurator}
 * (OK and Cancel by default) and which reports them as {@link DialogEvent}s: {@code "ok"} for the
 * positive button and {@code "cancel"} for the negative one or when the dialog is cancelled.
 * <p>
 * Listeners registered with {@link #registerListener(JSAOnEventListener)} hear of a button after
 * which the dialog closes by itself. Once a handler is added with
 * {@link #addButtonClickHandler(JSAOnEventListener)}, the buttons no longer close the dialog: the
 * handler decides, by dismissing it through {@link DialogEvent#getDialog()}.
 * <p>
 * {@link DialogFragment} shows a dialog from a fragment, so that it survives the recreation of its
 * activity, and passes its events to the activity.
 */
public class JSADialog extends AlertDialog {

   private static final String EVENT_TYPE_OK = "ok";
   private static final String EVENT_TYPE_CANCEL = "cancel";

   /**
    * <p>
    * A button of a {@link JSADialog} was chosen, or the dialog was cancelled.
    */
   public static class DialogEvent {
      private final String mType;
      private final JSADialog mDialog;

      public DialogEvent(String type, JSADialog dialog) {
         mType = type;
         mDialog = dialog;
      }

      // getType - "ok" or "cancel"...
      public String getType() {
         return mType;
      }

      // getDialog - The dialog the event came from...
      public JSADialog getDialog() {
         return mDialog;
      }
   }

   /**
    * <p>
    * Sets up the buttons of a dialog. Configurators are kept in fragment arguments, so they are
    * serializable.
    */
   public interface DialogConfigurator extends Serializable {
      void configure(Context context, JSADialog dialog);
   }

   /**
    * <p>
    * Gives a dialog OK and Cancel buttons.
    */
   public static class DefaultDialogConfigurator implements DialogConfigurator {
      private static final long serialVersionUID = 1L;

      @Override
      public void configure(Context context, JSADialog dialog) {
         dialog.setButtons(context.getString(android.R.string.ok), context.getString(android.R.string.cancel));
      }
   }

   /**
    * <p>
    * Gives a dialog a positive and a negative button with the given texts.
    */
   public static class DecisionDialogConfigurator implements DialogConfigurator {
      private static final long serialVersionUID = 1L;

      private final String mPositiveText;
      private final String mNegativeText;

      // DecisionDialogConfigurator - Buttons with the given string resources...
      public DecisionDialogConfigurator(Context context, int positiveTextResId, int negativeTextResId) {
         this(context.getString(positiveTextResId), context.getString(negativeTextResId));
      }

      // DecisionDialogConfigurator - Buttons with the given texts...
      protected DecisionDialogConfigurator(String positiveText, String negativeText) {
         mPositiveText = positiveText;
         mNegativeText = negativeText;
      }

      @Override
      public void configure(Context context, JSADialog dialog) {
         dialog.setButtons(mPositiveText, mNegativeText);
      }
   }

   /**
    * <p>
    * Receives the events of the dialogs an activity shows with {@link DialogFragment#show(FragmentActivity)},
    * with the id set by {@link DialogFragment#setId(int)}.
    */
   public interface DialogFragmentEventListener {
      void onDialogEvent(int dialogId, Serializable dialogData, DialogEvent event);
   }

   /**
    * <p>
    * A support dialog fragment showing the {@link JSADialog} made by
    * {@link #onCreateDialogInternal(Bundle)}, with the title and configurator kept in its arguments.
    * Shown with {@link #show(FragmentActivity)}, it passes the dialog's events to its activity if the
    * activity is a {@link DialogFragmentEventListener}; {@link #showNoCallback(FragmentActivity)}
    * does not.
    *
    * @param <C> The type of the configurator.
    */
   public static abstract class DialogFragment<C extends DialogConfigurator> extends android.support.v4.app.DialogFragment {

      private static final String ARGUMENT_TITLE = "JSADialog.title";
      private static final String ARGUMENT_CONFIGURATOR = "JSADialog.configurator";
      private static final String ARGUMENT_DIALOG_ID = "JSADialog.dialogId";
      private static final String ARGUMENT_CALLBACK = "JSADialog.callback";
      private static final String TAG = "JSADialog.DialogFragment";

      // onCreateDialogInternal - Make the dialog this fragment shows...
      public abstract JSADialog onCreateDialogInternal(Bundle savedInstanceState);

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         final Bundle arguments = getArgumentsCreated();
         JSADialog dialog = onCreateDialogInternal(savedInstanceState);

         if(arguments.containsKey(ARGUMENT_TITLE)) {
            dialog.setTitle(arguments.getString(ARGUMENT_TITLE));
         }

         DialogConfigurator configurator = (DialogConfigurator) arguments.getSerializable(ARGUMENT_CONFIGURATOR);
         if(configurator != null) {
            configurator.configure(getActivity(), dialog);
         }

         dialog.registerListener(new JSAOnEventListener<DialogEvent>() {
            @Override
            public void onEvent(DialogEvent event) {
               // The activity is looked up when the event happens, so a recreated activity gets it.
               if(arguments.getBoolean(ARGUMENT_CALLBACK) && getActivity() instanceof DialogFragmentEventListener) {
                  ((DialogFragmentEventListener) getActivity()).onDialogEvent(arguments.getInt(ARGUMENT_DIALOG_ID), null, event);
               }
            }
         });

         return dialog;
      }

      // putArgumentSerializable - Keep a value in the arguments...
      public void putArgumentSerializable(String key, Serializable value) {
         getArgumentsCreated().putSerializable(key, value);
      }

      // putArgumentInt - Keep a value in the arguments...
      public void putArgumentInt(String key, int value) {
         getArgumentsCreated().putInt(key, value);
      }

      // putArgumentTitle - Set the dialog's title...
      public void putArgumentTitle(Context context, int titleResId) {
         putArgumentTitle(context.getString(titleResId));
      }

      // putArgumentTitle - Set the dialog's title...
      protected void putArgumentTitle(String title) {
         getArgumentsCreated().putString(ARGUMENT_TITLE, title);
      }

      // putArgumentConfigurator - Set the configurator of the dialog's buttons...
      protected void putArgumentConfigurator(C configurator) {
         getArgumentsCreated().putSerializable(ARGUMENT_CONFIGURATOR, configurator);
      }

      // setId - Set the id the dialog's events are reported with (Fragment.getId is another id).
      public DialogFragment<C> setId(int dialogId) {
         getArgumentsCreated().putInt(ARGUMENT_DIALOG_ID, dialogId);
         return this;
      }

      // show - Show the dialog, passing its events to the activity...
      public void show(FragmentActivity activity) {
         getArgumentsCreated().putBoolean(ARGUMENT_CALLBACK, true);
         show(activity.getSupportFragmentManager(), TAG);
      }

      // showNoCallback - Show the dialog without passing its events to the activity...
      public void showNoCallback(FragmentActivity activity) {
         getArgumentsCreated().putBoolean(ARGUMENT_CALLBACK, false);
         show(activity.getSupportFragmentManager(), TAG);
      }

      // getArgumentsCreated - The arguments, created when there are none yet...
      private Bundle getArgumentsCreated() {
         Bundle arguments = getArguments();

         if(arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
         }

         return arguments;
      }
   }

   private final List<JSAOnEventListener<DialogEvent>> mListeners = new ArrayList<JSAOnEventListener<DialogEvent>>();
   private final List<JSAOnEventListener<DialogEvent>> mButtonClickHandlers = new ArrayList<JSAOnEventListener<DialogEvent>>();

   // JSADialog - Create a dialog with OK and Cancel buttons...
   public JSADialog(Context context) {
      this(context, new DefaultDialogConfigurator());
   }

   // JSADialog - Create a dialog with the buttons of the given configurator...
   public JSADialog(Context context, DialogConfigurator configurator) {
      super(context);

      configurator.configure(context, this);
   }

   // setButtons - Set the texts of the positive and negative buttons (null for no button).
   public void setButtons(CharSequence positiveText, CharSequence negativeText) {
      DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            onButtonClick(which);
         }
      };

      setButton(BUTTON_POSITIVE, positiveText, onClickListener);
      setButton(BUTTON_NEGATIVE, negativeText, onClickListener);
   }

   // registerListener - Add a listener for the events...
   public void registerListener(JSAOnEventListener<DialogEvent> listener) {
      mListeners.add(listener);
   }

   // addButtonClickHandler - Add a handler for the events; the buttons then leave the dialog open.
   public void addButtonClickHandler(JSAOnEventListener<DialogEvent> handler) {
      mButtonClickHandlers.add(handler);
   }

   @Override
   protected void onStart() {
      super.onStart();

      if(!mButtonClickHandlers.isEmpty()) {
         // The buttons' own click listeners would dismiss the dialog after reporting, so they are
         // replaced with ones that only report.
         for(final int which : new int[] { BUTTON_POSITIVE, BUTTON_NEGATIVE }) {
            Button button = getButton(which);

            if(button != null) {
               button.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     onButtonClick(which);
                  }
               });
            }
         }
      }
   }

   @Override
   public void cancel() {
      // Back, a touch outside and cancel() report "cancel" like the negative button.
      fireEvent(new DialogEvent(EVENT_TYPE_CANCEL, this));
      super.cancel();
   }

   // onButtonClick - Report the button...
   private void onButtonClick(int which) {
      fireEvent(new DialogEvent((which == BUTTON_POSITIVE) ? EVENT_TYPE_OK : EVENT_TYPE_CANCEL, this));
   }

   // fireEvent - Tell the handlers and listeners of the event...
   private void fireEvent(DialogEvent event) {
      for(JSAOnEventListener<DialogEvent> handler : new ArrayList<JSAOnEventListener<DialogEvent>>(mButtonClickHandlers)) {
         handler.onEvent(event);
      }

      for(JSAOnEventListener<DialogEvent> listener : new ArrayList<JSAOnEventListener<DialogEvent>>(mListeners)) {
         listener.onEvent(event);
      }
   }
}

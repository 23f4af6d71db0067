/*
 * Runs the "my property" screen: a tabbed activity with a properties tab, an optional open homes
 * tab and a recent listings tab, whose fragments report selections back here so a property detail
 * activity can be opened by listing id. The options menu shows login, logout and sync according to
 * the application model. The activity registers with the model in onCreate and unregisters in
 * onDestroy, and its "synchronising" and "loggedInUser" property events rebuild the menu and the
 * progress spinner. Login and account creation go through two nested dialog fragments. Each
 * validates input in its positive-button handler, then starts an async task stored on the
 * activity; the task shows a progress dialog, toasts the result and, on success, closes its dialog
 * by fragment-manager tag. Subclasses choose the properties and recent fragment classes and
 * whether the open homes tab is added.
 */
package nz.co.bratebex.android.lib.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Pattern;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.sherlock.app.JSASherlockFragmentActivity;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAEmailUtil;
import nz.co.meldavia.android.util.JSALinkifyUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSARegexUtil;
import nz.co.meldavia.android.widget.dialog.JSADialog;
import nz.co.meldavia.android.widget.dialog.JSAProgressDialogFragment;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.job.user.RESCreateUserAccountJob;
import nz.co.bratebex.android.lib.eo.server.job.user.RESLoginUserJob;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.ui.myproperty.RESMyPropertyListFragmentBase;
import nz.co.bratebex.android.lib.ui.myproperty.RESOpenHomesListFragment;
import nz.co.bratebex.android.lib.ui.myproperty.RESRecentListingsListFragmentBase;
import nz.co.bratebex.android.lib.util.RESSupportTabManager;

public abstract class RESMyPropertyFragmentActivityBase extends JSASherlockFragmentActivity
        implements RESMyPropertyListFragmentBase.FragmentListener, RESOpenHomesListFragment.FragmentListener,
        RESRecentListingsListFragmentBase.FragmentListener,
		JSAOnEventListener<JSAPropertyChangeEvent>, JSADialog.DialogFragmentEventListener {

    /**
     * These tags let the dismiss helpers find each dialog again in the support fragment manager
     * after an async task finishes.
     */
    private static final String PROGRESS_DIALOG_TAG = "progress_dialog";
	private static final String CREATE_ACCOUNT_DIALOG_TAG = "create_account_dialog";
	private static final String LOGIN_DIALOG_TAG = "login_dialog";

	/**
	 * Owns the tab content inside the realtabcontent container; onSaveInstanceState reads its
	 * selected index.
	 */
	private RESSupportTabManager mManager;
    /**
     * Filled from the tab manager by tag in onCreate; the open homes reference stays null when
     * includeOpenHomeTab returns false.
     */
    private RESMyPropertyListFragmentBase mMyPropertyListFragment;
    private RESOpenHomesListFragment mOpenHomesListFragment;
    private RESRecentListingsListFragmentBase mRecentListingsListFragment;

	/**
	 * Kept so onDestroy can cancel whatever request is still running; a new submit from a dialog
	 * replaces the stored task.
	 */
	private LoginUserAsyncTask mLoginUserAsyncTask;
	private CreateUserAccountAsyncTask mCreateUserAccountAsyncTask;

	/**
	 * The class to launch is not fixed here: it comes from the application model's lookup for this
	 * key.
	 */
	public static void startActivity(Activity activity) {
        String code = "my_property_fragment_activity";
        Intent intent = new Intent(activity, RESApplicationBase.getApplicationModelBase().getActivityIntentClass(code));
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.my_property_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The tab-change callback is empty, so switching tabs needs no work from the activity
		// beyond what the manager does.
		mManager = new RESSupportTabManager(this, new RESSupportTabManager.TabListener() {
			@Override
			public void onTabChanged(int previousIndex, int newIndex) {
			}
		}, R.id.realtabcontent);

        // Tab order is properties, then open homes only if the subclass asks for it, then recent.
        // The index restored below refers to this order, so without open homes the recent tab is
        // index 1 rather than 2.
        mManager.addTab("myPropertyList", getString(R.string.properties), getMyPropertyFragmentClass());
        if (includeOpenHomeTab()) {
            mManager.addTab("myPropertyOpenHomes", getString(R.string.open_homes), RESOpenHomesListFragment.class);
        }
        mManager.addTab("myPropertyRecent", getString(R.string.recent), getRecentListingsFragmentClass());

		// Reselects the tab saved under "index" in onSaveInstanceState when the activity is
		// recreated.
		if (savedInstanceState != null) {
			getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("index"));
		}

        // The cast requires getMyPropertyFragmentClass to return a RESMyPropertyListFragmentBase
        // subtype. This tab is always added, so the listener is set without a null check.
        mMyPropertyListFragment = (RESMyPropertyListFragmentBase) mManager.getFragment("myPropertyList");
        mMyPropertyListFragment.setFragmentListener(this);

        mOpenHomesListFragment = (RESOpenHomesListFragment) mManager.getFragment("myPropertyOpenHomes");
        // Guarded because this tab exists only when includeOpenHomeTab returned true.
        if(mOpenHomesListFragment != null) mOpenHomesListFragment.setFragmentListener(this);

        // As above, getRecentListingsFragmentClass must return a RESRecentListingsListFragmentBase
        // subtype or this cast fails.
        mRecentListingsListFragment = (RESRecentListingsListFragmentBase) mManager.getFragment("myPropertyRecent");
        mRecentListingsListFragment.setFragmentListener(this);

		// Paired with the unregister call in onDestroy; model property changes arrive in onEvent
		// for the activity's whole lifetime.
		RESApplicationBase.getApplicationModelBase().registerListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Counted on every onStart, so returning from a property detail screen records another
		// page view.
		RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_MY_PROPERTY);
	}

	@Override
	protected void onResume() {
		super.onResume();
        if (RESApplicationBase.isDebugging()) JSALogUtil.currentMethod();
		// Resyncs the spinner with the model's current sync state whenever the screen comes to the
		// foreground.
		updateView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("index", mManager.getSelectedTabIndex());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregistering keeps model events away from the destroyed activity. Cancelling the tasks
		// makes their onPostExecute skip the toast and dialog dismissal.
		RESApplicationBase.getApplicationModelBase().unregisterListener(this);
		if (mLoginUserAsyncTask != null) mLoginUserAsyncTask.cancel(true);
		if (mCreateUserAccountAsyncTask != null) mCreateUserAccountAsyncTask.cancel(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps the superclass's answer on whether to show the menu, after adding this screen's
		// items to it.
		boolean show = super.onCreateOptionsMenu(menu);

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.my_property_menu, menu);

		return show;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean show = super.onPrepareOptionsMenu(menu);

		RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();
		boolean isUserLoggedIn = applicationModelBase.isUserLoggedIn();
		// The username is read only for a logged-in user; otherwise it stays null.
		String username = isUserLoggedIn ? (String) applicationModelBase.getLoggedInUser().getA() : null;
		String section = "my_property_listings";

		// Each item is null-checked, so a menu resource without one of these items still works.
		MenuItem loginItem = menu.findItem(R.id.login);
		if (loginItem != null) loginItem.setVisible(!isUserLoggedIn);

		// Login and logout are shown in opposite states. The logout title is formatted whenever
		// the item exists, visible or not.
		MenuItem logoutItem = menu.findItem(R.id.logout);
		if (logoutItem != null) logoutItem.setVisible(isUserLoggedIn);
		if (logoutItem != null) logoutItem.setTitle(getString(R.string._logout_username, username));

		// Sync is offered only to a logged-in user, and is hidden while the "my_property_listings"
		// section is already synchronising, so the menu cannot start a second sync during one.
		MenuItem syncItem = menu.findItem(R.id.sync);
		if (syncItem != null)
			syncItem.setVisible(isUserLoggedIn && !applicationModelBase.isSynchronising(section));

		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the items handled here; any other item is passed to the superclass.
		boolean show = true;

		if (item.getItemId() == R.id.login) {
			onPromptLoginUser();
		} else if (item.getItemId() == R.id.logout) {
			onPromptLogoutUser();
		} else if (item.getItemId() == R.id.sync) {
            // One sync tap starts two services, listings and open homes, but the menu and spinner
            // follow only the listings section.
            RESServerRequestUtil.SynchroniseMyPropertyListingsIntentService.startService(getApplicationContext());
            RESServerRequestUtil.SynchroniseMyPropertyOpenHomesIntentService.startService(getApplicationContext());
		} else if(item.getItemId() == android.R.id.home){
            // The home/up button just finishes this activity and returns to whatever screen is
            // underneath.
            finish();
        } else {
			show = super.onOptionsItemSelected(item);
		}

		return show;
	}

	/**
	 * Shows the indeterminate title-bar spinner while the model reports "my_property_listings" as
	 * syncing. It is called from onResume and from onEvent when that section's sync event arrives.
	 */
	private void updateView() {
		String section = "my_property_listings";
		boolean sync = RESApplicationBase.getApplicationModelBase().isSynchronising(section);
		setSupportProgressBarIndeterminateVisibility(sync);
	}

	private void onPromptLoginUser() {
		// The tag lets dismissLoginUserDialogFragment close this dialog after a successful login.
		DialogFragment newFragment = LoginUserDialogFragment.newInstance();
		newFragment.show(getSupportFragmentManager(), LOGIN_DIALOG_TAG);
	}

	private void onPromptLogoutUser() {
        // Logout runs as a service; the menu changes only later, when the model raises a
        // "loggedInUser" event.
        RESServerRequestUtil.LogoutUserIntentService.startService(getApplicationContext());
	}

	/**
	 * Both selection callbacks open the same property detail activity for the given listing id.
	 */
	public void onPropertySelected(int listingId) {
        RESPropertyFragmentActivityBase.startActivity(this, listingId);
    }

    @Override
    public void onOpenHomeSelected(int listingId) {
        RESPropertyFragmentActivityBase.startActivity(this, listingId);
    }

	/**
	 * Any "synchronising" event rebuilds the menu, because sync visibility depends on it. Only one
	 * whose value is the listings section also refreshes the spinner. A "loggedInUser" event
	 * rebuilds the menu so login, logout and sync match the new state.
	 */
	@SuppressWarnings("unchecked")
	public void onEvent(JSAPropertyChangeEvent event) {
		String section = "my_property_listings";

		if (event.equals("synchronising")) {
			supportInvalidateOptionsMenu();
		}

		if (event.equals("synchronising")
				&& JSAObjectUtil.equals(event.getValue(), section)) {
			updateView();
		}

		if (event.equals("loggedInUser")) {
			supportInvalidateOptionsMenu();
		}
	}

    /**
     * Read once in onCreate. The two class hooks must return subtypes of the list-fragment base
     * classes cast there.
     */
    protected abstract Class<? extends Fragment> getMyPropertyFragmentClass();
    protected abstract Class<? extends Fragment> getRecentListingsFragmentClass();
    protected abstract boolean includeOpenHomeTab();

    /**
     * A null result gives the generic retry text. Error code 2 fills the "problem" template with
     * not-registered, and 1 fills it with wrong-password. Code 3 and every other code also give
     * the generic text. For example, mErrorCode 1 yields _error_logging_in_colon_problem formatted
     * with password_incorrect.
     */
    private static String getLoginUserErrorMessage (Context context, RESLoginUserJob.Result aResult){
		String message;

		if (aResult == null){
			message = context.getString(R.string.error_logging_in_please_try_again);
		} else {
			switch (aResult.mErrorCode) {
				case 2:
					message = context.getString(R.string._error_logging_in_colon_problem, context.getString(R.string.email_address_not_registered));
					break;
				case 1:
					message = context.getString(R.string._error_logging_in_colon_problem, context.getString(R.string.password_incorrect));
					break;
                case 3:
                    message = context.getString(R.string.error_logging_in_please_try_again);
                    break;
				default:
					message = context.getString(R.string.error_logging_in_please_try_again);
					break;
			}
		}
	
		return message;
    }

	/**
	 * A null result gives the generic retry text. Code 1 means the email address is already
	 * registered and code 2 means it is invalid; code 3 and any other code fall back to the
	 * generic text.
	 */
	private static String getCreateUserAccountErrorMessage (Context context, RESCreateUserAccountJob.Result aResult){
		String message;
		if (aResult == null){
			message = context.getString(R.string.error_creating_account_please_try_again);
		} else {
			switch (aResult.mErrorCode) {
				case 1:
					message = context.getString(R.string._error_creating_account_colon_problem, context.getString(R.string.email_address_already_registered));
					break;
				case 2:
					message = context.getString(R.string._error_creating_account_colon_problem, context.getString(R.string.email_address_invalid));
					break;
                case 3:
                    message = context.getString(R.string.error_creating_account_please_try_again);
                    break;
				default:
					message = context.getString(R.string.error_creating_account_please_try_again);
					break;
			}
		}
	
		return message;
	}

    /**
     * A static nested class with a public no-argument constructor, so the framework can recreate
     * the dialog after a configuration change.
     */
    @SuppressLint("ValidFragment")
    public static class LoginUserDialogFragment extends DialogFragment {
	
		/**
		 * Arguments are set but empty; the dialog reads nothing from them.
		 */
		public static LoginUserDialogFragment newInstance() {
			LoginUserDialogFragment aDso = new LoginUserDialogFragment();
	
			Bundle args = new Bundle();
			aDso.setArguments(args);
	
			return aDso;
		}
	
		public LoginUserDialogFragment() {
		}

		@Override
		public void onResume(){
			super.onResume();
            // The positive button only exists once the dialog is shown, so its click listener is
            // replaced here. Without this, AlertDialog would close on every press. With it, the
            // dialog stays open after a validation error or a failed login and is closed only by
            // dismissLoginUserDialogFragment on success.
            final Dialog dialog = this.getDialog();
            AlertDialog builder = (AlertDialog) dialog;
            final EditText emailEditText = (EditText) builder.findViewById(R.id.email_edittext);
            final EditText passwordEditText = (EditText) builder.findViewById(R.id.password_edittext);
            Button positiveButton = builder.getButton(DialogInterface.BUTTON_POSITIVE);

            //for debugging
            if (RESApplicationBase.isDebugging()) emailEditText.setText("tester@mail.example");

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
					String email = emailEditText.getText().toString();
					String password = passwordEditText.getText().toString();

					// Checks the email first, then that the password is not blank. The password is
					// trimmed only for the check and is sent untrimmed.
					if (!JSAEmailUtil.isEmailAddressValid(email)) {
						Toast.makeText(LoginUserDialogFragment.this.getActivity(),
								LoginUserDialogFragment.this.getString(R.string.please_enter_a_valid_email_address), Toast.LENGTH_LONG)
								.show();
					} else if (password.trim().length() == 0) {
						Toast.makeText(LoginUserDialogFragment.this.getActivity(),
								LoginUserDialogFragment.this.getString(R.string.please_enter_a_password), Toast.LENGTH_LONG).show();
					} else {
						// The host must be this activity class. The task is stored on it so
						// onDestroy can cancel it.
						RESMyPropertyFragmentActivityBase activity = (RESMyPropertyFragmentActivityBase) LoginUserDialogFragment.this
								.getActivity();
						activity.mLoginUserAsyncTask = activity.new LoginUserAsyncTask(activity, email, password);
						activity.mLoginUserAsyncTask.execute();
                    }
                }
            });
		}
	
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.login);

			LayoutInflater inflater = getActivity().getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.login_dialog, null);
			builder.setView(dialogView);

            final EditText emailEditText = (EditText) dialogView.findViewById(R.id.email_edittext);
            final TextView linkTextView = (TextView) dialogView.findViewById(R.id.label_textview);
            // Gives the create-account label the same text colour as the input fields.
            linkTextView.setTextColor(emailEditText.getCurrentTextColor());
            String labelText = getString(R.string._create_a_something);
            String newAccountText = getString(R.string.new_account);
            // The label template gets the "new account" text inserted, and a word-match pattern is
            // built from that same text. Linkify then marks exactly those words as the link.
            labelText = String.format(labelText, newAccountText);
            Pattern pattern = JSARegexUtil.compileMatchWordsPattern(new String[]{newAccountText});

			// An empty listener still makes the builder create the button; the real handler is
			// attached in onResume.
			builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

            // The dialog is built before the link is wired so the link listener can capture it and
            // dismiss it.
            final AlertDialog dialog = builder.create();
            linkTextView.setText(labelText);
			Linkify.addLinks(linkTextView, pattern, "");
			JSALinkifyUtil.hijackLinks(linkTextView, new JSALinkifyUtil.OnLinkClickListener() {
				@Override
				public void onLinkClick(CharSequence linkText) {
					// Opens the create-account dialog on the activity's fragment manager, then
					// closes this login dialog.
					DialogFragment newFragment = CreateUserAccountDialogFragment.newInstance();
					newFragment.show(LoginUserDialogFragment.this.getActivity().getSupportFragmentManager(), CREATE_ACCOUNT_DIALOG_TAG);
					dialog.dismiss();
				}
			});

			return dialog;
		}
	}

    /**
     * Follows the same pattern as the login dialog: the static class can be recreated, and
     * validation happens in onResume.
     */
    @SuppressLint("ValidFragment")
    public static class CreateUserAccountDialogFragment extends DialogFragment {

		public static CreateUserAccountDialogFragment newInstance() {
			CreateUserAccountDialogFragment aDso = new CreateUserAccountDialogFragment();
	
			Bundle args = new Bundle();
			aDso.setArguments(args);
	
			return aDso;
		}

		public CreateUserAccountDialogFragment() {
		}

		@Override
		public void onResume(){
			super.onResume();

			// The fields are looked up after the dialog is shown, from the create_account_dialog
			// layout inflated in onCreateDialog.
			final Dialog dialog = this.getDialog();
			AlertDialog builder = (AlertDialog) dialog;
			final EditText nameEditText = (EditText) builder.findViewById(R.id.name_edittext);
			final EditText emailEditText = (EditText) builder.findViewById(R.id.email_edittext);
			final EditText passwordEditText = (EditText) builder.findViewById(R.id.password_edittext);
			final EditText confirmPasswordEditText = (EditText) builder.findViewById(R.id.confirm_password_edittext);
			Button positiveButton = builder.getButton(DialogInterface.BUTTON_POSITIVE);

			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The trimmed name is split on runs of whitespace. Empty input becomes [""]
					// with length 1, so it fails the two-word check below.
					String[] names = nameEditText.getText().toString().trim().split("\\s+");
					String email = emailEditText.getText().toString().trim();
					// Unlike login, both passwords are trimmed before they are checked, compared
					// and sent.
					String password = passwordEditText.getText().toString().trim();
					String confirmPassword = confirmPasswordEditText.getText().toString().trim();

					// Checks run in order: name, email, non-empty password, matching confirmation;
					// only the first failure is shown.
					if (names.length < 2) {
						Toast.makeText(CreateUserAccountDialogFragment.this.getActivity(),
								CreateUserAccountDialogFragment.this.getString(R.string.please_enter_both_first_name_and_last_name), Toast.LENGTH_LONG).show();
					} else if (!JSAEmailUtil.isEmailAddressValid(email)) {
						Toast.makeText(CreateUserAccountDialogFragment.this.getActivity(),
								CreateUserAccountDialogFragment.this.getString(R.string.please_enter_a_valid_email_address), Toast.LENGTH_LONG).show();
					} else if (password.length() == 0) {
						Toast.makeText(CreateUserAccountDialogFragment.this.getActivity(),
								CreateUserAccountDialogFragment.this.getString(R.string.please_enter_a_password), Toast.LENGTH_LONG).show();
					} else if (!password.equals(confirmPassword)) {
						Toast.makeText(CreateUserAccountDialogFragment.this.getActivity(),
								CreateUserAccountDialogFragment.this.getString(R.string.passwords_do_not_match), Toast.LENGTH_LONG).show();
					} else {
						// The first word is the first name, and the rest are joined with single
						// spaces. For example, "Mary  Ann Smith" gives "Mary" and "Ann Smith".
						String firstName = names[0];
						String lastName = JSAArrayUtil.join(JSAArrayUtil.subList(names, 1, names.length, String.class), " ");

						RESMyPropertyFragmentActivityBase activity = (RESMyPropertyFragmentActivityBase) CreateUserAccountDialogFragment.this
								.getActivity();
						// Stored on the activity so onDestroy can cancel it.
						activity.mCreateUserAccountAsyncTask = Objects.requireNonNull(activity).new CreateUserAccountAsyncTask(activity,
								email, password, firstName, lastName);
						activity.mCreateUserAccountAsyncTask.execute();
					}
				}
			});

		}

		@NonNull
        @Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.new_account);

			LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater.inflate(R.layout.create_account_dialog, null);
			builder.setView(view);

			// As in the login dialog, an empty listener creates the button and the onResume
			// handler replaces it.
			builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog dialog = builder.create();
			return dialog;
		}
	}

	/**
	 * Shown under PROGRESS_DIALOG_TAG so dismissProgressDialogFragment can find it from
	 * onPostExecute.
	 */
	private void displayProgressDialogFragment(int title, int message) {
		JSAProgressDialogFragment progressDialogFragment = JSAProgressDialogFragment.create(this, title, message, false);
		progressDialogFragment.show(this, PROGRESS_DIALOG_TAG);
	}

	/**
	 * Each dismiss helper looks up its tag and dismisses only a DialogFragment it finds. If the
	 * dialog is already gone, nothing happens.
	 */
	private void dismissProgressDialogFragment() {
		DialogFragment df = null;
		Fragment frag = getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        if(frag instanceof DialogFragment) df = (DialogFragment) frag;
		if (df != null) df.dismiss();
	}

	private void dismissLoginUserDialogFragment() {
		DialogFragment df = null;
		Fragment frag = getSupportFragmentManager().findFragmentByTag(LOGIN_DIALOG_TAG);
        if(frag instanceof DialogFragment) df = (DialogFragment) frag;
        if (df != null) df.dismiss();
	}

	private void dismissCreateUserAccountDialogFragment() {
		DialogFragment df = null;
		Fragment frag = getSupportFragmentManager().findFragmentByTag(CREATE_ACCOUNT_DIALOG_TAG);
        if(frag instanceof DialogFragment) df = (DialogFragment) frag;
		if (df != null) df.dismiss();
	}

	/**
	 * Dialog events from JSADialog are accepted but ignored.
	 */
	@Override
	public void onDialogEvent(int dialogId, Serializable dialogData, JSADialog.DialogEvent dialogEvent) {}



	/**
	 * An inner class, so its callbacks can reach the activity's progress and dismiss helpers and
	 * its resources.
	 */
	private class LoginUserAsyncTask extends RESServerRequestUtil.LoginUserAsyncTask {

		public LoginUserAsyncTask(Context context, String email, String password) {
			super(context, email, password);
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is shown before the superclass's own pre-execute work.
			displayProgressDialogFragment(R.string.logging_in, R.string.please_wait_elipsis);
			super.onPreExecute();
		}
	
		@Override
		protected void onPostExecute(RESLoginUserJob.Result result) {
			super.onPostExecute(result);
	
			// The progress dialog is dismissed first, so it closes even for a cancelled task; the
			// outcome handling below is skipped when cancelled.
			dismissProgressDialogFragment();
	
			if (isCancelled()) return;
	
			// On success a welcome toast is shown and the login dialog is closed. On a null or
			// unsuccessful result the dialog stays open so the user can correct the input.
			if (result != null && result.mSuccess) {
				String message = String.format(getString(R.string._welcome_back_smiley), result);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				dismissLoginUserDialogFragment();
			} else {
				String message = getLoginUserErrorMessage(getApplicationContext(), result);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		}
	
	}

	private class CreateUserAccountAsyncTask extends RESServerRequestUtil.CreateUserAccountAsyncTask {

		/**
		 * Names are kept here because onPostExecute receives only the result, and the welcome
		 * message needs them.
		 */
		private String mFirstName;
		private String mLastName;

		public CreateUserAccountAsyncTask(Context context, String email, String password, String firstName, String lastName) {
			super(context, email, password, firstName, lastName);
			mFirstName = firstName;
			mLastName = lastName;
		}

		@Override
		protected void onPreExecute() {
			displayProgressDialogFragment(R.string.creating_account, R.string.please_wait_elipsis);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(RESCreateUserAccountJob.Result result) {
			super.onPostExecute(result);

			dismissProgressDialogFragment();

			if (isCancelled()) return;

			// On failure the create-account dialog stays open with its fields, and the mapped
			// error message is toasted.
			if (result != null && result.mSuccess) {
				// The message uses the saved names; first "Mary" and last "Ann Smith" put "Mary
				// Ann Smith" into the welcome text.
				String message = String.format(getString(R.string._welcome_to_realestate_person_smiley), mFirstName + " " + mLastName);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				dismissCreateUserAccountDialogFragment();
			} else {
				String message = getCreateUserAccountErrorMessage(getApplicationContext(), result);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		}
	}
}

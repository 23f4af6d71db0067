/*
 * Collects a name, phone, email and message for an enquiry about one listing and sends it through
 * a request intent service. The host supplies the listing with setListing, which may arrive before
 * or after the views exist. updateView acts only once both are ready, then shows the promotional
 * banner or the first agent's details. Every text change re-evaluates whether sending is allowed,
 * and pressing Send notifies the optional listener before the request is built. For listings on
 * promotion the message becomes optional and an options menu with a competition rules item
 * appears.
 */
package nz.co.bratebex.android.lib.ui.enquiry;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import nz.co.meldavia.android.util.JSAEmailUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESAgentEnquiryResource;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.lib.ui.shared.RESAgentDetails;
import nz.co.bratebex.android.lib.util.RESListingUtil;

public final class RESEnquiryFragment extends Fragment {
  private FragmentListener mFragmentListener;
  /**
   * Set at the end of onActivityCreated; lets updateView and onSend ignore a listing that arrives
   * before the views are looked up.
   */
  private boolean mViewsInitialised;
  private RESListing.FullListing mListing;
  private RESAgentDetails mAgentDetails;
  private View mPromotionalBanner;
  private EditText mNameEditText;
  private EditText mPhoneEditText;
  private EditText mEmailEditText;
  private EditText mMessageEditText;
  private View mSendButton;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.enquiry_fragment, container, false);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Keeps this instance, with its listing and listener, across configuration changes.
    setRetainInstance(true);
    setHasOptionsMenu(true);

    mSendButton = getView().findViewById(R.id.send_button);
    mAgentDetails = (RESAgentDetails) getView().findViewById(R.id.agentdetails);
    mPromotionalBanner = getView().findViewById(R.id.promotional_banner);
    mNameEditText = (EditText) getView().findViewById(R.id.name_edittext);
    mPhoneEditText = (EditText) getView().findViewById(R.id.phone_edittext);
    mEmailEditText = (EditText) getView().findViewById(R.id.email_edittext);
    mMessageEditText = (EditText) getView().findViewById(R.id.message_edittext);

    mSendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSend();
      }
    });

    // Each field feeds the send button's enabled state, so all four get the same watcher.
    addTextChangedListener(mNameEditText);
    addTextChangedListener(mPhoneEditText);
    addTextChangedListener(mEmailEditText);
    addTextChangedListener(mMessageEditText);

    mViewsInitialised = true;
    // Applies a listing that was set before the views existed.
    updateView();
  }

  private void addTextChangedListener(EditText editText) {
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSendButton();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_LISTING_DETAILS_ENQUIRE);
  }

  private void updateView() {
    if (mViewsInitialised && mListing != null) {

      boolean isListingOnPromotion = RESListingUtil.isListingOnPromotion(mListing);
      mPromotionalBanner.setVisibility(isListingOnPromotion ? View.VISIBLE : View.GONE);

      // A null agent list and an empty one both count as having no agents.
      boolean hasAgents = mListing.agents != null && mListing.agents.size() != 0;
      // On promotion the banner replaces the agent details even when agents exist; the first agent
      // is still bound to the hidden view.
      mAgentDetails.setVisibility((hasAgents && !isListingOnPromotion) ? View.VISIBLE : View.GONE);
      if (hasAgents) {
        mAgentDetails.setAgent(mListing.agents.get(0));
      }

      updateSendButton();
    }
  }

  public interface FragmentListener {
    void onSendPressed();
  }

  /**
   * Example: with name and phone filled, a valid email and an empty message, the button is enabled
   * only when the listing is on promotion.
   */
  private void updateSendButton() {
    boolean isListingOnPromotion = RESListingUtil.isListingOnPromotion(mListing);
    boolean hasNameAndPhone = mNameEditText.getText().toString().length() != 0
                               && mPhoneEditText.getText().toString().length() != 0;
    boolean hasValidEmail = JSAEmailUtil.isEmailAddressValid(mEmailEditText.getText().toString());
    // A message is only required when the listing is not on promotion
    boolean canSend = isListingOnPromotion || mMessageEditText.getText().toString().length() != 0;

    mSendButton.setEnabled(hasNameAndPhone && hasValidEmail && canSend);
  }

  public void setListing(RESListing.FullListing listing) {
    // Compares by identity: passing the same object again does nothing, while an equal but
    // distinct object refreshes the view.
    if (listing != mListing) {
      mListing = listing;
      updateView();
    }
  }

  private void onSend() {
    if (mViewsInitialised && mListing != null) {
      if (mFragmentListener != null) {
        // The listener is told before the request is built, so it fires even though sending
        // happens later in the service.
        mFragmentListener.onSendPressed();
      }

      // The request has no name field, so the name is put on its own line ahead of the message;
      // name N and message M send N, a newline, then M.
      String message = mNameEditText.getText().toString() + "\n" + mMessageEditText.getText().toString();
      RESAgentEnquiryResource.AgentEnquiryRequest request = new RESAgentEnquiryResource.AgentEnquiryRequest(mListing.id,
        mEmailEditText.getText().toString(), mPhoneEditText.getText().toString(), message);

      // Sending is handed to the intent service started with the application context; this method
      // neither waits for nor reports the outcome.
      RESServerRequestUtil.SendAgentEnquiryRequestIntentService.startService(getActivity().getApplicationContext(),
        request);
    }
  }

  private void onCompetitionRulesButtonClick() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://competition.example/"));
    // The chooser lets the user pick which app opens the rules page.
    startActivity(Intent.createChooser(intent, getString(R.string.competition_rules)));
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Only promotional listings get the rules item that onOptionsItemSelected handles.
    boolean isListingOnPromotion = RESListingUtil.isListingOnPromotion(mListing);
    if (isListingOnPromotion) {
      inflater.inflate(R.menu.enquiry_menu, menu);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    if (item.getItemId() == R.id.rules) {
      onCompetitionRulesButtonClick();
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  /**
   * May stay null; onSend checks for that before calling it.
   */
  public void setFragmentListener(FragmentListener listener) {
    mFragmentListener = listener;
  }
}

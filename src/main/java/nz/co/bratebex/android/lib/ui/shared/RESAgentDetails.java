/*
 * Shows one agent's photo, office logo, name and contact details in a horizontal layout, inflated
 * into itself on first use. setAgent stores the agent and redraws only when it differs from the
 * current one. updateView rewrites the agent's photo and logo URLs in place, starts loading them
 * and hides each image until this view, acting as the load listener, receives onBitmapSet. The
 * phone, office and office phone fill a linkified details text. A contact text opens a dialog
 * listing the agent and office numbers and dials the one picked.
 */
package nz.co.bratebex.android.lib.ui.shared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import nz.co.meldavia.android.app.JSAImageLoader;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESImageLoader;
import nz.co.bratebex.android.lib.eo.server.job.image.RESDownloadImageJob;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;

public final class RESAgentDetails extends LinearLayout implements JSAImageLoader.ImageLoadListener<RESDownloadImageJob.DownloadConfig>
{
    private boolean mInflated;
    /**
     * Also changed by updateView: the photo and logo fields are overwritten with rewritten URLs,
     * so the caller's agent object is modified.
     */
    private RESListing.Agent mAgent;

    public RESAgentDetails(Context context)
    {
        super(context);
    }

    public RESAgentDetails(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setAgent(RESListing.Agent agent)
    {
        // Equality, not identity, decides here, so setting an equal agent again neither redraws
        // nor reloads the images.
        if(!JSAObjectUtil.equals(agent, mAgent))
        {
            mAgent = agent;
            updateView();
        }
    }

    private void updateView()
    {
        // Inflation happens even for a null agent, but a null agent then leaves any previous
        // content on screen.
        if(!mInflated) inflate();
        if(mAgent == null) return;

        // Writes into the existing layout params, so the view must already have them from its
        // parent or XML layout; otherwise this throws NullPointerException.
        getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundResource(android.R.color.white);
        setPadding(0, 0, 0, 10);

        ImageView imageView = (ImageView) findViewById(R.id.imageview);
        // Example: a photo of "a/pid/b" is cut to "a" and becomes "a/per_orgs/<id>/<photo_md5>".
        if (!TextUtils.isEmpty(mAgent.photo) && mAgent.photo.contains("/pid/"))
        {
            mAgent.photo = mAgent.photo.substring(0, mAgent.photo.indexOf("/pid/")); /* switch to old agent photos */
            mAgent.photo += "/per_orgs/" + mAgent.id + "/" + mAgent.photo_md5; /* switch to per_orgs */
            RESApplicationBase.getImageLoader().loadAgentImage(imageView, mAgent.photo, this);
            imageView.setVisibility(!RESImageLoader.isImageLoading(imageView) ? VISIBLE : GONE); /* hidden while still loading */
        }
        // This block also runs right after the one above, because that block leaves a "/per_orgs/"
        // path. The whole path is then replaced by a fixed host plus id and md5, and the image is
        // requested again.
        if (!TextUtils.isEmpty(mAgent.photo) && mAgent.photo.contains("/per_orgs/"))
        {
            mAgent.photo = "http://images.listings.example/per_orgs/" + mAgent.id + "/" + mAgent.photo_md5; /* switch to a standard size */
            RESApplicationBase.getImageLoader().loadAgentImage(imageView, mAgent.photo, this);
            imageView.setVisibility(!RESImageLoader.isImageLoading(imageView) ? VISIBLE : GONE); /* hidden while still loading */
        }

        ImageView logoImageView = (ImageView) findViewById(R.id.logo_imageview);
        // The same rewrite for the logo, keyed by office id and logo md5 instead of agent id and
        // photo md5.
        if (!TextUtils.isEmpty(mAgent.logo) && mAgent.logo.contains("/pid/"))
        {
            mAgent.logo = mAgent.logo.substring(0, mAgent.logo.indexOf("/pid/")); /* switch to old agent logos */
            mAgent.logo += "/per_orgs/" + mAgent.office_id + "/" + mAgent.logo_md5; /* switch to per_orgs */
            RESApplicationBase.getImageLoader().loadAgentLogo(logoImageView, mAgent.logo, this);
            logoImageView.setVisibility(!RESImageLoader.isImageLoading(logoImageView) ? VISIBLE : GONE); /* hidden while still loading */
        }
        // As with the photo, a logo rewritten by the block above also passes this test.
        if (!TextUtils.isEmpty(mAgent.logo) && mAgent.logo.contains("/per_orgs/"))
        {
            mAgent.logo = "http://images.listings.example/per_orgs/" + mAgent.office_id + "/" + mAgent.logo_md5; /* switch to a standard size */
            RESApplicationBase.getImageLoader().loadAgentImage(logoImageView, mAgent.logo, this);
            logoImageView.setVisibility(!RESImageLoader.isImageLoading(logoImageView) ? VISIBLE : GONE); /* hidden while still loading */
        }

        TextView nameTextView = (TextView) findViewById(R.id.name_textview);
        nameTextView.setVisibility(mAgent.name != null ? VISIBLE : GONE);
        if (mAgent.name != null) nameTextView.setText(mAgent.name);

        TextView detailsTextView = (TextView) findViewById(R.id.details_textview);
        // Only non-null entries are kept, in the order phone, office, office phone, so an empty
        // string still produces its own line.
        List<String> detailsList = JSAArrayUtil.filter(new String[]{mAgent.phone, mAgent.office, mAgent.office_phone}, new JSAFilterUtil.NonNullFilterFunction());
        detailsTextView.setVisibility(detailsList.size() == 0 ? GONE : VISIBLE);
        if (detailsList.size() != 0) detailsTextView.setText(JSAArrayUtil.join(detailsList, "\n"));
        // Applied even when the text is hidden; numbers in the joined text become tappable links.
        Linkify.addLinks(detailsTextView, Linkify.PHONE_NUMBERS);

        TextView contactTextView = (TextView) findViewById(R.id.contact_textview);
        // Always hidden by updateView, although its text is still set here.
        contactTextView.setVisibility(GONE);
        contactTextView.setText(Html.fromHtml(this.getContext().getString(R.string.call_agent_underlined)));
    }

    private void inflate()
    {
        LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.agent_details, this);
        mInflated = true;

        // The listener is attached once, at inflation, so the click handler reads whichever agent
        // is in mAgent at click time.
        TextView brandshipTextview = (TextView) findViewById(R.id.contact_textview);
        brandshipTextview.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                RESAgentDetails.this.onContactClick();
            }
        });
    }

    private void onContactClick()
    {
        final String phoneFormat = this.getContext().getString(R.string.phone_digits);

        // Phone first, then office phone, with nulls dropped. The mapped display list keeps the
        // same order and size, so a dialog position indexes both lists.
        final List<String> phoneNumberList = JSAArrayUtil.filter(new String[]{mAgent.phone, mAgent.office_phone}, new JSAFilterUtil.NonNullFilterFunction());
        final List<String> phoneDigitsList = JSAArrayUtil.map(phoneNumberList, new JSAArrayUtil.MapFunction<String, String>()
        {
            @Override
            public String map(String from)
            {
                // Each raw number is formatted through the phone_digits string resource, for
                // display only.
                return String.format(phoneFormat, from);
            }
        });

        final String callAgentString = this.getContext().getString(R.string.call_agent);
        new AlertDialog.Builder(this.getContext())
                .setTitle(callAgentString)
                .setSingleChoiceItems(JSAArrayUtil.toArray(phoneDigitsList, String.class), -1, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int position)
                    {
                        // Dials the raw number at the same position, not the formatted text.
                        dialPhoneNumber(phoneNumberList.get(position));
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(this.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void dialPhoneNumber(String phoneNumber)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A tel: URI with ACTION_VIEW lets the system choose an app for the number. startActivity
        // throws ActivityNotFoundException if no app can handle it.
        intent.setData(Uri.parse("tel:" + phoneNumber));
        this.getContext().startActivity(intent);
    }

    /**
     * Casts the target to View, so this relies on the loader passing back the image view it was
     * given.
     */
    @Override
    public void onBitmapSet(RESDownloadImageJob.DownloadConfig jobItem, Object desiredTarget, Bitmap bitmap)
    {
        ((View) desiredTarget).setVisibility(VISIBLE); /* shown once loaded: updateView hides it while loading */
    }

    @Override
    public void onDesiredJobItemSet(RESDownloadImageJob.DownloadConfig item, Object target)
    {
        /* no-op, needed for interface */
    }

    @Override
    public void onAppliedJobItemSet(RESDownloadImageJob.DownloadConfig item, Object target)
    {
        /* no-op, needed for interface */
    }

    @Override
    public void onFailure(RESDownloadImageJob.DownloadConfig jobItem, Object target)
    {
        /* no-op, needed for interface */
    }
}

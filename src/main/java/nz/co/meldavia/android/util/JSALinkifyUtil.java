package nz.co.meldavia.android.util;

import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Support for links added with {@link android.text.util.Linkify}.
 */
public class JSALinkifyUtil {

	/**
	 * Listener for clicks on hijacked links.
	 */
	public interface OnLinkClickListener {

		/**
		 * Called when a hijacked link is clicked.
		 * 
		 * @param linkText The text of the link that was clicked.
		 */
		void onLinkClick(CharSequence linkText);
	}

	/**
	 * Replaces every URL link of the text view's text with a link that calls the listener
	 * instead of opening the URL. Call it after the links have been added.
	 * 
	 * @param textView The text view holding the links.
	 * @param listener The listener called with the link's text when a link is clicked.
	 */
	public static void hijackLinks(TextView textView, final OnLinkClickListener listener) {
		SpannableString text = new SpannableString(textView.getText());

		for(URLSpan urlSpan : text.getSpans(0, text.length(), URLSpan.class)) {
			int start = text.getSpanStart(urlSpan);
			int end = text.getSpanEnd(urlSpan);
			int flags = text.getSpanFlags(urlSpan);
			final CharSequence linkText = text.subSequence(start, end).toString();

			text.removeSpan(urlSpan);
			text.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					listener.onLinkClick(linkText);
				}
			}, start, end, flags);
		}

		textView.setText(text);
		// Without a link movement method the text view does not pass clicks to the links
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}

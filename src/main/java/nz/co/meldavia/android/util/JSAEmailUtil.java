package nz.co.meldavia.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;

import java.util.ArrayList;

/**
 * E-mail support: address validation, and the e-mails sent by the debug menu.
 */
public class JSAEmailUtil {

	// Title of the chooser listing the e-mail applications
	private static final String CHOOSER_TITLE = "Send e-mail";

	/**
	 * Returns whether the e-mail address has a valid form, checked against the platform's
	 * {@link Patterns#EMAIL_ADDRESS} pattern. The whole string must match, so surrounding
	 * spaces make it invalid.
	 * 
	 * @param emailAddress The e-mail address to check.
	 * @return <code>true</code> if the address is valid, otherwise <code>false</code>.
	 */
	public static boolean isEmailAddressValid(String emailAddress) {
		return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
	}

	/**
	 * Lets the user send an e-mail through the e-mail application of their choice.
	 * 
	 * @param activity The activity starting the e-mail application.
	 * @param subject The subject.
	 * @param text The body text.
	 * @param attachments Content URIs of the files to attach, readable by the e-mail
	 *        application; empty for none.
	 */
	static void sendEmail(Activity activity, String subject, String text, ArrayList<Uri> attachments) {
		Intent intent;

		if(attachments.isEmpty()) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
		}
		else {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("application/octet-stream");
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);

		activity.startActivity(Intent.createChooser(intent, CHOOSER_TITLE));
	}
}

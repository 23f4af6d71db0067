package nz.co.meldavia.android.util;

import java.util.regex.Pattern;

/**
 * Regular expression support.
 */
public class JSARegexUtil {

	/**
	 * Compiles a pattern that matches any of the words or phrases, taken literally and only as
	 * whole words. For example <code>{"new account"}</code> matches in "create a new account"
	 * but not in "renew accounts".
	 * 
	 * @param words The words or phrases to match.
	 * @return The compiled pattern.
	 */
	public static Pattern compileMatchWordsPattern(String[] words) {
		StringBuilder regex = new StringBuilder();
		for (String word : words) {
			if (regex.length() != 0) {
				regex.append('|');
			}
			regex.append(Pattern.quote(word));
		}
		return Pattern.compile("\\b(?:" + regex + ")\\b");
	}
}

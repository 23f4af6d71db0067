package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Resource support: theme attributes, raw resources and arrays of strings kept in XML
 * resources.
 * <p>
 * An XML resource holds any number of named arrays, each a list of items whose attributes are
 * strings (a literal or a <code>@string</code> reference):
 * 
 * <pre>
 * &lt;arrays&gt;
 *     &lt;array name="listed_after"&gt;
 *         &lt;item label="@string/any" value="0" /&gt;
 *         &lt;item label="7 days" value="7" /&gt;
 *     &lt;/array&gt;
 *     &lt;array name="listing_sort_options"&gt;
 *         &lt;item title="Newest" value="date_desc" analytics="newest" description="Newest first" /&gt;
 *     &lt;/array&gt;
 * &lt;/arrays&gt;
 * </pre>
 * 
 * {@link #parseStringTupleArray(Resources, int, String)} reads each item's <code>label</code>
 * and <code>value</code>; {@link #parseStringMapArray(Resources, int, String)} reads all the
 * attributes of each item.
 */
public class JSAResourceUtil {

	// Element and attribute names of the XML arrays
	private static final String ARRAY_TAG = "array";
	private static final String ITEM_TAG = "item";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String LABEL_ATTRIBUTE = "label";
	private static final String VALUE_ATTRIBUTE = "value";

	/**
	 * Resolves an attribute of the context's theme.
	 * 
	 * @param context The context whose theme is read.
	 * @param attrId The attribute, for example <code>android.R.attr.actionBarSize</code>.
	 * @return The resolved value, never null. Its <code>resourceId</code> is 0 when the theme
	 *         does not define the attribute as a resource.
	 */
	public static TypedValue resolveThemeAttribute(Context context, int attrId) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attrId, value, true);
		return value;
	}

	/**
	 * Reads a whole raw resource.
	 * 
	 * @param context The context whose resources are read.
	 * @param rawResId The raw resource, for example <code>R.raw.terms</code>.
	 * @return The bytes of the resource, or null when it cannot be read (an id of 0 included).
	 */
	public static ByteArrayOutputStream getRawResource(Context context, int rawResId) {
		try {
			return JSAFileUtil.readFileStream(context.getResources().openRawResource(rawResId));
		}
		catch(Resources.NotFoundException e) {
			return null;
		}
		catch(IOException e) {
			return null;
		}
	}

	/**
	 * Reads the named array of an XML resource as (label, value) pairs, in document order.
	 * 
	 * @param resources The resources holding the XML resource.
	 * @param xmlResId The XML resource, for example <code>R.xml.arrays</code>.
	 * @param arrayName The name of the array.
	 * @return The label (A) and value (B) of each item; empty when the array is not found.
	 */
	public static List<JSATuple<String, String>> parseStringTupleArray(Resources resources, int xmlResId, String arrayName) {
		List<JSATuple<String, String>> result = new ArrayList<JSATuple<String, String>>();

		for(Map<String, String> item : parseStringMapArray(resources, xmlResId, arrayName)) {
			result.add(new JSATuple<String, String>(item.get(LABEL_ATTRIBUTE), item.get(VALUE_ATTRIBUTE)));
		}

		return result;
	}

	/**
	 * Reads the named array of an XML resource as maps from attribute name to value, in
	 * document order.
	 * 
	 * @param resources The resources holding the XML resource.
	 * @param xmlResId The XML resource, for example <code>R.xml.arrays</code>.
	 * @param arrayName The name of the array.
	 * @return The attributes of each item; empty when the array is not found.
	 */
	public static List<Map<String, String>> parseStringMapArray(Resources resources, int xmlResId, String arrayName) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		XmlResourceParser parser = resources.getXml(xmlResId);

		try {
			boolean inArray = false;
			int eventType = parser.getEventType();

			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					if(ARRAY_TAG.equals(parser.getName())) {
						inArray = arrayName.equals(parser.getAttributeValue(null, NAME_ATTRIBUTE));
					}
					else if(inArray && ITEM_TAG.equals(parser.getName())) {
						result.add(readAttributes(resources, parser));
					}
				}
				else if(eventType == XmlPullParser.END_TAG && ARRAY_TAG.equals(parser.getName())) {
					inArray = false;
				}

				eventType = parser.next();
			}
		}
		catch(XmlPullParserException e) {
			throw new Resources.NotFoundException("XML resource " + xmlResId + " cannot be parsed: " + e.getMessage());
		}
		catch(IOException e) {
			throw new Resources.NotFoundException("XML resource " + xmlResId + " cannot be read: " + e.getMessage());
		}
		finally {
			parser.close();
		}

		return result;
	}

	// Reads the attributes of the current element, resolving string references
	private static Map<String, String> readAttributes(Resources resources, XmlResourceParser parser) {
		Map<String, String> attributes = new LinkedHashMap<String, String>();

		for(int i = 0; i < parser.getAttributeCount(); i++) {
			int stringResId = parser.getAttributeResourceValue(i, 0);
			String value = (stringResId != 0) ? resources.getString(stringResId) : parser.getAttributeValue(i);
			attributes.put(parser.getAttributeName(i), value);
		}

		return attributes;
	}
}

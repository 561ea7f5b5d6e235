package belnonix.com.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {

	// null when the text does not parse with the pattern
	public static Date getDateFromString(String text, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Out-of-range fields are refused rather than rolled over, so 2001-02-30 gives null
		// instead of March 2.
		format.setLenient(false);
		try {
			return format.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String getStringDateFromDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	// the text with & < > " ' written as XML entities, so that it can stand in an element or attribute
	public static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// & must be replaced first, or the entities written afterwards would be escaped again: "<"
		// would end as "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}

/*
 * Fetches one category's XML over HTTP and builds a WallpaperItem from every wallpaper start tag,
 * wherever it sits in the document, ignoring all other elements. The connection is closed in
 * finally, whether parsing succeeds or throws.
 */
package parser;

import android.content.Context;
import android.util.Xml;

import com.symelin.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import models.WallpaperItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a category's feed from the wallpaper server: R.string.wallpaper_server_url + category + ".xml",
 * a list of {@code <wallpaper id="…" media="…" thumb="…" display="…"/>}. Relative URLs are resolved
 * against the feed's own URL.
 */
public class WallpapersParser {

	/**
	 * Throws when the feed can't be fetched or read; an empty feed gives an empty list.
	 */
	public ArrayList<WallpaperItem> parseXML(Context context, String category) throws IOException, XmlPullParserException {
		// For the category nature the feed is the configured server base followed by nature.xml,
		// so the base must end where the category name belongs.
		URL feedURL = new URL(context.getString(R.string.wallpaper_server_url) + category + ".xml");
		HttpURLConnection connection = (HttpURLConnection) feedURL.openConnection();
		ArrayList<WallpaperItem> items = new ArrayList<WallpaperItem>();
		try {
			InputStream in = connection.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the pull parser take the encoding from the XML declaration.
			parser.setInput(in, null);
			// Walks every event up to END_DOCUMENT; events that aren't start tags, and tags with
			// other names, are skipped.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("wallpaper")) {
					// A missing or non-numeric id throws NumberFormatException and the whole feed
					// is lost. Relative attribute values resolve against feedURL, so images/4.jpg
					// becomes a path beside the feed file.
					items.add(new WallpaperItem(Integer.parseInt(parser.getAttributeValue(null, "id")),
							new URL(feedURL, parser.getAttributeValue(null, "media")).toString(),
							new URL(feedURL, parser.getAttributeValue(null, "thumb")).toString(),
							new URL(feedURL, parser.getAttributeValue(null, "display")).toString()));
				}
			}
		} finally {
			// Runs on success and on every exception, after the items have been read.
			connection.disconnect();
		}
		return items;
	}
}

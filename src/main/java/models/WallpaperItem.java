/*
 * Plain value holder; WallpapersParser fills it with the feed's id and with URLs already resolved
 * to absolute form.
 */
package models;

/**
 * One wallpaper of the feed: its full image, its thumbnail and the page it comes from.
 */
public class WallpaperItem {
	public int id;
	public String mediaURL;
	public String thumbNailURL;
	public String displayURL;

	public WallpaperItem(int id, String mediaURL, String thumbNailURL, String displayURL) {
		this.id = id;
		this.mediaURL = mediaURL;
		this.thumbNailURL = thumbNailURL;
		this.displayURL = displayURL;
	}
}

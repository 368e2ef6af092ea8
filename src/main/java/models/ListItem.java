/*
 * type tells which fields apply: the wallpaper index list for REGULAR rows, or the two maps for
 * NATIVE_AD rows. The constructor sets only type and leaves every collection empty for the caller
 * to fill.
 */
package models;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row of the wallpaper grid: two wallpaper indexes, or one native ad whose maps are keyed by
 * the row's position in the list.
 */
public class ListItem {
	public enum Type { REGULAR, NATIVE_AD }

	public Type type;
	public ArrayList<Integer> arrayOfWallpaperIndexes = new ArrayList<Integer>();
	public HashMap<Integer, Integer> mapOfNativeAdIndexInOriginList = new HashMap<Integer, Integer>();
	public HashMap<Integer, Integer> mapOfNativeAdLayoutAlign = new HashMap<Integer, Integer>();

	public ListItem(Type type) {
		this.type = type;
	}
}

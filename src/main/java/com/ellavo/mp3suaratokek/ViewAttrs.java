package com.ellavo.mp3suaratokek;

/** Attribute arrays of the app's own views, as aapt makes them from res/values/attrs.xml. */
public final class ViewAttrs {
	
	public static final class Styleable {
		
		/** aspectAdjust, aspectAncestor, aspectWidthRatio, aspectHeightRatio: indices 0 to 3. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}

package com.peldatec.eve.modules;

/**
 * ImageModuleConst contains the constants used for image. <p>
 *
 */
public interface ImageModuleConst {
	/** The expand size key for generating image thumbnail files. */
	String KEY_THUMBNAIL = "thumbnail";
	/**
	 * Use this as key for checking if cached data is up to date.
	 */
	String KEY_UP_TO_DATE = "imageUpToDate";
	
	/**
	 * Use this as key for imageFlag (key) for when cached data is up to date.
	 */
	String KEY_IMAGE_FLAG = "imageFlag";

	/** The default size to limit the expanded thumbnails to. */
	int MAX_WIDTH = 1024;
	/** The default size to limit the expanded thumbnails to. */
	int MAX_HEIGHT = 768;

}

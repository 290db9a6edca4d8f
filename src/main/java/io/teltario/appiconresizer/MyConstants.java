package io.teltario.appiconresizer;

/**
 * Icon edge lengths in pixels; every output is square. IMAGE_FOLDER_NAME is created directly under
 * the external storage root.
 */
public class MyConstants {

    public static final int SIZE_LDPI = 36;      // low dpi android devices
    public static final int SIZE_MDPI = 48;      // medium dpi android devices
    public static final int SIZE_HDPI = 72;      // high dpi android devices
    public static final int SIZE_XHDPI = 96;     // extra high dpi android devices
    public static final int SIZE_XXHDPI = 144;   // extra extra high dpi android devices
    public static final int SIZE_XXXHDPI = 192;  // extra extra extra high dpi android devices
    public static final int SIZE_GP_STORE = 512; // google play store icon

    public static final String IMAGE_FOLDER_NAME = "IconReSizer";

}

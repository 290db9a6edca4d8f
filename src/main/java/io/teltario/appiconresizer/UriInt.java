/*
 * Pairs an image URI with one target icon size, so a single AsyncTask argument carries both.
 */
package io.teltario.appiconresizer;

import android.net.Uri;

public class UriInt {

    private Uri uri;
    private int size;


    public UriInt(Uri uri, int size) {
        this.uri = uri;
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public Uri getUri() {
        return uri;
    }



}

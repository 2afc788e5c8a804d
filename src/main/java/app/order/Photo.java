/*
 * Holds one image as a bitmap plus two URL strings; each getter and setter reads or replaces one
 * field directly, with no checks and no link between the fields.
 */
package app.order;

import android.graphics.Bitmap;

/**
 * bitmap and linkUrl are set separately and start null. Nothing keeps them consistent.
 */
public class Photo {
    private Bitmap bitmap;
    /**
     * imageUrl also starts null, and setting it never touches bitmap or linkUrl.
     */
    private String imageUrl;
    private String linkUrl;

    public Photo() {
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getLinkUrl() {
        return this.linkUrl;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
}

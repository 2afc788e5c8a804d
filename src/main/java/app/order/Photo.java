package app.order;

import android.graphics.Bitmap;

/**
 * bitmap and url are set separately and start null. Nothing keeps them consistent.
 */
public class Photo {
    private Bitmap bitmap;
    private String caption;
    private String url;

    public Photo() {
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public String getCaption() {
        return this.caption;
    }

    public String getUrl() {
        return this.url;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setCaption(String str) {
        this.caption = str;
    }

    public void setUrl(String str) {
        this.url = str;
    }
}

/*
 * A data set value whose items are photos. Each photo is a URL plus a thumbnail URL, and Gson maps
 * them to the JSON keys "url" and "thumbnail". PhotoItem defines equality and hash over both
 * strings, so two items with the same strings compare equal. clone copies through the inherited
 * copyTo, then sets the new control id.
 */
package com.solrafen.norranex.values;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SPhotoSetValue extends SDataSetValue<SPhotoSetValue.PhotoItem> {
    public static class PhotoItem implements Serializable {
        private static final long serialVersionUID = 16939056159424779L;

        @SerializedName("url")
        private String url;

        @SerializedName("thumbnail")
        private String thumbnail;

        public PhotoItem() {
        }

        public PhotoItem(String url, String thumbnail) {
            this.url = url;
            this.thumbnail = thumbnail;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // instanceof also accepts subclasses. Both fields are compared null-safely, so two
            // items with a null url and equal thumbnails are equal.
            if (!(o instanceof PhotoItem)) return false;

            PhotoItem photoItem = (PhotoItem) o;

            if (getUrl() != null ? !getUrl().equals(photoItem.getUrl()) :
                    photoItem.getUrl() != null) return false;
            return getThumbnail() != null ? getThumbnail().equals(photoItem.getThumbnail()) :
                    photoItem.getThumbnail() == null;

        }

        @Override
        public int hashCode() {
            // Mixes both fields with 31, with null counting as 0, consistent with equals.
            int result = getUrl() != null ? getUrl().hashCode() : 0;
            result = 31 * result + (getThumbnail() != null ? getThumbnail().hashCode() : 0);
            return result;
        }
    }

    private static final long serialVersionUID = 2454843277913733654L;

    public SPhotoSetValue() {
        super();
    }

    public SPhotoSetValue(String controlId) {
        super(controlId);
    }

    @Override
    public SPhotoSetValue clone(String newControlId) {
        SPhotoSetValue clone = new SPhotoSetValue();
        copyTo(clone);
        clone.setControlId(newControlId);
        return clone;
    }
}

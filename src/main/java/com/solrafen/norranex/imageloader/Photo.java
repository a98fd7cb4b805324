/*
 * A value type used as a Glide model: equals and hashCode compare both URLs, so two photos with
 * the same full URL but different thumbnails are separate models and separate cache keys.
 */
package com.solrafen.norranex.imageloader;

import com.solrafen.norranex.values.SPhotoSetValue;

import java.util.Objects;

/**
 * A photo to load: its full-size URL and, when there is one, the URL of a smaller thumbnail that is
 * loaded first.
 */
public class Photo {
    private final String url;
    private final String thumbnail;

    public Photo(String url, String thumbnail) {
        this.url = url;
        this.thumbnail = thumbnail;
    }

    public Photo(SPhotoSetValue.PhotoItem item) {
        this(item.getUrl(), item.getThumbnail());
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Photo)) {
            return false;
        }
        Photo photo = (Photo) o;
        // Objects.equals and Objects.hash accept null, so a photo without a thumbnail still
        // compares and hashes.
        return Objects.equals(url, photo.url) && Objects.equals(thumbnail, photo.thumbnail);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, thumbnail);
    }

    @Override
    public String toString() {
        return "Photo{url='" + url + "', thumbnail='" + thumbnail + "'}";
    }
}

/*
 * Keeps four plain strings for the media and its thumbnail, each given as a URL and a field id,
 * with no logic here choosing between them.
 */
package com.solrafen.norranex.config.controls;

/**
 * Plays a video from a fixed URL or from a data source field, with its thumbnail. Field ids are
 * kept without angle brackets.
 */
public class VideoPlayer extends NorranexButton {
    /**
     * All four are null after either constructor, unlike the empty-string defaults of EmailButton
     * and other buttons, so check them for null before use.
     */
    private String mediaUrl;
    private String mediaFieldId;
    private String thumbnailUrl;
    private String thumbnailFieldId;

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private VideoPlayer() {
    }

    /**
     * The four strings are not taken from button; they stay null.
     */
    public VideoPlayer(NorranexButton button) {
        super(button);
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaFieldId() {
        return mediaFieldId;
    }

    public void setMediaFieldId(String mediaFieldId) {
        this.mediaFieldId = mediaFieldId;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailFieldId() {
        return thumbnailFieldId;
    }

    public void setThumbnailFieldId(String thumbnailFieldId) {
        this.thumbnailFieldId = thumbnailFieldId;
    }
}

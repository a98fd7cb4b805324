/*
 * Holds a video link and a URL field id, and re-derives a YouTube video id from the link each time
 * it is set through the static getVideoIdFromUrl.
 */
package com.solrafen.norranex.config.controls;

import android.net.Uri;

import com.solrafen.norranex.config.FieldId;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class VideoButton extends NorranexButton {
	private FieldId urlFieldId = FieldId.EMPTY;
	private String urlFieldValue = null;
	private String videoUrl = "";
	private String videoId = "";

	public VideoButton() {
	}


	public VideoButton(final String controlId) {
		setControlId(controlId);
	}

	public void setVideoUrl(final String videoUrl) {
		this.videoUrl = videoUrl;
		// The id is recomputed on every set, so it becomes null for a blank or unrecognised URL.
		this.videoId = getVideoIdFromUrl(videoUrl);
	}

	public String getYoutubeId() {
		return videoId;
	}

	public void setUrlFieldId(final FieldId urlFieldId) {
		this.urlFieldId = urlFieldId;
	}

	public FieldId getUrlFieldId() {
		return urlFieldId;
	}

	public FieldId getFieldId() {
		return getUrlFieldId();
	}

	/**
	 * A youtu.be link gives its first path segment and a youtube.com link gives its v parameter,
	 * so youtu.be/abc and youtube.com/watch?v=abc both yield abc. Other hosts and blank input
	 * yield null.
	 */
	public static String getVideoIdFromUrl(final String videoUrl) {
		String videoId = null;
		if (!StringUtils.isBlank(videoUrl)) {
			final Uri uri = Uri.parse(videoUrl);
			try {
				// With no host, getHost returns null; the exception is caught and logged, and null
				// is returned.
				String host = uri.getHost().toLowerCase();
				if (host.endsWith("youtu.be")) {//url is short
					List<String> pathSegments = uri.getPathSegments();
					if (!pathSegments.isEmpty()) {
						videoId = pathSegments.get(0);
					}
				}
				if (host.endsWith("youtube.com")) {//url is longer
					videoId = uri.getQueryParameter("v");
				}
			} catch (Exception e) {
				Timber.e(e, e.toString());
			}
		} else {
			Timber.e("Youtube video url is NULL");
		}
		return videoId;
	}

}

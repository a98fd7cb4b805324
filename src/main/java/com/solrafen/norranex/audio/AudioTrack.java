/*
 * Immutable value holding the path that PlaybackSession gives MediaPlayer as its data source, plus
 * an id that tells tracks apart.
 */
package com.solrafen.norranex.audio;

/**
 * An audio file to play, with the id that tells which player it belongs to.
 */
public class AudioTrack {

    private final String path;
    private final String id;

    public AudioTrack(String path, String id) {
        this.path = path;
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public String getId() {
        return id;
    }
}

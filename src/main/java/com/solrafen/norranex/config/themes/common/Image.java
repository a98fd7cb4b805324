package com.solrafen.norranex.config.themes.common;

/**
 * Image part of a label background; no field of it is read yet.
 */
public class Image {
}

/*
 * Classifies an uploaded file by kind, with UNKNOWN as the remaining case.
 */
package com.solrafen.norranex.config;

/**
 * Kind of an uploaded file; decides the storage subfolder and whether an image copy is kept.
 */
public enum ContentType {
    IMAGE,
    PHOTO_SET,
    AUDIO,
    VIDEO,
    PDF_REPORT,
    UNKNOWN
}

package com.solrafen.norranex.values;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A photo set's clone, as a form keeps it for its initial state or a photo input for its own use. */
public class SPhotoSetValueTest {

    @Test
    public void aCloneKeepsItsPhotosApartFromTheSource() {
        SPhotoSetValue source = new SPhotoSetValue("photos");
        source.addDataItem(new SPhotoSetValue.PhotoItem("file:///a.jpg", "file:///a-thumb.jpg"));
        SPhotoSetValue clone = source.clone("photos");

        clone.addDataItem(new SPhotoSetValue.PhotoItem("file:///b.jpg", "file:///b-thumb.jpg"));
        assertEquals(1, source.getData().size());
        source.clear();
        assertEquals(2, clone.getData().size());
    }
}

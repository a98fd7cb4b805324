/*
 * Checks that ColorParser turns a JSON colour whose alpha is a fraction from 0 to 1 and whose red,
 * green and blue run from 0 to 255 into an Android colour int, both field by field and as one
 * packed value.
 */
package com.solrafen.norranex.config.parsers;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorParserTest {

    private static JsonObject color(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    public void themeColourFromConfigScalesAlphaFraction() {
        int c = ColorParser.jsonToColor(color("{\"alpha\":0.5,\"red\":255,\"green\":128,\"blue\":0}"));
        // An alpha fraction of 0.5 is expected to come out as 127 out of 255.
        assertEquals(127, Color.alpha(c));
        assertEquals(255, Color.red(c));
        assertEquals(128, Color.green(c));
        assertEquals(0, Color.blue(c));
    }

    @Test
    public void packedColourMatchesArgb() {
        // Alpha 1 becomes 0xFF, so full red packs as AARRGGBB into 0xFFFF0000.
        assertEquals(0xFFFF0000, ColorParser.jsonToIntColor(color("{\"alpha\":1,\"red\":255,\"green\":0,\"blue\":0}")));
    }
}

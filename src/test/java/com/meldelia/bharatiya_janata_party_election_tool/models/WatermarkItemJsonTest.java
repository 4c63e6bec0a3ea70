/*
 * Checks that WatermarkItem.from reads one server watermark object: the image size and byte count
 * come from the nested logoImage, the relative logo url gets the server root in front of it, and
 * the item is not marked for the default list.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.boilerplate.utils.FbbApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(AppTestRunner.class)
public class WatermarkItemJsonTest {

    /** A watermarks[] item from GET_WATERMARKS: the logo's size comes from logoImage and its relative url gets the server root. */
    @Test
    public void watermarkLogoSizeAndUrlComeFromTheServersLogoImage() throws Exception {
        JSONObject json = new JSONObject().put("id", 12).put("name", "Kamal")
                .put("logoImage", new JSONObject().put("url", "/uploads/watermarks/12.png")
                        .put("size", 2048).put("width", 300).put("height", 120));

        WatermarkItem item = WatermarkItem.from(json);

        assertEquals(300, item.getImageSize().getWidth());
        assertEquals(120, item.getImageSize().getHeight());
        // The byte size of 2048 is read back as a long, so the expected value is written as 2048L
        // for assertEquals to compare two longs.
        assertEquals(2048L, item.getLogoImageFileSize());
        assertEquals(FbbApi.ERP_TRIMMED_ROOT + "/uploads/watermarks/12.png", item.getLogoImageUrl());
        // No field in the JSON sets the default-list flag, so the item is expected to be left out
        // of that list.
        assertFalse(item.isShownInDefaultWatermarkList());
    }
}

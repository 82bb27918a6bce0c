/*
 * Checks the static helpers in AppUtils directly: media classification by file extension, signed
 * day counts, date reformatting, differences of numeric strings and a bounded random pick, with no
 * screen involved.
 */
package com.jalvirio.galleryvault;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jalvirio.galleryvault.adconfig.AppConstants;
import jalvirio.galleryvault.adconfig.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules in AppUtils that the screens rest on: what counts as a photo, and the date and number helpers
 * behind the daily clean-up, the cache age and the ad counters.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void mediaIsClassifiedByTheTextAfterTheLastDot() {
        // Matching ignores case, so the upper-case "JPG" still counts as an image.
        assertEquals(AppConstants.typeImage, AppUtils.classifyMediaFile("IMG_1.JPG"));
        // Only the text after the last dot counts: "a.b.webp" is read as "webp" (an image) and
        // "a.png.txt" as "txt" (other).
        assertEquals(AppConstants.typeImage, AppUtils.classifyMediaFile("a.b.webp"));
        assertEquals(AppConstants.typeOther, AppUtils.classifyMediaFile("clip.mp4"));
        assertEquals(AppConstants.typeOther, AppUtils.classifyMediaFile("a.png.txt"));
        // A name with no extension, one ending in a dot, or null gives 0 instead of either type
        // constant.
        assertEquals(0, AppUtils.classifyMediaFile("noextension"));
        assertEquals(0, AppUtils.classifyMediaFile("ends."));
        assertEquals(0, AppUtils.classifyMediaFile(null));
    }

    @Test
    public void dateAndNumberHelpers() {
        // The count is signed: a later second date gives +3 and a swapped pair gives -3, while an
        // unparsable date gives 0 instead of throwing.
        assertEquals(3, AppUtils.daysBetween("2026-01-01", "2026-01-04"));
        assertEquals(-3, AppUtils.daysBetween("2026-01-04", "2026-01-01"));
        assertEquals(0, AppUtils.daysBetween("not a date", "2026-01-04"));
        // The input is parsed with the first pattern and written with the second; input that does
        // not fit the first pattern returns an empty string.
        assertEquals("2016-01-31", AppUtils.reformatDate("31-01-2016", "dd-MM-yyyy", "yyyy-MM-dd"));
        assertEquals("", AppUtils.reformatDate("2016/01/31", "dd-MM-yyyy", "yyyy-MM-dd"));

        // The result is the second value minus the first, 8 - 5 = 3; an empty, null or non-numeric
        // argument makes it 0.
        assertEquals(3, AppUtils.longDifference("5", "8"));
        assertEquals(0, AppUtils.longDifference("", "8"));
        assertEquals(0, AppUtils.longDifference("5", null));
        assertEquals(0, AppUtils.longDifference("five", "8"));

        // Both bounds are inclusive, so each of 200 draws must land in 3..5.
        for (int i = 0; i < 200; i++) {
            int value = AppUtils.randomInRange(3, 5);
            assertTrue(value >= 3 && value <= 5);
        }
    }
}

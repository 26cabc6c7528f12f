/*
 * Checks that MopubAdEventBuilder.getImpressionUrls turns a response's impression URL into a
 * one-item list, and a response without one into an empty list.
 */
package com.dralatec.traceback.integrations.mopub;

import static org.junit.Assert.assertEquals;

import com.mopub.network.AdResponse;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MopubAdEventBuilderTest {

    @Test
    public void listsTheImpressionUrlOfAResponseAndNoneWhenItHasNone() {
        // An anonymous subclass with an empty body, so no method is overridden.
        MopubAdEventBuilder builder = new MopubAdEventBuilder(null) {
        };

        assertEquals(List.of("https://example.test/imp"), builder.getImpressionUrls(response("https://example.test/imp")));
        assertEquals(Collections.emptyList(), builder.getImpressionUrls(response(null)));
    }

    private static AdResponse response(String impressionUrl) {
        // Only the sixth argument varies; it carries the impression URL.
        return new AdResponse("unit", "html", "mopub", "creative", null, impressionUrl, "");
    }
}

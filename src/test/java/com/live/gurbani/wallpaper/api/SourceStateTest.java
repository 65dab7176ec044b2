/*
 * Checks that SourceState survives a JSON round trip when its artwork sets every builder field and
 * the state has a description, the network flag and two user commands. It also checks that
 * Artwork.compareTo gives 0 for equal builds and nonzero for null or a changed field.
 */
package com.live.gurbani.wallpaper.api;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.live.gurbani.wallpaper.api.internal.SourceState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SourceStateTest {
    @Test
    public void jsonRoundTripKeepsEveryFieldAndCompareToSeesChanges() throws Exception {
        // A null array element, a view Intent and all three extra-data kinds make sure each
        // serialization path runs.
        Artwork.Builder builder = new Artwork.Builder().componentName(new ComponentName("p", "p.C"))
                .imageUri(Uri.parse("file:///a.jpg")).title("T").token("k").byline("B")
                .attribution("A").textQuote("Q").useFont(10).quoteTimeStamp("day").metaFont("m")
                .viewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://x.org/y")))
                .extraDataStringArray(new Pair<>("lines", new String[]{"a", null}))
                .extraDataInt(new Pair<>("page", 7)).extraDataString(new Pair<>("src", "SGGS"));
        SourceState state = new SourceState();
        state.setCurrentArtwork(builder.build());
        state.setDescription("D");
        state.setWantsNetworkAvailable(true);
        state.setUserCommands(Arrays.asList(new UserCommand(1, "Share"), new UserCommand(1001)));
        String json = state.toJson().toString();
        // The JSON texts are compared, so any field that fromJson drops or alters shows up as a
        // difference.
        assertEquals(json, SourceState.fromJson(new JSONObject(json)).toJson().toString());

        Artwork artwork = builder.build();
        assertEquals(0, artwork.compareTo(builder.build()));
        assertNotEquals(0, artwork.compareTo(null));
        // This call changes the shared builder; after it, textQuote is the only field that differs
        // from artwork.
        assertNotEquals(0, artwork.compareTo(builder.textQuote("R").build()));
    }
}

/*
 * Runs the inherited ScreenTest cases for screen 5288. The refresh case is replaced by one that
 * goes through the activity's options menu.
 */
package com.elvabex.diamond;

import android.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Audioplayer5288Test extends ScreenTest<Audioplayer_1581295288_116b2a2994> {
    public Audioplayer5288Test() {
        super(Audioplayer_1581295288_116b2a2994.class, "5288", "Audio 5", 4);
    }

    // This screen refreshes through its real options menu, showing a spinner in the refresh item meanwhile.
    @Override
    @Test
    public void refreshExpandsTheBundledEntryAgainAndRewritesTheFile() throws Exception {
        screen.pause().stop().destroy();
        host.settle();
        JSONObject json = new JSONObject(savedJson());
        JSONArray tracks = json.getJSONArray("tracks");
        // Index 2 is removed before index 1, so the first removal does not shift the second. Of
        // four tracks this leaves only the first and last.
        tracks.remove(2);
        tracks.remove(1);
        Files.write(saved().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        screen = open();
        assertEquals(Arrays.asList("Intro 5288", "Outro 5288"), rows());
        MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(screen.get().onOptionsItemSelected(refresh));
        // The refresh item carries an action view only while the refresh runs. Once settled it is
        // cleared, and the file again holds four tracks, with the first album track at position 1.
        assertNotNull(refresh.getActionView());
        host.settle();
        assertEquals(expanded(), rows());
        assertNull(refresh.getActionView());
        tracks = new JSONObject(savedJson()).getJSONArray("tracks");
        assertEquals(4, tracks.length());
        assertEquals("album_5288/01_morning_5288.wav", tracks.getJSONObject(1).getString("uri"));
    }
}

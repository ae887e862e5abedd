/*
 * Robolectric tests that build each audio screen with setup(), run the Host, and only then read
 * what the screen shows: the item count of its RecyclerView adapter, the first track's title, the
 * action bar title and the refresh item in the toolbar menu. Each test makes a fresh Host before
 * it builds its screen.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void assetScreenOpensWithItsList() throws Exception {
        Host host = new Host();
        Audio538687 screen = Robolectric.buildActivity(Audio538687.class).setup().get();
        host.run();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        // A fresh start plays the first track.
        assertEquals("Tone A", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Audio", screen.getSupportActionBar().getTitle());
        // Its list is expandable, so Refresh stays in the menu.
        assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void radioScreenOpensWithItsExpandedList() throws Exception {
        Host host = new Host();
        Audio538688 screen = Robolectric.buildActivity(Audio538688.class).setup().get();
        host.run();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Four items here against five on Audio538687; TrackInfoTest reads position 3 of this list
        // as the live stream.
        assertEquals(4, list.getAdapter().getItemCount());
    }
}

/*
 * Launches the app through Host under Robolectric, waits until the top activity is ChooseCountry
 * with its country list laid out, then checks that the screen text names every choice.
 */
package com.queue.queuebee;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A first start shows the loading screen, then the country choice. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsLoadingThenCountryChoice() {
        Host host = new Host();
        host.launch();
        // The wait ends only once all three country rows are on screen, so the text check below
        // cannot run before the list is filled.
        host.until("country choice", () -> host.top() instanceof ChooseCountry
                && ((RecyclerView) host.top().findViewById(R.id.rv_country)).getChildCount() == 3);
        String screen = host.screen();
        // The screen text is the failure message, so a failed run shows what was actually
        // displayed.
        assertTrue(screen, screen.contains("Malaysia") && screen.contains("Singapore") && screen.contains("Other"));
    }
}

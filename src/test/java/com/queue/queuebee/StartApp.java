package com.queue.queuebee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the queue server stand-in and the app from its launcher icon, with the host printing
 * each screen. A first start shows the loading screen and the country choice; the user then picks the
 * first country and the branch list shows. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() {
        Host host = new Host();
        host.print = true;
        host.launch();
        if (host.top() instanceof ChooseCountry) {
            host.until("countries", () -> ((androidx.recyclerview.widget.RecyclerView) host.top().findViewById(R.id.rv_country)).getChildCount() > 1);
            host.show();
            System.out.println("(the user picks the first country)");
            host.tapRow(R.id.rv_country, 0).answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);
            host.until("branches", () -> !QBService.qLibrary.GetAllBranches().isEmpty());
            host.menu(android.R.id.home);
        }
        host.settle().show();
    }
}

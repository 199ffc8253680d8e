/*
 * Runs the app without a device: it starts the stub file server, launches MainActivity with both
 * LK8000 folders present and prints the text of each checked view.
 */
package com.example.ryszardlewandowski.m2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** The app's host here: launches MainActivity under Robolectric against stubs/ and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws IOException {
        // BeforeClass runs only for MainActivityTest, so this class starts the server itself.
        MainActivityTest.startFileServer();
        MainActivity activity = MainActivityTest.launch("_Airspaces", "_Waypoints");
        for (int id : new int[] {R.id.infoText, R.id.infoLK, R.id.checkBoxToday, R.id.checkBoxPoland,
                R.id.checkBoxNaszeTrawnikiVFR, R.id.button2}) {
            System.out.println(MainActivityTest.text(activity, id));
        }
    }
}

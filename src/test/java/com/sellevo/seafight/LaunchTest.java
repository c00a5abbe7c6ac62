/*
 * Starts the app once under Robolectric and, after three seconds of running, checks the first
 * screen: a 10x10 board with ten ships that may play, setup mode, and the banner gone. The summary
 * is printed and the frame saved before any assert, so a failing run still leaves both behind.
 */
package com.sellevo.seafight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches SeaFight as a phone would, lets it run a few seconds and prints what the
 * main screen holds. The screen is also drawn to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsSetupOfTenByTenFleet() throws Exception {
        Phone phone = new Phone();
        Phone.run(3000);

        int cells = phone.view.logic().cells();
        int ships = phone.view.logic().cruisers.size();
        boolean canPlay = phone.view.logic().canPlay();
        boolean bannerShown = phone.activity.adview_banner.getVisibility() == View.VISIBLE;
        System.out.println("SeaFight main screen: board " + cells + "x" + cells + ", " + ships
                + " ships placed" + (canPlay ? " (ready to play)" : " (overlapping)") + ", mode "
                + (phone.mode() == SeaFightView.MODE_SETUP ? "setup" : phone.mode())
                + ", opponent " + phone.view.getOpponentName()
                + ", banner " + (bannerShown ? "shown" : "hidden"));
        phone.screenshot("target/screen.png");

        assertEquals(10, cells);
        assertEquals(10, ships);
        assertTrue(canPlay);
        assertEquals(SeaFightView.MODE_SETUP, phone.mode());
        // The banner must be GONE, not just hidden. The printout calls any state other than
        // VISIBLE hidden, so an INVISIBLE banner prints as hidden yet fails here.
        assertEquals(View.GONE, phone.activity.adview_banner.getVisibility());
        phone.finish();
    }
}

/*
 * Drives the "wagoOutput" data storage as a square wave: a timer thread writes 1.0, then 0.0,
 * alternately every second, starting one second after construction, until stop cancels it.
 */
package org.obmetec.demoproject;

import java.util.Timer;
import java.util.TimerTask;

import org.obmetec.core.datamanager.Authentication;
import org.obmetec.core.datamanager.DataManager;
import org.obmetec.core.datamanager.DataStorage;

public class WagoBlinker {

    private DataStorage wagoOutput;

    Timer timer;

    public WagoBlinker(DataManager dataManager) {

        // Get the output channel
        wagoOutput = dataManager.getDataStorage("wagoOutput", new Authentication("", ""));

        timer = new Timer();
        // Toggle the output every second
        timer.schedule(new TimerTask() {
            // Starts false so the first run writes 1.0; it flips after each write.
            boolean toSet = false;

            @Override
            public void run() {
                wagoOutput.setValue(toSet ? 0.0 : 1.0);
                System.out.println("Wago Output set to: " + (toSet ? 0 : 1));
                toSet = !toSet;
            }
        }, 1000L, 1000L);
    }

    public void stop() {
        // A run already in progress may still finish its write.
        timer.cancel();
    }
}

package com.belsatra.sdk.example;

import com.belsatra.sdk.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example app, the host playing the API server, the map page, and the beacons along
 * the route and one off it: {@code mvn -q test -Dtest=ExampleRun}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Host.startServer(ExampleActivity.TOKEN);
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            Host.playPage(activity.map);
            Host.page(activity.map).onPointSelected("f1-office");
            for (int minor = 1; minor <= 5; minor++) {
                Host.hear(1, minor);
                System.out.println("beacon " + minor + " heard: " + activity.guidance());
            }
            Host.hear(1, 6);
            Host.click(activity.map, "Exit");
        } finally {
            Host.stopServer();
        }
    }
}

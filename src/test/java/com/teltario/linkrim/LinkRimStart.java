package com.teltario.linkrim;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts LinkRim with Robolectric as its host: mvn -q test -Dtest=LinkRimStart [-Dseconds=60].
 * A PC on this machine can then connect to ports 5577, 9987, 9988 and 9989.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkRimStart {

    @Test
    public void start() throws Exception {
        long seconds = Long.getLong("seconds", 60);
        LinkRimHost host = new LinkRimHost();
        host.startService();

        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<LinkRimActivity> main = Robolectric.buildActivity(LinkRimActivity.class, launch).setup();
        Intent next = shadowOf(host.app).getNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
            // The first run opens the tutorial; the user reads it and comes back
            Robolectric.buildActivity(TutorialActivity.class, next).setup().pause().stop().destroy();
            main.pause().resume();
        }
        TextView status = (TextView) main.get().findViewById(R.id.status);
        System.out.println("LinkRim: " + status.getText());

        LinkRimHost.run(seconds * 1000);

        System.out.println("LinkRim: " + status.getText());
        main.pause().stop().destroy();
        host.stopService();
    }
}

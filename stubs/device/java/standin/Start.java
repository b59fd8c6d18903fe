// The start: does the host's part and no more. It starts the stand-ins on a fresh card folder, joins the
// phone to the camera's Wi-Fi, grants the permissions, starts the real Application and the launcher activity
// through the manifest's launcher intent, then prints the screen's visible texts and writes its PNG.
package standin;

import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        File out = new File(System.getProperty("java.io.tmpdir"), "start");
        StandIns.start(StandIns.makeCard(new File(out, "card")));
        StandIns.updateServer().setAppCatalogue("{\"code\":\"200\",\"message\":\"ok\",\"data\":[]}");
        Host.joinWifi("CAR_DVR_0001");
        Host.grantPermissions();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<?> screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup();
        Host.run(2000);
        System.out.println("Screen: " + screen.get().getClass().getName());
        for (String text : Host.visibleTexts(screen.get())) System.out.println("  " + text);
        File png = new File(out, "launcher.png");
        Host.screenshot(screen.get(), png);
        System.out.println("PNG: " + png.getAbsolutePath());
    }
}

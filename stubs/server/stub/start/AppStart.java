// The app's start as this host runs it: the server replacement on loopback, then the launcher
// activity under Robolectric (the phone's stand-in), following each screen the app opens by itself
// and saving a picture of it. It drives no form: it stops where the app waits for the user.
package stub.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import stub.server.AppServer;

public final class AppStart {

    private AppStart() {
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("qkcar.start", args.length > 0 ? args[0] : "app");
        System.out.println("Server replacement at " + AppServer.start());
        Result result = new JUnitCore().run(StartRun.class);
        for (Failure f : result.getFailures()) {
            System.out.println("Start failed: " + f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

/*
 * Stand-in for the Android device that hosts the app (not the app's code): starts the school's
 * server stand-in, then opens MainActivity under Robolectric, prints the texts of the first
 * screen and writes a PNG of it to target/screenshots/first-screen.png.
 * A stored permit can be given with -Dapp.permit=KPP123; without it the first-run setup shows.
 */
package apphost;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import java.io.File;

import schoolserver.SchoolServer;

public class AppHost {

    public static void main(String[] args) throws Exception {
        SchoolServer server = new SchoolServer(8089, new File("stubs/server/seed.json"));
        Result result = new JUnitCore().run(FirstScreen.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

/*
 * Runs the app headless under Robolectric and drives it from a line-based command script. main
 * puts its arguments into the start.commands system property and runs run() through JUnitCore. run
 * starts a CatalogueServer on a loopback port, passes it to Driver.pointAtCatalogue before the
 * first launch, and starts the launcher activity. It then prints the screen and handles commands
 * until quit, end of input or the end of the given list, and finally stops the server.
 */
package com.mibevex.pocketlibrary;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host, from the manifest's launcher intent, with the catalogue
 * stand-in on 127.0.0.1, and takes commands one by one from the arguments or standard input:
 * show, click ID|TEXT, long ID|TEXT, type ID TEXT, back, rotate, scan TEXT, pick FILE, shot FILE.png, start, quit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, so the commands go by a system property.
        System.setProperty("start.commands", String.join("\n", args));
        // Any exception escaping run() comes back here as a Failure, whose stack trace is printed
        // below.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the user allows the camera and storage, and external storage is mounted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port.
        catalogue.CatalogueServer server = catalogue.CatalogueServer.start(0);
        Driver.pointAtCatalogue(server);
        Driver driver = new Driver();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        driver.start(launcher);
        System.out.print(driver.show());
        String given = System.getProperty("start.commands");
        // No arguments join to an empty string, so the list is empty and commands come from
        // standard input instead.
        List<String> commands = given.isEmpty() ? new ArrayList<String>() : Arrays.asList(given.split("\n"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (int i = 0; ; i++) {
            // With the arguments "show" and "back", iterations 0 and 1 take them from the list and
            // iteration 2 gets "quit". Without arguments, each line is read from standard input,
            // and end of input gives null.
            String line = i < commands.size() ? commands.get(i) : commands.isEmpty() ? in.readLine() : "quit";
            if (line == null || line.trim().equals("quit")) {
                break;
            }
            // The limit of 3 keeps the rest of the line whole for type: "type title Two words"
            // gives title and "Two words".
            String[] words = line.trim().split(" ", 3);
            try {
                if (driver.top() == null && !words[0].equals("start")) {
                    System.out.println("the app is closed: start, or quit");
                    continue;
                }
                // show, shot and the help text use continue to skip the ok line; the other
                // commands break to it.
                switch (words[0]) {
                    case "show": System.out.print(driver.show()); continue;
                    // Everything after "click " is the target, so text with spaces is kept. A bare
                    // "click" throws StringIndexOutOfBoundsException, which the catch below prints
                    // as an error.
                    case "click": driver.click(line.trim().substring(6)); break;
                    case "long": driver.longClick(line.trim().substring(5)); break;
                    case "type": driver.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "back": driver.back(); break;
                    case "rotate": driver.rotate(); break;
                    case "scan": driver.scan(words[1]); break;
                    case "pick": driver.pick(line.trim().substring(5)); break;
                    // When an activity is already on top, start does nothing but still reports ok.
                    case "start": if (driver.top() == null) driver.start(launcher); break;
                    case "shot": driver.screenshot(words[1]); System.out.println("saved " + words[1]); continue;
                    default: System.out.println("commands: show, click ID|TEXT, long ID|TEXT, type ID TEXT, back, rotate, scan TEXT, pick FILE, shot FILE, start, quit"); continue;
                }
                System.out.println("ok: " + line.trim() + (driver.top() == null ? "" : " -> " + driver.top().getClass().getSimpleName()));
            } catch (RuntimeException | IOException e) {
                System.out.println("error: " + e);
            }
        }
        server.stop();
    }
}

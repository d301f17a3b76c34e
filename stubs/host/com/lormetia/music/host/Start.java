// The start command's main class (mvn -q test-compile exec:exec@start -Dtracks=<file> -Dshot=<png>):
// starts the remote folder server stand-in, then runs StartScreen, which starts the app in Robolectric
// with the host's part installed, saves the screen as a PNG and prints the texts on it.
package com.lormetia.music.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;

public final class Start {

    private Start() {
    }

    /** Arguments: the track list (the sample by default) and the PNG to write (target/screen.png by default). */
    public static void main(String[] args) throws Exception {
        File tracks = new File(args.length > 0 ? args[0] : Host.SAMPLE_TRACKS.getPath());
        File shot = new File(args.length > 1 ? args[1] : "target/screen.png");
        System.setProperty("music.tracks", tracks.getAbsolutePath());
        System.setProperty("music.shot", shot.getAbsolutePath());
        if (System.getProperty("music.remoteconfig.file") == null) {
            System.setProperty("music.remoteconfig.file", new File("stubs/sample/remote_config.json").getAbsolutePath());
        }
        FolderServer server = FolderServer.start();
        Result result;
        try {
            result = new JUnitCore().run(StartScreen.class);
        } finally {
            server.stop();
        }
        for (Failure failure : result.getFailures()) {
            Throwable cause = failure.getException();
            while (cause.getCause() != null && !(cause instanceof ClassNotFoundException)) {
                cause = cause.getCause();
            }
            if (cause instanceof ClassNotFoundException) {
                System.out.println("START FAILED: a class that the manifest names is not in the build: " + cause.getMessage());
            } else {
                System.out.println("START FAILED: " + failure.getMessage());
                if (!(failure.getException() instanceof AssertionError)) {
                    System.out.println(failure.getTrace());
                }
            }
        }
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }
}

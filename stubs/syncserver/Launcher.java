/*
 * The host's part of the start, for this machine: starts the sync server's stand-in on a free loopback
 * port, points the emulator's HTTP traffic at it (http.proxyHost/http.proxyPort), keeps the emulator's
 * settings and the phone's file system under phone/ in the checkout, announces the PIM API
 * (microedition.pim.version), then hands its arguments to MicroEmulator's window, org.microemu.app.Main.
 */
package syncserver;

import java.io.File;
import java.io.IOException;

public class Launcher {
    public static void main(String[] args) throws Exception {
        setUp(new File("phone"));
        org.microemu.app.Main.main(args);
    }

    /** Starts the server and sets up this JVM for the emulator, with its settings and files under home. */
    public static void setUp(File home) throws IOException {
        SyncServer server = new SyncServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("microedition.pim.version", "1.0");
    }
}

package mSync;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import syncserver.Launcher;

/**
 * Test helper: starts mSync_GUI in MicroEmulator (headless, in this JVM) as the phone does, against the
 * sync server's stand-in, and drives it the way its user does: commands handed to commandAction with the
 * screen that shows them, text typed into its TextFields.
 */
final class Phone {
    /** The phone's file system: its roots are the folders c and e in here. */
    static final File FILES = new File("target/phone/.microemulator/filesystem").getAbsoluteFile();
    private static int users;

    static {
        try {
            Launcher.setUp(new File("target/phone"));
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("java.awt.headless", "true");
    }

    final mSync_GUI app;

    /** Starts the MIDlet; it shows its splash screen, then the login form. */
    Phone() {
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
            "mSync.mSync_GUI"});
        app = (mSync_GUI) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet and waits for its login form. */
    static Phone atLogin() {
        Phone phone = new Phone();
        phone.waitForLogin();
        return phone;
    }

    Displayable current() {
        return app.m_display == null ? null : app.m_display.getCurrent();
    }

    /**
     * Waits for the condition, and for the request thread to wait for the next request again (done with the
     * last one, and with Logout's interrupt), as the user waits for the page before pressing on.
     */
    void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (app.m_request || app.m_netThread == null || app.m_netThread.isInterrupted()
            || app.m_netThread.getState() != Thread.State.TIMED_WAITING || !condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + "; the phone shows " + current() + ": " + text());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void waitForLogin() {
        waitFor("the login form", () -> current() == app.m_urlForm);
    }

    void waitForMainMenu() {
        waitFor("the main menu", () -> current() == app.list_Homepage_MainMenu);
    }

    void waitForText(String text) {
        waitFor("'" + text + "'", () -> text().contains(text));
    }

    /** The labels and texts of the form on screen. */
    String text() {
        StringBuilder text = new StringBuilder();
        try {
            Form form = (Form) current();
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                text.append(item.getLabel()).append(' ');
                if (item instanceof StringItem) {
                    text.append(((StringItem) item).getText()).append(' ');
                }
            }
        } catch (RuntimeException e) {
            // not a form, or it changes under us: nothing to read yet
        }
        return text.toString();
    }

    void press(Command command) {
        app.commandAction(command, current());
    }

    /** Selects an entry of the list on screen. */
    void choose(String entry) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (entry.equals(list.getString(i))) {
                list.setSelectedIndex(i, true);
                app.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no '" + entry + "' on " + list.getTitle());
    }

    /** Register on the login form: the registration form shows, with the carriers. */
    void openRegistration() {
        press(app.cmdRegistration_ASK);
        waitFor("the registration form", () -> current() == app.RegistrationForm);
    }

    /** Registers a user from the login form and comes back to it. */
    void register(String username, String password) {
        openRegistration();
        app.REG_username.setString(username);
        app.REG_password1.setString(password);
        app.REG_password2.setString(password);
        app.REG_email.setString(username + "@example.com");
        app.REG_mobile.setString("5550100");
        press(app.cmdRegistration_GO);
        waitForText("Registration Successful");
        press(app.cmdRegOK);
        waitForLogin();
    }

    void login(String username, String password) {
        app.m_user.setString(username);
        app.m_pass.setString(password);
        press(app.m_commandLogin);
    }

    /** Registers a new user and logs in: the main menu shows. */
    void loginAsNewUser() {
        String username = "user" + (++users);
        register(username, "secret");
        login(username, "secret");
        waitForMainMenu();
    }

    /** Posts a request to the server as the app does, with the logged-in user's name and token. */
    String post(String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(app.URL).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("<entry><method>" + method + "</method><username>" + app.username + "</username><token>"
                + app.token + "</token><offset>0</offset><limit>99</limit></entry>").getBytes(StandardCharsets.UTF_8));
        }
        return new String(read(c), StandardCharsets.UTF_8);
    }

    static byte[] get(String url) throws IOException {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    private static byte[] read(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}

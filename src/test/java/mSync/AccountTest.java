/*
 * Checks the account screens end to end. Each test gets a freshly started MIDlet already showing
 * its login form, from Phone.atLogin. It then registers, logs in, logs off or opens About and Help
 * by pressing the app's own commands. After every step it waits for the expected screen or text
 * before going on.
 */
package mSync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class AccountTest {
    private Phone phone;
    private mSync_GUI app;

    @BeforeEach
    void start() {
        phone = Phone.atLogin();
        app = phone.app;
    }

    @Test
    void registerOffersTheCarriersAndTheNewUserCanLogIn() {
        phone.openRegistration();
        // The registration form is reached through the login form's command, and its carrier
        // choice is checked by count and by the entry at index 1.
        assertEquals(4, app.REG_carrier.size());
        assertEquals("Verizon", app.REG_carrier.getString(1));

        // The password holds < and &, and the main menu shows only if the password the server
        // stored at registration matches it at login.
        phone.register("carol", "p<w&1");
        phone.login("carol", "p<w&1");
        phone.waitForMainMenu();
    }

    @Test
    void registeringATakenUsernameShowsTheError() {
        // dave is registered through the full form first; the form is then reopened with only the
        // username typed, and the answer must say the name is taken.
        phone.register("dave", "pw");
        phone.openRegistration();
        app.REG_username.setString("dave");
        phone.press(app.cmdRegistration_GO);
        phone.waitForText("Username is taken");
    }

    @Test
    void wrongPasswordShowsTheErrorAndLogoutLetsTheUserTryAgain() {
        phone.register("erin", "right");
        phone.login("erin", "wrong");
        phone.waitForText("Wrong password");
        // Back from the error screen leads to the login form, where the right password then gets
        // in.
        phone.press(app.m_backCommand);
        phone.waitForLogin();
        phone.login("erin", "right");
        phone.waitForMainMenu();
        // Main menu rows 1 to 3 are checked; row 0 is not.
        assertEquals("Sync Up", app.list_Homepage_MainMenu.getString(1));
        assertEquals("Sync Down", app.list_Homepage_MainMenu.getString(2));
        assertEquals("Log Off", app.list_Homepage_MainMenu.getString(3));
    }

    @Test
    void logOffReturnsToTheLoginFormAndTheUserCanLogInAgain() {
        phone.loginAsNewUser();
        // loginAsNewUser registers a fresh numbered name with the password secret, so the second
        // login below must use that password.
        String username = app.username;
        phone.choose("Log Off");
        phone.waitForLogin();
        phone.login(username, "secret");
        phone.waitForMainMenu();
    }

    @Test
    void aboutAndHelpFromTheLoginForm() {
        phone.press(app.cmdAbout);
        phone.waitFor("About", () -> phone.current() == app.ABOUTSCREEN);
        phone.press(app.cmdBackToLogin);
        phone.waitForLogin();
        phone.press(app.cmdHelp);
        phone.waitFor("Help", () -> phone.current() == app.HELP);
        phone.press(app.cmdBackToLogin);
        phone.waitForLogin();
    }

    @Test
    void aboutAndHelpFromTheMainMenu() {
        phone.loginAsNewUser();
        phone.press(app.cmdAbout);
        phone.waitFor("About", () -> phone.current() == app.ABOUTSCREEN);
        phone.press(app.cmdBackToMainMenu);
        phone.waitForMainMenu();
        phone.press(app.cmdHelp);
        phone.waitFor("Help", () -> phone.current() == app.HELP);
        phone.press(app.cmdBackToMainMenu);
        phone.waitForMainMenu();
    }

    @Test
    void exitEndsTheApp() {
        // Exit must leave MIDletBridge with a current MIDlet other than this app.
        assertSame(app, MIDletBridge.getCurrentMIDlet());
        phone.press(app.m_exitCommand);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }
}

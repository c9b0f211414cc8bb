/*
 * Starts the MIDlet and requires the splash screen first and the login form after it.
 */
package mSync;

import org.junit.jupiter.api.Test;
import org.netbeans.microedition.lcdui.SplashScreen;

class StartTest {
    @Test
    void showsTheSplashThenTheLoginForm() {
        Phone phone = new Phone();
        phone.waitFor("the splash screen", () -> phone.current() instanceof SplashScreen);
        phone.waitForLogin();
    }
}

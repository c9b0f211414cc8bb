/*
 * Tests syncing contacts and files up and down end to end. Before each test, everything under the
 * phone's c and e roots is emptied, the MIDlet is started and a fresh user is registered and
 * logged in. A test then puts contacts into the PIM contact list or files under Phone.FILES, picks
 * entries from the Sync Up or Sync Down menu and waits for the result text. Finally it checks what
 * the server holds, read through Phone.post and Phone.get, or what was written back on the phone.
 * The contact list belongs to the PIM singleton and is never emptied, so contacts added by earlier
 * tests in the same JVM are still there.
 */
package mSync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SyncTest {
    /**
     * The byte values wrap past 127, so the photo also holds negative bytes; for example i = 20
     * gives 140, which is stored as -116.
     */
    private static final byte[] PHOTO = new byte[300];
    static {
        for (int i = 0; i < PHOTO.length; i++) {
            PHOTO[i] = (byte) (i * 7);
        }
    }

    private Phone phone;
    private mSync_GUI app;

    @BeforeEach
    void start() throws IOException {
        for (String root : new String[] {"c", "e"}) {
            File dir = new File(Phone.FILES, root);
            if (dir.exists()) {
                // Paths are sorted in reverse, so a file comes before its folder
                // (c/docs/pics/photo.bin before c/docs/pics before c/docs); each folder is
                // therefore empty when it is deleted, and the root folder itself is kept.
                Files.walk(dir.toPath()).sorted((a, b) -> b.compareTo(a)).filter(p -> !p.equals(dir.toPath()))
                    .forEach(p -> p.toFile().delete());
            }
        }
        phone = Phone.atLogin();
        app = phone.app;
        phone.loginAsNewUser();
    }

    private static ContactList contacts() throws Exception {
        // Every call returns the same list that the PIM singleton holds, so contacts committed
        // here are what the app reads.
        return (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
    }

    private static List<Contact> items() throws Exception {
        List<Contact> items = new ArrayList<>();
        // items() enumerates a copy of the list in commit order, so later tests can pair contacts
        // by index.
        for (Enumeration e = contacts().items(); e.hasMoreElements();) {
            items.add((Contact) e.nextElement());
        }
        return items;
    }

    private static Contact addContact(String[] name, String tel, String email) throws Exception {
        Contact c = contacts().createContact();
        // NAME is a five-part array; a contact joins the list only when commit is called.
        c.addStringArray(Contact.NAME, 0, name);
        c.addString(Contact.TEL, 0, tel);
        c.addString(Contact.EMAIL, 0, email);
        c.commit();
        return c;
    }

    private static File file(String path, byte[] bytes) throws IOException {
        File file = new File(Phone.FILES, path);
        // Parent folders are created first, so nested paths such as c/docs/pics work on an empty
        // root.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private void sync(String menu, String entry) {
        // Waits for the main menu before choosing, then accepts either sync menu, so one helper
        // serves both directions.
        phone.waitForMainMenu();
        phone.choose(menu);
        phone.waitFor(menu + " menu", () -> phone.current() == app.list_SYNCUP_Menu || phone.current() == app.list_SYNCDOWN_Menu);
        phone.choose(entry);
    }

    /** The files the server holds for the logged-in user, by the filename they were sent under. */
    private Map<String, byte[]> serverFiles() throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        // Pulls each filename and url pair out of the JSON answer and downloads the bytes from
        // that url.
        Matcher m = Pattern.compile("\"filename\":\"([^\"]*)\",\"url\":\"([^\"]*)\"").matcher(phone.post("get_sync_files"));
        while (m.find()) {
            files.put(m.group(1), Phone.get(m.group(2)));
        }
        return files;
    }

    private static String sentName(String path, String name) {
        // The name on the server is the Base64 of the whole path, a '-', and the bare file name;
        // for example the path and name "f" give "Zg==-f".
        return Base64.base64Encode(path.getBytes()) + "-" + name;
    }

    @Test
    void syncUpContactsSendsThePhonesContacts() throws Exception {
        addContact(new String[] {"Doe", "John", null, null, null}, "555-0101", "john@example.com");
        addContact(new String[] {"Roe", "Jane & Jim", "Q", "Dr", "Jr"}, "555-0102", "jane@example.com");
        sync("Sync Up", "Contacts");
        phone.waitForText("Finished Uploading Contacts");
        String stored = phone.post("get_sync_contacts");
        // Each field is written as its code followed by its values (106 name, 103 email, 115 tel),
        // and a missing name part is sent as the text null.
        assertTrue(stored.contains("(106,Doe,John,null,null,null),(103,john@example.com),(115,555-0101)"), stored);
        assertTrue(stored.contains("(106,Roe,Jane & Jim,Q,Dr,Jr),(103,jane@example.com),(115,555-0102)"), stored);
        phone.press(app.cmdBackToMainMenu);
        phone.waitForMainMenu();
    }

    @Test
    void syncDownContactsAddsTheServersContactsWithTheirFields() throws Exception {
        addContact(new String[] {"Poe", "Ann", null, null, null}, "555-0103", "ann@example.com");
        Contact bob = addContact(new String[] {"Loe", "Bob", "C", "Mr", "Sr"}, "555-0104", "bob@example.com");
        bob.addDate(Contact.BIRTHDAY, 0, 318211200000L);
        bob.addBinary(Contact.PHOTO, 0, PHOTO, 0, PHOTO.length);
        bob.commit();
        sync("Sync Up", "Contacts");
        phone.waitForText("Finished Uploading Contacts");
        // Captured after the upload, so it also holds contacts left from earlier tests, all of
        // which were sent.
        List<Contact> before = items();
        phone.press(app.cmdBackToMainMenu);

        sync("Sync Down", "Contacts");
        phone.waitForText("Finished Downloading and Adding Contacts");
        List<Contact> after = items();
        // Sync down adds every server contact as a new one, so the count doubles, and the copies
        // follow the originals in the same order.
        assertEquals(2 * before.size(), after.size());
        for (int i = 0; i < before.size(); i++) {
            Contact sent = before.get(i);
            Contact got = after.get(before.size() + i);
            String[] name = sent.getStringArray(Contact.NAME, 0).clone();
            for (int k = 0; k < name.length; k++) {
                name[k] = name[k] == null ? "" : name[k]; // empty name parts come back empty
            }
            assertArrayEquals(name, got.getStringArray(Contact.NAME, 0));
            assertEquals(sent.getString(Contact.TEL, 0), got.getString(Contact.TEL, 0));
            assertEquals(sent.getString(Contact.EMAIL, 0), got.getString(Contact.EMAIL, 0));
        }
        // Bob was committed last, so his copy is last; his birthday and photo must survive the
        // round trip unchanged.
        Contact got = after.get(after.size() - 1);
        assertEquals(318211200000L, got.getDate(Contact.BIRTHDAY, 0));
        assertArrayEquals(PHOTO, got.getBinary(Contact.PHOTO, 0));
    }

    @Test
    void syncDownContactsShowsTheErrorWhenAContactCannotBeRead() throws Exception {
        // what another phone of this user sent: a name with "(Work)" in it
        app.comm.POST_HTTP_Connection(new Sync(app.username, app.token)
            .GENERATE_XML_SYNCUP_CONTACTS("1(106,Doe,John (Work),null,null,null),(103,work@example.com)").getBytes());
        sync("Sync Down", "Contacts");
        phone.waitForText("Error occured");
    }

    @Test
    void syncUpFilesSendsEveryFileWithItsPathAndBytes() throws Exception {
        file("c/notes.txt", "hello phone".getBytes(StandardCharsets.UTF_8));
        file("c/docs/pics/photo.bin", PHOTO);
        file("e/Tom & Jerry.txt", "cartoon".getBytes(StandardCharsets.UTF_8));
        sync("Sync Up", "Files");
        phone.waitForText("All Uploads Finished.");
        // The result list has one row per file, and the GC image marks each upload that succeeded.
        assertEquals(3, app.RESULTLIST.size());
        for (int i = 0; i < 3; i++) {
            assertSame(app.GC, app.RESULTLIST.getImage(i));
        }
        Map<String, byte[]> stored = serverFiles();
        // Keys combine the Base64 of the path with the name, so exactly three entries means each
        // file arrived once under its own path.
        assertEquals(3, stored.size());
        assertArrayEquals("cartoon".getBytes(StandardCharsets.UTF_8), stored.get(sentName("e/Tom & Jerry.txt", "Tom & Jerry.txt")));
        assertArrayEquals("hello phone".getBytes(StandardCharsets.UTF_8), stored.get(sentName("c/notes.txt", "notes.txt")));
        assertArrayEquals(PHOTO, stored.get(sentName("c/docs/pics/photo.bin", "photo.bin")));
    }

    @Test
    void syncUpFilesMarksAFileTheServerRefusedWithTheRedX() throws Exception {
        file("c/notes.txt", "hello".getBytes(StandardCharsets.UTF_8));
        // A new token is fetched for the same user, so app.token is no longer the current one and
        // the upload is refused, giving the RX image.
        app.comm.GET_TOKEN(app.username, "secret"); // the user logs in on another phone: this one's token is void
        sync("Sync Up", "Files");
        phone.waitForText("All Uploads Finished.");
        assertSame(app.RX, app.RESULTLIST.getImage(0));
    }

    @Test
    void syncWithNoFilesOnEitherSideFinishes() {
        sync("Sync Up", "Files");
        phone.waitForText("All Uploads Finished.");
        phone.press(app.cmdBackToMainMenu);
        sync("Sync Down", "Files");
        phone.waitForText("All Downloads Finished");
        // With nothing on either side, the result list stays empty.
        assertEquals(0, app.RESULTLIST.size());
    }

    @Test
    void syncDownFilesWritesEveryFileBackToItsPath() throws Exception {
        File notes = file("e/notes.txt", "from e".getBytes(StandardCharsets.UTF_8));
        File photo = file("c/docs/pics/photo.bin", PHOTO);
        sync("Sync Up", "Files");
        phone.waitForText("All Uploads Finished.");
        phone.press(app.cmdBackToMainMenu);
        // The file is deleted first, then its folders innermost first, because File.delete does
        // not remove a folder that still has contents; sync down must recreate c/docs/pics.
        notes.delete();
        photo.delete();
        photo.getParentFile().delete();
        photo.getParentFile().getParentFile().delete();

        sync("Sync Down", "Files");
        phone.waitForText("All Downloads Finished");
        assertEquals(2, app.RESULTLIST.size());
        for (int i = 0; i < 2; i++) {
            assertSame(app.GC, app.RESULTLIST.getImage(i));
        }
        assertArrayEquals("from e".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(notes.toPath()));
        assertArrayEquals(PHOTO, Files.readAllBytes(photo.toPath()));
    }

    @Test
    void syncDownLeavesAFileThatExistsAndMarksItWithTheRedX() throws Exception {
        File notes = file("c/notes.txt", "first".getBytes(StandardCharsets.UTF_8));
        sync("Sync Up", "Files");
        phone.waitForText("All Uploads Finished.");
        phone.press(app.cmdBackToMainMenu);
        Files.write(notes.toPath(), "changed".getBytes(StandardCharsets.UTF_8));

        sync("Sync Down", "Files");
        phone.waitForText("All Downloads Finished");
        // The row's text is the file's path under the phone's roots.
        assertEquals("c/notes.txt", app.RESULTLIST.getString(0));
        assertSame(app.RX, app.RESULTLIST.getImage(0));
        // A file that already exists keeps its local bytes and is not overwritten by the server's
        // copy.
        assertArrayEquals("changed".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(notes.toPath()));
    }

    @Test
    void aboutAndHelpFromTheSyncMenus() {
        phone.choose("Sync Up");
        phone.waitFor("Sync Up menu", () -> phone.current() == app.list_SYNCUP_Menu);
        phone.press(app.cmdAbout);
        phone.waitFor("About", () -> phone.current() == app.ABOUTSCREEN);
        // Back from About or Help returns to the main menu, not to the sync menu it was opened
        // from.
        phone.press(app.cmdBackToMainMenu);
        phone.waitForMainMenu();
        phone.choose("Sync Down");
        phone.waitFor("Sync Down menu", () -> phone.current() == app.list_SYNCDOWN_Menu);
        phone.press(app.cmdHelp);
        phone.waitFor("Help", () -> phone.current() == app.HELP);
        phone.press(app.cmdBackToMainMenu);
        phone.waitForMainMenu();
    }
}

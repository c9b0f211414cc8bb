/*
 * Checks Comm's parsing of server answers using fixed strings, with no MIDlet running.
 */
package mSync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommTest {
    private static final String ERROR = "{\"error\":\"Username is taken\",\"success\":false}";
    private final Comm comm = new Comm();

    @Test
    void readsTheServersErrorAnswer() {
        assertTrue(comm.CHECK_RESPONSE_FOR_ERROR(ERROR));
        assertFalse(comm.CHECK_RESPONSE_FOR_ERROR("{\"success\":true,\"token\":\"ab12\"}"));
        // The error message is the first element of the array that PARSE_REGISTRATION_ERROR
        // returns.
        assertEquals("Username is taken", comm.PARSE_REGISTRATION_ERROR(ERROR)[0]);
    }

    @Test
    void aSharedFilesRequestThatFailedListsNoFiles() {
        // An answer that is an HTTP error line instead of JSON gives an empty array, not an
        // exception.
        assertEquals(0, comm.PARSE_GET_SHARED_FILES("HTTP response code: 404\nNot Found", 1000).length);
    }
}

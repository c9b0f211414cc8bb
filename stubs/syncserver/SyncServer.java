/*
 * Stand-in for the sync server that the app posts to (http://mftp.example/mobile.php), which cannot be had.
 * An HTTP server on loopback that reads each request as XML and keeps its users, tokens, contacts and files
 * in memory.
 * It answers only the methods that the app's jobs send: get_carriers, register, login, sync_contacts,
 * get_sync_contacts, sync_file, get_sync_files, and a GET on the download urls it hands out.
 */
package syncserver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SyncServer implements HttpHandler {
    /** The carriers a user may pick at registration: id, name, SMS gateway. */
    private static final String[][] CARRIERS = {
        {"1", "AT&T", "txt.att.net"},
        {"2", "Verizon", "vtext.com"},
        {"3", "T-Mobile", "tmomail.net"},
        {"4", "Sprint", "messaging.sprintpcs.com"},
    };

    private static class User {
        final String name;
        final String password;
        String contacts = "";
        final Map<String, byte[]> files = new LinkedHashMap<>();

        User(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    private final HttpServer server;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public SyncServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if ("POST".equals(exchange.getRequestMethod()) && "/mobile.php".equals(path)) {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = answer(request).getBytes(StandardCharsets.UTF_8);
            } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/download/")) {
                body = download(path.substring("/download/".length()));
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    synchronized String answer(String xml) {
        Element request;
        try {
            request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            return error("Malformed request");
        }
        String method = field(request, "method");
        if ("get_carriers".equals(method)) {
            StringBuilder json = new StringBuilder("{\"carriers\":[");
            for (int i = 0; i < CARRIERS.length; i++) {
                json.append(i > 0 ? "," : "").append("{\"id\":\"").append(CARRIERS[i][0])
                    .append("\",\"name\":\"").append(CARRIERS[i][1])
                    .append("\",\"gateway\":\"").append(CARRIERS[i][2]).append("\"}");
            }
            return json.append("],\"success\":true}").toString();
        }
        String username = field(request, "username");
        if ("register".equals(method)) {
            if (username == null || username.trim().length() == 0) {
                return error("Username is empty");
            }
            if (users.containsKey(username)) {
                return error("Username is taken");
            }
            User user = new User(username, field(request, "password"));
            users.put(username, user);
            return loggedIn(user);
        }
        if ("login".equals(method)) {
            User user = users.get(username);
            if (user == null) {
                return error("Unknown user");
            }
            if (!user.password.equals(field(request, "password"))) {
                return error("Wrong password");
            }
            return loggedIn(user);
        }
        String token = field(request, "token");
        User user = tokens.get(token);
        if (user == null || !user.name.equals(username)) {
            return error("Invalid username or token");
        }
        if ("sync_contacts".equals(method)) {
            user.contacts = field(request, "contacts");
            return "{\"success\":true}";
        }
        if ("get_sync_contacts".equals(method)) {
            return "{\"contacts\":\"" + user.contacts + "\"}";
        }
        if ("sync_file".equals(method)) {
            user.files.put(field(request, "filename"), Base64.getDecoder().decode(field(request, "contents")));
            return "{\"success\":true}";
        }
        if ("get_sync_files".equals(method)) {
            List<String> names = new ArrayList<>(user.files.keySet());
            int offset = Integer.parseInt(field(request, "offset"));
            int end = Math.min(names.size(), offset + Integer.parseInt(field(request, "limit")));
            StringBuilder json = new StringBuilder("{\"total\":").append(Math.max(0, end - offset)).append(", \"list\":[");
            for (int i = offset; i < end; i++) {
                json.append(i > offset ? "," : "").append("{\"filename\":\"").append(names.get(i))
                    .append("\",\"url\":\"http://mftp.example/download/").append(token).append('/').append(i).append("\"}");
            }
            return json.append("]}").toString();
        }
        return error("Unknown method: " + method);
    }

    /** The file at index n of the user that token names, or null. */
    private synchronized byte[] download(String tokenAndIndex) {
        int slash = tokenAndIndex.indexOf('/');
        User user = slash < 0 ? null : tokens.get(tokenAndIndex.substring(0, slash));
        if (user == null) {
            return null;
        }
        try {
            return new ArrayList<>(user.files.values()).get(Integer.parseInt(tokenAndIndex.substring(slash + 1)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String loggedIn(User user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.values().remove(user);
        tokens.put(token.toString(), user);
        return "{\"success\":true,\"token\":\"" + token + "\"}";
    }

    private static String error(String message) {
        return "{\"error\":\"" + message + "\",\"success\":false}";
    }

    /** The text of the request's element name, or null. */
    private static String field(Element request, String name) {
        NodeList nodes = request.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}

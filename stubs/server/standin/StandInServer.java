/*
 * Stand-in for the servers the app talks to, which can't be had here. JDK only, all on this machine:
 * - config server: HTTPS, POST /rchat_ad_blind.php, answering the XML that Talk.parseResponse reads;
 * - chat server: TCP, UTF-8 lines; it names each device, pairs two waiting users whose choices
 *   accept each other and who have not blocked each other, relays their text and keeps their photos;
 * - image server: HTTP, GET /chat-img/image.php?surl=<name>, the photos it keeps;
 * - report server: HTTP, POST /chatblind_block_user.php and /chatblind_report_bad.php.
 *
 * Run by itself (as root for ports 80 and 443), from the project's root:
 *   java stubs/server/standin/StandInServer.java [--option value ...]
 * Options: --chat-port 8888, --http-port 80, --https-port 443, --server 127.0.0.1, --last 0,
 * --rating Y, --adloc "", --ad2 "", --waitad 1000, --delayad 1000, --working "", --busy N,
 * --keystore stubs/server/standin.p12, --storepass standin. The tests start it themselves.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    public String server = "127.0.0.1", rating = "Y", adloc = "", ad2 = "", working = "";
    public String keystore = "stubs/server/standin.p12", storepass = "standin";
    public int chatPort = 8888, httpPort = 80, httpsPort = 443, last = 0, waitad = 1000, delayad = 1000;
    public boolean busy;

    /** Query strings of the image requests served, in order. */
    public final List<String> imageRequests = new CopyOnWriteArrayList<>();

    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Set<String> blocks = ConcurrentHashMap.newKeySet();
    private final Map<String, List<Integer>> ranks = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    private static StandInServer shared;

    public static void main(String[] args) throws Exception {
        StandInServer standIn = new StandInServer();
        for (int i = 0; i + 1 < args.length; i += 2) {
            standIn.set(args[i], args[i + 1]);
        }
        standIn.start();
    }

    /** The one stand-in of this JVM, started on first use with the default settings. */
    public static synchronized StandInServer shared() throws Exception {
        if (shared == null) {
            shared = new StandInServer();
            shared.start();
        }
        return shared;
    }

    void set(String option, String value) {
        switch (option) {
            case "--chat-port": chatPort = Integer.parseInt(value); break;
            case "--http-port": httpPort = Integer.parseInt(value); break;
            case "--https-port": httpsPort = Integer.parseInt(value); break;
            case "--server": server = value; break;
            case "--last": last = Integer.parseInt(value); break;
            case "--rating": rating = value; break;
            case "--adloc": adloc = value; break;
            case "--ad2": ad2 = value; break;
            case "--waitad": waitad = Integer.parseInt(value); break;
            case "--delayad": delayad = Integer.parseInt(value); break;
            case "--working": working = value; break;
            case "--busy": busy = value.equals("Y"); break;
            case "--keystore": keystore = value; break;
            case "--storepass": storepass = value; break;
            default: throw new IllegalArgumentException("unknown option " + option);
        }
    }

    public void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, storepass.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, storepass.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/rchat_ad_blind.php", exchange -> reply(exchange, 200, config().getBytes(StandardCharsets.UTF_8)));
        https.start();

        HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/chat-img/image.php", this::image);
        http.createContext("/chatblind_block_user.php", exchange -> {
            Map<String, String> form = form(exchange);
            blocks.add(form.get("from") + "|" + form.get("partner"));
            reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/chatblind_report_bad.php", exchange -> {
            Map<String, String> form = form(exchange);
            ranks.computeIfAbsent(form.get("partner"), id -> new CopyOnWriteArrayList<>()).add(Integer.parseInt(form.get("rank")));
            reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
        });
        http.start();

        ServerSocket chat = new ServerSocket(chatPort);
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = chat.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "stand-in chat").start();
    }

    public boolean blocked(String from, String partner) {
        return blocks.contains(from + "|" + partner);
    }

    /** The average rank that reports gave this id, or 0 when none did. */
    public String averageRank(String id) {
        List<Integer> given = ranks.get(id);
        return given == null ? "0" : String.valueOf(given.stream().mapToInt(Integer::intValue).average().orElse(0));
    }

    /** Drops every chat connection, as a server that goes away does. */
    public void closeConnections() {
        for (Client client : clients) {
            try {
                client.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    String config() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><config>");
        if (!busy) {
            xml.append("<server>").append(server).append("</server><port>").append(chatPort).append("</port>");
        }
        xml.append("<last>").append(last).append("</last><rating>").append(rating).append("</rating>")
                .append("<adloc>").append(adloc).append("</adloc><ad2>").append(ad2).append("</ad2>")
                .append("<waitad>").append(waitad).append("</waitad><delayad>").append(delayad).append("</delayad>");
        if (!working.isEmpty()) {
            xml.append("<working>").append(working).append("</working>");
        }
        return xml.append("</config>").toString();
    }

    private void image(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        imageRequests.add(query);
        byte[] data = images.get(parse(query).get("surl"));
        if (data == null) {
            reply(exchange, 404, new byte[0]);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            reply(exchange, 200, data);
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return parse(new String(exchange.getRequestBody().readAllBytes(), Charset.forName("EUC-KR")));
    }

    /** Splits "k=v" pairs joined by &. */
    private static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return values;
    }

    // ---------------------------------------------------------------- chat

    private final class Client {
        final Socket socket;
        final InputStream in;
        final PrintWriter out;
        final String name = "u" + counter.incrementAndGet();
        Map<String, String> prefs = new HashMap<>(); // ADD's fields by their marker: 0 id, 1 sex, 2 age, ...
        boolean waiting;
        Client partner;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            in = new BufferedInputStream(socket.getInputStream());
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        void send(String line) {
            out.print(line + "\n");
            out.flush();
        }

        String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b != '\n'; b = in.read()) {
                if (b < 0) return null;
                if (b != '\r') line.write(b);
            }
            return line.toString(StandardCharsets.UTF_8);
        }

        String pref(String key) {
            return prefs.getOrDefault(key, "");
        }
    }

    private void serve(Socket socket) {
        Client client = null;
        try {
            client = new Client(socket);
            clients.add(client);
            client.send("DEVICE##0##" + client.name);
            for (String line; (line = client.readLine()) != null; ) {
                handle(client, line);
            }
        } catch (IOException e) {
            // the connection is gone
        } finally {
            if (client != null) {
                clients.remove(client);
                endPair(client);
            }
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(Client client, String line) throws IOException {
        int to = line.indexOf("#4#5#6#");
        if (line.startsWith("ADD##")) {
            endPair(client);
            String[] fields = line.split("##", -1); // ADD, 0, <id>, 1, <sex>, 2, <age>, ...
            client.prefs = new HashMap<>();
            for (int i = 1; i + 1 < fields.length; i += 2) {
                client.prefs.put(fields[i], fields[i + 1]);
            }
            synchronized (this) {
                client.waiting = true;
                match(client);
            }
        } else if (line.startsWith("REQ##")) {
            synchronized (this) {
                match(client);
            }
        } else if (line.startsWith("RESET##0##")) {
            Client partner = client.partner;
            if (partner != null && partner.name.equals(line.substring(10))) endPair(client);
        } else if (line.contains("#7#8#9#") && to > 0) {
            int count = Integer.parseInt(line.substring(to + 7));
            client.send("OK");
            byte[] data = client.in.readNBytes(count);
            String name = "img" + counter.incrementAndGet() + ".jpg";
            images.put(name, data);
            String imageLine = line.substring(0, to).replace("#7#8#9#", "#2#2#2#") + "#4#5#6#" + name;
            client.send(imageLine);
            Client partner = client.partner;
            if (partner != null) partner.send(imageLine);
        } else if (line.contains("#1#2#3#") && to > 0) {
            Client partner = client.partner;
            if (partner != null && partner.name.equals(line.substring(line.indexOf("#1#2#3#") + 7, to))) {
                partner.send(line);
            }
        }
    }

    private synchronized void endPair(Client client) {
        Client partner = client.partner;
        if (partner != null) {
            client.partner = null;
            partner.partner = null;
            partner.send("END##0##");
        }
    }

    private void match(Client client) {
        if (!client.waiting) return;
        for (Client other : clients) {
            if (other != client && other.waiting && accepts(client, other) && accepts(other, client)
                    && !blocked(client.pref("0"), other.pref("0")) && !blocked(other.pref("0"), client.pref("0"))) {
                client.waiting = other.waiting = false;
                client.partner = other;
                other.partner = client;
                String start = "START##0##" + client.name + "##1##" + other.name;
                for (Client one : new Client[]{client, other}) {
                    one.send("PARTNER##0##" + one.partner.pref("0"));
                    one.send(start);
                    one.send("RATING##0##" + averageRank(one.pref("0")) + "##1##" + averageRank(one.partner.pref("0"))
                            + "##2##" + rating);
                }
                return;
            }
        }
    }

    /** Whether a's choices accept b: partner sex (A for any), age range and, when listed, languages. */
    private static boolean accepts(Client a, Client b) {
        try {
            int age = Integer.parseInt(b.pref("2"));
            String sex = a.pref("4"), languages = a.pref("8");
            return (sex.equals("A") || sex.equals(b.pref("1")))
                    && age >= Integer.parseInt(a.pref("5")) && age <= Integer.parseInt(a.pref("6"))
                    && (languages.isEmpty() || Arrays.asList(languages.split(",")).contains(b.pref("3")));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

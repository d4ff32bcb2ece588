package kenneth.chatblind;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/** A second chat client speaking the chat protocol over a plain socket to the stand-in. */
final class Partner {
    final String id;
    final Socket socket;
    final BufferedReader in;
    final PrintWriter out;
    final String name;

    Partner(String id, int port) throws IOException {
        this.id = id;
        socket = new Socket("127.0.0.1", port);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        name = expect("DEVICE##0##").substring(11);
    }

    /** Joins as a 25 year old woman speaking English who takes anyone aged minAge to 99. */
    Partner add(int minAge) {
        out.println("ADD##0##" + id + "##1##F##2##25##3##en##4##A##5##" + minAge + "##6##99##7##token##8####9##0.0##B##0.0##C##en##D##1");
        return this;
    }

    String expect(String prefix) throws IOException {
        String line = next(prefix, 15000);
        if (line == null) throw new AssertionError("no line starting with " + prefix);
        return line;
    }

    /** The next line starting with prefix within millis, or null. */
    String next(String prefix, int millis) throws IOException {
        socket.setSoTimeout(millis);
        try {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith(prefix)) return line;
            }
        } catch (SocketTimeoutException e) {
            return null;
        }
        return null;
    }

    /** Sends a photo to the app as the app itself does: header, the stand-in's OK, then the bytes. */
    void sendImage(String to, byte[] jpeg) throws IOException {
        out.println(name + "#7#8#9#" + to + "#4#5#6#" + jpeg.length);
        expect("OK");
        socket.getOutputStream().write(jpeg);
        socket.getOutputStream().flush();
    }
}

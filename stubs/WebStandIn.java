/*
 * WebStandIn - a STAND-IN for the maker's web site, for trying the program on this machine only.
 * It is not the real server and knows nothing of it beyond what the program sends and reads.
 *
 * The Help menu's update check and feedback form post to the web site named in
 * obrolio.gui.help (AutoUpdateUtil, SendMessageUtil), which cannot be had. Start the program
 * with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>: the JVM then sends those requests,
 * URLs unchanged, to this stand-in, which serves them by their path:
 *
 *   POST /updateinfo  body "software=<id>&version=<int>"
 *                     answers "version:<int>", the newest version the data file keeps for <id>
 *                     (404 for an id it does not know)
 *   POST /send_msg    body "software=..&version=..&category=..&username=..&subject=..&content=.."
 *                     appends the fields, decoded, one "name: value" line each, to the messages
 *                     file and answers "ok"
 *
 * Run (JDK only):  java stubs/WebStandIn.java [port] [datafile] [messagesfile]
 * Defaults: port 8099, datafile stubs/webstandin-versions.txt, messagesfile
 * webstandin-messages.txt beside the datafile. The data file is read again on every request.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebStandIn {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/webstandin-versions.txt").toAbsolutePath();
        Path messages = args.length > 2 ? Paths.get(args[2]).toAbsolutePath()
                : data.resolveSibling("webstandin-messages.txt");

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/updateinfo", ex -> {
            if (!isPost(ex))
                return;
            String software = formValue(body(ex), "software");
            Integer newest = null;
            for (String line : Files.readAllLines(data)) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 2 && !f[0].startsWith("#") && f[0].equals(software)) {
                    int v = Integer.parseInt(f[1]);
                    newest = newest == null ? v : Math.max(newest, v);
                }
            }
            if (newest == null)
                answer(ex, 404, "unknown software " + software);
            else
                answer(ex, 200, "version:" + newest);
        });
        server.createContext("/send_msg", ex -> {
            if (!isPost(ex))
                return;
            StringBuilder record = new StringBuilder("----- " + LocalDateTime.now() + "\n");
            for (String pair : body(ex).split("&")) {
                String name = pair.split("=", 2)[0];
                record.append(name).append(": ").append(formValue(pair, name)).append("\n");
            }
            Files.writeString(messages, record, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer(ex, 200, "ok");
        });
        server.start();
        System.out.println("WebStandIn (stand-in for the maker's web site) on localhost:" + port);
        System.out.println("  versions from " + data);
        System.out.println("  messages to   " + messages);
    }

    private static boolean isPost(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod()))
            return true;
        answer(ex, 405, "POST only");
        return false;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String formValue(String body, String name) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void answer(HttpExchange ex, int status, String text) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " " + text);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

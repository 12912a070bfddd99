// Stand-in for the hosted upload script (a server that can't be had here), JDK only.
// Run as: java stubs/UploadServer.java [port] [folder]   (defaults 8080 and uploads)
// POST /<username>/UploadScript.php with multipart/form-data: the file part is written to
// <folder>/<username>/<filename>, never over an earlier upload, and one line is printed.
// The password is not checked: sign-in is not rebuilt.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

    private static final Pattern PATH = Pattern.compile("/([^/]+)/UploadScript\\.php");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "uploads");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } catch (RuntimeException e) {
                answer(exchange, 400, "bad request: " + e.getMessage());
            }
        });
        server.start();
        System.out.println("UploadServer on http://localhost:" + port + "/ writing to " + folder);
    }

    private static void handle(HttpExchange exchange, File folder) throws IOException {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!path.matches() || !"POST".equals(exchange.getRequestMethod())
                || type == null || !type.startsWith("multipart/form-data")) {
            answer(exchange, 404, "not found");
            return;
        }
        // ISO-8859-1 keeps one char a byte, so the file part comes back byte for byte
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        String[] parts = body.split(Pattern.quote(boundary));
        for (int i = 1; i < parts.length; i++) {
            int split = parts[i].indexOf("\r\n\r\n");
            if (parts[i].startsWith("--") || split < 0) {
                break; // the closing boundary
            }
            Matcher name = NAME.matcher(parts[i].substring(0, split));
            String content = parts[i].substring(split + 4, parts[i].length() - 2); // less the CRLF before the boundary
            if (!name.find()) {
                continue;
            }
            if (name.group(3) != null) {
                fileName = new File(name.group(3)).getName();
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name.group(1), content);
            }
        }
        if (file == null) {
            answer(exchange, 400, "no file part");
            return;
        }
        File user = new File(folder, path.group(1));
        user.mkdirs();
        File target = new File(user, fileName);
        for (int n = 1; target.exists(); n++) {
            target = new File(user, n + "-" + fileName);
        }
        Files.write(target.toPath(), file);
        System.out.println(path.group(1) + " " + fields.get("device") + " " + fields.get("date") + " "
                + fields.get("time") + " " + target.getName() + " " + file.length + " bytes");
        answer(exchange, 200, "OK");
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

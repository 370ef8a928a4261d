// A stand-in for the desktop app's sync endpoint, which cannot be had here. It keeps the newest agenda
// state it was sent in a file and answers each POST /sync with the newer of its copy and the phone's,
// by "updatedAt". Run: java stubs/DesktopSync.java <port> <state file>
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DesktopSync {
    private static final Pattern UPDATED_AT = Pattern.compile("\"updatedAt\"\\s*:\\s*(\\d+)");

    // The state's own updatedAt is its last field, so the last match.
    static long updatedAt(String json) {
        long value = -1;
        for (Matcher m = UPDATED_AT.matcher(json); m.find(); ) value = Long.parseLong(m.group(1));
        return value;
    }

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/sync", exchange -> {
            String phone = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String kept = Files.exists(file) ? Files.readString(file) : "";
            String answer = kept;
            if (updatedAt(phone) > updatedAt(kept)) {
                Files.writeString(file, phone);
                answer = phone;
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        System.out.println("Desktop sync stand-in listening on port " + args[0]);
    }
}

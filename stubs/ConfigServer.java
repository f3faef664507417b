// Stand-in for the SDK's config server (the SDK maker's backend, which can't be had here).
// Run: java stubs/ConfigServer.java PORT DATA_DIR [KEY [IV]]
// GET /NAME answers DATA_DIR/NAME.json on 127.0.0.1, or {"code":102} when the request's version
// equals the file's "version". Given a Base64 KEY (and IV, else 16 zero bytes), every body is sent
// AES/CBC/PKCS5-encrypted, as the SDK's CryptoUtils reads it.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ConfigServer {

    private static final Pattern FILE_VERSION = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern QUERY_VERSION = Pattern.compile("(?:^|&)version=([^&]*)");

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args[1]).toAbsolutePath().normalize();
        byte[] key = args.length > 2 ? Base64.getDecoder().decode(args[2]) : null;
        byte[] iv = args.length > 3 ? Base64.getDecoder().decode(args[3]) : new byte[16];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1) + ".json").normalize();
            byte[] body = null;
            int status = 404;
            if (file.startsWith(dir) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                status = 200;
                String query = exchange.getRequestURI().getRawQuery();
                Matcher asked = QUERY_VERSION.matcher(query == null ? "" : query);
                Matcher held = FILE_VERSION.matcher(new String(body, StandardCharsets.UTF_8));
                if (asked.find() && held.find()
                        && URLDecoder.decode(asked.group(1), "UTF-8").equals(held.group(1))) {
                    body = "{\"code\":102}".getBytes(StandardCharsets.UTF_8);
                }
                if (key != null) {
                    try {
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                        body = cipher.doFinal(body);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        System.out.println("config server on http://127.0.0.1:" + args[0] + "/ serving " + dir);
    }
}

/*
 * Stand-in for the update host www.updates.example, for tests and tries on this machine only: a
 * small HTTPS file server on 127.0.0.1:443 that serves the files of FOLDER under /download/, with
 * the self-signed certificate in stubs/updates.p12. Missing files give 404.
 * Run: java stubs/UpdateServer.java FOLDER (stubs/hosts maps the host name to 127.0.0.1).
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]).toAbsolutePath();
        char[] password = "updates".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(Path.of("stubs", "updates.p12").toFile())) { store.load(input, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/download/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/download/".length())).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) { exchange.sendResponseHeaders(404, -1); exchange.close(); return; }
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        });
        server.start();
        System.out.println("Serving " + folder + " at https://www.updates.example/download/");
    }
}

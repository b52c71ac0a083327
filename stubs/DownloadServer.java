// Stand-in for the download server: serves FOLDER over HTTPS on 127.0.0.1:443 with the key
// store in -Djavax.net.ssl.keyStore, printing each request's path and User-Agent.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.net.ssl.SSLContext;

public class DownloadServer {
    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(path + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            Path file = folder.resolve(path.substring(1));
            if (Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(200, Files.size(file));
                Files.copy(file, exchange.getResponseBody());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + folder.toAbsolutePath());
    }
}

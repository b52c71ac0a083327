// Stand-in for the game client: appends the java it ran with to client.log in its folder.
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Client {
    public static void main(String[] args) throws Exception {
        String java = new String(Files.readAllBytes(Paths.get("/proc/self/cmdline"))).split("\0")[0];
        try (FileWriter log = new FileWriter("client.log", true)) {
            log.write("Client ran with " + java + "\n");
        }
    }
}

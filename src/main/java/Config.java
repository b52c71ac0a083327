/*
 * Holds constants shared across the program: a name and version joined into a User-Agent, download
 * addresses for a jar and for per-platform JDK archives, hex digests, install paths under the
 * user's home directory, and logo size and colors. Every field is static final and set when the
 * class initializes, so the paths reflect user.home at that moment.
 */
import java.awt.Color;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Config {
    public static final String NAME = "DivineX Launcher";
    public static final String VERSION = "2.1.0";
    /**
     * Built from NAME and VERSION, giving the form name/version followed by a parenthesized
     * homepage address.
     */
    public static final String USER_AGENT = NAME + "/" + VERSION + " (+https://homepage.example)";
    public static final String URL = "https://downloads.example/divinex.jar";
    public static final String WINDOWS_JDK_URL = "https://downloads.example/jdk11_windows.zip";
    public static final String MAC_JDK_URL = "https://downloads.example/jdk11_mac.zip";
    public static final String MAC_ARM_JDK_URL = "https://downloads.example/jdk11_mac_aarch64.zip";
    public static final String LINUX_JDK_URL = "https://downloads.example/jdk11_linux.zip";
    public static final String LINUX_ARM_JDK_URL = "https://downloads.example/jdk11_linux_aarch64.zip";

    /**
     * Each digest is 64 hex characters, the length of a SHA-256 value written in hex.
     */
    public static final String WINDOWS_JDK_SHA256 = "213ea2b8a3c5d7a55a778d222b49f91b0cd0c7666351364a2fa46fb89064a8fc";
    public static final String MAC_JDK_SHA256 = "19f6198ad05d47f335850ef7992edb9a15842832ce21528dca6cabb656f9a26d";
    public static final String MAC_ARM_JDK_SHA256 = "69aa4339f83f14af496c0e3a980fc256c4a50744b092c5aa60a3a1f4d9676f9f";
    public static final String LINUX_JDK_SHA256 = "36895a62b5525a855346ce7bc98ed7953651c9c6fd60d1aa0e9db7918793d12d";
    public static final String LINUX_ARM_JDK_SHA256 = "ed063966ee9637c812c7b5d2a705ef54d204ebeb2704eaaf3fd3a34c53e9e55c";
    public static final String FILE_NAME = "divinex.jar";

    /**
     * Resolved once at class load from the user.home property; the three java paths below all sit
     * under its jdk11 subfolder.
     */
    public static final Path CLIENT_DIR = Paths.get(System.getProperty("user.home"),
        ".divinex", "client");
    public static final String WINDOWS_JDK_PATH = CLIENT_DIR.resolve("jdk11")
        .resolve("bin")
        .resolve("java.exe")
        .toString();
    /**
     * The macOS layout puts a Home folder before bin, unlike the Windows and Linux paths.
     */
    public static final String MAC_JDK_PATH = CLIENT_DIR.resolve("jdk11")
        .resolve("Home")
        .resolve("bin")
        .resolve("java")
        .toString();
    public static final String LINUX_JDK_PATH = CLIENT_DIR.resolve("jdk11")
        .resolve("bin")
        .resolve("java")
        .toString();

    public static final int LOGO_WIDTH = 250;
    public static final int LOGO_HEIGHT = 250;

    /**
     * Hex channel values give red 107, green 240, blue 219.
     */
    public static final Color FOREGROUND = new Color(0x6B, 0xF0, 0xDB);
    public static final Color BACKGROUND = Color.black;
}

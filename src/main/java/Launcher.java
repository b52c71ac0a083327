/*
 * Shows a small Swing window with a logo, a status line and a progress bar, then does all network
 * and disk work on a background thread. That thread picks a JDK archive by operating system and
 * CPU architecture. If the java executable is absent, it downloads the archive, checks its SHA-256
 * against the configured value and unzips it into the client folder. It then downloads the client
 * jar, starts it with that java, and exits. Worker-side UI changes go through invokeLater, and any
 * exception ends in an error dialog and exit code 1.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class Launcher {
    /**
     * These three are set in run on the event thread before the worker starts; the worker reaches
     * them only through invokeLater.
     */
    private JFrame frame;
    private JProgressBar progress;
    private JLabel statusLabel;

    public static void main(String[] args) {
        // Swing components must be built on the event dispatch thread, so the whole window is
        // created there.
        SwingUtilities.invokeLater(() -> new Launcher().run());
    }

    public void run() {
        frame = new JFrame(Config.NAME);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setResizable(false);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        panel.setBackground(Config.BACKGROUND);

        Image logo = new ImageIcon(Launcher.class.getResource("/logo.png")).getImage()
            .getScaledInstance(Config.LOGO_WIDTH, Config.LOGO_HEIGHT, Image.SCALE_SMOOTH);
        JLabel logoLabel = new JLabel(new ImageIcon(logo));
        logoLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        statusLabel = new JLabel("Preparing " + Config.NAME + "...");
        statusLabel.setForeground(Config.FOREGROUND);
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // The 0–100 range matches the whole-number percentages that download reports.
        progress = new JProgressBar(0, 100);
        progress.setStringPainted(true);
        progress.setForeground(Config.FOREGROUND);
        progress.setBackground(Config.BACKGROUND);
        progress.setAlignmentX(Component.CENTER_ALIGNMENT);

        panel.add(logoLabel);
        panel.add(Box.createRigidArea(new Dimension(0, 15)));
        panel.add(statusLabel);
        panel.add(Box.createRigidArea(new Dimension(0, 15)));
        panel.add(progress);

        frame.add(panel);
        // pack first so the frame has its final size; setLocationRelativeTo(null) then centres
        // that size on screen.
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // The downloads block, so they run here; on the event thread the window would stop
        // repainting until they finished.
        new Thread(() -> {
            try {
                launch();
            } catch (Exception e) {
                e.printStackTrace();
                SwingUtilities.invokeLater(() -> {
                    // The dialog is modal, so System.exit runs only after the user dismisses it;
                    // until then the process stays alive.
                    JOptionPane.showMessageDialog(frame,
                        "Launch failed: " + e.getMessage(),
                        Config.NAME + " Error", JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                });
            }
        }).start();
    }

    private void launch() throws Exception {
        // The empty defaults keep toLowerCase and equals from failing when a property is missing.
        // Only the exact arch "aarch64" counts as ARM, and any other value gets the x64 archives.
        String os = System.getProperty("os.name", "").toLowerCase();
        boolean arm = System.getProperty("os.arch", "").equals("aarch64");
        String jdkUrl = arm ? Config.LINUX_ARM_JDK_URL : Config.LINUX_JDK_URL;
        String jdkSha256 = arm ? Config.LINUX_ARM_JDK_SHA256 : Config.LINUX_JDK_SHA256;
        String jdkPath = Config.LINUX_JDK_PATH;
        // Linux values are the default. Windows uses one archive whatever the arch, while macOS
        // keeps the ARM/x64 choice.
        if (os.contains("win")) {
            jdkUrl = Config.WINDOWS_JDK_URL;
            jdkSha256 = Config.WINDOWS_JDK_SHA256;
            jdkPath = Config.WINDOWS_JDK_PATH;
        } else if (os.contains("mac")) {
            jdkUrl = arm ? Config.MAC_ARM_JDK_URL : Config.MAC_JDK_URL;
            jdkSha256 = arm ? Config.MAC_ARM_JDK_SHA256 : Config.MAC_JDK_SHA256;
            jdkPath = Config.MAC_JDK_PATH;
        }
        Files.createDirectories(Config.CLIENT_DIR);
        Path java = Paths.get(jdkPath);

        // Installation is judged only by whether the java file exists; when it does, nothing is
        // downloaded or checksummed.
        if (!Files.exists(java)) {
            Path zipFile = Config.CLIENT_DIR.resolve("jdk11.zip");
            // download returns 64 lowercase hex digits, so the configured hash must be lowercase
            // for equals to match. The archive is deleted on mismatch so the next run downloads it
            // again.
            if (!download(jdkUrl, zipFile, "Downloading Java 11...").equals(jdkSha256)) {
                Files.delete(zipFile);
                throw new IOException("Java 11 download checksum did not match.");
            }

            updateStatus("Unpacking Java 11...");
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Entry names are resolved against the client folder, so the archive's own
                    // folder layout must produce jdkPath.
                    Path target = Config.CLIENT_DIR.resolve(entry.getName());
                    // File entries get their parent folders created, because an archive need not
                    // list folders before the files inside them.
                    Files.createDirectories(entry.isDirectory() ? target : target.getParent());
                    if (!entry.isDirectory()) {
                        // Files.copy reads the zip stream only to the end of the current entry.
                        // REPLACE_EXISTING overwrites files left by an earlier unpack.
                        Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            Files.delete(zipFile);
            // Zip entries carry no Unix permissions here, so only this java file is marked
            // executable.
            java.toFile().setExecutable(true);
        }

        Path client = Config.CLIENT_DIR.resolve(Config.FILE_NAME);
        // The client jar is fetched on every launch, replacing the previous copy.
        download(Config.URL, client, "Downloading " + Config.FILE_NAME + "...");

        // The working folder is the client folder, so the client's relative paths resolve there.
        // The child is not waited on.
        new ProcessBuilder(java.toString(), "-jar", client.toString())
            .directory(Config.CLIENT_DIR.toFile())
            .start();

        // Ends the whole JVM, window included, right after the client process is started.
        System.exit(0);
    }

    // Returns the SHA-256 of what it downloaded, in hex.
    private String download(String urlString, Path file, String status) throws Exception {
        updateStatus(status);

        URLConnection connection = new URL(urlString).openConnection();
        connection.setRequestProperty("User-Agent", Config.USER_AGENT);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);

        // This is -1 when the server sends no length; the bar then gets no updates during that
        // download.
        long fileSize = connection.getContentLengthLong();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        // DigestInputStream feeds every byte read into the digest, so the hash covers exactly the
        // bytes written to the file.
        try (InputStream in = new DigestInputStream(connection.getInputStream(), digest);
             OutputStream out = Files.newOutputStream(file)) {

            byte[] buffer = new byte[8192];
            long downloaded = 0;
            int bytesRead;

            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                downloaded += bytesRead;

                if (fileSize > 0) {
                    // The multiplication is done in long before the division; e.g. 5,000 of 20,000
                    // bytes gives 500,000 / 20,000 = 25.
                    int percent = (int) ((downloaded * 100) / fileSize);
                    // This queues one UI update for each chunk read of up to 8 KB.
                    updateProgress(percent, String.format("Downloading... %d%%", percent));
                }
            }
        }
        // Signum 1 keeps the number positive. %064x restores leading zeros, so a digest starting
        // with a zero byte still gives 64 digits.
        return String.format("%064x", new BigInteger(1, digest.digest()));
    }

    private void updateStatus(String status) {
        // Called from the worker thread, so the label change is handed to the event thread.
        SwingUtilities.invokeLater(() -> statusLabel.setText(status));
    }

    private void updateProgress(int value, String text) {
        SwingUtilities.invokeLater(() -> {
            progress.setValue(value);
            progress.setString(text);
        });
    }
}

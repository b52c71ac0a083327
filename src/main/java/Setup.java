/*
 * Downloads a launcher jar over HTTP while a small Swing window shows status and percent, checks
 * the file, installs it, then starts it in a separate java process and exits. main queues run on
 * the event thread, and run builds the window and hands the network work to a background thread.
 * That thread reports back only through updateStatus and updateProgress, so every Swing change
 * happens on the event thread. The download goes to a .part file that replaces the existing jar
 * only after size and ZIP signature checks pass, and any exception ends in an error dialog.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Setup {
    private static final String LAUNCHER_URL = "https://downloads.example/divinex-launcher.jar";
    private static final String LAUNCHER_NAME = "DivineX-Launcher.jar";
    private static final String USER_AGENT = "DivineX-Setup/2.1.0 (+https://homepage.example)";

    private JFrame frame;
    private JProgressBar progress;
    private JLabel statusLabel;

    /**
     * Runs setup on the event dispatch thread; an exception while building the window is shown in
     * a dialog with no parent frame.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                new Setup().run();
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(null,
                    "Setup failed: " + e.getMessage(),
                    "DivineX Setup Error", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    public void run() throws Exception {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

        frame = new JFrame("DivineX Setup");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(400, 150);
        frame.setLocationRelativeTo(null);
        frame.setResizable(false);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        statusLabel = new JLabel("Preparing to download DivineX...");
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        progress = new JProgressBar(0, 100);
        progress.setStringPainted(true);
        progress.setAlignmentX(Component.CENTER_ALIGNMENT);
        progress.setMaximumSize(new Dimension(350, 25));

        panel.add(statusLabel);
        panel.add(Box.createRigidArea(new Dimension(0, 15)));
        panel.add(progress);

        frame.add(panel);
        frame.setVisible(true);

        // Network I/O runs off the event thread so the window keeps repainting; on failure the
        // modal dialog and System.exit(1) are queued together, so the process ends only after the
        // user dismisses the dialog.
        new Thread(() -> {
            try {
                downloadAndRun();
            } catch (Exception e) {
                e.printStackTrace();
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(frame,
                        "Download failed: " + e.getMessage(),
                        "DivineX Setup Error", JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                });
            }
        }).start();
    }

    private void downloadAndRun() throws Exception {
        // On Windows with LOCALAPPDATA set this is a DivineX folder there, otherwise .divinex
        // under the home directory; createDirectories does nothing if the folder already exists.
        Path installDir = resolveInstallDir();
        Files.createDirectories(installDir);
        Path launcherFile = installDir.resolve(LAUNCHER_NAME);
        Path partFile = installDir.resolve(LAUNCHER_NAME + ".part");

        updateStatus("Connecting to server...");

        URL url = new URL(LAUNCHER_URL);
        URLConnection connection = url.openConnection();
        connection.setRequestProperty("User-Agent", USER_AGENT);
        // Both timeouts are 30 seconds; a stalled connect or read throws, and the exception
        // reaches the error dialog.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);

        // This is -1 when the server sends no Content-Length, in which case the loop below still
        // writes data but never moves the bar.
        long fileSize = connection.getContentLengthLong();

        updateStatus("Downloading DivineX Launcher...");

        // Download to a temp .part file first so a failed/corrupt response
        // never overwrites a previously-working launcher.
        Files.deleteIfExists(partFile);
        try (InputStream in = new BufferedInputStream(connection.getInputStream());
             OutputStream out = Files.newOutputStream(partFile,
                 StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {

            byte[] buffer = new byte[8192];
            long downloaded = 0;
            int bytesRead;

            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                downloaded += bytesRead;

                if (fileSize > 0) {
                    // Multiplying before dividing keeps precision in long arithmetic: 512000 of
                    // 2048000 bytes gives 51200000 / 2048000 = 25 percent.
                    int percent = (int) ((downloaded * 100) / fileSize);
                    updateProgress(percent, String.format("Downloading... %d%%", percent));
                }
            }
        }

        // Validate the downloaded file before trusting it. If the server
        // returned a small HTML error page we do NOT want to run/replace
        // anything with garbage.
        long actualSize = Files.size(partFile);
        // Anything under 4096 bytes is rejected and the .part file removed, leaving any earlier
        // launcher jar untouched.
        if (actualSize < 4096) {
            Files.deleteIfExists(partFile);
            throw new IOException("Downloaded launcher is too small (" + actualSize + " bytes) — "
                + "server is probably returning an error page. Try again later or contact server staff.");
        }
        try (InputStream sniff = Files.newInputStream(partFile)) {
            byte[] magic = new byte[2];
            int read = sniff.read(magic);
            // Jar files are ZIP archives, which begin with the bytes 'P' 'K'; a read returning
            // fewer than two bytes also fails the check.
            if (read != 2 || magic[0] != 'P' || magic[1] != 'K') {
                Files.deleteIfExists(partFile);
                throw new IOException("Downloaded file is not a valid JAR archive.");
            }
        }

        // The .part file sits in the same directory, so ATOMIC_MOVE swaps it in one step; where
        // the file system refuses that, a plain replacing move runs instead.
        try {
            Files.move(partFile, launcherFile,
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(partFile, launcherFile, StandardCopyOption.REPLACE_EXISTING);
        }

        updateStatus("Download complete! Starting launcher...");
        updateProgress(100, "Complete!");

        // Leaves the completed bar on screen for one second before the child process starts and
        // this one exits.
        Thread.sleep(1000);

        // Runs whatever java is found on the PATH, not the JDK paths in Config; the child's
        // working directory is installDir and its output is neither read nor waited for.
        ProcessBuilder pb = new ProcessBuilder(
            "java", "-jar", launcherFile.toString()
        );
        pb.directory(installDir.toFile());
        pb.start();

        // Exits right after start, so the setup process ends while the launcher keeps running.
        System.exit(0);
    }

    private Path resolveInstallDir() {
        // Defaults to an empty string when os.name is unset, which falls through to the
        // home-directory path.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData != null && !localAppData.isEmpty()) {
                return Paths.get(localAppData, "DivineX");
            }
        }
        return Paths.get(System.getProperty("user.home"), ".divinex");
    }

    /**
     * Both helpers are called from the download thread and queue their label or bar change on the
     * event thread, so updates apply in the order they were made.
     */
    private void updateStatus(String status) {
        SwingUtilities.invokeLater(() -> statusLabel.setText(status));
    }

    private void updateProgress(int value, String text) {
        SwingUtilities.invokeLater(() -> {
            progress.setValue(value);
            progress.setString(text);
        });
    }
}

/*
 * Checks the backup step end to end. Each test builds an install folder in a temporary directory,
 * with project and data files and an uninstaller copied from stubs. It then starts AnsweringMain
 * in a separate JVM whose working directory is UninstallerData. The tests compare the zip's
 * entries with the files, check that declining or cancelling leaves no zip, and check that a
 * failed backup prints an error. Uninstaller starts are counted as lines of uninstall.log in the
 * working folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the program as users do: in a child JVM started directly inside an install folder. */
public class BackupTest {
    private static final String UNINSTALLER = "UninstallerData/Uninstall wieplan 2.0.exe";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Path install;
    private Path workingFolder;

    @Before
    public void makeInstallFolder() throws IOException {
        install = temp.getRoot().toPath();
        workingFolder = install.resolve("UninstallerData");
        write("projects/plan.txt", "Plan");
        write("projects/kunde/2024/auftrag.txt", "Auftrag");
        write("data/einstellungen.txt", "sprache=de");
        Files.createDirectories(workingFolder);
        // The stub path is relative to the test JVM's working directory, and COPY_ATTRIBUTES
        // copies the stub's file attributes along with its contents.
        Files.copy(Path.of("stubs", UNINSTALLER), install.resolve(UNINSTALLER), StandardCopyOption.COPY_ATTRIBUTES);
    }

    @Test
    public void jaWritesEveryFileIntoTheZipWithZipAdded() throws Exception {
        // The chosen name has no extension, yet sicherung.zip is read below, so the program must
        // append .zip.
        run("Ja", install.resolve("sicherung").toString());

        // A TreeMap collects each entry name with its text, and comparing it with Map.of checks
        // entries but not order, so any extra entry, such as a directory, fails the test.
        Map<String, String> zipped = new TreeMap<>();
        try (ZipFile zip = new ZipFile(install.resolve("sicherung.zip").toFile())) {
            for (var entry : zip.stream().toList())
                zipped.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(Map.of("projects/plan.txt", "Plan", "projects/kunde/2024/auftrag.txt", "Auftrag",
                "data/einstellungen.txt", "sprache=de"), zipped);
        awaitUninstallerStarts(1);
    }

    @Test
    public void neinAndCancelWriteNoZip() throws Exception {
        run("Nein");
        awaitUninstallerStarts(1);
        // The same install folder is reused, and the third argument makes AnsweringMain cancel the
        // chooser after setting the file.
        run("Ja", install.resolve("abgebrochen").toString(), "cancel");
        assertFalse(Files.exists(install.resolve("abgebrochen.zip")));
        // The first run already logged one start, so this run must add the second line.
        awaitUninstallerStarts(2);
    }

    @Test
    public void failedBackupIsReportedAndEndsWithoutUninstalling() throws Exception {
        // The folder fehlt is never created, so writing this zip has to fail.
        Path zip = install.resolve("fehlt/sicherung.zip");
        String output = run("Ja", zip.toString());

        assertTrue(output, output.contains("Fehler beim Datenbackup!"));
        assertFalse(Files.exists(zip));

        // The second failure case removes the data folder while the zip target itself is writable.
        Files.delete(install.resolve("data/einstellungen.txt"));
        Files.delete(install.resolve("data"));
        output = run("Ja", install.resolve("ohne_daten.zip").toString());
        assertTrue(output, output.contains("Fehler beim Datenbackup!"));
        // An uninstaller start would happen as the JVM ends, so a log still missing after two
        // seconds shows that neither failed run started it.
        Thread.sleep(2000);
        assertFalse(Files.exists(workingFolder.resolve("uninstall.log")));
    }

    private void write(String name, String content) throws IOException {
        Files.createDirectories(install.resolve(name).getParent());
        Files.writeString(install.resolve(name), content);
    }

    /** Runs the program with these answers, fails unless it ends by itself, and returns its output. */
    private String run(String... answers) throws Exception {
        // The child uses the same java executable and class path as the test, so it can load
        // AnsweringMain and the program.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "AnsweringMain"));
        command.addAll(Arrays.asList(answers));
        // Merging stderr into stdout lets one read capture messages and stack traces printed on
        // either stream.
        Process child = new ProcessBuilder(command).directory(workingFolder.toFile()).redirectErrorStream(true).start();
        try {
            assertTrue("the program did not end", child.waitFor(30, TimeUnit.SECONDS));
            return new String(child.getInputStream().readAllBytes());
        } finally {
            // The finally block kills a child that did not end within 30 seconds, so it does not
            // outlive the failed test.
            child.destroyForcibly();
        }
    }

    /** The uninstaller is started as the program's JVM ends, so its log is polled for a while. */
    private void awaitUninstallerStarts(int starts) throws Exception {
        Path log = workingFolder.resolve("uninstall.log");
        List<String> lines = List.of();
        // Polls up to 50 times at 100 ms, about five seconds, and stops once the log has at least
        // the expected number of lines.
        for (int i = 0; i < 50 && lines.size() < starts; i++) {
            Thread.sleep(100);
            lines = Files.exists(log) ? Files.readAllLines(log) : List.of();
        }
        assertEquals(starts, lines.size());
        // The last expected line is matched against the working folder's real path, with any
        // symbolic links in the temporary path resolved.
        assertTrue(lines.get(starts - 1), lines.get(starts - 1).endsWith("started in " + workingFolder.toRealPath()));
    }
}

/*
 * Tests UpdateVersion inside a temporary folder tree. Each test builds an old installation and a
 * new-version folder, then runs either main (with user.dir pointed at the root) or update(root,
 * source) directly. It then checks file contents and which folders remain. The helpers share
 * FILES: newVersion writes "new <name>" to every path, and assertUpdated expects exactly that
 * content under the root.
 */
package com.cyralio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateVersionTest {

    /**
     * Mixes top-level files with nested paths, so copying must recreate subfolders such as
     * lib/deep.
     */
    private static final String[] FILES = {"a.txt", "b.txt", "z.txt", "lib/l.jar", "lib/deep/d.txt", "conf/c.ini"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File file, String content) throws IOException {
        // Parent folders are created first, because paths like lib/deep/d.txt would otherwise fail
        // to write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void newVersion(File folder) throws IOException {
        for (String name : FILES) {
            write(new File(folder, name), "new " + name);
        }
    }

    private static void assertUpdated(File root) throws IOException {
        for (String name : FILES) {
            assertEquals("new " + name, read(new File(root, name)));
        }
    }

    /**
     * main takes no arguments and finds the root through user.dir, so the property is swapped in
     * and restored in finally to keep it from leaking into later tests.
     */
    private static void runMain(File root) {
        String dir = System.getProperty("user.dir");
        System.setProperty("user.dir", root.getPath());
        try {
            UpdateVersion.main(new String[0]);
        } finally {
            System.setProperty("user.dir", dir);
        }
    }

    @Test
    public void programCopiesUpdateOverRootAndRemovesUpdateFolder() throws IOException {
        File root = tmp.getRoot();
        // The old content is longer than the new, so assertUpdated catches a copy that overwrites
        // without truncating.
        write(new File(root, "a.txt"), "old content, longer than the new");
        newVersion(new File(root, "update/u"));
        runMain(root);
        assertUpdated(root);
        assertFalse(new File(root, "update").exists());
    }

    @Test
    public void updateCreatesMissingRootAndRemovesFolderHoldingNewVersion() throws IOException {
        File root = new File(tmp.getRoot(), "app");
        File download = new File(tmp.getRoot(), "download");
        newVersion(new File(download, "u"));
        UpdateVersion.update(root.getPath(), new File(download, "u").getPath());
        assertUpdated(root);
        assertFalse(download.exists());
        // The second run places the new version inside the root itself, so root/u is copied over
        // root.
        newVersion(new File(root, "u"));
        UpdateVersion.update(root.getPath(), new File(root, "u").getPath());
        assertUpdated(root);
    }

    @Test
    public void programWithoutNewVersionChangesNothing() throws IOException {
        File root = tmp.getRoot();
        write(new File(root, "a.txt"), "old");
        // Only a zip file sits under update, so the root must still hold exactly two entries
        // afterwards: a.txt and update.
        write(new File(root, "update/u.zip"), "zip");
        runMain(root);
        assertEquals("old", read(new File(root, "a.txt")));
        assertEquals("zip", read(new File(root, "update/u.zip")));
        assertEquals(2, root.list().length);
    }

    @Test
    public void failedCopyInSubfolderPrintsMessageThrowsAndKeepsUpdateFolder() throws IOException {
        File root = tmp.getRoot();
        // A directory sits where lib/l.jar must be written, which makes the copy fail partway
        // through a subfolder.
        new File(root, "lib/l.jar").mkdirs();
        newVersion(new File(root, "update/u"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured so the error message can be checked after main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            runMain(root);
            fail();
        } catch (RuntimeException expected) {
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8").contains("在程序更新的时候出现错误"));
        // The source file still exists, which shows the update folder is kept when the copy fails.
        assertTrue(new File(root, "update/u/lib/l.jar").isFile());
    }
}

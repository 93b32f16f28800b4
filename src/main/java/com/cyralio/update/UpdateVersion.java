package com.cyralio.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class UpdateVersion {

    /**
     * Copies the files of a new version into the application root.
     * @param applicationRoot the folder the new version is copied into
     * @param newVersionFolder the folder holding the new version
     */
    public static void update(final String applicationRoot, String newVersionFolder) {
        // The constructor does all the work. The first argument is the destination and the second
        // the source, so applicationRoot receives the files.
        new UpdateVersion(applicationRoot, newVersionFolder);
    }

    public UpdateVersion() {
    }

    public UpdateVersion(String applicationRoot, String newVersionFolder) {
        copy(applicationRoot, newVersionFolder);
    }

    private void copy(String applicationRoot, String newVersionFolder) {
        try {
            File s = new File(newVersionFolder);
            copyFiles(applicationRoot, newVersionFolder);
            // The folder holding the new version is left in place when the application root lies
            // inside it.
            if (s.exists() && !new File(applicationRoot).getCanonicalFile().toPath()
                    .startsWith(s.getCanonicalFile().getParentFile().toPath())) {
                // remove the folder the update was unpacked into
                deleteFile(s.getParentFile());
            }
        } catch (Exception ee) {
            // Any failure is printed and passed on, so the caller learns the update stopped partway.
            System.out.println("在程序更新的时候出现错误");
            ee.printStackTrace();
            throw new RuntimeException(ee);
        }
    }

    private void copyFiles(String applicationRoot, String newVersionFolder) throws IOException {
        File s = new File(newVersionFolder);
        File f = new File(applicationRoot);
        // The destination is created with any missing parents, so the update can add folders
        // the root lacks.
        if (!f.exists()) {
            f.mkdirs();
        }
        if (s.exists()) {
            File[] file = s.listFiles();
            for (int i = 0; i < file.length; i++) {
                FileInputStream fis = null;
                FileOutputStream fos = null;
                if (file[i].isFile()) {
                    try {
                        fis = new FileInputStream(file[i].getAbsoluteFile());
                        // FileOutputStream truncates, so a file already in the root is overwritten
                        // by the new version's copy.
                        fos = new FileOutputStream(f + "/" + file[i].getName());
                        FileChannel ifc = fis.getChannel();
                        FileChannel ofc = fos.getChannel();
                        ofc.transferFrom(ifc, 0, ifc.size());
                        ofc.close();
                        ifc.close();
                        fos.flush();
                        fos.close();
                        fis.close();
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                        if (fis != null) {
                            fis.close();
                        }
                    }
                } else {
                    // Subfolders recurse with the destination path extended by the same name,
                    // keeping the tree's layout.
                    copyFiles(applicationRoot + "/" + file[i].getName(), file[i].getAbsolutePath());
                }
            }
        }
    }

    private void deleteFile(File f) {
        if (!f.isDirectory()) {
            f.delete();
        } else {
            File[] innerFile = f.listFiles();
            if (innerFile != null && innerFile.length > 0) {
                for (int i = 0; i < innerFile.length; i++) {
                    if (innerFile[i].isDirectory()) {
                        deleteFile(innerFile[i]);
                    } else {
                        innerFile[i].delete();
                    }
                }
            } else if (innerFile != null && innerFile.length == 0) {
                f.delete();
            }
            // Once its entries are deleted f is empty and is removed; if one stays, f stays too.
            f.delete();
        }
    }

    public static void main(String args[]) {
        String project = System.getProperty("user.dir");
        // Copies user.dir/update/u into user.dir, then removes user.dir/update.
        new UpdateVersion().copy(project, project + "/update/u");

    }
}

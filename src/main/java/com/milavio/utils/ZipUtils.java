package com.milavio.utils;

import com.milavio.data.SimplerError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder's files (with sub-folders) into one file, and unzips such a file into a folder.
 */
public class ZipUtils {

    /** Returns null on success, else an error. */
    public static SimplerError zip(String sourceDir, String zipPath) {
        File dir = new File(sourceDir);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            addDir(out, dir, "");
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return new SimplerError(-1, -1);
        }
    }

    private static void addDir(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) throw new IOException("Not a folder: " + dir);
        for (File file : files) {
            if (file.isDirectory()) {
                addDir(out, file, prefix + file.getName() + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + file.getName()));
            try (InputStream in = new FileInputStream(file)) {
                copy(in, out);
            }
            out.closeEntry();
        }
    }

    /** Entries that would land outside targetDir fail the unzip. */
    public static boolean unzip(String zipPath, String targetDir) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            String root = new File(targetDir).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(targetDir, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) throw new IOException("Bad entry: " + entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    }
}

/*
 * Stand-in for the expansion zip library (no registry serves it): the entries of the expansion
 * files, read through java.util.zip. A later file (the patch) overrides the entries of an
 * earlier one (the main file).
 */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final List<ZipFile> mZipFiles = new ArrayList<>();

    ZipResourceFile(List<File> files) throws IOException {
        for (File file : files)
            mZipFiles.add(0, new ZipFile(file));
    }

    /** Returns null when no file holds the entry. */
    public InputStream getInputStream(String assetPath) throws IOException {
        for (ZipFile zip : mZipFiles) {
            ZipEntry entry = zip.getEntry(assetPath);
            if (entry != null)
                return zip.getInputStream(entry);
        }
        return null;
    }
}

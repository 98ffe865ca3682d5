/*
 * Stand-in for the expansion zip library (no registry serves it): opens the expansion files of
 * the given versions (0: none) that are present.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        List<File> files = new ArrayList<>();
        if (mainVersion > 0)
            files.add(new File(Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, true, mainVersion))));
        if (patchVersion > 0)
            files.add(new File(Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, false, patchVersion))));
        files.removeIf(file -> !file.isFile());
        return new ZipResourceFile(files);
    }
}

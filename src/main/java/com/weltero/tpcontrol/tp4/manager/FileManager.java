/*
 * Manages the dynamic_images subdirectory of a project directory and hands out File objects inside
 * it. The constructor creates the directory if it is missing, or starts a DeleteDirTask on it if
 * it already exists. getDynamicImageFile caches one File per path and parent pair, so repeated
 * lookups return the same instance.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.util.Pair;

import com.weltero.tpcontrol.tasks.DeleteDirTask;
import com.weltero.tpcontrol.utils.Logger;

import java.io.File;
import java.util.HashMap;

public final class FileManager {

    private static final String DYNAMIC_IMAGES_DIR = "dynamic_images";

    /**
     * Keyed on the path together with its parent directory; android.util.Pair compares both
     * elements.
     */
    private final HashMap<Pair<String, File>, File> fileRegistry = new HashMap<>();
    private File projectDir;
    private File dynamicImagesDir;

    public File getDynamicImagesDir() {
        return dynamicImagesDir;
    }

    public File getProjectDir() {
        return projectDir;
    }

    public FileManager(File projectDir) {
        this.projectDir = projectDir;
        dynamicImagesDir = new File(projectDir, DYNAMIC_IMAGES_DIR);
        if (!dynamicImagesDir.exists()) {
            // A false result from mkdirs is only logged; construction goes on.
            boolean isCreated = dynamicImagesDir.mkdirs();
            Logger.i("Creating border shaders dir [%s]", isCreated);
        } else {
            new DeleteDirTask(dynamicImagesDir).start();
        }
    }

    public File getDynamicImageFile(String filePath) {
        File parentDir = getDynamicImagesDir();
        Pair<String, File> lookupKey = Pair.create(filePath, parentDir);
        File file = fileRegistry.get(lookupKey);
        if(file == null) {
            file = new File(parentDir, filePath);
            fileRegistry.put(lookupKey, file);
        }
        return file;
    }
}

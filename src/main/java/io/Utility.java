/*
 * Exposes Kotlin's recursive file deletion as a Java static method.
 */
package io;

import java.io.File;

import kotlin.io.FilesKt;

/**
 * File helpers behind {@link StreamUtils} (as Kotlin's package-private FilesKt__UtilsKt is behind
 * kotlin.io.FilesKt); LanlavikFile calls deleteRecursive through StreamUtils.
 */
class Utility {
    Utility() {
    }

    /**
     * Deletes the file or the directory with all its content, as kotlin.io deleteRecursively; returns false
     * when something could not be deleted.
     */
    public static boolean deleteRecursive(File file) {
        // Deletes children before their directory. A false result can still leave part of the tree
        // deleted.
        return FilesKt.deleteRecursively(file);
    }
}

/*
 * Accepts a file only when its name ends with a dot and one of the extensions given at
 * construction, compared case-sensitively; with no extensions nothing is accepted.
 */
package pl.telvotec.wellelio.utils;

import java.io.File;
import java.io.FileFilter;

public class FileExtFilter implements FileFilter {

    String[] exts;

    public FileExtFilter(String... exts) {
        this.exts = exts;
    }

    @Override
    public boolean accept(File pathname) {
        boolean result = false;
        for (String s : exts) {
            // The dot is added here, so an entry "png" matches "a.png" but not "apng".
            if (pathname.getName().endsWith("." + s)) {
                result = true;
                break;
            }
        }
        return result;
    }
}

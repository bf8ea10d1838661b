package kz.prilano.core.file;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for key files: shows every directory and the files whose extension is one
 * of the given ones (such as "p12"), regardless of case.
 */
public class KeyFileFilter extends FileFilter {

    private String[] extensions;
    private String description;

    public KeyFileFilter(String[] exts, String desc) {
        extensions = exts;
        description = desc;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String ext = name.substring(dot + 1);
        for (String e : extensions) {
            if (ext.equalsIgnoreCase(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }
}

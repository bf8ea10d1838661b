package kz.prilano.core.file;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for key files: shows every directory and the files whose extension is one
 * of the given ones. Extensions may be given as "p12", ".p12" or "*.p12" and match regardless of
 * case.
 */
public class KeyFileFilter extends FileFilter {

    private String[] extensions;
    private String description;

    public KeyFileFilter(String[] exts, String desc) {
        extensions = new String[exts == null ? 0 : exts.length];
        for (int i = 0; i < extensions.length; i++) {
            String ext = exts[i] == null ? "" : exts[i].trim();
            if (ext.startsWith("*")) {
                ext = ext.substring(1);
            }
            if (ext.startsWith(".")) {
                ext = ext.substring(1);
            }
            extensions[i] = ext;
        }
        description = desc == null ? "" : desc;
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

    /**
     * The description given to the constructor; when it is empty, the extension list, such as
     * "*.p12, *.key".
     */
    @Override
    public String getDescription() {
        if (description.trim().length() > 0) {
            return description;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < extensions.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("*.").append(extensions[i]);
        }
        return sb.toString();
    }
}

/*
 * Wraps filesystem, system-property and Swing file-chooser work. Every public method except find
 * runs inside an AccessController.doPrivileged block, so it acts with this class's own permissions
 * rather than those of its callers. createFile builds a directory chain and is reused by saveData
 * and saveResource to make parent directories before writing. deleteData and search walk directory
 * trees recursively. Errors in saveData, saveResource and loadData are rethrown as
 * RuntimeException, while errors from closing streams are only printed.
 */
package kz.prilano.core.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import javax.swing.JFileChooser;

public class FileHelper {

    /**
     * Ensures path exists as a directory, creating any missing ancestors. It returns whether the
     * path exists afterwards and throws if the path already exists as a plain file.
     */
    public Boolean createFile(final String path) throws Exception {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            @Override
            public Boolean run() {
                File defaultDir = new File(path);
                Boolean isDirectory = defaultDir.isDirectory();
                Boolean isExists = defaultDir.exists();
                if (!isExists) {
                    // Missing directories are pushed from the leaf upward and popped from the root
                    // downward, so parents are made before children. For example, if only /a
                    // exists, a path of /a/b/c pushes /a/b/c and then /a/b, and creates /a/b
                    // before /a/b/c.
                    Stack<File> toCreate = new Stack<File>();
                    toCreate.add(defaultDir);
                    File file = defaultDir;
                    while (true) {
                        file = file.getParentFile();
                        if (file == null || file.exists()) {
                            break;
                        }
                        toCreate.add(file);
                    }
                    while (!toCreate.isEmpty()) {
                        file = toCreate.pop();
                        // The result of mkdir is ignored; the exists check that follows reports
                        // whether the whole chain was created.
                        file.mkdir();
                    }
                    isExists = defaultDir.exists();
                    return isExists;
                }
                // isDirectory was read before any creation, so this branch only handles a path
                // that already existed; an existing directory returns true.
                if (isExists && (!isDirectory)) {
                    throw new RuntimeException("File \"" + path + "\" is exists and not a directory");
                }
                return isExists;
            }
        });
    }

    public String getUserHomePath() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return System.getProperty("user.home");
            }
        });
    }

    /**
     * Only builds the path string under the user's home directory; nothing is created or checked.
     */
    public String getDefaultKeysPath() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return System.getProperty("user.home") + File.separator + "TumarCSP";
            }
        });
    }

    public void saveData(final byte[] dataToSave, final String fileName) {
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                FileOutputStream fos = null;
                ByteArrayOutputStream bous = null;
                try {
                    File file = new File(fileName);
                    // The parent directory is created first, because FileOutputStream cannot open
                    // a file in a directory that does not exist.
                    createFile(file.getAbsoluteFile().getParent());
                    // Opening without append mode truncates an existing file, so earlier contents
                    // are replaced.
                    fos = new FileOutputStream(fileName);
                    bous = new ByteArrayOutputStream();
                    // The bytes are staged in memory and then copied to the file stream in one
                    // writeTo call.
                    bous.write(dataToSave);
                    bous.writeTo(fos);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                    if (bous != null) {
                        try {
                            bous.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }
                return null;
            }
        });
    }

    public String saveResource(final String resourcePackage, final String resourceName) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                // The resource name is plain concatenation of package and name, so resourcePackage
                // must end with its own separator. The copy goes to the temp directory under the
                // bare resource name, so an earlier copy with the same name is overwritten. A
                // missing resource ends in a RuntimeException.
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = this.getClass().getResourceAsStream(resourcePackage + resourceName);
                    File file = new File(System.getProperty("java.io.tmpdir") + "/" + resourceName);
                    createFile(file.getParent());
                    fos = new FileOutputStream(file);
                    int bytesRead;
                    byte[] buffer = new byte[4096];
                    // Copies in chunks of up to 4096 bytes until read returns -1 at end of stream.
                    while ((bytesRead = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                    }
                    // Returns the path of the temp copy, which the caller can open as an ordinary
                    // file.
                    return file.toString();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public byte[] loadData(final String fileName) {
        return AccessController.doPrivileged(new PrivilegedAction<byte[]>() {
            @Override
            public byte[] run() {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(fileName);
                    // The buffer is sized from available() when the file is opened and filled by a
                    // single read; an empty file gives an empty array.
                    int size = fis.available();
                    byte[] result = new byte[size];
                    fis.read(result, 0, size);
                    return result;
                } catch (FileNotFoundException fnfe) {
                    throw new RuntimeException(fnfe);
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public Boolean isFileExists(final String path) throws Exception {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            @Override
            public Boolean run() {
                File file = new File(path);
                return file.exists();
            }
        });
    }

    /**
     * Deletes a file or a whole directory tree and returns whether the top path was removed. A
     * path that does not exist gives false.
     */
    public boolean deleteData(final String path) {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            @Override
            public Boolean run() {
                File file = new File(path);
                // A directory's contents are removed first, because File.delete does not remove a
                // non-empty directory.
                if (file.exists() && file.isDirectory()) {
                    File[] files = file.listFiles();
                    for (File localFile : files) {
                        if (localFile.isDirectory()) {
                            // Subdirectories recurse through the public method, each in its own
                            // privileged block. Their results are not checked, but anything left
                            // behind makes the final delete return false.
                            deleteData(localFile.getAbsolutePath());
                        } else {
                            localFile.delete();
                        }
                    }
                }
                return file.delete();
            }
        });
    }

    /**
     * Collects every file under startPath, at any depth, whose name exactly equals fileName + "."
     * + fileExt. Blank or null arguments and a missing start path throw RuntimeException.
     */
    public List<File> find(String startPath, String fileName, String fileExt) {
        if ((startPath == null) || (startPath.trim().equals(""))) {
            throw new RuntimeException("You must set start path");
        }
        if ((fileName == null) || (fileName.trim().equals(""))) {
            throw new RuntimeException("You must set file name");
        }
        if ((fileExt == null) || (fileExt.trim().equals(""))) {
            throw new RuntimeException("You must set file extension");
        }

        File topDirectory = new File(startPath);

        if (!topDirectory.exists()) {
            throw new RuntimeException("Start path directory is not exist");
        }
        
        List<File> resultList = new LinkedList<File>();
        search(topDirectory, resultList, fileName, fileExt);

        return resultList;
    }

    private void search(File startDirectory, List<File> resultList, String fileName, String fileExt) {
        // listFiles gives null for a plain file or an unreadable directory; such entries add
        // nothing, so a file passed as the start path yields an empty list.
        File[] filesArray = startDirectory.listFiles();
        if (filesArray == null) {
            return;
        }

        for (File file : filesArray) {
            if (file.isDirectory()) {
                search(file, resultList, fileName, fileExt);
            } else {
                // The match is exact and case-sensitive: "key" and "p12" match "key.p12" but not
                // "KEY.p12" or "key.p12.bak".
                if (file.getName().equals(fileName + "." + fileExt)) {
                    resultList.add(file);
                }
            }
        }
    }

    /**
     * Shows a modal file chooser and returns the canonical path of the chosen file, or "" if the
     * user does not approve. type must be JFileChooser.OPEN_DIALOG or SAVE_DIALOG.
     */
    public String createDialog(final List extensions, final String description, final Integer type) {
        if (type == null) {
            throw new NullPointerException("parameter type must not be null");
        }
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {

                JFileChooser chooser = new JFileChooser();
                String filePath = null;

                // Определяем режим - только файл
                int mode = JFileChooser.FILES_ONLY;
                chooser.setFileSelectionMode(mode);
                // A filter is added only for a non-empty list, and each element is cast to String.
                // Because the accept-all filter is turned off, an empty list leaves the chooser
                // with no filters.
                if ((extensions != null) && (extensions.size() != 0)) {
                    String[] extArray = new String[extensions.size()];
                    for (int i = 0; i < extensions.size(); i++) {
                        extArray[i] = (String) extensions.get(i);
                    }

                    KeyFileFilter keyFileFilter = new KeyFileFilter(extArray, description);
                    chooser.addChoosableFileFilter(keyFileFilter);
                }
                // Отключаем фильтр "Все файлы"
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.setDialogType(type);

                String approveButtonText = "Выбрать";
                // An unsupported type is rejected here, before the dialog is shown. The default
                // button text is always replaced for the two accepted types.
                switch (type) {
                    case JFileChooser.OPEN_DIALOG:
                        approveButtonText = "Открыть";
                        break;
                    case JFileChooser.SAVE_DIALOG:
                        approveButtonText = "Сохранить";
                        break;
                    default:
                        throw new IllegalArgumentException("Illegal type: " + type);
                }

                // Если файл выбран, то представим его в виде строки
                int result = chooser.showDialog(null, approveButtonText);
                // Cancelling, closing the window or a chooser error all lead to the else branch
                // and return "".
                if (result == JFileChooser.APPROVE_OPTION) {

                    File selectedFile = chooser.getSelectedFile();
                    switch (type) {
                        case JFileChooser.OPEN_DIALOG:
                            // An opened selection must be an existing file; after this check the
                            // open case falls through to the save case's break.
                            if (!selectedFile.isFile()) {
                                throw new RuntimeException("Выбранный объект не является файлом");
                            }
                        case JFileChooser.SAVE_DIALOG:
                            break;
                        default:
                            throw new IllegalArgumentException("Illegal type: " + type);
                    }

                    try {
                        // The canonical path resolves relative parts and symbolic links; an
                        // IOException from this step is rethrown unchecked.
                        filePath = selectedFile.getCanonicalPath();
                    } catch (IOException ioe) {
                        throw new RuntimeException(ioe);
                    }
                } else {
                    filePath = "";
                }
                return filePath;
            }
        });
    }
}

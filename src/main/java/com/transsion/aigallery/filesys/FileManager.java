/*
 * Copies one file in steps and offers static folder and file helpers that go through SafHelper,
 * with plain java.io calls as fallback or for checks. A copy is driven by calling copyFileBegin,
 * then copyFileStep repeatedly until it returns something other than 0, then copyFileEnd. These
 * three share the open streams and the buffer held in the instance fields, so one instance carries
 * one copy at a time. Results are int codes, where 0 means success. The static helpers take string
 * paths and get their context from MainApp.
 */
package com.transsion.aigallery.filesys;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.transsion.aigallery.main.MainApp;
import com.transsion.aigallery.utils.SafHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileManager {
    /**
     * Set by copyFileBegin and cleared by copyFileEnd; copyFileStep treats either stream being
     * null as no copy in progress.
     */
    private FileInputStream inputStream;
    private OutputStream outputStream;
    private byte[] buffer;

    /**
     * Returns 0 when both streams are open, and 4104 for any source or destination failure. A null
     * source or destination also returns 0, after logging, with no streams opened; copyFileStep then
     * returns 5.
     */
    public int copyFileBegin(String srcPath, String mimeType, String destPath) {
        if (srcPath == null || destPath == null) {
            Log.e( "AiGallery/FileSys" ,"<copyFileBegin> [ERROR] invalid parameter" );
            return 0;
        }
        Context context = MainApp.getAppContext();
        ContentResolver contentResolver = context.getContentResolver();
        File sourceFile = new File(srcPath);

        // The source is checked through its DocumentFile, but its bytes are later read with a
        // FileInputStream on the same path.
        DocumentFile srcDocFile = SafHelper.getDocumentFile(context, sourceFile);
        if (srcDocFile == null) {
            Log.e( "AiGallery/FileSys"  ,"<copyFileBegin> fail to getDocumentFile() of source file=" + srcPath);
            return 4104;
        }

        if (!srcDocFile.exists()) {
            Log.e( "AiGallery/FileSys" ,"<copyFileBegin> source file not exist, file=" + srcPath);
            return 4104;
        }
        if (!srcDocFile.isFile()) {
            Log.e( "AiGallery/FileSys","<copyFileBegin> source not a file, file=" + srcPath);
            return 4104;
        }
        if (!srcDocFile.canRead()) {
            Log.e( "AiGallery/FileSys","<copyFileBegin> source file cannot read, file=" + srcPath);
            return 4104;
        }

        // Once the destination may have been created, any exception closes whatever stream opened
        // and asks SafHelper to delete the destination path.
        try {
            DocumentFile newDocFile = SafHelper.createDocumentFile(context, destPath, mimeType);
            if (newDocFile == null) {
                Log.e( "AiGallery/FileSys","<copyFileBegin> fail to create of dest file=" + destPath);
                return 4104;
            }
            inputStream = new FileInputStream(sourceFile);
            outputStream = contentResolver.openOutputStream(newDocFile.getUri());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e( "AiGallery/FileSys","<copyFileBegin> [IO Exception] " + e.toString());
            copyFileEnd();
            SafHelper.deleteFile(context, new File(destPath));
            return 4104;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e( "AiGallery/FileSys","<copyFileBegin> " + e.toString());
            copyFileEnd();
            SafHelper.deleteFile(context, new File(destPath));
            return 4104;
        }
        // 524288 bytes is 512 KiB, the most one copyFileStep moves.
        buffer = new byte[524288];

        return 0;
    }


    /**
     * Each call reads once into the buffer and writes what was read. Returns 0 after a chunk, 4099
     * once the source is exhausted, 4103 on an IO error and 5 when no copy is open. A read of 0
     * bytes writes nothing and still returns 0.
     */
    public int copyFileStep() {
        if (inputStream == null || outputStream == null) {
            return 5;
        }

        try {
            int bytesRead = inputStream.read(buffer);
            if (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesRead);
            } else if (bytesRead <= -1) {
                // end of source reached
                return 4099;
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e( "AiGallery/FileSys","<copyFileDoStep> " + e.toString());
            return 4103;
        }
    }

    /**
     * Closes the input, then flushes and closes the output, nulling each field. If an IOException
     * escapes, the finally block closes the output again if it is still set. Calling this with
     * nothing open does nothing.
     */
    public void copyFileEnd() {
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e( "AiGallery/FileSys","<copyFileEnd> " + e.toString());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e( "AiGallery/FileSys","<copyFileEnd> " + e.toString());
                }
                outputStream = null;
            }
        }
    }


    /**
     * 创建文件夹
     */
    public static boolean createFolder(String folderPath) {
        // SafHelper.createEntry is tried first; on failure the folder is made with mkdirs, and a
        // folder that already exists counts as success.
        boolean ret;
        File file = new File(folderPath);
        ret = SafHelper.createEntry(MainApp.getAppContext(), file, folderPath, true);

        if (!ret) {
            if (!file.exists()) {
                ret = file.mkdirs();
            } else {
                ret = true;
            }
            if (!ret) {
                Log.e( "AiGallery/FileSys","<createFolder> [ERROR] failure to create folder " + folderPath);
            }
        }
        return ret;
    }

    /**
     * 删除一个文件
     */
    public static boolean deleteFile(String filePath) {
        // A path that does not exist counts as deleted and returns true without calling SafHelper.
        File file = new File(filePath);

        Log.d( "AiGallery/FileSys", "<deleteFile>: filePath = " + file.getPath());

        if (!file.exists()) {
            return true;
        }
        return SafHelper.deleteFile(MainApp.getAppContext(), file);
    }

    /**
     * 删除一个文件夹
     */
    public static int deleteFolder(String folderPath) {
        // Only files directly inside the folder are deleted. Any subfolder sets 4109 and keeps the
        // folder itself. Returns 0 when the folder was removed or is absent, and 4108 when
        // the folder cannot be listed or removing the emptied folder fails.
        String absFolder;


        // A separator is appended if missing, so "/a/b" and "/a/b/" name the same folder.
        if (!folderPath.endsWith(File.separator)) {
            absFolder = folderPath + File.separator;
        } else {
            absFolder = folderPath;
        }
        int ret = 0;
        File folder = new File(absFolder);
        // A missing path, or one that is not a directory, falls through and returns 0.
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files == null) {
                Log.e( "AiGallery/FileSys","<deleteFolder> [ERROR] fail to list folder " + absFolder);
                return 4108;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    // A failed file deletion is only logged and leaves ret at 0, so the folder
                    // delete below is still attempted.
                    if (!deleteFile(files[i].getAbsolutePath())) {
                        Log.e( "AiGallery/FileSys","<deleteFolder> [ERROR] fail to delete file " + files[i].getAbsolutePath());
                    }
                } else {
                    Log.e( "AiGallery/FileSys","<deleteFolder> [WARNING] skip to delete sub folder " + files[i].getAbsolutePath());
                    ret = 4109;
                }
            }
            if (ret == 0) {
                if (SafHelper.deleteFile(MainApp.getAppContext(), folder)) {
                    ret = 0;
                } else {
                    ret = 4108;
                }
            }
        }
        return ret;
    }

    public static boolean exists2(String fullName) {
        return new File(fullName).exists();
    }

    /**
     * Hands the file and new name to SafHelper.renameFile and returns its result.
     */
    public static boolean copyFileTo(String path, String newFileName) {
        File file = new File(path);
        return SafHelper.renameFile(MainApp.getAppContext(), file, newFileName);
    }

    /**
     * Collects the absolute paths of directories directly under the parent, without descending; an
     * absent, non-directory or unlistable parent gives an empty list.
     */
    public static ArrayList<String> listSubFolders(String parentPath) {
        ArrayList<String> folders = new ArrayList<>();
        String absFolder;

        if (!parentPath.endsWith(File.separator)) {
            absFolder = parentPath + File.separator;
        } else {
            absFolder = parentPath;
        }

        File folder = new File(absFolder);
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        folders.add(files[i].getAbsolutePath());
                    }
                }
            }
        }
        return folders;
    }
}

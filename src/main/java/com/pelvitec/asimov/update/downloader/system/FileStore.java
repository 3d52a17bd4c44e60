/*
 * Storage for downloads: opens output streams, publishes a temporary file under a final name as a
 * Uri, and deletes files.
 */
package com.pelvitec.asimov.update.downloader.system;

import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public interface FileStore {

    Uri publishFile(String destFileName, String tempFileName) throws IOException;

    FileOutputStream openOutput(String destFileName) throws FileNotFoundException;

    boolean deleteFile(String tempDownloadFileName);
}

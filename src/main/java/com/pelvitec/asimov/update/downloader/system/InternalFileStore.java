package com.pelvitec.asimov.update.downloader.system;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class InternalFileStore implements FileStore {

    private Context context;

    public InternalFileStore(Context context) {
        this.context = context;
    }

    @Override
    public final Uri publishFile(String destFileName, String tempFileName) throws IOException {
        File fileFrom = new File(context.getFilesDir() + "/" + tempFileName);
        FileInputStream fis = new FileInputStream(fileFrom);
        FileOutputStream fos = null;
        try {
            fos = openOutput(destFileName);
            fis.getChannel().transferTo(0, fis.getChannel().size(), fos.getChannel());
        } finally {
            fis.close();
            if (fos != null) {
                fos.close();
            }
        }
        // Reached only when the copy finished without an exception, so a failed copy leaves the
        // temp file in place.
        deleteFile(tempFileName);
        StringBuilder newFileUri = new StringBuilder();
        newFileUri.append("file://").append(context.getFilesDir());
        String fileUri = newFileUri.append("/").append(destFileName).toString();
        return Uri.parse(fileUri);
    }

    @Override
    public final FileOutputStream openOutput(String destFileName) throws FileNotFoundException {
        // MODE_PRIVATE truncates any existing file with this name and keeps it private to this
        // app.
        return context.openFileOutput(destFileName, Context.MODE_PRIVATE);
    }

    @Override
    public final boolean deleteFile(String tempDownloadFileName) {
        return context.deleteFile(tempDownloadFileName);
    }
}

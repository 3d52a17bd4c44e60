package com.pelvitec.asimov.update.downloader;

import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelvitec.asimov.update.downloader.system.FileStore;
import com.pelvitec.asimov.update.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * Downloads files via HTTP.
 */

public class HttpDownloader extends DownloadNotifier {

  static final Logger LOG = Logger.forClass(HttpDownloader.class);

  private Context context;
  FileStore fileStorage;

  /**
   * Creates a new instance.
   * 
   * @param context
   *          Application Context.
   */

  public HttpDownloader(Context context, FileStore store) {
    this.context = context;
    this.fileStorage = store;
  }

  /**
   * Copies contents of a input stream into the file named <code>fileName</code>.
   * 
   * @param fileName
   *          name of the file where downloaded data will be stored.
   * @param source
   *          input stream to read from.
   * @throws IOException, see Java standard library.
   * @return total number of bytes read from <code>source</code>.
   */

  private int writeStream(String fileName, InputStream source) throws IOException {
    int byteCount = 0;
    byte[] buffer = new byte[1024];
    OutputStream sink = null;

    try {
    for (;;) {
      int bytesRead = source.read(buffer);

      if (bytesRead == -1) {
        break;
      }

      if (sink == null) {
        sink = fileStorage.openOutput(fileName);
      }

      sink.write(buffer, 0, bytesRead);

      byteCount += bytesRead;
    }

    } finally {
      if (sink != null) sink.close();
    }

    return byteCount;
  }

  /**
   * Creates and runs a new {@link HandlerThread} instance.
   * 
   * @param name
   *          name of the new Thread instance.
   * @return HandlerThread instance.
   */

  private static HandlerThread startHandlerThread(String name) {
    HandlerThread thread = new HandlerThread(name);
    thread.start();

    /*
     * Wait for initialization of the new Thread instance.
     */
    while (!thread.isAlive()) {
      try {
        Thread.sleep(15);
      } catch (InterruptedException e) {
      }
    }

    return thread;
  }

  /**
   * Fetches <code>uri</code> on the calling thread, stores the body under
   * <code>fileName</code> and reports the result to the listener.
   */

  static void runDownload(HttpDownloader downloader, Uri uri, String fileName) {
    InputStream stream = null;
    Uri noUpdate = Uri.EMPTY;
    AndroidHttpClient client = null;

    try {
      client = AndroidHttpClient.newInstance("default");
      HttpResponse response = client.execute(downloader.createRequest(uri));
      if (response.getStatusLine().getStatusCode() != 200) {
        throw new IOException(response.getStatusLine().toString());
      }
      downloader.notifyComplete();
      stream = new BufferedHttpEntity(response.getEntity()).getContent();
      downloader.notifySuccess(downloader.writeStream("upgrade.tmp", stream) > 0
          ? downloader.fileStorage.publishFile(fileName, "upgrade.tmp") : noUpdate);
    } catch (IOException e) {
      LOG.error("Upgrade check failed.", e);
      downloader.fileStorage.deleteFile("upgrade.tmp");
      downloader.notifyFailure();
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
        }
      }
      if (client != null) {
        client.close();
      }
    }
  }

  /**
   * Instantiates a HttpRequestBase object which will be passed to a
   * HttpClient.execute method.
   * 
   * @param uri
   *          source of the download.
   * @return HTTP request, at the moment only GET requests are possible.
   */

  protected HttpRequestBase createRequest(Uri uri) {
    return new HttpGet(uri.toString());
  }

  @Override
  public final void download(Uri uri, String fileName) {
    LOG.info("download file " + fileName + " from " + uri.getPath());

    Handler initThread;

    initThread = new Handler(startHandlerThread("downloadHandle").getLooper());
    initThread.post(new StartDownloadRunnable(this, uri, fileName));

  }


}

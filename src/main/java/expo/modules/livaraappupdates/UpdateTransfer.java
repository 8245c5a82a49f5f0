/*
 * Downloads an update file over HTTP with resume support and then checks its SHA-256 digest.
 * download continues from the bytes already in the target file by sending a Range request. It
 * checks the response status, encoding, Content-Range and length against the expected size, then
 * streams bytes into the file with periodic fsyncs and throttled progress callbacks. pause may be
 * called from another thread: it sets a volatile flag that guard checks between steps and
 * disconnects the open connection, so download ends with InterruptedIOException while the partial
 * file stays on disk.
 */
package expo.modules.livaraappupdates;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateTransfer {

  /**
   * Holds the request only while it is open so pause can disconnect it; the finally block clears
   * it.
   */
  private volatile HttpURLConnection connection;
  private volatile boolean stopped;

  public void pause() {
    stopped = true;
    HttpURLConnection active = connection;
    if (active != null) {
      active.disconnect();
    }
  }

  private void guard() throws InterruptedIOException {
    if (stopped) {
      throw new InterruptedIOException("Download paused");
    }
  }

  /**
   * Reads in 64 KiB chunks and returns lowercase hex, two characters per byte; masking with 0xff
   * stops negative bytes from sign-extending.
   */
  public static String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
      byte[] bytes = new byte[65536];
      int read;
      while ((read = input.read(bytes)) != -1) digest.update(bytes, 0, read);
    }
    StringBuilder hex = new StringBuilder();
    for (byte value : digest.digest()) hex.append(String.format("%02x", value & 0xff));
    return hex.toString();
  }

  public void download(
      URL url,
      File file,
      long size,
      String hash,
      Progress progress
  ) throws Exception {
    guard();
    long existing = file.exists() ? file.length() : 0;
    // A file longer than size cannot be a prefix of this release, so it is deleted and the
    // download starts again from zero.
    if (existing > size) {
      if (!file.delete()) throw new IOException("Could not reset download");
      existing = 0;
    }
    // If the file already holds exactly size bytes, no request is made and it goes straight to
    // hash verification.
    if (existing < size) {
      connection = (HttpURLConnection) url.openConnection();
      try {
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Redirects are not followed, so a 3xx reply reaches the status check and fails as an
        // IOException.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "Dorrenia-Android-Updater/1");
        if (existing > 0) connection.setRequestProperty("Range", "bytes=" + existing + "-");
        guard();
        int status = connection.getResponseCode();
        guard();
        if (status == HttpURLConnection.HTTP_NOT_FOUND) {
          throw new InvalidDownload("This release is no longer available. Check for a newer update.");
        }
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
          throw new IOException("Download connection interrupted (" + status + ").");
        }
        String encoding = connection.getHeaderField("Content-Encoding");
        if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
          throw new InvalidDownload("Unexpected compressed download");
        }
        long last = size - 1;
        // Example: size 1000, existing 400 and header "bytes 400-999/1000" give last 999 and
        // expectedLength 600.
        if (status == HttpURLConnection.HTTP_PARTIAL) {
          Matcher range = Pattern
              .compile("bytes (\\d+)-(\\d+)/(\\d+)")
              .matcher(String.valueOf(connection.getHeaderField("Content-Range")));
          if (!range.matches()
              || Long.parseLong(range.group(1)) != existing
              || Long.parseLong(range.group(3)) != size) {
            throw new InvalidDownload("The download range changed");
          }
          last = Long.parseLong(range.group(2));
          if (last < existing || last >= size) throw new InvalidDownload("Invalid download range");
        } else {
          // A 200 reply carries the whole file, so writing restarts at byte 0, and setLength(0)
          // below drops the old partial data.
          existing = 0;
        }
        long expectedLength = last - existing + 1;
        long reportedLength = connection.getContentLengthLong();
        if (reportedLength >= 0 && reportedLength != expectedLength) {
          throw new InvalidDownload("The download size changed");
        }
        try (InputStream input = connection.getInputStream();
            RandomAccessFile output = new RandomAccessFile(file, "rw")) {
          output.setLength(existing);
          output.seek(existing);
          byte[] bytes = new byte[65536];
          int read;
          long received = existing;
          long flushed = existing;
          long lastEmit = 0;
          try {
            while ((read = input.read(bytes)) != -1) {
              guard();
              long next = received + read;
              // The check runs before the write, so the file never grows past the end of the
              // range.
              if (next > last + 1) {
                throw new InvalidDownload("Download exceeded the expected size");
              }
              output.write(bytes, 0, read);
              // Only count bytes once they have been written
              received = next;
              // 1048576 bytes is 1 MiB between syncs; 200000000 ns below is 200 ms between
              // progress updates.
              if (received - flushed >= 1048576) {
                output.getFD().sync();
                flushed = received;
              }
              long now = System.nanoTime();
              if (now - lastEmit >= 200000000L) {
                progress.update(received, false);
                lastEmit = now;
              }
            }
          } finally {
            // Runs even on pause or error, so bytes already written are on disk for the next
            // resume.
            output.getFD().sync();
            progress.update(received, false);
          }
        }
        guard();
        // The server may end the stream early or send a shorter range; the bytes are kept so a
        // retry can resume.
        if (file.length() != size) {
          throw new IOException("Connection interrupted. Your download progress is saved.");
        }
      } finally {
        connection.disconnect();
        connection = null;
      }
    }
    guard();
    progress.update(size, true);
    // A mismatched hash deletes the file, so the next attempt starts fresh.
    if (!sha256(file).equalsIgnoreCase(hash)) {
      file.delete();
      throw new InvalidDownload("The downloaded file failed verification. Download it again.");
    }
    guard();
  }

  public static final class InvalidDownload extends IOException {
    public InvalidDownload(String message) {
      super(message);
    }
  }

  public interface Progress {
    void update(long downloaded, boolean finishing);
  }
}

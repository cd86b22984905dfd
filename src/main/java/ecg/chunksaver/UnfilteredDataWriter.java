/*
 * Encodes raw chunk samples through a StreamIntEncoder into a file, then moves that file into a
 * zip. Calls go in order: writeChunk any number of times, then close to finish the encoder and the
 * stream, then addToZip, which copies the file into an entry named unfiltered.dat and deletes it.
 */
package ecg.chunksaver;

import app.renneza.zip.IntStreamEncoder;
import renneza.StreamIntEncoder;

import dongle.ecg.DataChunk;

import android.os.Build;
import android.os.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UnfilteredDataWriter {
  private final OutputStream output;
  private final IntStreamEncoder sampleWriter;
  private final File file;

  public UnfilteredDataWriter(File file) throws FileNotFoundException {
    this.file = file;
    this.output = new FileOutputStream(file);
    sampleWriter = new StreamIntEncoder(output);
  }

  public void close() throws IOException {
    sampleWriter.finish();
    output.flush();
    output.close();
  }

  /**
   * Closes whatever entry is open so the copied data starts a new entry; the copy uses
   * FileUtils.copy from Android Q on and copyStream before it.
   */
  public void addToZip(ZipOutputStream writer) throws IOException {
    writer.closeEntry();
    writer.putNextEntry(new ZipEntry("unfiltered.dat"));
    InputStream input = new FileInputStream(file);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      FileUtils.copy(input, writer);
    } else {
      copyStream(input, writer);
    }
    input.close();
    writer.closeEntry();

    file.delete();
  }

  /**
   * Copies in 8192-byte blocks until read returns -1; neither stream is closed here.
   */
  public static void copyStream(InputStream input, OutputStream output) throws IOException {
    byte[] buf = new byte[8192];
    int r;
    while (true) {
      r = input.read(buf);
      if (r==-1) return;
      output.write(buf, 0, r);
    }

  }

  /**
   * Writes samples interleaved by position: with two channels a and b of three samples each, the
   * order is a0 b0 a1 b1 a2 b2. A null array writes nothing; each channel row must be at least as
   * long as the first.
   */
  public void writeChunk(DataChunk chunk) throws IOException {
    short[][] values = chunk.getShortSamples();
    if (values == null) return;
    for (int pos = 0, length = values[0].length; pos < length; pos++) {
      for (int i = 0; i < values.length; i++) {
        short val = values[i][pos];
        sampleWriter.write(val);
      }
    }
  }
}

/*
 * Walks a research's files in order, opens the sample entry of each Joined record and turns its
 * interleaved integer stream into chunks. hasNext reads one chunk ahead into next, and next hands
 * that chunk over and clears it. The open zip, stream, reader and channel list are shared state
 * that closeFile resets whenever a file ends or fails.
 */
package app.renneza.zip;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.logging.Logger;
import dongle.ecg.ChunkView;
import ecg.session.SessionFactory;
import ru.ixrevia.common.model.ClosableIterator;
import ru.ixrevia.common.model.LanlavikFile;
import ru.ixrevia.common.model.Research;

/**
 * Reads the stored samples of a research back as chunks, file after file. Each chunk comes from the
 * factory, numbered from 1, and is filled with one chunk length of interleaved samples per stored
 * channel; a partial chunk at the end of a file is dropped. A read error is logged and ends the
 * iteration.
 */
public class ZipResearchIterator implements ClosableIterator {
    private final List files;
    private final SessionFactory factory;
    /**
     * Index of the next file to try; setting it to files.size() ends the iteration.
     */
    private int fileIndex = 0;
    /**
     * Not reset between files, so chunk numbers keep counting from one file into the next.
     */
    private int chunkIndex = 1;
    private ZipFile zip;
    private InputStream stream;
    private IntStreamReader reader;
    private int[] channels;
    private ChunkView next;

    public ZipResearchIterator(Research research, SessionFactory factory) {
        this.files = research.getFiles();
        this.factory = factory;
    }

    /**
     * Opens the sample entry of the next Joined record file; false when no file is left.
     */
    private boolean openNextFile() throws IOException {
        closeFile();
        while (fileIndex < files.size()) {
            String path = ((LanlavikFile) files.get(fileIndex++)).getPath();
            RecordReader recordReader = new RecordReader(path);
            RecordHeader header = recordReader.getHeader();
            // The reader is closed right after the header is read, and the zip is opened again
            // below for the samples.
            recordReader.close();
            // Files without a readable header, or with any layout other than Joined, are skipped.
            if (header == null || header.layout != RecordHeader.Mode.Joined) {
                continue;
            }
            zip = new ZipFile(path);
            // Only the entry of the first stored channel is opened, and its encoding is used for
            // the whole interleaved stream.
            ZipEntry entry = zip.getEntry(header.entryName(header.channels[0]));
            if (entry == null) {
                closeFile();
                continue;
            }
            stream = new BufferedInputStream(zip.getInputStream(entry));
            reader = header.encodings[0].createReader(stream);
            channels = header.channels;
            return true;
        }
        return false;
    }

    private ChunkView readChunk() throws IOException {
        while (true) {
            if (reader == null && !openNextFile()) {
                return null;
            }
            ChunkView chunk = factory.createSession(chunkIndex, null);
            int[][] target = chunk.getSamples();
            // Samples go into a separate block and are loaded into the chunk only when it is
            // complete, so a short read never leaves the chunk half filled.
            int[][] block = new int[target.length][target[0].length];
            boolean complete = true;
            for (int i = 0; i < block[0].length && complete; i++) {
                // Values come in frames of one sample per stored channel. Example: with channels
                // {0, 1, 2} and a chunk length of 4, twelve values fill one chunk.
                for (int j = 0; j < channels.length; j++) {
                    int value = reader.readValue();
                    // eof is checked after the read, so the value returned at the end of the
                    // stream is discarded.
                    if (reader.eof) {
                        complete = false;
                        break;
                    }
                    // A stored channel beyond the chunk's rows is still read, which keeps the
                    // stream aligned, but its value is dropped.
                    if (channels[j] < block.length) {
                        block[channels[j]][i] = value;
                    }
                }
            }
            if (complete) {
                chunk.loadSamples(block);
                chunkIndex++;
                return chunk;
            }
            // An incomplete chunk ends the current file. The loop then opens the next file and
            // builds a fresh chunk with the same number, because chunkIndex was not advanced.
            closeFile();
        }
    }

    @Override
    public boolean hasNext() {
        if (next == null) {
            try {
                next = readChunk();
            } catch (IOException e) {
                // After an I/O error the iterator stays finished, and hasNext returns false from
                // then on.
                Logger.logException(e);
                closeFile();
                fileIndex = files.size();
            }
        }
        return next != null;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ChunkView chunk = next;
        next = null;
        return chunk;
    }

    private void closeFile() {
        reader = null;
        try {
            if (stream != null) {
                stream.close();
            }
            if (zip != null) {
                zip.close();
            }
        } catch (IOException ignored) {
        }
        stream = null;
        zip = null;
    }

    @Override
    public void close() {
        closeFile();
        fileIndex = files.size();
    }
}

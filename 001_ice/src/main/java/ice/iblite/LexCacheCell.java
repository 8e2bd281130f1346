package ice.iblite;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

/**
 * A cache cell. Represents a document cached.
 * Segments in the cache are allocated and assigned
 * a whole number (from 0 to slotCount).  This
 * number is used to form a logical address space over
 * top of this structure.
 *
 */
class LexCacheCell extends Reader {
    /**
     * First slot of this document's chain in the cache.
     */
    int index;
    URL url;
    private int readPos;
    private int readLimit;
    private int writePos;
    private int writeLimit;

    private int readSlot;
    private String name;
    private LexCache cache;
    private int length;
    private int remaining;
    private char[] chars;


    /**
    * Cache cells are associated with a particular document.
    * These are returned through the lookup and create calls.
    */
    LexCacheCell(LexCache cache, URL url, String name, int index) {
        this.cache = cache;
        this.url = url;
        this.name = name;
        this.index = index;
        // Shares the cache's array; reads and writes go straight into it.
        this.chars = cache.chars;
        reset();
    }

    /*
     * Append a char. When the current segment is full
     * the chain is extended by a new segment first.
    */
    void append(int ch) {
        // When the current segment is full, a new one is linked after the chain's end and writing
        // continues at its start.
        if (writePos >= writeLimit) {
            int next = (url == null) ? -1 : cache.extend(index);
            if (next < 0) {
                // No segment to spare: the page is left out of the cache. Lookup no longer finds
                // it, and its chain is freed once it is done and its slots are needed.
                url = null;
                return;
            }
            writePos = next * LexCache.segmentSize;
            writeLimit =  writePos + LexCache.segmentSize;
        }
        chars[writePos++] = (char) ch;
    }

    /**
    * Reset the write stream so the next
    * write will overwrite the buffer.
    */
    public void reset() {
        inUse = false;
        length = 0;
        // Writing restarts at the first segment; slots already chained after it are not released
        // here.
        writePos = index * LexCache.segmentSize;
        writeLimit = writePos + LexCache.segmentSize;
    }

    /*
    * A total is maintained when the writer is finished.
    * The writter must be reset to restart writing.
    */
    void finish() {
        length = cache.chainLength(index);
        // Full segments minus the unused tail of the last one written: 3 segments with 100 chars
        // in the last give 3*8192 - 8092 = 16484.
        length = (length * LexCache.segmentSize) - writeLimit + writePos;
        inUse = false;
    }

    /*
    * Reset the position of the reader.
    */
    void startReading() {
        readSlot = index;
        readPos = readSlot * LexCache.segmentSize;
        readLimit = readPos + LexCache.segmentSize;
        // remaining limits reads to the length set by finish, not to the full segments.
        remaining = length;
        inUse = true;
    }

    /** Returns the name of this resource */
    String getName() {
        return name;
    }

    /** Returns the length of this resource */
    int getLength() {
        return length;
    }

    /**
    * Will be true if a read is occuring on the
    * page at the moment.
    */
    boolean inUse;

    /**
    * Implemented to be a Reader.
    */
    public int read() throws IOException {
        if (remaining <= 0) {
            // Reaching the end releases the cell, so it can be looked up or evicted again.
            inUse = false;
            return -1;
        }
        if (readPos >= readLimit) {
            // Follows the chain into the next segment.
            readSlot = cache.next[readSlot];
            readPos = readSlot * LexCache.segmentSize;
            readLimit = readPos + LexCache.segmentSize;
        }
        char ret = chars[readPos++];
        remaining--;
        return ret;
    }

    /**
    * Implemented to be a Reader.
    */
    public int read(char[] buf, int off, int len) throws IOException {
        int cnt = 0;
        while (true) {
            if (len <= 0) {
                break;
            }
            int ch = read();
            if (ch < 0) {
                break;
            }
            buf[off + cnt] = (char) ch;
            len--;
            cnt++;
        }
        // Following the Reader contract, -1 is returned when no char was read; otherwise the count
        // may be short.
        if (cnt == 0) {
            cnt = -1;
        }
        return cnt;
    }

    /**
    * Close this reader.
    */
    public void close() {
        inUse = false;
    }
}

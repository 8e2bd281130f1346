package ice.iblite;

import java.net.URL;
import java.util.Vector;

/**
 * A cache of HTML pages.  Pages are stored as the characters
 * read by the lexer.
 * The current cache implementation allocates a big segment in advance.
 *
 */

class LexCache {
    // The contents of the cache
    private int slotCount;
    private int size;
    private Vector cells;
    /**
     * Per-slot state: 0 free, 2 first segment of a cell, 1 segment added to a chain by extend.
     */
    int [] state;
    /**
     * next[i] is the slot that follows slot i in a document's chain, or -1 at the end.
     */
    int [] next;
    /**
     * Slot i owns chars[i * segmentSize] up to, but not including, chars[(i + 1) * segmentSize].
     */
    char [] chars;

    // Where to start looking for a free slot
    private int nextFree;

    /**
    * All slots in the cache are segments of this
    * many chars.  Each document in the cache is
    * allocated one or more of these segments.
    */
    static final int segmentSize = 8192;

    /**
    * Construct a cache instance.  This should
    * be called as close to startup as possible
    * so that a large contiguous block of memory
    * is allocated.
    */
    LexCache(int size) {
        this.size = size;

        // Integer division drops any remainder: a size of 20000 gives 2 slots and 16384 chars, and
        // a size under 8192 gives none.
        slotCount =  size / segmentSize;
        chars = new char[slotCount * segmentSize];
        next = new int[slotCount];
        state = new int[slotCount];
        for (int i = 0; i < slotCount; i++) {
    	    next[i] = -1;
            state[i] = 0;
        };
        cells = new Vector();
    }

    /**
    * Retrieve the size of the cache.
    *
    * @return the size
    */
    int getSize() {
        return size;
    }

    /**
    * Evict the named resource from the cache.
    *
    * @param page the location of the resource to evict
    */
    void evict(String page) {
        try {
            URL url = new URL(page);
            String protocol = url.getProtocol();
            // file and jam URLs are never cached, so there is nothing to evict.
            if (protocol.equals("file") || protocol.equals("jam")) {
                return;
            }
            synchronized (this) {
                for (int i = 0; i < cells.size(); i++) {
                    LexCacheCell cur = (LexCacheCell) cells.elementAt(i);
                    // A cell that is being read or written is kept.
                    if (BrowserTools.sameResource(cur.url, url) && !cur.inUse) {
                        cells.removeElementAt(i);
                        int slot = cur.index;
                        // Walks the chain from its first slot, freeing and unlinking each segment.
                        while (slot >= 0) {
                            state[slot] = 0;
                            int nextSlot = next[slot];
                            next[slot] = -1;
                            slot = nextSlot;
                        }
                        return;
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }

    /*
    * look up named resource in cache.  If
    * a cell not in use is found, it is returned
    * for reading an already cached page.
    *
    * @param url the location of the resource to fetch
    */
    synchronized LexCacheCell lookup(URL url) {
            String protocol = url.getProtocol();
            if (protocol.equals("file") || protocol.equals("jam")) {
                return null;
            }
            for (int i = 0; i < cells.size(); i++) {
                LexCacheCell cur = (LexCacheCell) cells.elementAt(i);
                if (BrowserTools.sameResource(url, cur.url) && !cur.inUse) {
                    // Rewinds the cell and marks it in use, so the same cell is not handed out
                    // twice at once.
                    cur.startReading();
                    return cur;
                }
            }
        return null;
    }

    /*
    * Creates a cell for the named resource that is
    * filled while the page is read.
    *<br>
    * Note that only one writer can be in a cell at a given
    * time so before this is called in a multithread environment
    * it should be verified that no other thread is
    * attempting to write the same cell.
    */
    synchronized LexCacheCell create(URL url, String cacheName) {
        String protocol = url.getProtocol();
        if (protocol.equals("file") || protocol.equals("jam")) {
            return null;
        }
        // May evict another cached page to make room; with none to evict the page is not cached.
        int slot = allocateSlot();
        if (slot < 0)
            return null;
        state[slot] = 2; // Being filled
        LexCacheCell cell = new LexCacheCell(this, url, cacheName, slot);
        cells.addElement(cell);
        // Stays in use until the lexer calls finish, so lookup and evict skip it while it is being
        // filled.
        cell.inUse = true;
        return cell;
    }

    /**
    * Find a slot to store a new resource in.
    * Chooses a segment not in use, or returns -1 when every
    * cached page is in use.
    */
    private synchronized int allocateSlot() {
        // Searches from nextFree to the end, then wraps around and scans from 0 up to where the
        // search started.
        int limit = nextFree;
        while (nextFree < slotCount) {
            if (state[nextFree] == 0)
                return nextFree;
            nextFree++;
        }
        nextFree = 0;
        while (nextFree < limit) {
            if (state[nextFree] == 0)
                return nextFree;
            nextFree++;
        }

        // With no free slot, the earliest-created cell not in use is dropped, and its whole chain
        // is freed for reuse. With none such (or no slot at all), nothing is freed.
        LexCacheCell cell = null;
        for (int i = 0; i < cells.size(); i++) {
            cell = (LexCacheCell) cells.elementAt(i);
            if (!cell.inUse) {
                cells.removeElementAt(i);
                break;
            }
        }
        if (cell == null || cell.inUse)
            return -1;
        nextFree = cell.index;
        int slot = nextFree;
        while (slot >= 0) {
            state[slot] = 0;
            int nextSlot = next[slot];
            next[slot] = -1;
            slot = nextSlot;
        }
        return nextFree;
    }

    /**
    * extend a chain in the cache.  Find a
    * slot at the end of the given chain and make
    * a new segment, or return -1 when there is none to spare.
    */
    synchronized int extend(int tail) {
        // Walks from tail to the last slot of the chain, so any slot of the chain may be passed
        // in.
        int nextSlot = allocateSlot();
        if (nextSlot < 0)
            return -1;

        // find the end of the chain
        int slot = tail;
        while (next[slot] >= 0) {
            slot = next[slot];
        }
        next[slot] = nextSlot;
        state[nextSlot] = 1;
        return nextSlot;
    }

    /**
     * Counts the segments in the chain that starts at slot; a page of 20000 chars uses 3.
     */
    int chainLength(int slot) {
        int length = 0;
        int c = slot;
        while (c != -1) {
            length += 1;
            c = next[c];
        }
        return length;
    }
}

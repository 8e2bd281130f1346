/*
 * Extends the document with a page cache shared by every instance and with back and forward
 * history. Navigating through gotoLocation or setCurrentLocation pushes the main frame's saved
 * state onto the back stack and clears the forward stack. goBack and goForward move states between
 * the two stacks and restore them. getHTMLSource serves pages from the cache when one exists, and
 * reload, clearCache and setEncoding evict entries or replace the cache so later loads fetch
 * again.
 */
package ice.iblite;

import java.io.Reader;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

/**
  * Document with a page cache and back/forward history.
  */
public class Browser extends Document
{
    private Stack backStack = new Stack();
    private Stack forwardStack = new Stack();
    /**
     * Because it is static, every Browser reads and replaces the same cache, and the constructor
     * creates it only when none exists yet.
     */
    private static LexCache cache = null;

    public static void main(String[] args)
    {
        ICEBrowser.main(args);
    }

    public Browser()
    {
        if (cache == null)
            setCacheSize(1000000);
    }

    static LexCache getCache()
    {
        return cache;
    }

    public void setCacheSize(int cache_size)
    {
        // A size of zero or less turns caching off.
        if (cache_size <= 0)
            cache = null;
        else
        {
            cache = new LexCache(cache_size);

        }
    }

    public int getCacheSize()
    {
        return (cache != null) ? cache.getSize() : 0;
    }

    public Reader getHTMLSource()
    {
        URL u = getDocumentBase();
        if (cache!=null && u != null)
        {
            LexCacheCell cell = cache.lookup(u);
            if (cell != null)
            {
                return cell;
            }
        }
        return super.getHTMLSource();
    }

    public void gotoLocation(String doc, String frame, String postData)
    {
        pushHistory();
        super.gotoLocation(doc, frame, postData);
    }

    public void setCurrentLocation(String loc)
    {
        // While locChangeFlag is set, the change is ignored and no history entry is made.
        if (locChangeFlag)
            return;

        pushHistory();
        super.setCurrentLocation(loc);
    }

    private void pushHistory()
    {
        // Nothing is saved while the main frame has no document base yet.
        if (mainFrameInfo.getDocumentBaseString().length() < 1)
            return;
        Queue currentState = new Queue();
        mainFrameInfo.saveState(currentState);
        backStack.push(currentState);
        if (! forwardStack.empty()) forwardStack.removeAllElements();
    }

    public Vector getBackHistory()
    {
        String lastEntry = "";
        String tmpLoc = "";
        Vector hist = new Vector();
        for (int i=0; i<backStack.size(); i++)
        {
            // Consecutive saves of the same location collapse into one entry, so locations A, A,
            // B, A give A, B, A, listed oldest first.
            FrameHistory fh = (FrameHistory)((Vector)
                                             backStack.elementAt(i)).elementAt(0);
            if ( ! fh.location.equals(lastEntry) )
            {
                tmpLoc = fh.location;
                lastEntry = tmpLoc;
                hist.addElement(tmpLoc);
            }
        }
        return hist;
    }

    public Vector getForwardHistory()
    {
        String lastEntry = "";
        String tmpLoc = "";
        Vector hist = new Vector();
        for (int i=0; i<forwardStack.size(); i++)
        {
            FrameHistory fh = (FrameHistory)((Vector)
                                             forwardStack.elementAt(i)).elementAt(0);
            if ( ! fh.location.equals(lastEntry) )
            {
                tmpLoc = fh.location;
                lastEntry = tmpLoc;
                hist.addElement(tmpLoc);
            }
        }
        return hist;
    }

    public void goBack()
    {
        if (backStack.isEmpty())
            return;
        // The current state goes onto the forward stack before the popped back state is restored.
        Queue currentState = new Queue();
        mainFrameInfo.saveState(currentState);
        forwardStack.push(currentState);

        mainFrameInfo.restoreState((Queue) backStack.pop());
    }

    public void goForward()
    {
        if (forwardStack.isEmpty())
            return;
        Queue currentState = new Queue();
        mainFrameInfo.saveState(currentState);
        backStack.push(currentState);

        mainFrameInfo.restoreState((Queue) forwardStack.pop());
    }

    public void reload()
    {
        setCurrentFrame("_top");
        String location = getCurrentLocation();

        if (location.length()<1)
            return;

        // Evicting the page keeps getHTMLSource from answering the reload with the cached copy.
        if (cache != null)
            cache.evict(location);

        super.reload();
    }

    public void clearCache()
    {
        // Replaces the shared cache with a new one of the size getCacheSize reports.
        setCacheSize(getCacheSize());
        super.clearCache();
    }

    public void setEncoding(String e)
    {
        // The cache holds pages already decoded, so they are fetched again in the new encoding.
        setCacheSize(getCacheSize());
        super.setEncoding(e);
    }


}

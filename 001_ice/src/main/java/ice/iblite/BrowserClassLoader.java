/*
 * Loads applet classes and resources relative to a base URL. loadClass looks first in a static
 * cache of defined classes, then in the system classes, then in bytes taken from jars read by
 * loadJars, and last fetches the .class file over the network. Defined classes are keyed by class
 * URL string and shared by every loader, while loadedJars and resourceCache belong to one loader.
 * Jar bytes are consulted only after loadJars has set jarNames. getBrowserClassLoader reuses one
 * loader per key.
 */
package ice.iblite;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BrowserClassLoader extends ClassLoader
{
    BrowserAppletThreadGroup threadGroup;
    private URL baseUrl;
    /**
     * Keyed by class URL string, or by the class name when no URL can be built; it is shared
     * across loaders, so loaders with the same base reuse the classes they have defined.
     */
    private static Hashtable classCache = new Hashtable();
    private static Hashtable loaderCache = new Hashtable();
    private Hashtable loadedJars = new Hashtable();
    /**
     * Jar entry bytes, keyed by the entry's URL resolved against baseUrl.
     */
    private Hashtable resourceCache = new Hashtable();
    private String[] jarNames;

    BrowserClassLoader(String base)
    {
        // On a malformed base, baseUrl stays null, and class URLs are then built from the class
        // name alone.
        if (base != null)
            try
            {
                baseUrl = new URL(base);
            }
            catch (MalformedURLException e)
            {
                // we cannot make a usable CL with it!
            }
    }

    BrowserClassLoader(URL base)
    {
        baseUrl = base;
    }

    public static BrowserClassLoader getBrowserClassLoader(String key, String base)
    {
        synchronized(loaderCache)
        {
            // For a known key the existing loader is returned and the base argument is ignored.
            Object loaderObj = loaderCache.get(key);
            if (loaderObj == null)
            {
                loaderObj = new BrowserClassLoader(base);
                loaderCache.put(key, loaderObj);
            }
            return (BrowserClassLoader)loaderObj;
        }
    }

    public synchronized Class loadClass(String name, boolean resolveIt)
    throws ClassNotFoundException
    {
        Class result = null;

        URL classUrl = toClassUrl(name);
        String key;
        if (classUrl != null)
            key = new String(classUrl.toString());
        else
            key = new String(name);

        result = (Class)classCache.get(key);
        if (result == null)
        {
          try {
            // A system class is returned at once, unresolved and not placed in classCache.
            result = findSystemClass(name);
            return result;
          } catch (ClassNotFoundException e) {
            // fall through to the jar cache and the network
          }
        }

        if (result == null && jarNames != null)
        {
            // Bytes are found only when a jar entry resolved to the same URL as this class file.
            byte[] b = findCachedBytes(name);
            if (b!=null)
            {
                result = defineClass(name, b, 0, b.length);
                classCache.put(key, result);
            }
        }
        if (result == null && classUrl!=null) {
            byte[] b = fetchClassBytes(name, classUrl);
            if (b!=null)
            {
                result = defineClass(name, b, 0, b.length); // must be saved!
                if (result != null)
                    classCache.put(key, result);
            }
        }
        if (result == null)
        {
            throw new ClassNotFoundException("Class <"+name+"> not found anywhere");
        }
        if (resolveIt)
        {
            resolveClass(result);
        }

        return result;
    }

    private synchronized byte[] findCachedBytes(String name)
    {
        // Builds the same base-relative class file URL that loadJar used as the key for this
        // class.
        String classFile = new String(name);
        if (classFile.indexOf(".")>=0)
            classFile = classFile.replace('.', '/');
        classFile = classFile + ".class";
        URL classUrl;
        try {
            classUrl = new URL(baseUrl, classFile);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        return (byte[])resourceCache.get(classUrl);
    }

    private synchronized byte[] fetchClassBytes(String name, URL classUrl)
    throws ClassNotFoundException
    {
        final BrowserURLLoader loader = new BrowserURLLoader(classUrl);
        try {
            // the class bytes are read for the applet, whose code may be on the stack
            return (byte[])AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws IOException { return loader.readBytes(); }
            });
        } catch (PrivilegedActionException e) {
            // An IOException from reading is passed on as a ClassNotFoundException with the same
            // message.
            throw new ClassNotFoundException(e.getException().getMessage());
        }
    }

    Image getImage(URL imageUrl)
    {
        Toolkit tk = Toolkit.getDefaultToolkit();
        byte[] imageBytes = null;

        // Bytes from a loaded jar are tried first; if the toolkit gives no image, the URL is
        // loaded instead.
        imageBytes = (byte[])resourceCache.get(imageUrl);
        if (imageBytes!=null)
        {
            Image image = tk.createImage(imageBytes);
            if (image != null)
            {
                return image;
            }
        }

        BrowserURLLoader urlLoader = new BrowserURLLoader(imageUrl);
        return urlLoader.getImage();
    }

    public void loadJar(URL jarUrl)
    {
        // Each jar URL is read only once per loader.
        if (loadedJars.get(jarUrl)!=null)
            return;
        BrowserURLLoader loader = new BrowserURLLoader(jarUrl);
        BufferedInputStream bis;
        try {
            // A jar that cannot be opened is skipped silently and can be tried again, because it
            // is not marked as loaded.
            InputStream is = loader.getInputStream();
            bis = new BufferedInputStream(is);
        } catch (Exception e) {
            return;
        }
        ZipInputStream zis = null;

        byte[] buf = new byte[1024];

        try
        {
            zis = new ZipInputStream(bis);

            for ( ; ; )
            {
                ZipEntry entry = zis.getNextEntry();
                if (entry == null)
                    break;
                String name = entry.getName();
                URL entryUrl;
                try {
                    // The entry a/b/C.class is stored under base plus a/b/C.class, which is the
                    // key that findCachedBytes and getCachedStream look up.
                    entryUrl = new URL(baseUrl, name);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // A malformed entry URL ends reading; entries already stored stay cached, and
                    // the jar is not marked as loaded.
                    return;
                }

                ByteArrayOutputStream entryBuffer = new ByteArrayOutputStream();
                // Entry bytes are copied through the 1024-byte buffer until read returns -1 at the
                // end of the current entry.
                for ( ; ; )
                {
                    int bytesIn = zis.read(buf);
                    if (bytesIn < 0)
                        break;
                    entryBuffer.write(buf, 0, bytesIn);
                }
                resourceCache.put(entryUrl, entryBuffer.toByteArray());
            }
        }
        catch (Throwable e)
        {
            // a broken jar is not marked as loaded
            return;
        }
        finally
        {
            if (zis != null)
            {
                try {
                    zis.close();
                }
                catch (Exception e)
                {}
            }
        }
        loadedJars.put(jarUrl, jarUrl);
    }

    private URL toClassUrl(String name)
    {
        String urlString;
        URL url = null;

        urlString = name;
        if (urlString.indexOf(".")>=0)
            urlString = urlString.replace('.', '/');

        if (baseUrl == null)
        {
            try {
                url = new URL(urlString + ".class");
            } catch (MalformedURLException e) {
                return null;
            }
        }
        else
        {
            try {
                url = new URL(baseUrl, urlString + ".class");
            } catch (MalformedURLException e) {
                return null;
            }
        }
        return url;
    }


    void loadJars(String[] jarList)
    {
        // jarNames is set even if every jar fails, which still turns on the jar lookups in
        // loadClass and getResource.
        jarNames = jarList;
        for (int i=0; i < jarList.length; i++)
        {
            try {
                // Malformed jar names are skipped.
                loadJar(new URL(baseUrl, jarList[i]));
            } catch (MalformedURLException e) {
            }
        }
    }

    synchronized ThreadGroup getThreadGroup()
    {
        // A new group is made on first use and after the old one has been destroyed.
        if ((threadGroup == null) || (threadGroup.isDestroyed()))
        {
            threadGroup = new BrowserAppletThreadGroup(baseUrl+"-threadGroup");
            // As a daemon group, it is destroyed automatically once its last thread ends.
            threadGroup.setDaemon(true);
        }
        return threadGroup;
    }

    public static synchronized Object getSecurityContext(ClassLoader cl)
    {
        if (cl instanceof BrowserClassLoader)
        {
            BrowserClassLoader bcl = (BrowserClassLoader)cl;
            // The base URL serves as the security context; other class loaders give null.
            return bcl.baseUrl;
        }
        else
            return null;
    }

    public URL getResource(String resName)
    {
        URL res = ClassLoader.getSystemResource(resName);
        if (res != null)
            return res;
        // resources from loaded jars are addressed through the jam: protocol
        if (jarNames != null)
        {
            try {
                // If URL has no handler for the jam protocol, construction throws and null is
                // returned.
                return new URL("jam://" + URLEncoder.encode(baseUrl.toString()) + "/" + resName);
            } catch (MalformedURLException e) {
            }
        }
        return null;
    }

    public InputStream getResourceAsStream(String resName)
    {
        // Lookup order is system resources, then cached jar bytes, then the network.
        InputStream is = ClassLoader.getSystemResourceAsStream(resName);
        if (is != null)
            return is;
        is = getCachedStream(resName);
        if (is != null)
            return is;
        return openStream(resName);
    }

    private InputStream getCachedStream(String resName)
    {
        URL resUrl;
        try {
            resUrl = new URL(baseUrl, resName);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        // Null when the base-relative URL is malformed or no bytes were cached for it.
        byte[] b = (byte[])resourceCache.get(resUrl);
        if (b != null )
        {
            return new BufferedInputStream(new ByteArrayInputStream(b));
        }
        else return null;
    }

    private InputStream openStream(String resName)
    {
        InputStream is = null;
        URL resUrl;
        try {
            resUrl = new URL(baseUrl, resName);
        } catch (MalformedURLException e) {
            return null;
        }

        try {
            BrowserURLLoader loader = new BrowserURLLoader(resUrl);
            is = loader.getInputStream();
            // An HTTP status of 400 or more discards the opened stream, so error pages are not
            // returned as resource content.
            if (loader.ensureConnection() instanceof HttpURLConnection &&
               ((HttpURLConnection)loader.ensureConnection()).getResponseCode() >= 400)
                is = null;
        } catch (Exception e) {
            return null;
        }
        return is;
    }

    public String toString()
    {
        if (baseUrl == null)
        {
            return super.toString()+"<null>";
        }
        else
        {
            return super.toString()+"<"+baseUrl.toString()+">";
        }
    }
}

package ice.protolite.jam;

import ice.iblite.BrowserClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Class for client-side implementation of the jam: protocol. Resources are
 * read from a JAR file whose URL is encoded in the host part of the jam: URL.
 * @see        #getInputStream
 */
public class LJamConnection extends URLConnection {
  private Object content;
  private String name;
  // the classloader that holds the loaded JAR file
  private ClassLoader classLoader;
  private URL jarUrl;

  /**
   * Creates a URLConnection to a resource inside a JAR file via the jam:
   * protocol. The host part holds the URL-encoded JAR URL and the file part
   * holds the resource name.
   * @throws MalformedURLException if unable to parse the given URL.
   * @throws IOException           if unable to read or find the JAR file.
   */
  protected LJamConnection(URL url) throws MalformedURLException, IOException {
    super(url);
    String urlDecoded;
    BrowserClassLoader loader;

    urlDecoded=null;
    // The host holds the escaped JAR URL. A '%' without two hex digits after it surfaces as one of
    // these exceptions and is reported as a malformed jam URL.
    try {
      urlDecoded=LJamURLDecoder.decode(url.getHost());
    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
      MalformedURLException newException;

      newException=new MalformedURLException("jam Protocol : Bad escape in embedded URL " + url.getHost());
      newException.fillInStackTrace();
      throw(newException);
    }

    try {
      jarUrl = new URL(urlDecoded);
    } catch (MalformedURLException e) {
      MalformedURLException newException;

      newException=new MalformedURLException("jam Protocol : Bad embedded URL " + urlDecoded);
      newException.fillInStackTrace();
      throw(newException);
    }

    // The JAR is loaded here, in the constructor, so every later resource lookup goes through a
    // loader that already holds it.
    loader=BrowserClassLoader.getBrowserClassLoader(jarUrl.toString(), jarUrl.toString());
    loader.loadJar(jarUrl);
    classLoader=loader;
    name=url.getFile();
    // strip leading slash, if present
    if (name.startsWith("/")) {
      name=name.substring(1);
    }
  }

  public void connect() throws IOException {
    InputStream inputStream;

    inputStream=classLoader.getResourceAsStream(name);
    // A missing resource fails the connection and leaves connected false, so a later call repeats
    // the lookup.
    if (inputStream==null) {
      content=null;
      throw new IOException(name + " not in JAR file");
    }
    content=inputStream;
    connected=true;
  }

  public Object getContent() throws IOException {
    if (connected==false) {
      connect();
    }
    return(content);
  }

  public String getContentType() {
    String contentType;

    contentType = URLConnection.guessContentTypeFromName(name);
    // Falls back to the suffix table only when the platform cannot guess a type from the name.
    if (contentType == null || contentType.equals("unknown")) {
      contentType=getContentTypeFor(name);
    }
    return(contentType);
  }

  public InputStream getInputStream() throws IOException {
    if (connected==false) {
      connect();
    }
    if (content instanceof InputStream) {
      return((InputStream)content);
    } else {
      return(classLoader.getResourceAsStream(name));
    }
  }

  // file suffix to content type mapping
  static String[][] CONTENT_TYPES={
                                    {"html", "text/html"},
                                    {"htm", "text/html"},
                                    {"zip", "application/zip"},
                                    {"txt", "text/plain"}
                                 };

  public String getContentTypeFor(String name) {
    int i;
    String contentType;
    String suffix;

    suffix="";
    // Only text after the last dot counts, compared without case: "page.HTML" gives "text/html". A
    // trailing dot leaves an empty suffix and yields "unknown".
    i=name.lastIndexOf('.');
    if (i<0) {
      return("unknown");
    } else {
      try {
        suffix=name.substring(i+1);
      } catch(StringIndexOutOfBoundsException exception) {
        suffix="";
      }
    }

    for (i=0; i<CONTENT_TYPES.length; i++) {
      if (suffix.equalsIgnoreCase(CONTENT_TYPES[i][0])) {
        return(CONTENT_TYPES[i][1]);
      }
    }

    return("unknown");
  }
}

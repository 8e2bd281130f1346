package ice.protolite.jam;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The jam: protocol handler, found through java.protocol.handler.pkgs.
 */
public class Handler extends URLStreamHandler {
  /**
   * Each call makes a new LJamConnection for the given URL, so no connection is shared between
   * jam: URLs.
   */
  protected URLConnection openConnection(URL url) throws IOException {
    return new LJamConnection(url);
  }
}

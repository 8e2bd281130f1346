package ice.protolite.doc;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The doc: protocol handler, found through java.protocol.handler.pkgs.
 */
public class Handler extends URLStreamHandler {
  /**
   * Each call makes a new LDocConnection for the given URL, so no connection is shared between
   * doc: URLs.
   */
  protected URLConnection openConnection(URL url) throws IOException {
    return new LDocConnection(url);
  }
}

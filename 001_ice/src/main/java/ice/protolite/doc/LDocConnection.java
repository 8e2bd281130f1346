package ice.protolite.doc;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Class for client-side implementation of the doc: protocol. The protocol is
 * not supported, so creating a connection always fails.
 */
public class LDocConnection extends URLConnection {
  private String name;

  protected LDocConnection(URL url) throws MalformedURLException, IOException {
    super(url);
    // The constructor always throws, so no instance is ever returned and the methods below never
    // run on a live connection.
    throw new MalformedURLException("doc protocol not supported");
  }

  public void connect() throws IOException {
  }

  public Object getContent() throws IOException {
    return null;
  }

  public String getContentType() {
    return "unknown";
  }

  public InputStream getInputStream() throws IOException {
    return null;
  }
}

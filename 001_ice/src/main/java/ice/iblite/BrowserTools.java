/*
 * Supplies browser helpers: Basic authorization headers kept per realm in a static table shared by
 * all instances, a save dialog that copies a stream to the chosen file and remembers the last
 * directory, the enclosing Frame of a component, and a test of whether two URLs name one resource.
 */
package ice.iblite;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

class BrowserTools implements FilenameFilter
{
  private static Hashtable credentialCache = new Hashtable();
  private static String savedDirectory;
  private Frame frame;
  private FileDialog fd;

  BrowserTools(Frame frame)
  {
    this.frame = frame;
  }

  BrowserTools(Component component)
  {
    this.frame = findFrame(component);
  }

  /**
   * A cached header is returned without a dialog; otherwise AuthDialog asks, and a null user or
   * password returns null and caches nothing.
   */
  synchronized String authorizationFor(String realm)
  {
    String auth = (String)credentialCache.get(realm);

    if(auth != null)
      return auth;

    AuthDialog dialog = new AuthDialog(frame, realm);
    String user = dialog.getUserName();
    String pass = dialog.getPassword();

    if(user == null || pass == null)
      return null;

    // For example, user u and password p give "Basic " followed by Htuu.encode("u:p").
    auth = "Basic " + Htuu.encode(user + ":" + pass);
    credentialCache.put(realm, auth);
    return auth;
  }

  void saveStream(InputStream stream)
    throws IOException
  {
    BufferedInputStream bis = new BufferedInputStream(stream);
    fd = new FileDialog(frame, "Save to file", FileDialog.SAVE);

    // The first save starts in user.dir; later ones open in the directory last chosen, by any
    // instance.
    if(savedDirectory==null)
    {
      setSavedDirectory(System.getProperty("user.dir"));
    }

    fd.setDirectory(savedDirectory);
    fd.setFilenameFilter(this);
    fd.show();

    if(fd.getFilenameFilter() != this)
      throw new RuntimeException("Internal Error");

    // A null file means the dialog was cancelled: the stream is closed and nothing is written.
    if(fd.getFile() == null)
    {
      bis.close();
      return;
    }

    setSavedDirectory(fd.getDirectory());

    // A failure reaches the caller, which shows that the file could not be saved.
    try
    {
      File directory = new File(fd.getDirectory());
      File dest = new File(directory, fd.getFile());
      FileOutputStream fos = new FileOutputStream(dest);
      int ch;

      try
      {
        while((ch = bis.read()) != -1)
        {
          fos.write(ch);
        }
      } finally {
        fos.close();
      }
    } finally {
      bis.close();
    }
  }

  public boolean accept(File dir, String name)
  {
    return true;
  }

  private synchronized void setSavedDirectory(String dir)
  {
    savedDirectory=dir;
  }

  static Frame findFrame(Component component)
  {
    Component parent;

    for(parent = component; parent != null; parent = parent.getParent())
      if(parent instanceof Frame)
        return (Frame)parent;

    return null;
  }

  static void forgetCredentials(String realm)
  {
    credentialCache.remove(realm);
  }

  static boolean sameResource(URL a, URL b)
  {
    if(a == null || b == null)
      return false;

    if(!a.getProtocol().equals(b.getProtocol()))
      return false;

    if(!a.getFile().equals(b.getFile()))
      return false;

    if(a.getPort() != b.getPort())
      return false;

    String host1 = a.getHost();
    String host2 = b.getHost();

    if(host1 == null || host1.equals(""))
      host1 = "localhost";

    if(host2 == null || host2.equals(""))
      host2 = "localhost";

    if(!host1.equals(host2))
      return false;

    return true;
  }
}

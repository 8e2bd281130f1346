/*
 * Loads one URL on a background thread for a frame and routes the result by content type. run
 * opens the connection and records the final URL, and it reports connection failures by appending
 * small HTML error pages through the frame info. Jar URLs are rewritten to jam: URLs and loaded
 * again. GIF and JPEG images are shown in an inline page, application types go to saveDownload,
 * and everything else goes to the parser. stop sets a flag that run checks between steps, so a
 * load can end early but is never cut off in the middle of a call.
 */
package ice.iblite;

import java.awt.Component;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

class ProcessURL
  implements Runnable
{

  private Thread thread;
  /**
   * Once set, this flag is never cleared, so a thread started after stop returns at its first
   * check.
   */
  private boolean stopped = false;

  private URL url;
  private FrameInfo frameInfo;
  private Component component;
  private Parser parser;
  private String postData;

  ProcessURL(
    FrameInfo frameInfo,
    Component component,
    Parser parser,
    URL url,
    String postData)
  {
    this.frameInfo = frameInfo;
    this.component = component;
    this.parser = parser;
    this.url = url;
    this.postData = postData;
  }

  void start()
  {
    // Keeps one thread per loader. stop clears this field, so a later start creates a new thread,
    // but that thread still sees stopped set.
    if (thread != null)
    {
      return;
    }

    thread = new Thread(this);
    thread.start();
  }

  void stop()
  {
    stopped = true;
    // Clearing the field also makes isCurrent false on the old thread from now on.
    thread = null;
  }

  /**
   * True on this loader's own thread, which appends the page that tells of a failed load.
   */
  boolean isCurrent()
  {
    return thread == Thread.currentThread();
  }

  public void run()
  {
    BrowserURLLoader urlLoader;
    String contentType;

    // Loops only to retry a jar URL in its jam: form. Every other path leaves with return or break
    // after one pass.
    while (true)
    {
      urlLoader =
        new BrowserURLLoader(
          url,
          postData,
          component,
          frameInfo.getReferer());

      if (stopped)
      {
        return;
      }

      // UnknownHostException and NoRouteToHostException extend IOException, so their catches must
      // stay ahead of the IOException one. Message text is escaped before it is appended as HTML.
      try
      {
        urlLoader.getInputStream();
        // The connection's URL replaces the requested one, so the jar check, the error messages
        // and the cache key below all use it.
        url = urlLoader.ensureConnection().getURL();
        frameInfo.setFinalURL(url);

      }
      catch (UnknownHostException x)
      {
        String str = "<H4>Unknown host : " + escapeHtml(x.getMessage()) + "<BR>" + "</H4>";
        frameInfo.htmlAppend(str);
        return;
      }
      catch (NoRouteToHostException x)
      {
        String response =
          "<hr>\n" +
          "An error occurred while connecting to " + escapeHtml(url.toString()) +
          "<dl>" +
          "<dt>The server responded with:</dt>" +
          "<dd>" + escapeHtml(x.getMessage()) + "</dd>" +
          "</dl><hr>";
        frameInfo.htmlAppend(response);
        return;
      }
      catch (BrowserAuthException bae)
      {
        frameInfo.htmlAppend(bae.getMessage());
        return;
      }
      catch (IOException ioe)
      {
        String str = "<H4>Cannot connect to " + escapeHtml(url.toString()) + "</H4>";
        frameInfo.htmlAppend(str + "<p>" + escapeHtml(ioe.getMessage()));
        return;
      }
      catch (Exception ee)
      {
        System.err.println("BBBBBBBBB");
      }
      catch (Error eee)
      {
        System.err.println("AAAAAAAA " + eee);
      }

      contentType = urlLoader.getContentType();
      if (contentType == null)
      {
        // A missing type becomes "unknown", which matches neither the image nor the application
        // checks and so goes to the parser.
        contentType = "unknown";
      }

      if (stopped)
      {
        return;
      }

      String file = url.getFile();
      // Only the exact suffixes .jar and .JAR match. The rewritten jam: URL is loaded on the next
      // pass of the loop.
      if (file.endsWith(".jar") || file.endsWith(".JAR"))
      {
        try
        {
          url = toJamURL(url);
          continue;
        }
        catch (MalformedURLException x)
        {
          String response =
            "A malformed URL was encounteredwhile connecting to " + escapeHtml(url.toString()) +
            "<dl>" +
            "<dt>The response was :</dt>" +
            "<dd>" + escapeHtml(x.getMessage()) + "</dd>" +
            "</dl><hr>";
          frameInfo.htmlAppend(response);
          return;
        }
      }
      break;
    }

    // The match is exact, so a type carrying parameters, such as "image/gif;x=1", is not shown as
    // an image here.
    if (contentType.equals("image/gif") || contentType.equals("image/jpeg"))
    {
      String response =
        "<H4>" + escapeHtml(url.toString()) + "</H4>" +
        "<P> <CENTER><HR>" +
        "<IMG SRC=\"" + escapeUrlAttribute(url.toString()) + "\"> " +
        "<HR> </CENTER>";

      frameInfo.htmlAppend(response);
      return;
    }

    if (contentType.startsWith("application"))
    {
      // Any type starting with "application", for example application/pdf, is handed to
      // saveDownload instead of the parser.
      saveDownload(urlLoader);
      return;
    }

    if (stopped)
    {
      return;
    }

    try
    {

      LexCache lexCache = Browser.getCache();
      // The lex cache is used only for loads without POST data or a query string, so query results
      // are never looked up in it.
      if (postData == null
       && url.getFile().indexOf('?') < 0
       && lexCache != null)
      {

        parser.parse(urlLoader, contentType, lexCache.create(url, contentType));

      }
      else
      {
        parser.parse(urlLoader, contentType, null);
      }

    }
    catch (IOException e)
    {
      String str = "<H4>Cannot connect to " + escapeHtml(url.toString()) + "<BR>" + "</H4>";
      frameInfo.htmlAppend(str + escapeHtml(e.getMessage()));
    }

  }

  // Wraps a jar URL into a jam: URL naming the entry given by the reference
  private URL toJamURL(
    URL url)
    throws MalformedURLException
  {
    String jarLocation =
      url.getProtocol() +
      "://" +
      url.getHost() +
      (url.getPort() < 0 ? "" : ":" + url.getPort()) +
      url.getFile();

    String ref = url.getRef();
    if (ref == null || ref.equals(""))
    {
      ref = "index.html";
    }

    return new URL("jam://" + URLEncoder.encode(jarLocation) + "/" + ref);
  }

  private void saveDownload(BrowserURLLoader loader)
  {

    try
    {
      new BrowserTools(component).saveStream(loader.getInputStream());

    }
    catch (IOException x)
    {
      // Either outcome is reported in the frame as a short HTML heading.
      String response =
        "<H4>Could not save " + escapeHtml(url.toString()) + "</H4>";

      frameInfo.htmlAppend(response);
      return;
    }

    String response =
      "<H4>" + escapeHtml(url.toString()) + "<BR>" + "File download complete </H4>";
    frameInfo.htmlAppend(response);

  }

  private static String escapeHtml(
    String text)
  {
    // A null message becomes the text "null", the same result string concatenation would give.
    if (text == null)
    {
      return "null";
    }
    // For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char ch = text.charAt(i);
      switch (ch)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }

  private static String escapeUrlAttribute(
    String text)
  {
    // Percent-encodes only quotes and angle brackets so the URL cannot close the SRC attribute
    // early. Other characters, including &, pass through unchanged. The text must not be null.
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char ch = text.charAt(i);
      switch (ch)
      {
        case '"': sb.append("%22"); break;
        case '\'': sb.append("%27"); break;
        case '<': sb.append("%3C"); break;
        case '>': sb.append("%3E"); break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }

}

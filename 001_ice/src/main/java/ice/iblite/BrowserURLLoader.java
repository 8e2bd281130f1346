/*
 * Fetches a URL's data while driving HTTP by hand. getInputStream loops, each round opening a
 * connection through ensureConnection and sending the Referer, cookies from the shared
 * cookieSupport and any POST data. It then follows redirects itself, asks for 401 and 407
 * credentials through BrowserTools, and turns 404 into an IOException. The stream it reaches is
 * kept, so getContentType, getContent and readBytes use that one response; disconnect and
 * reconnect clear the connection so the next call fetches again.
 */
package ice.iblite;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class BrowserURLLoader
{
  static CookieSupport cookieSupport = new CookieSupport();
  private static Hashtable imageCache = new Hashtable();
  private URL url;
  private boolean connected=false;
  private Component component;
  private String postData;
  private URLConnection uc;
  private InputStream inputStream;
  private URL referer;
  private boolean loadAsContent = false;

  // the realm of an authenticate header, quoted or not; an empty one where the header has none
  private static final Pattern REALM = Pattern.compile("(?i)realm\\s*=\\s*(\"([^\"]*)|[^\\s,]*)");

  private static String realmOf(String header)
  {
    Matcher realm = REALM.matcher(header == null ? "" : header);
    // For Basic realm="Intranet", group 2 gives Intranet; for an unquoted realm=x, y it gives x,
    // since group 1 stops at whitespace or a comma.
    return !realm.find() ? "" : realm.group(2) != null ? realm.group(2) : realm.group(1);
  }

  BrowserURLLoader(URL url)
  {
    this.url = url;
  }

  BrowserURLLoader(URL url, String post, Component component, URL referer)
  {
    this.url = url;

    // An empty form counts as none, so no POST data is sent.
    if(post != null && post.length() < 1)
       post = null;
    this.postData = post;
    this.component = component;
    this.referer = referer;
  }

  byte[] readBytes() throws IOException
  {
    byte[] bytes=null;
    int bcount=0;
    try
    {
      DataInputStream  dis=new DataInputStream(getInputStream());
      byte[] buffer=new byte[4096];
      while(true)
      {
        int bread=0;
        while((bread = dis.read(buffer)) == 0);
        if(bread > 0)
        {
          byte[] newbytes=new byte[bcount + bread];
          int i;
          for(i = 0; i < bcount; i++)
          {
            newbytes[i] = bytes[i];
          }
          for(i = 0; i < bread; i++)
          {
            newbytes[i + bcount] = buffer[i];
          }
          bcount+=bread;
          bytes=newbytes;
        }
        if(bread < 0)
        {
          break;
        }

      }
      dis.close();
      return bytes;
    }
    catch(IOException ioe)
    {
      reconnect(); // a read that fails partway closes the stream and the connection
      throw ioe;
    }
  }

  Image getImage(){
    // Only images built from content enter the cache; the Toolkit path fetches by URL itself.
    Image image = (Image)imageCache.get(url);
    if(image != null)
      return image;

    Toolkit toolkit=Toolkit.getDefaultToolkit();
    // loadAsContent comes from getInputStream after a granted authorization; the image is then
    // built from this connection's content, and an IOException leaves it null.
    if ( loadAsContent ) {
      try {
        Object content = getContent();
        if ( content instanceof ImageProducer ) {
          image = toolkit.createImage( (ImageProducer)content );
          imageCache.put(url, image);
        }
      } catch (IOException ioe) {
      }
    } else
      image = toolkit.getImage(url);
    return image;
  }

  private void connect() throws IOException
  {
    if(connected)
      return;

    ensureConnection();
    // With a null url, ensureConnection leaves uc null and connect does nothing.
    if(uc != null){
      uc.connect();
      connected=true;
    }
  }

  void disconnect()
  {
    if(!connected)
      return;

    if(uc instanceof HttpURLConnection) {
      ((HttpURLConnection)uc).disconnect();
    }

    connected = false;
    uc = null;
    inputStream = null;
  }

  String getContentType() {
    try {
      getInputStream();  // We must call this in order to have the proper mime type.
    } catch (IOException ioe) {
    }
    // Null when no connection could be opened.
    if(uc == null)
      return null;
    return uc.getContentType();
  }

  Object getContent() throws IOException {
    getInputStream(); // Again we must call getInputStream.
    return uc.getContent();
  }

  private void sendPostData() throws IOException
  {
    // setDoOutput must come before getOutputStream, which fails otherwise.
    uc.setDoOutput(true);
    uc.setRequestProperty("Content-type",
                   "application/x-www-form-urlencoded");
    BufferedWriter out =
                  new BufferedWriter(
                    new OutputStreamWriter(
                      uc.getOutputStream()));
    out.write(postData);
    out.flush();
    out.close();
  }

  InputStream getInputStream() throws IOException
  {
    // The function could be called more than once.
    // If so just return the generated inputStream.
    if ( inputStream != null )
      return inputStream;

    InputStream stream = null;
    boolean done=false;
    String realm = "";

    int numAuthTries=0;
    int numRedirs=0;
    int numPosts=0;
    try
    {
      while(!done)
      {
        // A connection dropped in the previous round is reopened here for the current, possibly
        // redirected, url.
        ensureConnection();

        if(uc instanceof HttpURLConnection)
        {
          // Turn off automatic handling of redirects where the
          // connection supports it; redirects are followed below.
          try {
            Class c = uc.getClass();
            Class [] types = {boolean.class};
            Method method = c.getMethod("setInstanceFollowRedirects",
                                        types);
            Object args[] = {new Boolean(false)};
            method.invoke(uc, args);
          } catch (Exception e) {
            // No setInstanceFollowRedirects in the URL connection.
          }

          if(referer != null)
            uc.setRequestProperty("Referer", referer.toExternalForm());

          try{
            cookieSupport.sendCookies(url, uc);
          } catch (Error e) {
            System.out.println("Could not apply a cookie");
          }

          // The form goes only with requests made before any redirect.
          if(postData!=null && numRedirs==0)
          {
            sendPostData();
            numPosts++;
            if( numPosts > 1) // Drop the form data after the second post.
              postData=null;
          }
        }
        connect();
        try {
          stream=uc.getInputStream();
        } catch (IOException ioe2) {
          if(uc instanceof HttpURLConnection) // e.g. 403 or 500: show the server's error page
            stream=((HttpURLConnection)uc).getErrorStream();
        } catch (NullPointerException npe) {
          // Reconnect when the connection fails internally.
          disconnect();
          connect();
        }
        if(uc instanceof HttpURLConnection)
        {
          HttpURLConnection hc=(HttpURLConnection)uc;

          // If the reply sets cookies while form data remains, the same request is sent again with
          // them; since the second post drops the data, a form is sent at most twice.
          boolean cookiesStored= cookieSupport.storeCookies(url, uc);
          if(cookiesStored && postData!=null)
          {
        // Send the request again.
        disconnect();
        continue;
          }

          int rcode=hc.getResponseCode();
          // Codes 300 to 303 and 305 are redirects; every other code, 304 included, is final, an
          // authorization request or an error. For example, 302 takes the Location branch, while
          // 200 and 304 end the loop.
          if((rcode < 300 || rcode > 305) || rcode == 304)
          {
            if (rcode==401)
            {
              // Authorization required.
              String authField;
              disconnect();
              BrowserTools browserTools=new BrowserTools(component);
              realm = realmOf(hc.getHeaderField("WWW-Authenticate"));
              // Cached credentials are dropped when the count is 2 or 4, so a rejected header is
              // sent once more and then asked for anew; a sixth 401 lifts the count above 5 and
              // ends in BrowserAuthException.
              if(numAuthTries > 1 && (numAuthTries & 1) == 0)
                    BrowserTools.forgetCredentials(realm);
              numAuthTries++;

              authField=browserTools.authorizationFor(realm);
              if (authField!=null)
              {
                // disconnect left uc null, so a fresh connection carries the header on the next
                // round.
                ensureConnection();
                ((HttpURLConnection)uc).setRequestProperty("Authorization",
                                                           authField);
              }
              else
                numAuthTries=10;

            }
            else
            if (rcode==407)
            {
              // Proxy Authorization required.

              String authField;
              BrowserTools browserTools=new BrowserTools(component);
              realm = realmOf(hc.getHeaderField("Proxy-Authenticate"));

              if(numAuthTries > 1 && (numAuthTries & 1) == 0)
                    BrowserTools.forgetCredentials(realm);
              numAuthTries++;

              authField=browserTools.authorizationFor(realm);
              if (authField!=null)
              {
                disconnect();
                ensureConnection();
                ((HttpURLConnection)uc).setRequestProperty("Proxy-Authorization",
                                                           authField);
              }
              else
              {
                // If we were given no proxy password, don't provide one
                // in the future either.
                BrowserTools.forgetCredentials(realm);
                numAuthTries=10;
                // Without proxy credentials, the 407 response itself is returned rather than an
                // exception.
                inputStream = stream;
                return inputStream;
              }

            }
            else
            if (rcode==404)
            {
              throw new IOException("URL Not Found");
            }
            else
            {
              done=true;
              // After an authorization, images have to be loaded
              // through this connection's content.
              if ( (numAuthTries <= 5) && (numAuthTries > 0) )
                    loadAsContent = true;
            }
            
          }
          else
          {
            // The Location is resolved against the connection's current URL, so relative ones
            // work; with no Location, or after 10 redirects, the redirect response itself is
            // returned.
            String location=hc.getHeaderField("Location");
            if(location==null || numRedirs > 9)
              done=true;
            else
              try
              {
                url=new URL(hc.getURL(), location);
                numRedirs++;
                disconnect();
              }
              catch(MalformedURLException mue)
              {
                done=true;
              }
          }
        }
        else
          done=true;

        if(numAuthTries>5)
        {
          BrowserTools.forgetCredentials(realm);

          throw new BrowserAuthException("<HEAD><TITLE>Authorization Required</TITLE></HEAD><BODY><H1>Authorization Required</H1>This server could not verify that you are authorized to access the document you requested.  Either you supplied the wrong credentials (e.g., bad password), or your browser doesn't understand how to supply the credentials required.<P></BODY>");

        }
      }
    }
    catch(BrowserAuthException bae)
    {
      throw bae;
    }
    catch(IOException ioe)
    {
      throw ioe;
    }

    // stream stays null when the read failed and no error stream was given.
    inputStream = stream;
    return inputStream;
  }

  // Drops the connection but keeps the URL and POST data, so the next getInputStream starts again.
  void reconnect() throws IOException
  {
    if(inputStream != null)
      inputStream.close();
    disconnect();
    inputStream = null;
    uc = null;
    connected = false;
  }

  URLConnection ensureConnection() throws IOException
  {
    // Opens a connection only when none is held; with no url it returns null.
    if (uc == null) {
      if(url != null)
        uc = url.openConnection();
      else
        return uc;
    }
    return uc;
  }
}

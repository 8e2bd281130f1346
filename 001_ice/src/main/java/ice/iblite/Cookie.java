/*
 * Holds one cookie and parses a Set-Cookie value for the URL that sent it. The URL gives the
 * default domain (its host) and path, and attributes then override them. parse returns null when
 * no name and value are found, or when the domain attribute does not cover the host.
 */
package ice.iblite;

import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

class Cookie implements Serializable  {
  String name;
  String value;
  String domain;
  String path;
  boolean secure;
  Date expires;
  Cookie() {
  }
  Cookie(URL url) {
    value=null;
    name=null;
    secure=false;
    expires=null;

    domain=url.getHost();
    path=url.getPath();
    // The default path runs to the last slash: "/a/b.html" gives "/a/", and "/a/" stays as it is.
    if(!path.endsWith("/")){
      int index=path.lastIndexOf('/');
      if(index>=0){
        path=path.substring(0, index+1);
      }
    }
  }
  /**
   * Three GMT formats are tried in order and the first that parses wins; the result is null when
   * none does.
   */
  private static Date parseExpires(String value){
    Date retVal=null;
    if(retVal==null){
      DateFormat df=new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss", Locale.US);
      df.setTimeZone(TimeZone.getTimeZone("GMT"));
      try{
        retVal=df.parse(value);
      }
      catch(Exception e){
      }
    }
    if(retVal==null){
      DateFormat df=new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss", Locale.US);
      df.setTimeZone(TimeZone.getTimeZone("GMT"));
      try{
        retVal=df.parse(value);
      }
      catch(Exception e){
      }
    }
    if(retVal==null){
      DateFormat df=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
      df.setTimeZone(TimeZone.getTimeZone("GMT"));
      try{
        retVal=df.parse(value);
      }
      catch(Exception e){
      }
    }
    return retVal;
  }
  private static boolean domainMatches(String host, String domain){
    if(host==null)
      return false;
    String d=domain.startsWith(".") ? domain.substring(1) : domain;
    if(d.length()==0)
      return false;
    String h=host.toLowerCase();
    d=d.toLowerCase();
    return h.equals(d) || h.endsWith("." + d);
  }
  static Cookie parse(URL url, String cookieString)
  {
    Cookie c=new Cookie(url);
    boolean foreignDomain=false;
    StringTokenizer st=new StringTokenizer(cookieString, ";", false);
    while(st.hasMoreTokens()){
      String part=st.nextToken();
      int index=part.indexOf('=');
      
      String key="";
      String value="";
      // A part with no '=', or one starting with it, is taken whole as the key, with an empty
      // value.
      if(index>0){
        key=part.substring(0, index);
        value=part.substring(index+1);
      }
    else
        key=part;
      
      key=key.trim();
      value=value.trim();
      
      if(key.equalsIgnoreCase("domain")){
        if(value.length()>0){
          if(domainMatches(url.getHost(), value))
            c.domain=value;
          else
            foreignDomain=true;
        }
      }
      else if(key.equalsIgnoreCase("path")){
        c.path=value;
      }
      else if(key.equalsIgnoreCase("expires")){
        c.expires=parseExpires(value);
      }
      else if(key.equalsIgnoreCase("secure")){
        c.secure=true;
      }
      else if(c.name==null){
        c.name=key;
        c.value=value;
      }
    }
    if(c.name==null || c.value==null || foreignDomain)
      c=null;
    return c;
  }
}

/*
 * Security exception whose message comes from the system property security.<key>, or is that name
 * itself when the property is unset; each construction prints the key and a stack trace.
 */
package ice.iblite;

/**
  * Browser security exception
  */
class BrowserSecurityException extends SecurityException
{

public BrowserSecurityException(String key)
{
  super(System.getProperty("security."+key, "security." + key));
  System.out.println("*** Security Exception: " + key + " ***");
  printStackTrace();
}

public BrowserSecurityException(String key, String msg)
{
  super(System.getProperty("security."+key, "security." + key) + ": " + msg);
  System.out.println("*** Security Exception: " + key + ":"+msg+" ***");
  printStackTrace();
}

} // BrowserSecurityException

/*
 * IOException subtype that carries a browser authorization failure message.
 */
package ice.iblite;

import java.io.IOException;

/**
  * Browser authorization exception
  */
class BrowserAuthException extends IOException
{

public BrowserAuthException(String msg)
{
  super(msg);
}

} // BrowserAuthException

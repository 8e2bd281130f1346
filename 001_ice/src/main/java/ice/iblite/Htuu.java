package ice.iblite;

import java.util.Base64;

/**
 * Base64 encoding of the "user:password" pair sent in a Basic authorization header.
 */
class Htuu
{
  /**
   * getBytes uses the platform default charset, so the bytes of non-ASCII names depend on it.
   */
  static String encode(String str)
  {
    return Base64.getEncoder().encodeToString(str.getBytes());
  }
}

package ice.iblite;

/**
 * Pairs a string with an int code, stored boxed as an Integer.
 */
final class StringCode
{

  String text;
  Integer code;

  StringCode(
    String text,
    int code)
  {
    this.text = text;
    this.code = new Integer(code);
  }

}

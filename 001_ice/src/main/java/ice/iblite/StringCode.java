/*
 * Pairs a name with a boxed integer code.
 */
package ice.iblite;

final class StringCode
{

  String name;
  Integer code;

  StringCode(
    String name,
    int code)
  {
    this.name = name;
    this.code = new Integer(code);
  }

}

/*
 * Reads the text of one markup tag: its leading word, whether a standalone word occurs in it, and
 * attribute values as strings, integers or colours. The constructor keeps the raw text and an
 * upper-case copy. Searches run on the copy so that names match in any case, while values are cut
 * from the raw text unless upper case is asked for. Words are bounded by whitespace, '=' and both
 * quote characters. The static number parsers stop or return -1 on a bad character instead of
 * throwing.
 */
package ice.iblite;

import java.awt.Color;

class Tag
{

  private String text;
  private String upper;

  Tag(
    String text)
  {
    this.text = text;
    upper = text.toUpperCase();
  }

  String getValue()
  {
    // Takes the upper-cased text up to the first delimiter: "img src=a.gif" gives "IMG", and text
    // that starts with a delimiter gives the empty string.
    int i = 0;
    while (true)
    {
      if (i >= upper.length())
      {
        break;
      }
      char ch = upper.charAt(i);
      if (isDelimiter(ch))
      {
        break;
      }
      i++;
    }

    return upper.substring(0, i);
  }

  boolean contains(
    String word)
  {
    word = word.toUpperCase();

    // Accepts an occurrence only if delimiters or the ends of the text bound it on both sides.
    // "ISMAP" is found in "IMG ISMAP" but not in "IMG XISMAP". When indexOf finds nothing more,
    // the loop exits with i at -1, which gives false.
    int i = 0;
    while (i >= 0)
    {
      i = upper.indexOf(word, i);
      if (i < 0)
      {
        break;
      }
      int before = i - 1;
      int after = i + word.length();
      if (before >= 0 && !isDelimiter(upper.charAt(before)))
      {
        i++;
        continue;
      }
      if (after >= upper.length() || isDelimiter(upper.charAt(after)))
      {
        break;
      }
      i++;
    }

    if (i < 0)
    {
      return false;
    }

    return true;
  }

  Color getColor(
    String text)
  {
    // Names are matched against the upper-cased value, so "red" and "Red" both give pure red. A
    // value under two characters gives null.
    text = getAttribute(text, true);
    if (text == null || text.length() < 2)
    {
      return null;
    }

    int red = 0;
    int green = 0;
    int blue = 0;

    if (text.equals("BLACK"))
    {
      red = 0;
      green = 0;
      blue = 0;
    }
    else if (text.equals("GREEN"))
    {
      red = 0;
      green = 128;
      blue = 0;
    }
    else if (text.equals("SILVER"))
    {
      red = 192;
      green = 192;
      blue = 192;
    }
    else if (text.equals("LIME"))
    {
      red = 0;
      green = 255;
      blue = 0;
    }
    else if (text.equals("GRAY"))
    {
      red = 128;
      green = 128;
      blue = 128;
    }
    else if (text.equals("OLIVE"))
    {
      red = 128;
      green = 128;
      blue = 0;
    }
    else if (text.equals("WHITE"))
    {
      red = 255;
      green = 255;
      blue = 255;
    }
    else if (text.equals("YELLOW"))
    {
      red = 255;
      green = 255;
      blue = 0;
    }
    else if (text.equals("MAROON"))
    {
      red = 128;
      green = 0;
      blue = 0;
    }
    else if (text.equals("NAVY"))
    {
      red = 0;
      green = 0;
      blue = 128;
    }
    else if (text.equals("RED"))
    {
      red = 255;
      green = 0;
      blue = 0;
    }
    else if (text.equals("BLUE"))
    {
      red = 0;
      green = 0;
      blue = 255;
    }
    else if (text.equals("PURPLE"))
    {
      red = 128;
      green = 0;
      blue = 128;
    }
    else if (text.equals("TEAL"))
    {
      red = 0;
      green = 128;
      blue = 128;
    }
    else if (text.equals("FUCHSIA"))
    {
      red = 255;
      green = 0;
      blue = 255;
    }
    else if (text.equals("AQUA"))
    {
      red = 0;
      green = 255;
      blue = 255;
    }
    else if (text.charAt(0) != '#')
    {
      if (text.length() >= 2)
      {
        red = parseHex(text.substring(0, 2));
      }
      if (text.length() >= 4)
      {
        green = parseHex(text.substring(2, 4));
      }
      if (text.length() >= 6)
      {
        blue = parseHex(text.substring(4, 6));
      }
    }
    else
    {
      // With '#', the pairs start at index 1, so "#00FF00" gives 0, 255, 0.
      if (text.length() >= 3)
      {
        red = parseHex(text.substring(1, 3));
      }
      if (text.length() >= 5)
      {
        green = parseHex(text.substring(3, 5));
      }
      if (text.length() >= 7)
      {
        blue = parseHex(text.substring(5, 7));
      }
    }

    // A pair is at most FF, which is 255, so only the -1 that a non-hex pair returns needs
    // clamping: "#GG0000" gives black.
    if (red < 0)
    {
      red = 0;
    }
    if (green < 0)
    {
      green = 0;
    }
    if (blue < 0)
    {
      blue = 0;
    }

    return new Color(red, green, blue);
  }

  int getInt(
    String text)
  {
    // A missing or valueless attribute gives -1. Otherwise leading digits are read, so "50%" gives
    // 50 and a non-numeric value gives 0.
    text = getAttribute(text, true);
    if (text == null)
    {
      return -1;
    }

    return parseInt(text);
  }

  String getAttribute(
    String name)
  {
    return getAttribute(name, false);
  }

  String getAttribute(
    String name,
    boolean upperCase)
  {
    name = name.toUpperCase();

    int i = 0;
    while (i >= 0)
    {
      i = upper.indexOf(name, i);
      if (i < 0)
      {
        break;
      }
      int before = i - 1;
      int after = i + name.length();
      if (before >= 0 && !isDelimiter(upper.charAt(before)))
      {
        i++;
        continue;
      }
      if (after >= upper.length() || isDelimiter(upper.charAt(after)))
      {
        break;
      }
      i++;
    }

    if (i < 0)
    {
      return null;
    }

    // Steps over the delimiters after the name, noting any '=' and stopping just past the first
    // quote. For WIDTH = "50" the value starts at the 5. Without an '=', the name is a bare word
    // and the method returns null.
    int j = i + name.length();
    boolean anyEq = false;
    boolean anyQt = false;
    while (j < this.text.length() && !anyQt)
    {
      char ch = this.text.charAt(j);
      if (!isDelimiter(ch))
      {
        break;
      }
      if (ch == '=')
      {
        anyEq = true;
      }
      if (ch == '"' || ch == '\'')
      {
        anyQt = true;
      }
      j++;
    }
    if (j >= this.text.length() || !anyEq)
    {
      return null;
    }

    i = j;

    // A quoted value ends at the next quote of either kind, so alt='say "hi"' gives say followed
    // by a space, and an unclosed quote runs to the end. An unquoted value ends at whitespace, so
    // src=a.gif border=0 gives a.gif.
    if (anyQt)
    {
      while (j < this.text.length())
      {
        char ch = this.text.charAt(j);
        if (ch == '"' || ch == '\'')
        {
          break;
        }
        j++;
      }
    }
    else
    {
      while (j < this.text.length())
      {
        char ch = this.text.charAt(j);
        if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r')
        {
          break;
        }
        j++;
      }
    }

    if (j > this.text.length())
    {
      return null;
    }

    // getColor and getInt ask for upper case here, while the one-argument form keeps the raw case.
    if (upperCase)
    {
      return upper.substring(i, j);
    }
    else
    {
      return this.text.substring(i, j);
    }
  }

  static int parseInt(
    String str)
  {
    // Reads leading decimal digits only and returns 0 when there are none. " 12px" gives 12, and
    // since no sign is accepted, "-5" gives 0.
    int ret = 0;

    str = str.trim();
    for (int i = 0; i < str.length(); i++)
    {
      char ch = str.charAt(i);
      if (ch < '0' || ch > '9')
      {
        break;
      }
      ret = ret * 10 + (ch - '0');
    }

    return ret;
  }

  /**
   * Reads a character reference number: decimal, or hex after an 'x' or 'X' ("x41" gives 65).
   */
  static int parseNumber(
    String str)
  {
    str = str.trim();
    if (str.startsWith("x") || str.startsWith("X"))
    {
      return parseHex(str.substring(1));
    }

    return parseInt(str);
  }

  /**
   * Works from the last digit back with a weight: "1F" gives 15 + 1*16 = 31. Any non-hex character
   * gives -1.
   */
  static int parseHex(
    String str)
  {
    str = str.trim();

    // Empty input, after trimming, gives 0.
    int weight = 1;
    int ret = 0;
    for (int j = str.length() - 1; j >= 0; j--)
    {
      char ch = str.charAt(j);
      if (ch >= '0' && ch <= '9')
      {
        ret += (ch - '0') * weight;
      }
      else if (ch >= 'a' && ch <= 'f')
      {
        ret += (ch - 'a' + 10) * weight;
      }
      else if (ch >= 'A' && ch <= 'F')
      {
        ret += (ch - 'A' + 10) * weight;
      }
      else
      {
        return -1;
      }
      weight = weight * 16;
    }

    return ret;
  }

  private boolean isDelimiter(
    char ch)
  {
    // This set bounds words in getValue, contains and getAttribute, and also lets getAttribute
    // step over '=' and quotes before a value.
    if (ch == ' '
     || ch == '\t'
     || ch == '\n'
     || ch == '\r'
     || ch == '='
     || ch == '"'
     || ch == '\'')
    {
      return true;
    }

    return false;
  }

  public String toString()
  {
    return text;
  }

}

package ice.iblite;

import java.awt.Color;

/**
 * Immutable text style: font index, colour, underline and strike.
 */
final class TextControl
{

  private int index;
  private Color color;
  private boolean underline;
  private boolean strike;

  TextControl(
    int index,
    Color color,
    boolean underline,
    boolean strike)
  {
    this.index = index;
    this.color = color;
    this.underline = underline;
    this.strike = strike;
  }

  /**
   * Copies colour, underline and strike from the given style, using the new font index.
   */
  TextControl(
    TextControl textControl,
    int index)
  {
    this.index = index;
    this.color = textControl.color;
    this.underline = textControl.underline;
    this.strike = textControl.strike;
  }

  int getIndex()
  {
    return index;
  }

  Color getColor()
  {
    return color;
  }

  boolean isUnderline()
  {
    return underline;
  }

  boolean isStrike()
  {
    return strike;
  }
}

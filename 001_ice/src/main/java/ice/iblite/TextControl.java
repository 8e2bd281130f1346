package ice.iblite;

import java.awt.Color;

/**
 * Immutable text style: font index, colour, bold and italic.
 */
final class TextControl
{

  private int font_idx;
  private Color color;
  private boolean bold;
  private boolean italic;

  TextControl(
    int font_idx,
    Color color,
    boolean bold,
    boolean italic)
  {
    this.font_idx = font_idx;
    this.color = color;
    this.bold = bold;
    this.italic = italic;
  }

  /**
   * Copies colour, bold and italic from the given style, using the new font index.
   */
  TextControl(
    TextControl textControl,
    int font_idx)
  {
    this.font_idx = font_idx;
    this.color = textControl.color;
    this.bold = textControl.bold;
    this.italic = textControl.italic;
  }

  int getFontIdx()
  {
    return font_idx;
  }

  Color getColor()
  {
    return color;
  }

  boolean isBold()
  {
    return bold;
  }

  boolean isItalic()
  {
    return italic;
  }
}

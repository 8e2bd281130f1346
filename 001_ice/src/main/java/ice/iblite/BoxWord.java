/*
 * A word of text, usually one word, that measures itself with its document's font and paints
 * itself with an optional leading space, selection highlight, background, underline, overline and
 * vertical shift. layout must run before painting because it fills in height, baseline and width.
 */
package ice.iblite;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
  * This class represents a "text word" and consists
  * usually only of one word!
  */
final class BoxWord extends Box {

private int baseline;
/**
 * Set to 8 per step by setShift; the first layout folds it into baseline, and paint subtracts it
 * again.
 */
private int shift;
private int textWidth;
private int spaceWidth;
private int font_idx;
private String text;
private boolean leadingSpace;
private boolean spaceAllowed = false;
private boolean underline = false;
private boolean overline = false;

BoxWord(DocContainer doc, int font_idx, String text, boolean spaceAllowed)
{
  super(doc);
  this.text = text;
  this.font_idx = font_idx;
  this.spaceAllowed = spaceAllowed;
  // A negative height marks the word as not yet measured, so layout measures only once.
  height = -1;
}

void setUnderline()
{
  underline = true;
}

void setOverline()
{
  overline = true;
}

void setShift(int dir)
{
  shift = 8*dir;
}

void setSelected(boolean flag)
{
  // Repaint only when the flag really changes.
  if (flag != selected)
  {
    super.setSelected(flag);
    doc.repaint(this);
  }
}

void paint(Graphics g)
{
  if (selected)
  {
    g.setColor(doc.getSelectionColor());
    g.fillRect(0, 0, width, height);
    g.setColor(doc.getSelectedTextColor());
  }
  else
  {
    if (backColor != null)
    {
      g.setColor(backColor);
      g.fillRect(0, 0, width, height);
    }
    g.setColor(color);
  }
  g.setFont(doc.font(font_idx));
  // With font height 16, descent 4 and shift 8, layout sets baseline to 20, but the text is still
  // drawn at y 12, so only getBaseline shows the shift.
  int y = (baseline - shift);
  if (leadingSpace)
    g.drawString(" " + this.text, 0, y);
  else 
    g.drawString(this.text, 0, y);

  if (underline)
    g.drawLine(0, y + 1, width, y + 1);
  if (overline)
    g.drawLine(0, y - 4, width, y - 4);
}

void paint(Graphics g, VisDocument vis)
{
  Color c = this.color;
  Font f = this.doc.font(font_idx);
  if (selected)
  {
    g.setColor(this.doc.getSelectionColor());
    g.fillRect(ox, oy, width, height);
    c = this.doc.getSelectedTextColor();
  }
  if (leadingSpace)
    vis.drawText(g, " " + this.text, f, c, ox, oy + baseline - shift, width, underline, overline, selected);
  else
    vis.drawText(g, this.text, f, c, ox, oy + baseline - shift, width, underline, overline, selected);
}

int getBaseline()
{
  return baseline;
}

void layout(int width, boolean bol)
{
  // The leading space is dropped at the beginning of a line, even when it is allowed.
  leadingSpace = !bol && spaceAllowed;
  if (height < 0) {
    FontMetrics fm = doc.getFontMetrics(this.font_idx);
    height = fm.getHeight() + 2;
    baseline = fm.getHeight() - fm.getDescent() + shift;
    // If measuring throws, fixed widths of 10 for the space and 20 for the text are used, and the
    // text is shown as "**".
    try {
      spaceWidth = fm.stringWidth(" ");
    } catch (Exception e) {
      System.err.println("Fixed: space width ex: " + e);
      spaceWidth = 10;
    }
    try {
        textWidth = fm.stringWidth(text);
    } catch (Exception e) {
      System.err.println("Fixed: text width ex: \"" + text + "\" - " + e);
      text = "**";
      textWidth = 20;
    }
  }
  if (leadingSpace)
    this.width = textWidth + spaceWidth;
  else
    this.width = textWidth;
}

String getSelectedText()
{
  if (leadingSpace)
    return " "+text;
  else
    return text;
}

} // BoxWord

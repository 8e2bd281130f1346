/*
 * Holds one table cell's column, row, spans, width and height hints, colour, alignment, offset and
 * its BoxTableCell; borderWidth starts at 2.
 */
package ice.iblite;

import java.awt.Color;

class CellInfo
{
  int col;
  int row;
  int colSpan;
  int rowSpan;
  int widthHint;
  int heightHint;
  Color bgColor;
  int borderWidth=2;
  BoxTableCell box;
  int vAlign;
  int yOffset;

  CellInfo(BoxTableCell box, int col, int row, int colSpan, int rowSpan, int widthHint,
           int heightHint)
  {
    this.col=col;
    this.row=row;
    this.rowSpan=rowSpan;
    this.colSpan=colSpan;
    this.box=box;
    this.widthHint=widthHint;
    this.heightHint=heightHint;
  }


}

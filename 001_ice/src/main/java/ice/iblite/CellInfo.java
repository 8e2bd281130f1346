package ice.iblite;

import java.awt.Color;

class CellInfo
{
  int x;
  int y;
  int width;
  int height;
  int paddingX;
  int paddingY;
  Color background;
  int borderWidth=2;
  BoxTableCell cell;
  int verticalAlign;

  CellInfo(BoxTableCell cell, int x, int y, int width, int height, int paddingX,
           int paddingY)
  {
    this.x=x;
    this.y=y;
    this.height=height;
    this.width=width;
    this.cell=cell;
    this.paddingX=paddingX;
    this.paddingY=paddingY;
  }


}

/*
 * Holds a Box and an int index, fixed at construction and read through getters.
 */
package ice.iblite;

class VisControlPoint
{

  private Box box;
  private int index;

  VisControlPoint(
    Box box,
    int index)
  {
    this.box = box;
    this.index = index;
  }

  Box getBox()
  {
    return box;
  }

  int getIndex()
  {
    return index;
  }

}

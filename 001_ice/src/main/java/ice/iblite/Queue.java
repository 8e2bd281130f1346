/*
 * A first-in, first-out queue on a Vector. enqueue appends at the end and dequeue takes from the
 * front. Both return null when the queue is empty.
 */
package ice.iblite;

import java.util.Vector;

class Queue
  extends Vector
{

  synchronized Object enqueue(
    Object obj)
  {
    addElement(obj);
    return obj;
  }

  synchronized Object dequeue()
  {
    if (size() == 0)
    {
      return null;
    }

    Object obj = firstElement();
    removeElementAt(0);
    return obj;
  }

  Object peek()
  {
    if (size() == 0)
    {
      return null;
    }

    return firstElement();
  }

  boolean isQueueEmpty()
  {
    if (size() != 0)
    {
      return false;
    }

    return true;
  }

}

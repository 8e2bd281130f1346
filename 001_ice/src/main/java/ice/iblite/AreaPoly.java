/*
 * Polygon link area whose vertices are added in order with addVertex. isInside counts how many
 * edges cross the vertical line through the point at or above it, and the parity decides the hit.
 */
package ice.iblite;

import java.util.Vector;

/**
 * Poly
 * 
 */
class AreaPoly extends AreaShape {
     private Vector vertices = new Vector();

     AreaPoly(String link, String linkTargetFrame) {
          super(link, linkTargetFrame);
     }

     public void addVertex(int x, int y) {
          vertices.addElement(new AreaPolyVertex(x, y));
     }

     public boolean isInside(int px, int py, int visibleWidth, int visibleHeight) {
          int len = vertices.size();
          int cnt = 0;

          for (int i = 0; i < len; i ++) {
               AreaPolyVertex vertex = (AreaPolyVertex) vertices.elementAt(i);
               int x1 = vertex.x;
               int y1 = vertex.y;

               AreaPolyVertex vertex2 = null;

               // The last vertex pairs with the first, which closes the outline.
               if (i == len - 1) {
                    vertex2 = (AreaPolyVertex) vertices.elementAt(0);
               } else {
                    vertex2 = (AreaPolyVertex) vertices.elementAt(i + 1);
               }
               int x2 = vertex2.x;
               int y2 = vertex2.y;

               // px is in the half-open x-range of the edge, so a shared vertex counts once
               if ( (px >= x1 && px < x2)
                      || (px >= x2 && px < x1)) {
                    // 线段不为垂直
                    if (x2 != x1) {
                         // The edge's y at x = px, using integer division: edge (0,0)-(10,10) at
                         // px 4 gives 4, and it counts when that y is not greater than py.
                         int y = (px - x1) * (y2 - y1) / (x2 - x1) + y1;
                         if (y <= py) {
                              cnt ++;
                         }
                    }
               }
          }
          // An odd crossing count means inside; with no vertices cnt stays 0, so the result is
          // false.
          if ( (cnt & 1) == 1) {
               return true;
          } else {
               return false;
          }
     }
}

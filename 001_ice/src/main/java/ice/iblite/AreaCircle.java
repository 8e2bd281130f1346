/*
 * Circular link area: a point hits when its distance to the centre is at most the radius.
 */
package ice.iblite;

/**
 * 圆
 * 
 */
class AreaCircle extends AreaShape {
     private int ox, oy, radius;

     AreaCircle(int ox, int oy, int radius, String link, String linkTargetFrame) {
          super(link, linkTargetFrame);
          this.ox = ox;
          this.oy = oy;
          this.radius = radius;
     }

     public boolean isInside(int px, int py, int visibleWidth, int visibleHeight) {
          int ox2 = ox, oy2=oy, rad = radius;
          // A negative value is a percentage of the visible size, e.g. ox = -50 with width 400
          // gives 200; the radius scales by width too.
          if (ox < 0) {
               ox2 = - visibleWidth * ox / 100;
          }
          if (oy < 0) {
               oy2 = - visibleHeight * oy / 100;
          }
          if (radius < 0) {
               rad = - visibleWidth * radius / 100;
          }

          int dx = ox2 - px;
          int dy = oy2 - py;
          // Comparing squared distances avoids a square root, and points on the circle count as
          // inside.
          int distSquared = dx * dx + dy* dy;
          if (distSquared > rad * rad) {
               return false;
          } else {
               return true;
          }
     }

}

/*
 * One polygon corner, kept by AreaPoly in the order it was added.
 */
package ice.iblite;

class AreaPolyVertex {
    int x, y;

    AreaPolyVertex(int x, int y) {
        this.x = x;
        this.y = y;
    }

}

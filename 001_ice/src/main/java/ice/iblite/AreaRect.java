/*
 * Rectangular link area given by two corners in any order; a negative coordinate means a
 * percentage of the visible width or height.
 */
package ice.iblite;

/**
 * 长方形区域
 * 
 */
class AreaRect extends AreaShape {
    private int x1, y1, x2, y2;

    AreaRect(int x1, int y1, int x2, int y2, String link,
            String linkTargetFrame) {
        super(link, linkTargetFrame);
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public boolean isInside(int px, int py, int visibleWidth, int visibleHeight) {
        int ax1 = x1, ay1 = y1, ax2 = x2, ay2 = y2, temp = 0;

        // E.g. x1 = -25 with visibleWidth 400 gives 100.
        if (x1 < 0) {
            ax1 = - visibleWidth * x1 / 100;
        }
        if (y1 < 0) {
            ay1 = - visibleHeight * y1 / 100;
        }
        if (x2 < 0) {
            ax2 = - visibleWidth * x2 / 100;
        }
        if (y2 < 0) {
            ay2 = - visibleHeight * y2 / 100;
        }

        // Swapping puts the corners into min/max order, so reversed corners still match.
        if (ax1 > ax2) {
            temp = ax1;
            ax1 = ax2;
            ax2 = temp;
        }
        if (ay1 > ay2) {
            temp = ay1;
            ay1 = ay2;
            ay2 = temp;
        }
        // All four edges are inclusive.
        if (px >= ax1 && px <= ax2) {
            if (py >= ay1 && py <= ay2) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Tests image map geometry on its own, without a page. It covers COORDS parsing into values with
 * unit types, hit tests for polygons, rectangles and circles, and ImageMap's choice of shape. The
 * two trailing arguments of isInside are the visible width and height, which negative coordinates
 * are measured against.
 */
package ice.iblite;

import static org.junit.Assert.*;

import org.junit.Test;

public class ImageMapTest {

    @Test
    public void coordsWithTypes() {
        // Commas, tabs and spaces all separate values, and an empty entry between commas is
        // skipped; 0* becomes a relative 1.
        CoordsList c = new CoordsList("10, 20%\t3* 0*,,7");
        assertArrayEquals(new int[] {10, 20, 3, 1, 7}, c.getValues());
        assertArrayEquals(new int[] {CoordsList.TYPE_ABSOLUTE, CoordsList.TYPE_PERCENT,
            CoordsList.TYPE_RELATIVE, CoordsList.TYPE_RELATIVE, CoordsList.TYPE_ABSOLUTE},
            c.getTypes());
    }

    @Test
    public void diamondCentreIsInside() {
        AreaPoly p = new AreaPoly("d", null);
        p.addVertex(50, 0);
        p.addVertex(100, 50);
        p.addVertex(50, 100);
        p.addVertex(0, 50);
        assertTrue(p.isInside(50, 50, 0, 0));
        // (30,50) lies on the left half of the diamond, inside it.
        assertTrue(p.isInside(30, 50, 0, 0));
        assertFalse(p.isInside(10, 10, 0, 0));
        assertFalse(p.isInside(90, 90, 0, 0));
    }

    @Test
    public void percentRectAndCircle() {
        // Negative values are percentages of the visible size.
        AreaRect r = new AreaRect(-50, 10, 20, -50, "r", null);
        assertTrue(r.isInside(20, 10, 200, 100));
        assertTrue(r.isInside(100, 50, 200, 100));
        assertFalse(r.isInside(101, 30, 200, 100));
        assertFalse(r.isInside(50, 51, 200, 100));
        // The centre is at x = 100 (50% of 200), y = 20; the radius -10 gives 20, since (100,0)
        // and (120,20) lie 20 away and are inside while (100,41) lies 21 away and is outside.
        AreaCircle c = new AreaCircle(-50, 20, -10, "c", null);
        assertTrue(c.isInside(100, 0, 200, 100));
        assertFalse(c.isInside(100, 41, 200, 100));
        assertTrue(c.isInside(120, 20, 200, 100));
    }

    @Test
    public void firstShapeAddedWinsAndGivesItsTarget() {
        ImageMap m = new ImageMap(null);
        m.startPoly("open", "t0");
        m.addVertex(0, 0);
        m.addVertex(100, 0);
        m.addVertex(0, 100);
        m.addCircle(10, 10, 5, "circle", "t1");
        m.addRect(0, 0, 50, 50, "rect", "t2");
        // (10,12) is in both the circle and the rectangle; the circle was added first, so it is
        // the one reported.
        assertTrue(m.findShape(10, 12, 100, 100));
        assertEquals("circle", m.getLink());
        assertEquals("t1", m.getLinkTargetFrame());
        assertTrue(m.findShape(40, 40, 100, 100));
        assertEquals("rect", m.getLink());
        assertEquals("t2", m.getLinkTargetFrame());
        assertNull(m.getOutputString());
        // (60,5) lies in the first triangle, but that polygon was never ended, so it matches
        // nothing.
        assertFalse(m.findShape(60, 5, 100, 100));
        // An unended polygon is dropped when the next one starts.
        m.startPoly("tri", null);
        m.addVertex(0, 0);
        m.addVertex(100, 0);
        m.addVertex(0, 100);
        m.endPoly();
        assertTrue(m.findShape(60, 5, 100, 100));
        assertEquals("tri", m.getLink());
    }
}

package ice.iblite;

import static org.junit.Assert.*;

import java.awt.Color;
import org.junit.Test;

public class BoxTableTest {

    // A 10x10 box, so the cells have a size to drag over.
    static class Dot extends Box {
        Dot() { super(null); }
        void layout(int width, boolean atLineStart) { resize(10, 10); }
    }

    @Test
    public void cellColourDoesNotLeakIntoNextCell() {
        BoxTable t = new BoxTable(null, 0, 0, null);
        t.nextRow();
        t.addCell(1, 1, 0, 0);
        // The colour is set on the first cell only. The second cell must start without it.
        t.setCellColor(Color.red);
        Box first = new Dot(), second = new Dot();
        t.addToCell(first);
        t.addCell(1, 1, 0, 0);
        t.addToCell(second);
        assertEquals(Color.red, first.backColor);
        assertNull(second.backColor);
    }

    @Test
    public void dragPastAnchorSelectsCellsBetween() {
        BoxTable t = new BoxTable(null, 0, 0, null);
        t.nextRow();
        Box[] b = new Box[4];
        for (int i = 0; i < 4; i++) {
            t.addCell(1, 1, 0, 0);
            t.addToCell(b[i] = new Dot());
        }
        // The table is allocated before layout. Its origin is set at 0,0 so the mouse coordinates
        // below are table coordinates.
        t.allocate();
        t.layout(1000, false);
        t.setOrigin(0, 0);
        // Column i's content starts at spacing + i * (10 + spacing + 2 * padding) + padding.
        int y = 3 + 1 + 5;
        // These offsets imply spacing 3 and padding 1. That gives a column step of 10 + 3 + 2 =
        // 15, and the middle of cell i sits at x = 4 + 15i + 5 and y = 9.
        t.mouseDragged(4 + 15 + 5, y);      // anchor in cell 1
        t.mouseDragged(4 + 5, y);           // back to cell 0
        t.mouseDragged(4 + 3 * 15 + 5, y);  // forward past the anchor to cell 3
        // After the drag goes back and then past the anchor, only the cells from the anchor up to
        // the pointer stay selected.
        assertTrue(b[2].isSelected());
        assertFalse(b[0].isSelected());
    }
}

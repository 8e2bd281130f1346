/*
 * Plain holder of block layout settings; the table spans default to 1.
 */
package ice.iblite;

final class BlockControl{

    String link, linkTargetFrame;

    /**
     * ColSpan for Table.
     */
    int colSpan = 1;

    /**
     * RowSpan for Table.
     */
    int rowSpan = 1;

    int minWidth, minHeight;
    int align;
    int defaultAlign, listDepth, listIndex, superLevel;

    boolean noWrap = false;
}

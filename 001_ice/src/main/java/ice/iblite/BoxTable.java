/*
 * Builds and draws an HTML-style table as a box. Callers fill it through nextRow, addCell,
 * setCaption and addToCell, which gather CellInfo records, and must then call allocate once the
 * row and column counts are final. computeSize works out per-column minimum and preferred widths
 * and caches the two table totals. layout turns them into column widths, row heights, pixel
 * positions and vertical offsets. setOrigin places the cell boxes and paint draws frames,
 * backgrounds and cells; mouse, selection, active-state, anchor and search calls are passed on to
 * the cell boxes in the order of the cells vector.
 */
package ice.iblite;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Internal. Box representing a HTML table.
 */
class BoxTable extends Box implements ActiveBox {
	/**
	 * Colour that nextRow copies into pendingColor, so each new row starts with it.
	 */
	private Color defaultColor;
	/**
	 * Positive is a fixed pixel width, negative a percentage of the width layout is given, zero
	 * means no width was set.
	 */
	private int tableWidth;
	/**
	 * Cell box that receives appended boxes; nextRow clears it so the next addToCell opens a fresh
	 * cell.
	 */
	private BoxTableCell currentCell;

	/**
	 * Starts at -1 so the first nextRow makes it 0; addCell also clamps it to 0 if no row was
	 * started.
	 */
	private int rowIndex;
	private int colIndex;
	/**
	 * Both counts only grow in addCell; allocate sizes every per-row and per-column array from
	 * them.
	 */
	private int rowCount;
	/**
	 * One past the highest starting column, so a cell whose span reaches further is trimmed
	 * wherever spans are summed.
	 */
	private int colCount;
	/**
	 * CellInfo records in the order addCell created them; selection and search use these indices
	 * as their order.
	 */
	private Vector cells;
	/**
	 * Kept apart from cells, so the row and column arrays never include it.
	 */
	private CellInfo captionCell;
	/**
	 * After layout this includes one spacing and both paddings besides the caption box's own
	 * height.
	 */
	private int captionHeight;
	private int captionY;
	// 0 places the caption above the table, anything else below
	private int captionPosition;
	/**
	 * Number of nested 3D rectangles paint draws; when non-zero each column and row also gets one
	 * extra separator pixel.
	 */
	private int border;
	private int spacing = 3;
	private int padding = 1;
	// actual pixel positions within in the table
	private int colX[];
	private int rowY[];
	private int colWidths[];
	private int rowHeights[];
	private int minColWidths[];
	// preferred column widths
	private int prefColWidths[];
	// min and preferred table width
	private Dimension preferredSize;

	private int cellAlign = 1;
	// vertical alignment: 2 = middle, 1 = bottom, otherwise top
	private int cellVAlign = 2;
	/**
	 * Background given to boxes added by addToCell and to the current cell record.
	 */
	private Color cellColor;
	/**
	 * Applied to each new cell by addCell, then reset to defaultColor by nextRow.
	 */
	private Color pendingColor;

	/**
	 * Search state: the last match, the cell index it came from, and the document search run it
	 * belongs to.
	 */
	private Box foundBox;
	private int searchIndex, searchRun;
	private Point searchPoint;

	/**
	 * A negative width is a percentage and a positive one a pixel count, as layout reads
	 * tableWidth.
	 */
	BoxTable(DocContainer container, int width, int border, Color color)
	{
		super(container);
		tableWidth = width;
		this.border = border;
		rowIndex = -1;
		colIndex = 0;
		colCount = 0;
		rowCount = 0;
		currentCell = null;
		cellColor = null;
		cells = new Vector();
		preferredSize = null;
		captionCell = null;
		captionY = 0;
		captionHeight = 0;
		defaultColor = color;
	}

	void setCellAlign(int align)
	{
		cellAlign = align;
	}

	/**
	 * Resets per-row state, so alignments and colours set for one row do not leak into the next.
	 */
	void nextRow()
	{
		rowIndex ++;
		colIndex = 0;
		currentCell = null;
		cellColor = null;
		cellAlign = 1;
		cellVAlign = 2;
		pendingColor = defaultColor;
	}

	int getCellAlign()
	{
		return cellAlign;
	}

	void setCellVAlign( int align )
	{
		cellVAlign = align;
	}

	void setPendingColor(Color c)
	{
		pendingColor = c;
	}

	/**
	 * Writes to the last record in cells, which addCell has just appended; does nothing before a
	 * cell is open.
	 */
	void setLastVAlign(int align)
	{
		if (currentCell != null) {
			CellInfo cell = (CellInfo)cells.elementAt(cells.size()-1);
			cell.vAlign = align;
		}
	}

	/**
	 * Records the colour on the cell for paint and keeps it for boxes later added through
	 * addToCell.
	 */
	void setCellColor(Color c)
	{
		if (currentCell != null ) {
			CellInfo cell = (CellInfo)cells.elementAt(cells.size()-1);
			cell.bgColor = c;
			cellColor = c;
		}
	}



	// Set the table spacing.
	void setSpacing(int spc)
	{
		spacing = spc;
	}

	// Set cell padding.
	void setPadding(int pad)
	{
		padding = pad;
	}

	// Start a new cell. Needed when one 'adds' to a cell.
	void addCell(int colspan, int rowspan, int w, int h)
	{
		if (rowIndex < 0 )
			rowIndex = 0;

		// Skip the cells that span from above.
		int si = cells.size();
		int x = -1;
		for (int i = 0; i < si; i ++) {
			CellInfo cell = (CellInfo)cells.elementAt(i);

			// Matches a cell started above that still covers rowIndex and starts inside the
			// columns the new cell would take; x < cell.col skips only blockers to the right of
			// the last one passed.
			if (cell.row < rowIndex && cell.row + cell.rowSpan > rowIndex
			    && cell.col >= colIndex && colIndex + colspan > cell.col
			    && x < cell.col ) {
				colIndex = cell.col + cell.colSpan;
				// The scan starts over after a jump, because the new colIndex may now collide with
				// a cell already passed.
				i = 0;
				x = cell.col;
			}
		}

		cellColor = null;
		currentCell = new BoxTableCell();
		CellInfo cell = new CellInfo(currentCell, colIndex, rowIndex, colspan, rowspan, w, h);
		cells.addElement(cell);

		// The new cell takes the row's current vertical alignment and pending colour.
		setLastVAlign(cellVAlign);
		if (pendingColor != null)
			setCellColor(pendingColor);

		// Rows whose cells all come from spans above are counted only by the cells that start in
		// them.
		rowCount = rowIndex + 1;
		if (colIndex + 1 > colCount)
			colCount = colIndex + 1;

		colIndex += colspan;
	}

	// Create a caption for the table.
	void setCaption(int position)
	{
		captionPosition = position;
		cellColor = null;
		currentCell = new BoxTableCell();
		captionCell = new CellInfo(currentCell, 0, 0, 1, 1, -1, -1);
	}

	// Allocate memory for table.
	void allocate()
	{
		colWidths = new int[colCount];
		rowHeights = new int[rowCount];
		colX = new int[colCount];
		rowY = new int[rowCount];
		minColWidths = new int[colCount];
		prefColWidths = new int[colCount];
	}

	/**
	 * Opens a 1x1 cell when none is open, so stray content still lands in a cell.
	 */
	void addToCell(Box box)
	{
		if (currentCell == null)
			addCell(1, 1, 0, 0);
		currentCell.append(box);
		if (cellColor != null)
			box.setBackColor(cellColor);
	}

	// Computes the min and preferred width of the table.
	Dimension computeSize()
	{
		if (preferredSize != null)
			return preferredSize;
		// Determine cell min - max width. Cells who span columns are done 2nd.
		int si = cells.size();
		int i;
		for (i = 0; i < si; i++) {
			CellInfo cell = (CellInfo) cells.elementAt(i);
			int cs = cell.colSpan;

			// trim the column span  if it goes beyond the table
			if( cell.col + cs > colCount )
				cs = colCount - cell.col;

			if (cs > 1)
				continue;

			// min-max width and height of cell.
			cell.box.measure();
			int minw = cell.box.minWidth;
			int maxw = cell.box.maxWidth;

			// A width hint replaces the preferred width but never goes below the measured minimum.
			if (cell.widthHint > 0) {
				if( cell.widthHint >= minw )
					maxw = cell.widthHint;
				else
					maxw = minw; // at least
			}

			// Greedy.
			if (minColWidths[cell.col] < minw)
				minColWidths[cell.col] = minw;
			if (prefColWidths[cell.col] < maxw)
				prefColWidths[cell.col] = maxw;
		}
		// Cells that span columns.
		for (i = 0; i < si; i++) {
			CellInfo cell = (CellInfo) cells.elementAt(i);
			int cs = cell.colSpan;
			// trim the column span  if it goes beyond the table
			if( cell.col + cs > colCount )
				cs = colCount - cell.col;

			if (cs <= 1)
				continue;

			cell.box.measure();
			int minw = cell.box.minWidth;
			int maxw = cell.box.maxWidth;
			if (cell.widthHint > 0) {
				if( cell.widthHint >= minw )
					maxw = cell.widthHint;
				else
					maxw = minw; //at least
			}
			// Divide the span up among the columns.
			int mw = 0;
			int pw = 0;
			int j;
			for (j = 0; j < cs; j++) {
				mw += minColWidths[cell.col + j];
				pw += prefColWidths[cell.col + j];
			}
			// Columns grow in proportion to their preferred-minus-minimum gap. Example: minima
			// 20,40, preferred 60,40, span minimum 100. The gap total is 40 and the shortfall 40,
			// so column 0 becomes 60 and column 1 stays 40, for a total of 100.
			if (mw < minw) {
				if (mw > 0) {
					if (pw >= minw) {
						// Spread the missing width by the columns' min-max difference.
						int widthRest = minw - mw;
						int maxRest = pw - mw;
						for (j = 0; j < cs; j++) {
							int om = minColWidths[cell.col + j];
							int op = prefColWidths[cell.col + j];
							if (maxRest > 0)
								minColWidths[cell.col + j] += widthRest * (op - om) / maxRest;
							// Shrinking both remainders as columns are handled sends rounding
							// leftovers to later columns.
							maxRest += -op + om;
							widthRest += -minColWidths[cell.col + j] + om;
						}
					} else {
						// When even the preferred widths fall short, minima are set in proportion
						// to them: preferred 30,20 with a span minimum of 100 gives 60,40.
						for (j = 0; j < cs; j++)
							minColWidths[cell.col + j] = prefColWidths[cell.col + j] * minw / pw;
					}
				} else {
					// No column has a minimum yet, so the span is split evenly with truncation:
					// 101 over 2 gives 50 each.
					int ww = minw / cs;
					for (j = 0; j < cs; j++)
						minColWidths[cell.col + j] = ww;
				}
			}
			if (pw < maxw) {
				if (pw > 0) {
					// Each column grows by its share of the preferred width: preferred 30,10 with
					// a span preference of 80 gives 60,20.
					for (j = 0; j < cs; j++)
						prefColWidths[cell.col + j] += (maxw - pw) * prefColWidths[cell.col + j] / pw;
				} else {
					int pww = maxw / cs;
					for (j = 0; j < cs; j++)
						prefColWidths[cell.col + j] = pww;
				}
			}
		}

		// total min max sizes.
		int totalMinWidth = 2 * border + spacing * (colCount + 1) + 2 * padding * colCount + (border > 0 ? colCount-1 : 0);
		int totalPrefWidth = totalMinWidth;

		int j;
		for (j = 0; j < colCount; j++ ) {
			totalMinWidth += minColWidths[j];
			totalPrefWidth += prefColWidths[j];
		}

		// just use table width if possible
		if (tableWidth > 0 && totalMinWidth <= tableWidth) {
			// Example: overhead 22, tableWidth 222, preferred 50,50. 200 over 100 scales column 0
			// to 100, then the remaining 100 over 50 gives column 1 100. Minima are set equal so
			// layout uses the same widths.
			if (tableWidth >= totalPrefWidth) {
				// widthRest and maxRest exclude the fixed overhead, so only the content widths are scaled to
				// fill tableWidth.
				int widthRest = tableWidth - (2 * border + spacing * (colCount + 1) + 2 * padding * colCount + (border > 0 ? colCount-1 : 0));

				int maxRest = totalPrefWidth - (2 * border + spacing * (colCount + 1) + 2 * padding * colCount + (border > 0 ? colCount-1 : 0));

				for (j = 0; j < colCount; j++) {
					int op = prefColWidths[j];
					if (maxRest > 0) {
						prefColWidths[j] = op * widthRest / maxRest;
						minColWidths[j] = prefColWidths[j];
					}
					widthRest -= prefColWidths[j];
					maxRest -= op;
				}

			} else {
				// The fixed width lies between the totals, so each minimum gains a share of the
				// spare width in proportion to its gap.
				int widthRest = tableWidth - totalMinWidth;
				int maxRest = totalPrefWidth - totalMinWidth;
				for (j = 0; j < colCount; j++) {
					int om = minColWidths[j];
					int op = prefColWidths[j];
					if (maxRest > 0) {
						minColWidths[j] += widthRest * (op - om) / maxRest;
						prefColWidths[j] = minColWidths[j];
					}
					maxRest += -op + om;
					widthRest += -prefColWidths[j] + om;
				}
			}
			totalMinWidth = tableWidth;
			totalPrefWidth = tableWidth;
		}

		// width holds the minimum total and height the preferred total.
		preferredSize = new Dimension(totalMinWidth, totalPrefWidth);
		return preferredSize;
	}

	// Lays out the table based on the computed size and cell content.
	void layout(int width, boolean heightChange)
	{
		if (heightChange)
			return ;
		if (preferredSize == null)
			this.computeSize();
		// Reset column widths and row heights.
		for (int i = 0; i < colCount; i++) {
			colWidths[i] = 0;
			colX[i] = 0;
		}
		for (int i = 0; i < rowCount; i++) {
			rowHeights[i] = 0;
			rowY[i] = 0;
		}

		if (tableWidth < 0)
			width = (-width * tableWidth)/100;
		else if (tableWidth > 0)
			width = tableWidth;

		// preferredSize.height is the preferred total, so this branch has room for every preferred
		// width.
		if (width >= preferredSize.height) {
			// Distribute extra space according to the preferred column widths.
			if (tableWidth == 0 || width == preferredSize.height) {
				for (int i = 0; i < colCount; i++)
					colWidths[i] = prefColWidths[i];
			}
			else {

				// innerWidth is the same fixed overhead as in computeSize; only the content widths
				// are scaled.
				int innerWidth = 2 * border + spacing * (colCount + 1) + 2 * padding * colCount + (border > 0 ? colCount -1 : 0);
				int widthRest = width - innerWidth;
				int maxRest = preferredSize.height - innerWidth;

				for (int i = 0; i < colCount; i++) {
					if (maxRest <= 0)
						colWidths[i] = prefColWidths[i];
					else
						colWidths[i] = widthRest * prefColWidths[i] / maxRest;
					widthRest -= colWidths[i];
					maxRest -= prefColWidths[i];
				}
			}
		}
		else if (width <= preferredSize.width) {
			// Use minColWidths.
			for (int i = 0; i < colCount; i++)
				colWidths[i] = minColWidths[i];
		}
		else {
			// Give extra space to cells in proportion to their min-max difference.
			int widthRest = width - preferredSize.width;
			int maxRest = preferredSize.height - preferredSize.width;
			for (int i = 0; i < colCount; i++) {
				int om = minColWidths[i];
				int op = prefColWidths[i];
				if (maxRest > 0)
					colWidths[i] = om + widthRest * (op - om) / maxRest;
				else
					colWidths[i] = om;
				maxRest += -op + om;
				widthRest += -colWidths[i] + om;
			}
		}

		// Lay out each cell at the width of the columns it spans.
		int si = cells.size();
		int i;
		for (i = 0; i < si; i++) {
			CellInfo cell = (CellInfo) cells.elementAt(i);
			int cs = cell.colSpan;
			// trim the column span  if it goes beyond the table
			if( cell.col + cs > colCount )
				cs = colCount - cell.col;

			int cwidth = 0;
			int j;
			for (j = 0; j < cs; j++)
				cwidth += colWidths[cell.col + j];
			// Cells are laid out at the content width of their columns, before spacing and padding
			// are added to colWidths below.
			cell.box.layout(cwidth, cwidth);
		}

		// Compute heights of cells that should have rowspan = 1.
		for (i = 0; i < si; i++) {
			CellInfo cell = (CellInfo) cells.elementAt(i);
			int rs = cell.rowSpan;
			// trim the row span  if it goes beyond the table
			if( cell.row + rs > rowCount )
				rs = rowCount - cell.row;

			if (rs > 1)
				continue;

			int h = cell.box.getSize().height;

			// A height hint acts as a minimum height for the row.
			if (cell.heightHint > h)
				h = cell.heightHint;
			if (h > rowHeights[cell.row])
				rowHeights[cell.row] = h;
		}

		// Find heights of cells that span rows.
		for (i = 0; i < si; i++) {
			CellInfo cell = (CellInfo) cells.elementAt(i);
			int rs = cell.rowSpan;
			// trim the row span  if it goes beyond the table
			if( cell.row + rs > rowCount )
				rs = rowCount - cell.row;

			if (rs <= 1)
				continue;

			int h = cell.box.getSize().height;
			if (cell.heightHint > h)
				h = cell.heightHint;

			// Divide the span up among the rows.
			int rh = 0;
			int j;
			for (j = 0; j < rs; j++)
				rh += rowHeights[cell.row + j];
			// Short rows grow in proportion to their heights, or share the height evenly if all
			// are still zero: a span of 90 over rows 20,10 gives 60,30.
			if (rh < h) {
				if (rh > 0) {
					for (j = 0; j < rs; j++)
						rowHeights[cell.row + j] += (h - rh) * rowHeights[cell.row + j] / rh;
				} else {
					int rhh = h / rs;
					for (j = 0; j < rs; j++)
						rowHeights[cell.row + j] += rhh;
				}
			}
		}

		// From here on colWidths and rowHeights hold full pitches, including spacing, padding and
		// separator; paint and vertical alignment subtract these back.
		int yy = border + spacing;
		int j;
		for (j = 0; j < colCount; j++ ) {
			colX[j] = yy;
			colWidths[j] += spacing + 2 * padding + (border > 0 ? 1 : 0);
			yy += colWidths[j];
		}
		// Total table width, ending with the trailing border.
		int xx = yy + border - (border > 0 ? 1 : 0) ;

		captionHeight = 0;
		if (captionCell != null) {
			// The caption spans the whole table width less its padding.
			captionCell.box.layout(xx - 2 * padding, xx - 2 * padding );
			captionHeight = captionCell.box.getSize().height + spacing + 2 * padding;
		}

		yy =  border + spacing;
		// Position 0 puts the caption on top, so the rows start below it.
		if (captionPosition == 0) {
			captionY = 0;
			yy += captionHeight;
		}

		for (j = 0; j < rowCount; j++) {
			rowY[j] = yy;
			rowHeights[j] += spacing + 2 * padding + (border > 0 ? 1 : 0);
			yy += rowHeights[j];
		}
		yy += border - (border > 0 ? 1 : 0);
		if (captionPosition != 0) {
			captionY = yy;
			yy += captionHeight;
		}
		resize(xx, yy);

		// Vertical alignment.
		for (i = 0; i < si; i++) {
			CellInfo cell = (CellInfo) cells.elementAt(i);
			int d = - spacing - 2 * padding - (border > 0 ? 1 : 0);
			for (j = 0; j < cell.rowSpan && cell.row + j < rowCount; j++)
				d += rowHeights[cell.row + j];
			int h = cell.box.getSize().height;

			if (cell.vAlign == 2)
				cell.yOffset = (d - h) / 2;
			else if (cell.vAlign == 1)
				cell.yOffset = d - h;
			else
				cell.yOffset = 0;
		}
	}

	//Place the box so that it top left corner is at (left,top).
	void setOrigin(int left,int top)
	{
		super.setOrigin(left, top);
		int si = cells.size();
		for (int i = 0; i < si; i ++) {
			CellInfo cell = (CellInfo) cells.elementAt(i);
			int x = colX[cell.col] + left + padding;
			int y = rowY[cell.row] + top + padding;
			cell.box.translate(x, y + cell.yOffset);
		}
		if (captionCell != null)
			captionCell.box.translate(left + padding, top + padding + captionY);
	}

	void paint(Graphics g)
	{
		Rectangle clip = g.getClipBounds();

		int si = cells.size();
		g.setColor(color);
		// With the caption on top, the frame starts below it.
		if (captionPosition == 0) {

			for (int i = 0; i < border; i++)
				g.draw3DRect(i, captionHeight + i, width - 2 * i - 1, height -  captionHeight - 2 * i - 1 , true);
		}
		else {
			for (int i = 0; i < border; i++)
				g.draw3DRect(i, i, width - 2 * i - 1, height -  captionHeight - 2 * i - 1 , true);
		}

		// Cells whose box reports isSingle are skipped here.
		for (int i = 0; i < si; i++) {
			CellInfo cell = (CellInfo) cells.elementAt(i);
			if (cell.box.isSingle())
				continue;

			int rx = colX[cell.col];
			int ry = rowY[cell.row];
			// Starting negative drops one spacing and separator from the summed pitches, leaving
			// the cell's padded area.
			int w = -spacing - (border > 0 ? 1 : 0);
			int h = -spacing - (border > 0 ? 1 : 0);

			for (int u = 0; u < cell.colSpan && cell.col + u < colCount; u++)
				w += colWidths[cell.col + u];
			for (int v = 0; v < cell.rowSpan && cell.row + v < rowCount; v++)
				h += rowHeights[cell.row + v];

			// Cells entirely outside the clip rectangle are not drawn.
			if (clip.x > rx + w || clip.y > ry + h
			    || rx > clip.x + clip.width || ry > clip.y + clip.height)
				continue;

			if (cell.bgColor != null) {
				g.setColor(cell.bgColor);
				g.fillRect(rx, ry, w, h);
			}
			g.setColor(color);
			if (border > 0)
				g.draw3DRect(rx - 1, ry - 1, w + 1, h + 1, false);
			// Cell boxes paint in their own coordinates, so the translation is undone right after.
			g.translate(rx + padding, ry + padding + cell.yOffset);
			cell.box.paint(g);
			g.translate(-rx-padding, -ry-padding - cell.yOffset);
		}

		if (captionCell != null) {
			CellInfo cell = captionCell;
			int rx =  0;
			int ry = captionY;
			int w =  cell.box.getSize().width;
			int h =  cell.box.getSize().height;
			// The caption is drawn last, so returning here skips nothing else.
			if (clip.x > rx + w || clip.y > ry + h
			    || rx > clip.x + clip.width || ry > clip.y + clip.height)
				return ;

			g.translate(rx + padding, ry + padding + cell.yOffset);
			cell.box.paint(g);
			g.translate(-rx - padding, -ry-padding - cell.yOffset);
		}
	}

	/**
	 * Event codes for handleMouse: 0 click, 1 move, 2 drag.
	 */
	Box mouseClicked(int x, int y)
	{
		return handleMouse(x, y, 0);
	}

	Box mouseMoved(int x, int y)
	{
		return handleMouse(x, y, 1);
	}


	// Mouse motion indicates selected elements or
	// following of hiperlinks such.
	private int dragAnchor = -1;
	private int dragCurrent = -1;

	void mouseDragged(int x, int y)
	{
		handleMouse(x, y, 2);
	}

	/**
	 * Visits each cell, then the caption as one extra step, and hit-tests against each box's own
	 * size at its padded offset. The first hit gets coordinates relative to its box. Drags act
	 * only on cells in the cells vector.
	 */
	private Box handleMouse(int x, int y, int code)
	{
		// Propagates the event to cells.
		int si = cells.size();
		Box ret = null;

		// Any click or move ends a drag in progress.
		if (code != 2)
			dragAnchor = -1;

		for (int i = 0; i <= si; i ++) {
			CellInfo cell;

			int rx;
			int ry;

			if (i < si) {
				cell = (CellInfo) cells.elementAt(i);
				rx = colX[cell.col] + padding;
				ry = rowY[cell.row] + padding + cell.yOffset;
			} else if (captionCell != null) {
				cell = captionCell;
				rx = padding;
				ry = captionY + padding;
			} else {
				// No caption and not in box.
				break;
			}

			int w = cell.box.getSize().width;
			int h = cell.box.getSize().height;

			if (x >= rx && x < rx + w && y >= ry && y < ry + h) {
				if (code == 0) {
					ret = cell.box.mouseClicked(x - rx, y - ry);
				} else if (code == 1) {
					ret = cell.box.mouseMoved(x - rx, y - ry);
				} else if (i < si) {
					// do selection,  code == 2
					if (dragAnchor < 0) {
						dragCurrent = i;
						dragAnchor = i;
						cell.box.mouseDragged(x - rx, y - ry);
						break;
					}
					if (dragCurrent == i) {
						cell.box.mouseDragged(x - rx, y - ry);
						break;
					}
					CellInfo cellc = (CellInfo) cells.elementAt(dragCurrent);

					// enlarging 
					if ((dragAnchor < i && dragAnchor <= dragCurrent) || ( dragAnchor <= i && dragAnchor < dragCurrent) ) {
						if (dragCurrent < i) {
							if( dragCurrent == dragAnchor ) {
								cellc.box.mouseDragged(cellc.box.getSize().width - 1, cellc.box
								    .getSize().height - 1);
								dragCurrent ++ ;
							}

							for (int j = dragCurrent; j < i; j++)
								((CellInfo)cells.elementAt(j)).box.setAllSelected(true);
							cell.box.setSelectionAnchor(true);
							cell.box.mouseDragged(x - rx, y - ry);
						} else if (dragAnchor == i) {
							cellc.box.setAllSelected(false);
							for (int j = i + 1; j < dragCurrent; j++)
								((CellInfo)cells.elementAt(j)).box.setAllSelected(false);
							cell.box.mouseDragged(x - rx, y - ry);
						} else if (dragAnchor < i) {
							cellc.box.setAllSelected(false);
							for (int j = i; j < dragCurrent; j++)
								((CellInfo)cells.elementAt(j)).box.setAllSelected(false);
							cell.box.setSelectionAnchor(true);
							cell.box.mouseDragged(x - rx, y - ry);
						}
					} else
						// shrinking
					if ((dragAnchor > i && dragAnchor >= dragCurrent) || ( dragAnchor >= i && dragAnchor > dragCurrent)) {
						if (dragCurrent > i) {
							if( dragCurrent == dragAnchor ) {
								cellc.box.mouseDragged(0, 0);
								dragCurrent -- ;
							}
							for (int j = dragCurrent; j > i; j--)
								((CellInfo)cells.elementAt(j)).box.setAllSelected(true);
							cell.box.setSelectionAnchor(false);
							cell.box.mouseDragged(x - rx, y - ry);
						} else if (dragAnchor == i) {
							for (int j = dragCurrent; j < i; j++)
								((CellInfo)cells.elementAt(j)).box.setAllSelected(false);
							cell.box.mouseDragged(x - rx, y - ry);
						} else if (dragAnchor > i) {
							for (int j = dragCurrent; j < i; j++)
								((CellInfo)cells.elementAt(j)).box.setAllSelected(false);
							cell.box.setSelectionAnchor(false);
							cell.box.mouseDragged(x - rx, y - ry);
						}
					} else if (dragAnchor > dragCurrent && dragAnchor < i) {
						for (int j = dragCurrent; j < dragAnchor; j++)
							((CellInfo)cells.elementAt(j)).box.setAllSelected(false);
						cellc = (CellInfo) cells.elementAt(dragAnchor);
						cellc.box.mouseDragged(cellc.box.getSize().width - 1, cellc.box
						    .getSize().height - 1);
						for (int j = dragAnchor + 1; j < i; j++)
							((CellInfo)cells.elementAt(j)).box.setAllSelected(true);
						cell.box.setSelectionAnchor(true);
						cell.box.mouseDragged(x - rx, y - ry);
					} else if (dragAnchor < dragCurrent && dragAnchor > i) {
						for (int j = dragCurrent; j > dragAnchor; j--)
							((CellInfo)cells.elementAt(j)).box.setAllSelected(false);
						cellc = (CellInfo) cells.elementAt(dragAnchor);
						cellc.box.mouseDragged(0,0);
						for (int j = i + 1; j < dragAnchor; j++)
							((CellInfo)cells.elementAt(j)).box.setAllSelected(true);
						cell.box.setSelectionAnchor(false);
						cell.box.mouseDragged(x - rx, y - ry);
					}
					dragCurrent = i;
				}
				break;
			}
		}
		return ret;
	}

	/**
	 * Feeds a drag at the first cell's top-left or the last cell's bottom-right. This starts a new
	 * drag if none is active. Needs at least one cell and a finished layout.
	 */
	void focusCell(boolean last)
	{
		CellInfo cell;
		if (last)
			cell = (CellInfo) cells .elementAt(cells.size() - 1);
		else
			cell = (CellInfo) cells.elementAt(0);

		int x, y, w, h;
		x = colX[cell.col] + padding;
		y = rowY[cell.row] + padding + cell.yOffset;
		w = cell.box.getSize().width;
		h = cell.box.getSize().height;
		if (last)
			handleMouse(x + w - 1, y + h - 1, 2);
		else
			handleMouse(x, y, 2);
	}

	/**
	 * Selects or clears every cell and the caption, and resets drag state.
	 */
	void setSelected(boolean selected)
	{
		super.setSelected(selected);
		int si = cells.size();
		for (int i = 0; i < si; i ++) {
			CellInfo cell = (CellInfo) cells.elementAt(i);
			cell.box.setAllSelected(selected);
			cell.box.mouseMoved(-1, -1);
		}
		if (captionCell != null)
			captionCell.box.setAllSelected(selected);
		// Changing the selection discards any drag in progress.
		dragAnchor = -1;
	}

	public void activeShow()
	{
		int si = cells.size();
		for (int i = 0; i < si; i ++) {
			CellInfo cell = (CellInfo) cells.elementAt(i);
			cell.box.activeShow();
		}
		if (captionCell != null)
			captionCell.box.activeShow();
	}

	public void activeHide()
	{
		int si = cells.size();
		for (int i = 0; i < si; i ++ ) {
			CellInfo cell = (CellInfo) cells.elementAt(i);
			cell.box.activeHide();
		}
		if (captionCell != null)
			captionCell.box.activeHide();
	}

	public void activeInterrupt()
	{
		int si = cells.size();
		for (int i = 0; i < si; i ++ ) {
			CellInfo cell = (CellInfo) cells.elementAt(i);
			cell.box.activeInterrupt();
		}
		if (captionCell != null)
			captionCell.box.activeInterrupt();
	}

	/**
	 * Gives one line per cell, then the caption, whose text from DocContainer.textOf is longer
	 * than one character.
	 */
	String getSelectedText()
	{
		StringBuffer sb = new StringBuffer();
		int si = cells.size();
		for (int i = 0; i < si; i ++ ) {
			CellInfo cell = (CellInfo) cells.elementAt(i);
			String str = DocContainer.textOf(cell.box.getFirst());
			if (str.length() > 1)
				sb.append(str + "\n");
		}
		if (captionCell != null) {
			String str = DocContainer.textOf(captionCell.box.getFirst());
			if (str.length() > 1)
				sb.append(str + "\n");
		}
		return sb.toString();
	}

	/**
	 * White becomes a darker grey and black becomes white before the colour is stored.
	 */
	void setColor(Color c)
	{
		if (c.equals(Color.white))
			c = c.darker().darker();
		if (c.equals(Color.black))
			c = Color.white;
		super.setColor(c);
	}

	/**
	 * The table's own anchor is tried first, then cells in order, then the caption; the first
	 * match wins.
	 */
	Box findAnchor(String name)
	{
		Box b = super.findAnchor(name);
		if (b != null)
			return b;
		int si = cells.size();
		int i = 0;
		while (i < si && b == null ) {
			CellInfo cell = (CellInfo) cells.elementAt(i);
			b = cell.box.findByName(name);
			i ++ ;
		}
		if (b == null && captionCell != null)
			b = captionCell.box.findByName(name);
		return b;
	}

	Point getSearchPoint()
	{
		return searchPoint;
	}

	/**
	 * Resumes from the previous match within the same document search run. It looks after the
	 * matched word, and on failure moves on to the next cell. A new run starts again from cell 0.
	 */
	boolean search(String[] what)
	{
		Box b = null;
		if (searchRun != doc.searchRun)
			foundBox = null;
		searchRun = doc.searchRun;
		// Search for foundBox.
		if (foundBox != null) {
			Box f = foundBox;
			if (f instanceof BoxWord)
				f = f.next();
			b = DocContainer.searchIn(f, what);

			// If search unsuccessful search from next place.
			if( b == null ) {
				searchIndex ++ ;
				foundBox = null;
			}
		} else
			searchIndex = 0;
		// If not in foundBox search in cells.
		if (b == null) {
			int si = cells.size();
			for (int i = searchIndex; i < si; i ++) {
				CellInfo cell = (CellInfo) cells.elementAt(i);
				b = DocContainer.searchIn(cell.box.getFirst(), what);

				if (b != null) {
					searchIndex = i;
					break;
				}
			}
		}
		if (b != null) {
			foundBox = b;
			if (b instanceof BoxWord) {
				searchPoint = b.getOrigin();
				// One box is selected per search term, starting at the matched word.
				for (int i = 0; i < what.length && b != null; i ++) {
					b.setSelected(true);
					b = b.next();
				}
			} else if (b instanceof BoxTable) {
				searchPoint = ((BoxTable)b).getSearchPoint();
			}
			return true;
		} else
			return false;
	}

	/**
	 * Returns the absolute top of the row containing y, or -1 for the first row or past the last
	 * one. Example: rowY 4,34, heights 30,30, origin y 100, y=140. Relative y is 40, so the answer
	 * is row 1's top, 134.
	 */
	int rowTopAt(int y)
	{
		y -= getOrigin().y;
		int i = 0;
		while (i < rowCount && rowY[i] + rowHeights[i] <= y)
			i ++ ;
		return (i > 0 && i < rowCount) ? rowY[i] + getOrigin().y : -1;
	}
}

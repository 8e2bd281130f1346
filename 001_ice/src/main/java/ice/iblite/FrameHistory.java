package ice.iblite;

import java.awt.Point;

/**
 * A history entry for either a single frame, which keeps a scroll position, or a frameset, which
 * keeps layout arrays and an index. isFrameset tells which fields are set.
 */
class FrameHistory {

	String location;
	String name;
	// Frame: scroll position
	Point scroll;
	// Frameset: layout data
	int[] cols;
	int[] colSizes;
	int[] rows;
	int[] rowSizes;
	int index;
	boolean isFrameset;

	// Frameset 
	FrameHistory(String url, String name, int[] cols, int[] colSizes,
			int[] rows, int[] rowSizes, int index) {

		this.location = url;
		this.name = name;
		this.cols = cols;
		this.colSizes = colSizes;
		this.rows = rows;
		this.rowSizes = rowSizes;
		this.index = index;
		this.isFrameset = true;
	}

	// Frame 
	FrameHistory(String url, String name, Point scroll) {

		this.location = url;
		this.name = name;
		this.scroll = scroll;
		// A single frame always has index 0.
		this.index = 0;
		this.isFrameset = false;
	}

	public String toString() {

		if (isFrameset)
			return "frameset " + name + " " + index + " " + location;
		else
			return "frame " + name + " " + location;
	}
}

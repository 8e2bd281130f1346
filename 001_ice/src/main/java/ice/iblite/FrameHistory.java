package ice.iblite;

import java.awt.Point;

/**
 * A history entry for either a single frame, which keeps a scroll position, or a frameset, which
 * keeps layout arrays and a child count. isFrameset tells which fields are set.
 */
class FrameHistory {

	String location;
	String name;
	// Frame: scroll position
	Point scroll;
	// Frameset: layout data
	int[] cols;
	int[] colTypes;
	int[] rows;
	int[] rowTypes;
	int childCount;
	boolean isFrameset;

	// Frameset 
	FrameHistory(String url, String name, int[] cols, int[] colTypes,
			int[] rows, int[] rowTypes, int childCount) {

		this.location = url;
		this.name = name;
		this.cols = cols;
		this.colTypes = colTypes;
		this.rows = rows;
		this.rowTypes = rowTypes;
		this.childCount = childCount;
		this.isFrameset = true;
	}

	// Frame 
	FrameHistory(String url, String name, Point scroll) {

		this.location = url;
		this.name = name;
		this.scroll = scroll;
		// A single frame has no children.
		this.childCount = 0;
		this.isFrameset = false;
	}

	public String toString() {

		if (isFrameset)
			return "frameset " + name + " " + childCount + " " + location;
		else
			return "frame " + name + " " + location;
	}
}

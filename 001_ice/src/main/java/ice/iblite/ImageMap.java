package ice.iblite;

import java.net.URL;
import java.util.Vector;

/**
* Holds information about an image map.
*
*/
class ImageMap {
	private   URL       url;
	private   AreaShape hitShape;
	private   AreaPoly  currentPoly;
	/**
	 * Shapes are tested in the order they were added, so where areas overlap the first one added
	 * wins.
	 */
	private   Vector    shapes;

	/**
	* Constructor.
	*/
	ImageMap(URL url) {
		this.url = url;
		shapes = new Vector();
	}

	/**
	* Returns the image map url.
	*/
	URL getUrl() {
		return url;
	}

	/**
	* Add a rectangular area.
	*/
	void addRect(int x1, int y1, int x2, int y2, String link, String linkTargetFrame) {
		shapes.addElement(new AreaRect(x1, y1, x2, y2, link, linkTargetFrame));
	}

	/**
	* Add a circular area.
	*/
	void addCircle(int x, int y, int r, String link, String linkTargetFrame) {
		shapes.addElement(new AreaCircle(x, y, r, link, linkTargetFrame));
	}

	/**
	* Starts a polygon.
	*/
	void startPoly(String link, String linkTargetFrame) {
		currentPoly = new AreaPoly(link, linkTargetFrame);
	}

	/**
	* Add vertex to polygon.
	*/
	void addVertex(int x, int y) {
		// A vertex that arrives before startPoly is dropped.
		if (currentPoly != null) {
			currentPoly.addVertex(x,y);
		}
	}

	/**
	* End polygon.
	*/
	void endPoly() {
		// A polygon is kept only once endPoly is called; calling startPoly again first discards
		// the open one.
		if (currentPoly != null) {
			shapes.addElement(currentPoly);
		}
		currentPoly = null;
	}

	/**
	* Find a shape that contains the given point.
	* @return true if found.
	*/
	boolean findShape(int px, int py, int visibleWidth, int visibleHeight) {
		int size = shapes.size();
		AreaShape shape;
		for (int i=0; i<size; i++) {
			shape = (AreaShape) shapes.elementAt(i);
			if (shape.isInside(px, py, visibleWidth, visibleHeight)) {
				// Kept for getLink and getOutputString; a search that fails leaves the previous
				// hit in place.
				hitShape = shape;
				return true;
			}
		}
		return false;
	}

	/**
	* After findShape returned true this method returns the link
	* for the shape that contains the given point.
	*/
	String getLink() {
		// hitShape is null until findShape has returned true at least once.
		return hitShape.getLink();
	}

	/**
	* After findShape returned true this method returns the output string
	* for the shape that contains the given point.
	*/
	String getOutputString() {
		return hitShape.getOutputString();
	}

	/**
	* After findShape returned true this method returns the target frame
	* of the shape that contains the given point.
	*/
	String getLinkTargetFrame() {
		return hitShape.getLinkTargetFrame();
	}
}

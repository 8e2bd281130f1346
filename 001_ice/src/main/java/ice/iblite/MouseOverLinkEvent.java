package ice.iblite;

import java.awt.event.MouseEvent;

/**
* Object that contains information about an HTML link
* specified on the current page over which the mouse cursor is positioned.
* <p>
* ICEbrowser sends a MouseOverLinkEvent to all registered MouseOverLinkListeners
* when the user "interacts" with an html link.
*/
public class MouseOverLinkEvent {

	/**
	* The HTML link target.
	*/
	private String link;

	/**
	* The target HTML frame.
	*/
	private String targetFrame;


	/**
	* The output string for this link, that may be null.
	*/
	private String outputString;

	/**
	* The mouse event that generated this link event.
	*/
	private MouseEvent mouseEvent;

	// Event types
	public static final int MOUSE_CLICKED = 1;
	/**
	 * One of these is passed to the constructor and returned by getID.
	 */
	public static final int MOUSE_MOVED   = 2;
	public static final int MOUSE_ENTERED = 3;
	public static final int MOUSE_EXITED  = 4;

	private int id;



	/**
	* Constructor.
	*/
	MouseOverLinkEvent(int id, String link, String targetFrame, String outputString, MouseEvent e) {
		// The fields are set only here, and no setters exist.
		this.id = id;
		this.link = link;
		this.targetFrame = targetFrame;
		this.outputString = outputString;
		this.mouseEvent = e;
	}

	/**
	* Returns the event id.
	*/
	public int getID() {
		return id;
	}

	/**
	* Returns the link associated with the mouse event.
	*/
	public String getLink() {
		return link;
	}

	/**
	* Returns the target HTML frame.
	*/
	public String getTargetFrame() {
		return targetFrame;
	}

	/**
	* The output string for this link, that may be null.
	*/
	public String getOutputString() {
		return outputString;
	}

	/**
	* The mouse event that generated this link event.
	*/
	public MouseEvent getMouseEvent() {
		return mouseEvent;
	}

	/**
	* Returns a full string description of this event link.
	*/
	public String toString() {
		if (outputString != null) {
			// String.valueOf prints a null link as "null", and append does the same for a null
			// targetFrame; for example "a.html [main] text".
			return (new StringBuffer(String.valueOf(link))).append(" [").append(targetFrame).append("] ").append(outputString).toString();
		} else {
			return (new StringBuffer(String.valueOf(link))).append(" [").append(targetFrame).append("]").toString();
		}
	}
}

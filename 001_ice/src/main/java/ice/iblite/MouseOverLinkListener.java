package ice.iblite;

/**
MouseOverLinkListener  Listener for mouse events over HTML links.
*/

public interface MouseOverLinkListener {

	/**
	* Method invoked when the mouse enters a link.
	* @param event is the event describing the link.
	*/
	public void mouseOverLinkEntered(final MouseOverLinkEvent event);

	/**
	* Method invoked when the mouse exits a link.
	* @param event is the event describing the link.
	*/
	public void mouseOverLinkExited(final MouseOverLinkEvent event);

	/**
	* Method invoked when the mouse is moved over a link.
	* @param event is the event describing the link.
	*/

	public void mouseOverLinkMoved(final MouseOverLinkEvent event);

	/**
	* Method invoked when the mouse is clicked over a
	* link in the HTML page.
	* @param event is the event describing the link.
	*/
	public void mouseOverLinkClicked(final MouseOverLinkEvent event);
}

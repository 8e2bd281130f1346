/*
 * Collects a form's entries, turns them into URL-encoded name=value data and hands that data to
 * the frame as a simulated link visit. submit walks the entries in the order addEntry registered
 * them, reset restores each one, and getButtonGroup gives one ButtonGroup per name.
 */
package ice.iblite;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ButtonGroup;

class FormInfo {
	
	private Hashtable groups = new Hashtable();
	private Vector entries = new Vector();
	private FrameInfo frameInfo;
	private String action;
	private String method;
	private String target;

	FormInfo(FrameInfo frameInfo, String action, String method, String target) {

		this.frameInfo = frameInfo;
		this.action = action;
		this.method = method;
		this.target = target;
	}

	void addEntry(FormEntry entry) {

		entries.addElement(entry);
	}
	
	void submit() {

		int el_size = entries.size();
		String formData = "";

		// Any method other than POST, null included, puts the data after "?" on the action URL;
		// e.g. q="a b" and n="1" give action?q=a+b&n=1.
		boolean post = "POST".equalsIgnoreCase(method);

		// Check each entry
		for (int i = 0; i < el_size; i++) {
			
			FormEntry entry = (FormEntry)entries.elementAt(i);
			int numValues = entry.getNumValues();
			// Pairs with a null name or value are skipped, so an entry can contribute fewer pairs
			// than it reports.
			for (int j = 0; j < numValues; j++) {
	
				// Add entry
				if (entry.getName(j) != null && entry.getValue(j) != null) {
					
					// First, insert &
					if (formData.length() > 0) formData += "&";

					// Then encode the entry
					formData += URLEncoder.encode(entry.getName(j)) + "=" + URLEncoder.encode(entry.getValue(j));
				}
			}
		}
		
		// Adjust url
		String url = action;

		// Add to url
		if (!post)
			url += "?" + formData;

		// Now delegate
		frameInfo.fireLinkEvent(MouseOverLinkEvent.MOUSE_ENTERED, url, target, post ? formData : null, null);
		
		// Fires entered, clicked and exited in that order, each with the same URL, target and
		// data.
		frameInfo.fireLinkEvent(MouseOverLinkEvent.MOUSE_CLICKED, url, target, post ? formData : null, null);
		
		frameInfo.fireLinkEvent(MouseOverLinkEvent.MOUSE_EXITED, url, target, post ? formData : null, null);
	}
	
	void reset() {

		int el_size = entries.size();

		// Check all entries we gather
		for (int i = 0; i < el_size; i++)
			((FormEntry)entries.elementAt(i)).reset();
	}

	ButtonGroup getButtonGroup(String name) {

		// Same-named radio buttons share one group, created on first request.
		ButtonGroup group = (ButtonGroup)groups.get(name);
		if (group == null) {

			group = new ButtonGroup();
			groups.put(name, group);
		}
		return group;
	}
}

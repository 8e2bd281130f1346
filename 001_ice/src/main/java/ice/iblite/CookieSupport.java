package ice.iblite;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Vector;

/**
*	A cookie is a packet of data that a server sends to the Web browser.
*
*	The browser stores the cookie, and then sends it back to the server
*	at a later time, when additional content is requested.
*	
*	Cookies are used as a mechanism for client sessions.
*/
class CookieSupport
{


	/**
	 * Shared by every instance; when false, storing, sending, writing and reading cookies all
	 * return without doing anything.
	 */
	static boolean enabled = true;

	private Vector	cookies;

	CookieSupport() {
		cookies = new Vector();
	}


	/**
	*	Look for "Set-Cookie" headers and store cookies
	*/
	boolean storeCookies(URL url, URLConnection connection)
	{
		if (!enabled) return false;

		boolean found = false;
		// A non-null start value lets the loop run; it stops once getHeaderFieldKey returns null
		// for an index past the last header.
		String key = "";
		String value;

		// read headers starting at position 1
		// until no more header keys are returned

		for (int i = 1; key != null; i ++) {
			key = connection.getHeaderFieldKey(i);
			value = connection.getHeaderField(i);
			if (key != null && value != null) {

				if ("set-cookie".equalsIgnoreCase(key)) {
					Cookie c = Cookie.parse(url, value);
					if (c != null) {
						addCookie(c);
						found = true;
					}
				}
			}
		}

		return found;
	}

	/**
	*	Add a cookie into our table 
	*/
	private void addCookie(Cookie cookie)
	{
		// An expired cookie is not stored; one sent again with a past date deletes the stored one.
		boolean expired = cookie.expires != null && cookie.expires.before(new Date());

		int n = cookies.size();
		for (int i = 0; i < n; i ++) {
			Cookie c = (Cookie) cookies.elementAt(i);
			if (cookie.domain.equals(c.domain)) {
				if (cookie.path.equals(c.path)) {
					if (cookie.name.equals(c.name)) {
						// A cookie with the same domain, path and name replaces the stored one in
						// place, so each such triple is held once.
						if (expired)
							cookies.removeElementAt(i);
						else
							cookies.setElementAt(cookie, i);
						return;
					}
				}
			}
		}

		if (!expired)
			cookies.addElement(cookie);
	}

	/**
	*	send cookies to the server
	*/
	void sendCookies(URL url, URLConnection connection)
	{
		if (!enabled) return;

		String hostname = url.getHost();
		if (hostname == null) return;
		 
		// Any protocol other than "http" gets no Cookie header.
		if ("http".equals(url.getProtocol()) == false) return;

		// find suitable cookies

		Vector matching = new Vector();
		Date now = new Date();
		String path = url.getPath().length() == 0 ? "/" : url.getPath();


		for (int i = 0, n = cookies.size(); i < n; i ++) {
			Cookie c = (Cookie) cookies.elementAt(i);
			if (c.expires != null) {
				if (c.expires.before(now)) {
					// cookie has expired
					continue;
				}
			}
			if (domainMatches(hostname, c.domain) && path.startsWith(c.path)) {
				matching.addElement(c);
			}
		}

		if (matching.size() < 1) {
			return;
		}

		// unload the vector of cookies into a string

		String  list = "";
		for (int i = 0, n = matching.size(); i < n; i ++) {
			Cookie c = (Cookie) matching.elementAt(i);
			// Pairs are joined as "a=1; b=2".
			if (i != 0) list += "; ";
			list += c.name + "=" + c.value;
		}

		connection.setRequestProperty("Cookie", list);
	}

	/**
	*	Check whether the host name lies within the cookie domain
	*/
	private static boolean domainMatches(String host, String domain)
	{
		if (domain == null || domain.length() == 0) return false;
		String h = host.toLowerCase();
		String d = domain.toLowerCase();
		if (h.equals(d)) return true;
		if (d.startsWith(".")) {
			return h.endsWith(d) || h.equals(d.substring(1));
		}
		return h.endsWith("." + d);
	}

	/**
	*	Collect cookies that have an expiry date in the future
	*	and write them to the given output.
	*/
	void writeCookies(ObjectOutput output)
	{
		if (!enabled) return;

		try {

			Vector vector = new Vector();
			Date   now = new Date();

			for (int i = 0; i < cookies.size(); i ++) {
				Cookie c = (Cookie) cookies.elementAt(i);
				// Cookies without an expiry date are not written, so they last only for this
				// session.
				if (c.expires != null) {
					if (c.expires.after(now)) {
						vector.addElement(c);
					}
				}
			}

			output.writeObject(vector);

		} catch (Exception e) {
			// consume silently
		}
	}

	/**
	*	Read previously written cookies from the given input.
	*/
	void readCookies(ObjectInput input)
	{
		if (!enabled) return;

		try {

			Vector vector = (Vector) input.readObject();

			for (int i = 0; i < vector.size(); i ++) {
				// Going through addCookie drops cookies that expired since writing and replaces
				// duplicates.
				addCookie((Cookie) vector.elementAt(i));
			}

		} catch (Exception e) {
			// consume silently
		}
	}
}

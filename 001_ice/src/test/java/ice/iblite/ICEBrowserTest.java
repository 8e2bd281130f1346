/*
 * Tests the ICEBrowser bean: its handwritten BeanInfo classes agree with introspection, and the
 * bean loads pages through its location property and its bar. The bean's child 0 is the control
 * bar and child 1 is the Browser. waitAll waits for parsing and then drains the event queue before
 * any checks. Tests read property events as "name=value" strings.
 */
package ice.iblite;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.EventQueue;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The browser bean in a window: its BeanInfo classes, location property and bars (needs a display). */
public class ICEBrowserTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private JFrame window = new JFrame();
	private ICEBrowser ib = new ICEBrowser();
	private Vector events = new Vector();

	@Before
	public void setUp() {
		ib.addPropertyChangeListener(e -> events.addElement(e.getPropertyName() + "=" + e.getNewValue()));
		window.getContentPane().add(ib);
		window.setSize(600, 400);
		window.setVisible(true);
	}

	@After
	public void tearDown() {
		window.dispose();
	}

	private String page(String name, String html) throws Exception {
		File f = new File(dir.getRoot(), name);
		Files.write(f.toPath(), html.getBytes("UTF-8"));
		// Returns a plain file path, not a URL, so the tests also cover turning a path into a
		// file: URI.
		return f.getPath();
	}

	private Browser browser() {
		return (Browser)ib.getComponent(1);
	}

	private void waitAll() throws Exception {
		browser().htmlWait(true);
		// An empty task on the event queue returns only after the events queued before it have
		// run.
		EventQueue.invokeAndWait(() -> {});
	}

	@Test
	public void beanInfosDescribeTheirClasses() throws Exception {
		SimpleBeanInfo[] infos = { new DocumentBeanInfo(), new BrowserBeanInfo(), new ICEBrowserBeanInfo() };
		Class[] classes = { Document.class, Browser.class, ICEBrowser.class };
		for (int i = 0; i < infos.length; i++) {
			// Compares each handwritten info with what Introspector finds for the same class.
			BeanInfo bi = Introspector.getBeanInfo(classes[i]);
			assertSame(classes[i], bi.getBeanDescriptor().getBeanClass());
			Vector names = new Vector();
			// Collects only properties that have both a getter and a setter.
			for (PropertyDescriptor p : bi.getPropertyDescriptors())
				if (p.getReadMethod() != null && p.getWriteMethod() != null)
					names.addElement(p.getName());
			for (PropertyDescriptor p : infos[i].getPropertyDescriptors())
				assertTrue(p.getName(), names.contains(p.getName()));
			// The four icon kinds run from ICON_COLOR_16x16 to ICON_MONO_32x32, so every kind
			// needs an icon.
			for (int t = BeanInfo.ICON_COLOR_16x16; t <= BeanInfo.ICON_MONO_32x32; t++)
				assertNotNull(bi.getIcon(t));
		}
	}

	@Test
	public void loadsPageThroughCurrentLocation() throws Exception {
		String a = page("a.html", "<title>Page A</title>text");
		ib.setCurrentLocation(a);
		waitAll();
		// The path set as the location is reported back as its file: URI.
		assertTrue(events.contains("currentLocation=" + new File(a).toURI()));
		assertTrue(events.contains("documentTitle=Page A"));
	}

	@Test
	public void locationFieldLoadsTopFrameAndBackReturns() throws Exception {
		page("a.html", "text");
		String f = page("f.html", "<frameset cols=\"50%,*\"><frame src=\"a.html\" name=\"left\"><frame src=\"a.html\"></frameset>");
		String c = page("c.html", "text");
		ib.setCurrentLocation(f);
		waitAll();
		// Moving focus into a frame checks that the location field still loads the whole window,
		// not that frame.
		browser().setCurrentFrame("left");
		Container bar = (Container)ib.getComponent(0);
		JTextField field = (JTextField)bar.getComponent(1);
		EventQueue.invokeAndWait(() -> { field.setText(c); field.postActionEvent(); });
		waitAll();
		assertEquals(new File(c).toURI().toString(), browser().mainFrameInfo.getDocumentBaseString());
		// The first button in the bar's first group takes the browser back to the frameset.
		EventQueue.invokeAndWait(() -> ((JButton)((Container)bar.getComponent(0)).getComponent(0)).doClick());
		waitAll();
		assertEquals(new File(f).toURI().toString(), browser().mainFrameInfo.getDocumentBaseString());
	}

	@Test
	public void visibleControlHidesTheControlBar() throws Exception {
		EventQueue.invokeAndWait(() -> ib.setVisibleControl(false));
		EventQueue.invokeAndWait(() -> {});
		// With the bar hidden, the Browser moves up to the top edge.
		assertEquals(0, browser().getY());
		assertTrue(events.contains("visibleControl=false"));
	}
}

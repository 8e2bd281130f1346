/*
 * Tests HtmlNavPanel's navigation buttons and its printing. The panel is shown in a real frame so
 * its browser component can load pages from a temporary folder. Waits on the browser come before
 * and after each navigation, so every check sees the page that has finished loading. The print
 * test draws page 0 into an image and checks the pixels inside the imageable area.
 */
package ixdaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ice.iblite.Browser;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlNavPanelTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void backForwardAndHome() throws Exception
	{
		File one = dir.newFile("one.html"), two = dir.newFile("two.html");
		Files.write(one.toPath(), "<A HREF=\"two.html\">two</A>".getBytes());
		Files.write(two.toPath(), "two".getBytes());
		HtmlNavPanel p = new HtmlNavPanel(one.toURI().toURL().toString());
		JFrame f = new JFrame();
		f.add(p);
		f.setSize(400, 300);
		// The frame is shown so the browser is laid out and can load and paint.
		f.setVisible(true);
		// The browser is the panel's second child. The first is the button bar, whose buttons in
		// order are Back, Forward and Home.
		Browser b = (Browser)p.getComponent(1);
		b.htmlWait(true);
		b.gotoLocation("two.html", "_top", null);
		// Home returns to one.html, the page the panel was built with.
		String[] expect = { "one.html", "two.html", "one.html" };	// after Back, Forward, Home
		for (int i = 0; i < 3; i++) {
			b.htmlWait(true);
			((JButton)((JPanel)p.getComponent(0)).getComponent(i)).doClick();
			b.htmlWait(true);
			assertTrue(b.getCurrentLocation(), b.getCurrentLocation().endsWith(expect[i]));
		}
		f.dispose();
	}

	@Test
	public void printsTheResultsPageOnOnePage() throws Exception
	{
		File page = dir.newFile("p.html");
		Files.write(page.toPath(), "<H1>printed</H1>".getBytes());
		HtmlNavPanel p = new HtmlNavPanel(page.toURI().toURL().toString());
		JFrame f = new JFrame();
		f.add(p);
		f.setSize(400, 300);
		f.setVisible(true);
		((Browser)p.getComponent(1)).htmlWait(true);
		BufferedImage img = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
		PageFormat pf = new PageFormat();
		// Only page 0 exists; index 1 gives NO_SUCH_PAGE, so the results page prints on a single
		// page.
		assertEquals(Printable.PAGE_EXISTS, p.print(img.createGraphics(), pf, 0));
		// the panel is drawn inside the imageable area
		assertTrue((img.getRGB((int)pf.getImageableX() + 200, (int)pf.getImageableY() + 10) & 0xFFFFFF) != 0);
		assertEquals(Printable.NO_SUCH_PAGE, p.print(img.createGraphics(), pf, 1));
		f.dispose();
	}
}

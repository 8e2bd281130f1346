package ixdaDor;

import static org.junit.Assert.assertTrue;

import ice.iblite.Browser;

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
		f.setVisible(true);
		Browser b = (Browser)p.getComponent(1);
		b.htmlWait(true);
		b.gotoLocation("two.html", "_top", null);
		String[] expect = { "one.html", "two.html", "one.html" };	// after Back, Forward, Home
		for (int i = 0; i < 3; i++) {
			b.htmlWait(true);
			((JButton)((JPanel)p.getComponent(0)).getComponent(i)).doClick();
			b.htmlWait(true);
			assertTrue(b.getCurrentLocation(), b.getCurrentLocation().endsWith(expect[i]));
		}
		f.dispose();
	}
}

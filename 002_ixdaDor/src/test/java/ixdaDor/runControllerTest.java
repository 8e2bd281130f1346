/*
 * Runs real programs through runController and its launcher. The first test profiles the nested
 * Hello, using its class-path root as the working directory, and waits for the run thread. It then
 * checks the output area, the button label, the class list page and the tabs of theFrame. The
 * second test runs an empty command line and a missing working directory, expecting only launcher
 * output. setUp installs a fresh frame in theFrame before each test, and cleanUp disposes it.
 */
package ixdaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class runControllerTest
{
	private String name = "r" + System.nanoTime();
	private File results = new File(".." + File.separator + "Results" + File.separator + name);
	/**
	 * The profile output path, without ".xml", in the temporary folder; cleanUp deletes the .xml
	 * file.
	 */
	private File xmlOut = new File(System.getProperty("java.io.tmpdir"), name);

	// The program run under the launcher: its output ends without a newline, and Greeting, loaded
	// after Hello, comes first by name.
	public static class Hello
	{
		public static void main(String[] args)
		{
			System.out.print(new Greeting() + args[0]);
		}
	}

	public static class Greeting
	{
		public String toString()
		{
			return "hello ";
		}
	}

	@Before
	public void setUp()
	{
		ixdaDorFrame.theFrame = new ixdaDorFrame();
	}

	@After
	public void cleanUp() throws Exception
	{
		new File(xmlOut + ".xml").delete();
		if (results.exists())
			Files.walk(results.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		ixdaDorFrame.theFrame.dispose();
	}

	@Test
	public void runShowsOutputThenResultPagesAndCharts() throws Exception
	{
		ixdaDorTextArea out = new ixdaDorTextArea();
		JButton button = new JButton("Abort");
		// The class-path root holding the test classes; as the working directory, it lets "-cp ."
		// find Hello.
		String cp = new File(Hello.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		runController r = new runController(button);
		// name serves both as the output folder and as Hello's argument, so it also appears in the
		// output.
		r.setCommand(cp, "-Dixdador.output=" + xmlOut + " -cp . ixdaDor.runControllerTest$Hello " + name, out, xmlOut.getPath(), true);
		r.start();
		r.join(60000);
		// An empty task, queued and waited for, runs only after the updates queued earlier on the
		// event thread, such as the tab changes.
		SwingUtilities.invokeAndWait(() -> {});
		// Hello's output has no trailing newline, yet the launcher's terminating line must still
		// start on a new line.
		assertTrue(out.getText(), out.getText().startsWith("hello " + name + "\nJVM under ixdaDor control is terminating"));
		assertEquals("Run   ", button.getText());
		String classes = new String(Files.readAllBytes(new File(results, "class_det.html").toPath()), "UTF-8");
		assertTrue(classes, classes.contains("ixdaDor/runControllerTest$Hello"));
		int greeting = classes.indexOf("ixdaDor/runControllerTest$Greeting");
		// Greeting must come before Hello in the list even though it is loaded after, so the list
		// is ordered by name.
		assertTrue(classes, greeting > 0 && greeting < classes.indexOf("ixdaDor/runControllerTest$Hello"));
		JTabbedPane tabs = (JTabbedPane)ixdaDorFrame.theFrame.getContentPane().getComponent(1);
		assertTrue(tabs.getComponentAt(1) instanceof HtmlNavPanel);
		assertTrue(tabs.getComponentAt(2) instanceof ChartPanel);
	}

	// The launcher ends without the terminating line: the run ends, with nothing parsed.
	@Test
	public void runEndsWithTheLaunchersOutput() throws Exception
	{
		ixdaDorTextArea out = new ixdaDorTextArea();
		JButton button = new JButton("Abort");
		runController r = new runController(button);
		// An empty command line makes the launcher report that there is no main class.
		r.setCommand(".", "", out, xmlOut.getPath(), true);
		r.start();
		r.join(20000);
		assertFalse(r.isAlive());
		assertTrue(out.getText(), out.getText().startsWith("launcher: no main class"));
		assertEquals("Run   ", button.getText());
		assertFalse(results.exists());
		// The launcher's error output is read and shown too, so a long one cannot stall it.
		r = new runController(button);
		// A working directory that does not exist makes the process start fail, and that message
		// must still reach the output area.
		r.setCommand(xmlOut + "-missing", "-cp . Hello", out, xmlOut.getPath(), true);
		r.start();
		r.join(20000);
		assertFalse(r.isAlive());
		assertTrue(out.getText().contains("Cannot run program"));
	}
}

/*
 * Tests ChartParser on the bundled sample profile and on a malformed one. Given only a path, it
 * lists element names and the header's start and end; given an element name too, it collects that
 * element's attribute lists. The second test also runs the parser's main in a child JVM.
 */
package ixdaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.xml.sax.AttributeList;

public class ChartParserTest
{
	@Test
	public void elementsRunTimesAndAttributes() throws Exception
	{
		String file = new File(getClass().getResource("/sample.xml").toURI()).getPath().replaceFirst("\\.xml$", "");
		ChartParser p = new ChartParser(file);
		assertTrue(p.getElements().containsAll(java.util.Arrays.asList("gc", "method_call", "thread")));
		assertEquals("1000", p.start);
		assertEquals("2000", p.end);
		ChartParser gc = new ChartParser(file, "gc");
		// The sample has two gc elements; index 1 is the second in file order.
		assertEquals(2, gc.getElements().size());
		assertEquals("6000", ((AttributeList)gc.getElements().get(1)).getValue("used_object_space"));
	}

	@Test
	public void badProfileExitsWithOneAndTheMessage() throws Exception
	{
		File bad = File.createTempFile("bad", ".xml");
		bad.deleteOnExit();
		Files.write(bad.toPath(), "<profile><header start=\"1\"></profile>".getBytes());
		// the front end's parser keeps the message instead of ending the program
		assertTrue(new ChartParser(bad.getPath().replaceFirst("\\.xml$", "")).error.contains("header"));
		// The child gets the same JVM, class path and SAX parser property, so it parses as this
		// test does; its error output is merged into standard output so the message can be
		// checked.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Dorg.xml.sax.parser=" + System.getProperty("org.xml.sax.parser"), "-cp", System.getProperty("java.class.path"),
			"ixdaDor.ChartParser", bad.getPath().replaceFirst("\\.xml$", "")).redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot block the child.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(out, out.contains("header"));
	}
}

/*
 * Tests that ixdaDorParser turns a profile XML into HTML pages under ../Results/<name>. Each test
 * writes the profile as <name>.xml in a new temporary folder and passes the path without ".xml".
 * It then reads the pages from the results folder, which cleanUp deletes after each test.
 */
package ixdaDor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.junit.After;
import org.junit.Test;

public class ixdaDorParserTest
{
	/**
	 * nanoTime gives each test its own results folder, so leftover folders from other runs do not
	 * collide.
	 */
	private String name = "t" + System.nanoTime();
	/**
	 * Pages are expected in ../Results/<name>, relative to the working directory.
	 */
	private File results = new File(".." + File.separator + "Results" + File.separator + name);

	@After
	public void cleanUp() throws Exception
	{
		// Reverse order deletes files before the folders that hold them.
		if (results.exists())
			Files.walk(results.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}

	private String parse(String xml) throws Exception
	{
		Path dir = Files.createTempDirectory("ixdaDor");
		Files.write(dir.resolve(name + ".xml"), xml.getBytes("UTF-8"));
		new ixdaDorParser().parse(dir.resolve(name).toString());
		return dir.toString();
	}

	private String page(String file) throws Exception
	{
		return new String(Files.readAllBytes(new File(results, file).toPath()), "UTF-8");
	}

	@Test
	public void profileBecomesResultPages() throws Exception
	{
		parse(new String(Files.readAllBytes(new File(getClass().getResource("/sample.xml").toURI()).toPath()), "UTF-8"));
		String index = page(name + ".html");
		for (String p : new String[] { "mem_alloc.html", "mem_free.html", "mthd_use.html", "class_det.html" }) {
			assertTrue(p, index.contains("HREF=\"" + p + "\""));
			assertTrue(p, new File(results, p).exists());
		}
		// gc row: elapsed from the header's start, duration, heap used
		assertTrue(page("mem_free.html").contains("<TD>300</TD><TD>20</TD><TD>50</TD><TD>4000</TD>"));
		String methods = page("mthd_use.html");
		assertTrue(methods.contains("demo.Hello.work"));
		// Each method is ranked, with its rank written as an anchor on its row.
		assertTrue(methods.contains("<A NAME=\"1\">1</A>"));
		assertTrue(methods.contains("<TR><TD>30</TD><TD>demo.Hello.main</TD></TR>"));
		assertTrue(page("thread_2.html").contains("First accessed at 200 milliseconds into the run, this entity had a lifespan of 300 milliseconds"));
		// Angle brackets in method names are escaped, and class pages nest by package path.
		assertTrue(page("demo/Hello.html").contains("&lt;init&gt;"));
	}

	@Test
	public void indentedProfileBecomesResultPages() throws Exception
	{
		// Whitespace between elements must not break parsing.
		parse("<profile>\n  <header start=\"0\" agentVersion=\"1\"/>\n  <thread thread_name=\"main\" group_name=\"g\" parent_name=\"p\" created=\"0\" ended=\"5\"/>\n</profile>");
		assertTrue(page("thread_1.html").contains("lifespan of 5 milliseconds"));
	}

	@Test
	public void classNameOutsideResultsIsNotWritten() throws Exception
	{
		// A class name containing ../.. must still appear in the class list, but no page may be
		// written outside the results folder.
		parse("<profile><header start=\"0\" agentVersion=\"1\"/><class name=\"../../" + name + "x\" created=\"0\" ended=\"1\"></class></profile>");
		assertTrue(page("class_det.html").contains(name + "x"));
		assertFalse(new File(results, "../../" + name + "x.html").exists());
	}
}

/*
 * Tests that ChartMaster builds chart data from profile elements and that ChartPanel charts the
 * element picked in its lists. Each line of the temporary property file defines one chart by name,
 * attribute and axis words. Results are read either from the DataSourceTemplate or, through
 * reflection, from the data view of the chart the panel shows.
 */
package ixdaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jclass.chart.ChartDataView;

import org.junit.Test;
import org.xml.sax.helpers.AttributeListImpl;

public class ChartMasterTest
{
	/**
	 * Builds a SAX attribute list from name/value pairs, standing for one parsed profile element;
	 * an odd number of arguments runs past the array.
	 */
	private static AttributeListImpl element(String... pairs)
	{
		AttributeListImpl a = new AttributeListImpl();
		for (int i = 0; i < pairs.length; i += 2)
			a.addAttribute(pairs[i], "CDATA", pairs[i + 1]);
		return a;
	}

	private static String prop() throws Exception
	{
		// deleteOnExit keeps repeated runs from leaving property files behind.
		File f = File.createTempFile("charter", ".prop");
		f.deleteOnExit();
		Files.write(f.toPath(), "Heap used,used,GC,Bytes\nLive threads,created,thread\nCreated,created,Item,Time\n".getBytes());
		return f.getPath();
	}

	/**
	 * Selects an element and the "Created" chart, then fires the panel's action as a button press
	 * would. It then reads the private yData of the chart now in the right pane, for example
	 * "[[1000, 1200]]" for one series of two values.
	 */
	private static String shown(ChartPanel p, JList elements, JList types, String element) throws Exception
	{
		elements.setSelectedValue(element, false);
		types.setSelectedValue("Created", false);
		p.actionPerformed(null);
		Field y = ChartDataView.class.getDeclaredField("yData");
		y.setAccessible(true);
		// Relies on the right pane being a JPanel whose first child is the Chart.
		return Arrays.toString((Object[])y.get(((Chart)((JPanel)p.getRightComponent()).getComponent(0)).getDataView(0)));
	}

	@Test
	public void panelChartsTheSelectedElementOfTheLoadedFile() throws Exception
	{
		ChartPanel p = new ChartPanel();
		// The panel takes the profile path without ".xml", so the suffix is stripped.
		p.setSource(new File(getClass().getResource("/sample.xml").toURI()).getPath().replaceFirst("\\.xml$", ""));
		p.addNewModule("gc", new ChartMaster(prop()));
		p.addNewModule("thread", new ChartMaster(prop()));
		// The element list and the chart-type list are found by position: the second and third
		// children of the left pane's first panel.
		JPanel controls = (JPanel)((JPanel)p.getLeftComponent()).getComponent(0);
		JList elements = (JList)((JScrollPane)controls.getComponent(1)).getViewport().getView();
		JList types = (JList)((JScrollPane)controls.getComponent(2)).getViewport().getView();
		assertEquals("[[1000, 1200]]", shown(p, elements, types, "thread"));
		// Keeping the same chart type but picking another element must re-read the values instead
		// of keeping the thread ones.
		assertEquals("[[1300, 1600]]", shown(p, elements, types, "gc"));	// same chart type, other element
		p.addNewModule("method_call", new ChartMaster(prop()));		// clears the element selection
		// After a module is added, the chart-type list stays empty until an element is chosen
		// again.
		assertEquals(0, types.getModel().getSize());
		File second = File.createTempFile("second", ".xml");
		second.deleteOnExit();
		Files.write(second.toPath(), "<profile><gc created=\"7\"/></profile>".getBytes());
		// Loading another file must replace the element list; this file has only gc.
		p.setSource(second.getPath().replaceFirst("\\.xml$", ""));
		assertEquals(1, elements.getModel().getSize());
		assertEquals("[[7]]", shown(p, elements, types, "gc"));
	}

	@Test
	public void valueChartOverElements() throws Exception
	{
		// getTag names the attribute used for point labels, here "name".
		ChartMaster m = new ChartMaster(prop()) {
			protected String getTag() { return "name"; }
		};
		Vector e = new Vector();
		e.add(element("used", "400", "name", "a"));
		e.add(element("used", "600", "name", "b"));
		DataSourceTemplate d = m.createTemplate("Heap used", e);
		// For a value chart, the X values are just the indices 0, 1, ... of the elements, in
		// order.
		assertEquals("[0, 1]", d.getXData().toString());
		assertEquals("[400, 600]", d.getYData().toString());
		assertEquals("b", d.getPointLabels()[1]);
		assertEquals("GC", d.getXName());
		assertEquals("Bytes", d.getYName());
		// An unknown chart name gives null, not an empty template.
		assertNull(m.createTemplate("No such chart", e));
	}

	@Test
	public void liveCountOverTheRun() throws Exception
	{
		ChartMaster m = new ChartMaster(prop(), 1000, 1500);
		Vector e = new Vector();
		e.add(element("created", "1000", "ended", "1200"));
		e.add(element("created", "1100", "ended", "1500"));
		DataSourceTemplate d = m.createTemplate("Live threads", e);
		Vector x = d.getXData(), y = d.getYData();
		// A run from 1000 to 1500 spans 500 ms, sampled in 50 steps of 10, so x holds the offsets
		// 0, 10, ... 490.
		assertEquals(50, x.size());
		assertEquals(10L, x.get(1));
		assertEquals(0, y.get(0));      // at 1000 nothing is strictly alive
		assertEquals(1, y.get(1));      // 1010
		assertEquals(2, y.get(15));     // 1150
		assertEquals(1, y.get(20));     // 1200: the first has ended
		assertEquals("created", d.getXName());
		assertEquals("thread", d.getYName());
	}
}

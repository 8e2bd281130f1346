/*
 * Tests that transform turns a template's X and Y rows into one series per point, as a pie chart
 * needs, and that it works on a clone while the original keeps its layout.
 */
package ixdaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class DataSourceTemplateTest
{
	@Test
	public void transformMakesEachPointASeries()
	{
		DataSourceTemplate d = new DataSourceTemplate("A", "A");
		d.setYData(new Vector(Arrays.asList(5, 7, 9)));
		d.setXData(new Vector(Arrays.asList(0, 1, 2)));
		d.setPointLabel("a", 0);
		d.setPointLabel("b", 1);
		d.setPointLabel("c", 2);
		// Cloned first, because transform changes the template it is called on.
		DataSourceTemplate pie = (DataSourceTemplate)d.clone();
		pie.transform();
		// Four rows: the X row plus one single-value series for each of the three points.
		assertEquals(4, pie.getNumRows());
		assertEquals("[0, 1, 2]", pie.getRow(0).toString());
		assertEquals("[5]", pie.getRow(1).toString());
		assertEquals("[9]", pie.getRow(3).toString());
		assertEquals("a", pie.getSeriesLabel(0));
		assertEquals("b", pie.getSeriesLabel(1));
		assertEquals("a", pie.getSeriesLabel(0));	// asked again, e.g. on a repaint
		assertNull(pie.getPointLabels());
		// the cached original keeps its X/Y layout for line and bar charts
		assertEquals(2, d.getNumRows());
		assertEquals("[5, 7, 9]", d.getYData().toString());
		assertEquals("c", d.getPointLabels()[2]);
		DataSourceTemplate two = (DataSourceTemplate)d.clone();
		two.setYData(new Vector(Arrays.asList(1, 2)));
		two.transform();
		// Six rows: the X row plus 3 + 2 single-value series; row 4 holds the first value of the
		// second Y row.
		assertEquals(6, two.getNumRows());
		assertEquals("[9]", two.getRow(3).toString());
		assertEquals("[1]", two.getRow(4).toString());
	}
}

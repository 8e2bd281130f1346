package ixdaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;
import org.xml.sax.helpers.AttributeListImpl;

public class ChartMasterTest
{
	private static AttributeListImpl element(String... pairs)
	{
		AttributeListImpl a = new AttributeListImpl();
		for (int i = 0; i < pairs.length; i += 2)
			a.addAttribute(pairs[i], "CDATA", pairs[i + 1]);
		return a;
	}

	private static String prop() throws Exception
	{
		File f = File.createTempFile("charter", ".prop");
		f.deleteOnExit();
		Files.write(f.toPath(), "Heap used,used,GC,Bytes\nLive threads,created,thread\n".getBytes());
		return f.getPath();
	}

	@Test
	public void valueChartOverElements() throws Exception
	{
		ChartMaster m = new ChartMaster(prop()) {
			protected String getTag() { return "name"; }
		};
		Vector e = new Vector();
		e.add(element("used", "400", "name", "a"));
		e.add(element("used", "600", "name", "b"));
		DataSourceTemplate d = m.createTemplate("Heap used", e);
		assertEquals("[0, 1]", d.getXData().toString());
		assertEquals("[400, 600]", d.getYData().toString());
		assertEquals("b", d.getPointLabels()[1]);
		assertEquals("GC", d.getXName());
		assertEquals("Bytes", d.getYName());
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

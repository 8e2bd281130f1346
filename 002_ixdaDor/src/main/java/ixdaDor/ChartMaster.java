/*
 * Reads a control file of comma-separated records whose first field names a chart type. It turns
 * element attribute lists parsed from a profile into DataSourceTemplate objects. createTemplate
 * finds the record for a chart type and dispatches on how many fields follow the name: three build
 * a per-element value chart through objectCount, and two build a count of active items over time
 * through itemCount. start and end bound the range that itemCount samples. Subclasses override
 * getTag to name the attribute used for point labels.
 */
package ixdaDor;

import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.AttributeList;

public class ChartMaster
{
	private Vector fileStrings = new Vector();
	private Vector charts = new Vector();
	/**
	 * Set only by the three-argument constructor; the one-argument form leaves both at zero, so
	 * itemCount then samples a single instant.
	 */
	private long start, end;
	
	public ChartMaster(String filename)
	{
		loadFile(filename);
	}
	
	public ChartMaster(String filename, long start, long end)
	{	
		this.start = start;
		this.end = end;
		loadFile(filename);
	}

	public DataSourceTemplate createTemplate(String chartType, Vector elementAttr)
	{
		// findRecord has already consumed the name token, so countTokens counts only the remaining
		// fields; the record "X,a,b,c" gives 3 and goes to objectCount.
		StringTokenizer st = findRecord(chartType);
		if (st == null)
			System.out.println("No chart type");
		else if (st.countTokens() == 3) {		// object-count type chart
			String attribute = st.nextToken();
			String xLabel = st.nextToken();
			String yLabel = st.nextToken();
			return objectCount(elementAttr, attribute, xLabel, yLabel);
		}
		else if (st.countTokens() == 2) {		// item-count type chart
			String attribute = st.nextToken();
			String elemName = st.nextToken();
			return itemCount(elementAttr, attribute, elemName);
		}
		
		// Reached when no record matches or the field count is neither 2 nor 3.
		return null;
	}
	
	private StringTokenizer findRecord(String chartType)
	{
		for (int i = 0; i < fileStrings.size(); i++) {
			// Records are scanned in file order and the first one whose name matches wins, so
			// later duplicates are never used.
			StringTokenizer st = new StringTokenizer ((String)fileStrings.elementAt(i), ",");
			if (st.nextToken().equals(chartType))
				return st;
		}
		return null;
	}

	public Vector getChartTypes()
	{
		// The same Vector is cleared, refilled and returned on each call, so a caller holding an
		// earlier result sees it change.
		charts.removeAllElements();
		for (int i = 0; i < fileStrings.size(); i++) {
			StringTokenizer st = new StringTokenizer ((String)fileStrings.elementAt(i), ",");
			charts.add(st.nextToken());
		}
		return charts;
	}
	
	protected String getTag() {
		return null;
	}
	
	public DataSourceTemplate itemCount (Vector elementAttr, String name, String type)
	{
		Long created, ended;
		long test, st, et;
		Vector counts = new Vector();				// number of currently active items at each test
		Vector testVector = new Vector();			// time of each test point
		int count = 0, testCount = 0;
		test = 0;
		final int TEST_POINTS = 50;					// how many test points is desired
		DataSourceTemplate d = new DataSourceTemplate ("Legend", "A");
		test = start;

		// Samples 50 instants from start in steps of (end-start)/50. With start 1000 and end 2000
		// the step is 20, giving 1000, 1020, …, 1980. An element counts only when the instant lies
		// strictly between its created and ended values.
		for (int j = 0; j < TEST_POINTS; j++) {
			for (int i = 0; i < elementAttr.size(); i++) {
				created = new Long (((AttributeList)elementAttr.elementAt(i)).getValue("created"));
				ended = new Long (((AttributeList)elementAttr.elementAt(i)).getValue("ended"));
				st = created.longValue();
				et = ended.longValue();
				if (test > st && test < et) {
					count++;
				}
			}
			counts.addElement (new Integer (count));
			testVector.addElement(new Long(test));
			count = 0;
			// Integer division truncates the step; a range shorter than 50 gives a step of 0, so
			// every test point equals start.
			test += (int) ( ((end-start) / TEST_POINTS));
		}
		
		// find the starting time
		long firstTime = ((Long)testVector.firstElement()).longValue();
		
		// correct the time display
		for (int i = 0; i < testVector.size(); i++) {
			// Rebases the times to the first test point, so 1000, 1020 become 0, 20.
			long timeOut = ((Long) testVector.get(i)).longValue() - firstTime;
			testVector.setElementAt(new Long(timeOut), i);
		}

		d.setXData(testVector);
		d.setYData(counts);

		d.setXName(name);
		d.setYName(type);
		
		return d;
	}
	
	private void loadFile(String filename)
	{
		ControlFileReader reader = new ControlFileReader(filename);
		String line;
		// Appends each line returned by the reader until it returns null at end of file.
		while ((line = reader.getNextCommand()) != null)
			fileStrings.addElement(line);
	}
	
	public DataSourceTemplate objectCount(Vector elementAttr, String name, String xLabel, String yLabel)
	{
		Vector values = new Vector();			// attribute value of each element
		Vector indexes = new Vector();		// index of each element
		DataSourceTemplate d = new DataSourceTemplate("A", "A");
		
		for (int i = 0; i < elementAttr.size(); i++) {
			values.addElement(((AttributeList)elementAttr.elementAt(i)).getValue(name));
			// The label comes from the attribute named by getTag; the base class returns null for
			// that name.
			d.setPointLabel(((AttributeList)elementAttr.elementAt(i)).getValue(getTag()), i);
		}
		
		for (int i = 0; i < elementAttr.size(); i++)
			indexes.addElement(new Integer(i));
			
		d.setYData(values);
		// setXData inserts at index 0, so X ends up as row 0 even though Y was added first.
		d.setXData(indexes);
		d.setNPoints (values.size());
		d.setXName(xLabel);
		d.setYName(yLabel);
		return d;
	}
}

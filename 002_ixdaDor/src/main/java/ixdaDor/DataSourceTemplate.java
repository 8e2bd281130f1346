/*
 * Holds chart data for the JClass Chartable interface as a vector of rows: row 0 is the X values
 * and later rows are Y series. Point labels and series labels sit in parallel arrays that grow
 * together. Builders call setXData and setYData in either order, since X is inserted at the front,
 * then set the point count and axis names. Chart reads the result through the Chartable getters.
 * For pie display Chart clones it and calls transform, which splits each Y row into one-value
 * series.
 */
package ixdaDor;

import java.util.Vector;

import jclass.chart.Chartable;

class DataSourceTemplate implements Chartable, Cloneable
{
    private Vector data = new Vector();
    String name = new String();
    String type = new String();
    private int nPoints;
    private static final int LABEL_ARRAY_SIZE = 64;
    private String[] pointLabel = new String[LABEL_ARRAY_SIZE];
    private String[] seriesLabel = new String[LABEL_ARRAY_SIZE];
    String xName, yName;

    DataSourceTemplate (String name, String type)
    {
        this.name = "Legend";
        this.type = type;
    }
    
    public Object clone() {
        try {
            DataSourceTemplate d = (DataSourceTemplate) super.clone();
            // Only the outer row vector is copied; the row vectors and both label arrays remain
            // shared with the original.
            d.data = (Vector) this.data.clone();
            return d;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }


    /**
     * Returns the way that the datasource is organized.
     */
    public int getDataInterpretation()
    {
        return 0;
    }

    /**
     * Returns an Object representing the datapoint at row, col in the
     * datasource.
     */
    public Object getDataItem(int row, int col)
    {
        Object obj = null;
        try {
            // Any out-of-range row or column yields null instead of an exception, because the
            // catch swallows it.
            obj = (((Vector)data.elementAt(row)).elementAt(col));
        } catch (Exception e) {}
        return obj;
    }

    /** Returns the number of datapoints in each series. */
    public int getNPoints()
    {
        return nPoints;
    }

    public String getName()
    {
        return name;
    }

    /** Returns the number of series in the datasource. */
    public int getNumRows()
    {
        if (data == null)
            return 0;
        return data.size();
    }

    public String[] getPointLabels()
    {
        return pointLabel;
    }

    public Vector getRow(int row)
    {
        Vector v = null;
        try {
            v = (Vector)data.elementAt(row);
        } catch (Exception e) {}
        return v;
    }

    public String getSeriesLabel(int series)
    {
    	return seriesLabel[series];
    }

    public String getSeriesName(int series)
    {
        return null;
    }

    public String getType()
    {
        return type;
    }

    public Vector getXData()
    {
        return (Vector)data.firstElement();

    }

    public String getXName()
    {
        return xName;
    }

    public Vector getYData()
    {
        // Row 1 is the first series after the X row at index 0.
        return (Vector)data.elementAt(1);
    }

    public String getYName()
    {
        return yName;
    }

    public void setNPoints(int n)
    {
        nPoints = n;
    }

    public void setName(String n)
    {
        name = n;
    }

    public void setPointLabel(String label, int index)
    {
        if (index > pointLabel.length - 1) {
            // Both arrays double together when index passes the end; with length 64, index 64
            // grows them to 128 before storing.
            String[] newSeries = new String[2 * seriesLabel.length];
            String[] newPoint = new String[2 * pointLabel.length];
            System.arraycopy(pointLabel, 0, newPoint, 0, pointLabel.length);
            System.arraycopy(seriesLabel, 0, newSeries, 0, seriesLabel.length);
            pointLabel = newPoint;
            seriesLabel = newSeries;
        }
        pointLabel[index] = label;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setXData(Vector v)
    {
        // Inserting at 0 shifts any rows already added, so Y rows set earlier move behind X.
        data.add (0, v);
    }

    public void setXName(String xName)
    {
        this.xName = xName;
    }

    public void setYData(Vector v)
    {
        data.add(v);
    }

    public void setYName(String yName)
    {
        this.yName = yName;
    }

    public String toString()
    {
        return name;
    }
    
    public void transform() {
        int stop = data.size();
        // stop is taken before the loop, so new one-value rows appended at the end are never
        // reprocessed. For rows [X, [5,7,9]] the result is [X, [5], [7], [9]].
        for(int i = 1; i < stop; i++) {
            Vector next = (Vector)data.elementAt(1);
            // The next original row is always at index 1: each one removed shifts the rest down,
            // and the new series go after them.
            data.removeElementAt(1);
            for (int j = 0; j < next.size(); j++) {
                Vector temp = new Vector();
                temp.add(next.elementAt(j));
                data.add(temp);
            }
        }
        // Point labels become series labels, one per new series; pointLabel is then null, so
        // getPointLabels returns null after transform.
        for (int j = 0; j < pointLabel.length; j++)
            seriesLabel[j] = pointLabel[j];
        pointLabel = null;
    }
}

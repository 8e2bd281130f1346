/*
 * Parses a file named by appending .xml to the given path with a SAX parser, in one of two modes
 * chosen by the constructor. The one-argument form records the start attribute of header elements
 * and the end attribute of trailer elements, and gathers each distinct element name. The
 * two-argument form instead gathers a copy of the attribute list of every element with the given
 * name. Results go into the package fields and elements, which ChartPanel reads after
 * construction. A failure stops the parse, is stored in error, and keeps whatever was gathered
 * before it.
 */
package ixdaDor;

import com.sun.xml.parser.Resolver;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributeListImpl;
import org.xml.sax.helpers.ParserFactory;

public class ChartParser
{
	private Vector elements = new Vector();
	private Vector elementList = new Vector();
	Hashtable hash = new Hashtable();
	/**
	 * Stay null when the file has no header or trailer element carrying these attributes.
	 */
	String start;
	String end;
	String error;		// why the file did not parse, or null
	
	public ChartParser(String file)
	{
		try {
			InputSource is = Resolver.createInputSource(new File (file + ".xml"));
		    Parser parser = ParserFactory.makeParser();

		    parser.setDocumentHandler(new innerParser(this));
		    // Validity errors reported to this handler are rethrown, so they end the parse through
		    // the SAXParseException catch below.
		    parser.setErrorHandler(new MyErrorHandler());
		    parser.parse(is);
		    
		}

		catch (SAXParseException err) {
	    	// Failures are printed and kept in error, leaving partial results; the command line
	    	// start ends with 1 on them.
	    	System.out.println(error = err.getMessage());
	    } catch (SAXException e) {
	    	System.out.println(error = e.getMessage());
	    } catch (Throwable t) {
	    	t.printStackTrace ();
	    	error = t.toString();
	    }
	}

	public ChartParser(String file, String element)
	{
		try {
			InputSource is = Resolver.createInputSource(new File (file + ".xml"));
		    Parser parser = ParserFactory.makeParser();

		    // The element-collecting handler clears elements on construction, before parsing
		    // begins.
		    parser.setDocumentHandler(new innerElementParser(this, element));
		    parser.setErrorHandler(new MyErrorHandler());
		    parser.parse(is);
		    
		}

		catch (SAXParseException err) {
	    	System.out.println(error = err.getMessage());
	    } catch (SAXException e) {
	    	System.out.println(error = e.getMessage());
	    } catch (Throwable t) {
	    	t.printStackTrace ();
	    	error = t.toString();
	    }
	}
	
	public Vector getElements()
	{
		return elements;
	}
	
	public static void main(String[] args) {
	    if (new ChartParser (args[0]).error != null)
	        System.exit (1);
	}
	
	//#### CLASS INNER ERROR HANDLER
    static class MyErrorHandler extends HandlerBase {
        public void error(SAXParseException e)
            throws SAXParseException
        {
            // Rethrowing turns a recoverable error into a fatal one, so an invalid document is
            // never read past the first error.
            throw e;
        }

        public void warning(SAXParseException err)
            throws SAXParseException
        {
            // Warnings are printed with line and system id, and parsing continues.
            System.out.println("** Warning"
                + ", line " + err.getLineNumber()
                + ", uri " + err.getSystemId());
            System.out.println("   " + err.getMessage());
        }
    }

    //#### CLASS INNER PARSER
    static class innerParser implements DocumentHandler {
    	ChartParser chartParser;
    	Vector elements = new Vector();
    	
    	public innerParser(ChartParser chartParser) {
    		this.chartParser = chartParser;
    	}
    		
        public void characters (char ch[], int start, int length) throws SAXException {
        }

        public void endDocument () throws SAXException {
        }

        /**
         * Names are recorded at closing tags, so a child precedes its parent: <a><b/></a> yields
         * b, then a. The contains check drops repeats.
         */
        public void endElement (String name) throws SAXException {
        	if (!chartParser.elements.contains(name))
        		chartParser.elements.add(name);
        }
 
       private String getField(String name, AttributeList attr, String tag, String field) throws SAXException {
        	if (name.compareTo(tag) == 0)
        		return attr.getValue(field);
        	return null;
        }
       
        public void ignorableWhitespace (char ch[], int start, int length) throws SAXException {
        }
        
        public void processingInstruction (String target, String data) throws SAXException
        {
        }

        public void setDocumentLocator (Locator locator) {
        }
        
        public void startDocument () throws SAXException {
        }
        
        public void startElement (String name, AttributeList attr) throws SAXException {
        	if (name == "header")
        		chartParser.start = attr.getValue("start");
        	if (name == "trailer")
        		chartParser.end = attr.getValue("end");
        	
        
        }
        

    }    	

	//#### CLASS INNER PARSER
    static class innerElementParser implements DocumentHandler {
    	ChartParser chartParser;
    	String elementToCollect = new String();
    	
    	public innerElementParser(ChartParser chartParser, String elementName) {
    		this.chartParser = chartParser;
    		this.elementToCollect = elementName;
    		// Clearing here means the vector holds only this parse's attribute lists.
    		this.chartParser.elements.removeAllElements();
    	}
    		
        public void characters (char ch[], int start, int length) throws SAXException {
        }

        public void endDocument () throws SAXException {
        }

        public void endElement (String name) throws SAXException {
        }
 
       private String getField(String name, AttributeList attr, String tag, String field) throws SAXException {
        	if (name.compareTo(tag) == 0)
        		return attr.getValue(field);
        	return null;
        }
       
        public void ignorableWhitespace (char ch[], int start, int length) throws SAXException {
        }
        
        public void processingInstruction (String target, String data) throws SAXException
        {	// no such instruction to process
        }

        public void setDocumentLocator (Locator locator) {
        }
        
        public void startDocument () throws SAXException {
        }
        
        public void startElement (String name, AttributeList attr) throws SAXException {
        	if (elementToCollect == name)
        		chartParser.elements.addElement(new AttributeListImpl(attr));
        }
    }    	

}

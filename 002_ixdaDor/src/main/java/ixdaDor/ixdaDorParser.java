/*
 * Turns a profiler's XML report into a set of linked HTML pages under ../Results/<base name>,
 * using a SAX1 parser that streams elements to the inner document handler. parse records the file
 * name in static fields, builds the parser and feeds it <name>.xml. The handler keeps one writer
 * per output page, plus current-page writers for threads, GC events and classes, each replaced
 * when the next element of that kind starts. Shared fields such as testStart, created and ended
 * carry timing values between callbacks. The header element must come first, since it opens the
 * summary pages that later elements write into.
 */
package ixdaDor;

import com.sun.xml.parser.Resolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.ParserFactory;

public class ixdaDorParser { 

	/**
	 * Set by parse and read by the handler when it builds output paths, so each parse overwrites
	 * the values used by any earlier one.
	 */
	static private String fileName;
	static private String fileBase;
	
	// list of charts
	static private Vector chartList = new Vector();
	
	static public Vector getChartList() {
		return chartList;
	}
	
	/**
	 * Expects exactly one argument: the report path without its ".xml" suffix, which parse
	 * appends.
	 */
	public static void main(String args[])
	{
		if ( args.length != 1) {
			System.err.println("Usage: cmd filename");
			System.exit(1);
		}

		try {
			ixdaDorParser parser = new ixdaDorParser();
			parser.parse(args[0]);
		} catch (IOException e) {
			// ignored
		}
	}

	public void parse (String fName)
		throws IOException {
		fileName = fName;
		// Keeps only the text after the last separator. For example, "runs/app" on a '/' system
		// gives "app", and output goes to ../Results/app. With no separator, lastIndexOf returns
		// -1, so the substring starts at 0 and the whole name is kept.
		fileBase = fileName.substring(fileName.lastIndexOf(File.separatorChar)+1);

		// Parse the file
		try {

			// The caller passes the name without an extension; the XML file read is always fName
			// plus ".xml".
			InputSource source = Resolver.createInputSource(new File(fileName + ".xml"));

			// Uses the SAX1 factory, which picks the parser class named by the org.xml.sax.parser
			// system property.
			Parser parser = ParserFactory.makeParser();
			parser.setDocumentHandler(new innerParser());
			parser.setErrorHandler(new MyErrorHandler());
			// Drives all of innerParser's callbacks in document order; every HTML page is written
			// as a side effect of this call.
			parser.parse(source);

		} catch (SAXParseException err) {
			System.out.println ("** Parsing error"
				+ ", line " + err.getLineNumber ()
				+ ", uri " + err.getSystemId ());
			System.out.println("   " + err.getMessage ());

		} catch (SAXException e) {
			// Handler methods wrap I/O failures in a SAXException, so the embedded exception is
			// unwrapped to print the real cause's stack trace.
			Exception  x = e;

			if (e.getException () != null)
				x = e.getException ();
			x.printStackTrace ();

		} catch (Throwable t) {
			t.printStackTrace ();
		}
	}


	/**
	 * Error handler which rethrows errors and prints out warnings.
	 */
	static class MyErrorHandler extends HandlerBase {

		/**
		 * Rethrowing turns recoverable parse errors into a stop, so they reach the
		 * SAXParseException branch in parse and are printed with their line and URI.
		 */
		public void error (SAXParseException exception)
			throws SAXParseException {
			throw exception;
		}

		/**
		 * Warnings are only printed; parsing goes on.
		 */
		public void warning (SAXParseException exception)
			throws SAXParseException {
			System.out.println ("** Warning"
				+ ", line " + exception.getLineNumber ()
				+ ", uri " + exception.getSystemId ());
			System.out.println("   " + exception.getMessage ());
		}
	}

	/**
	 * One instance handles one document. Its writers and counters are per-document state that
	 * begins in startDocument and is closed in endDocument.
	 */
	static class innerParser implements DocumentHandler
	{

		/**
		 * Index page, opened in startDocument and finished in endDocument.
		 */
		private Writer out;

		/**
		 * Current per-thread, per-GC and per-class pages. Each is closed and replaced when the
		 * next thread, gc or class element starts, and whichever is still open is closed in
		 * endDocument.
		 */
		private Writer thread_out = null;
		private Writer gc_out = null;
		private Writer class_out = null;
		
		private FileOutputStream ostream = null;
		private ObjectOutputStream chart_dat = null;

		private Writer mem_alloc = null;
		private Writer mem_free = null;
		private Writer mthd_use = null;

		/**
		 * Target page for handleBase output and for trace tables. It is set to the thread,
		 * instance (gc_out), class or GC summary page by whichever of those elements came last.
		 */
		private Writer curFile;
		private Writer class_det = null;

		/**
		 * testStart comes from the header and is the origin for every "milliseconds into the run"
		 * value.
		 */
		private long testStart, testEnd;

		/**
		 * Counters that number the thread_N.html and gc_N.html files, starting at 1.
		 */
		private int thrID = 1;
		private int gcID  = 1;
		/**
		 * Written by getBase from the latest element's created/ended attributes and read straight
		 * after by the caller.
		 */
		private long created, ended;
		private int monThrID = 0;

		/**
		 * True while a monitor-wait table is open on the current thread page, so its opening tags
		 * are written once per wait list.
		 */
		private boolean inWaitTable = false;
		
		private Vector thrVector = new Vector();
		
		/**
		 * Rank of the latest method_call. Each method_invoker that follows is stored with it in
		 * invList, and the invoker tables are written only when method_use ends.
		 */
		private String currentRank;
		private Vector invList = new Vector();

		/**
		 * Parser calls this once at the beginning of a document
		 */
		public void startDocument ()
			throws SAXException {
			// Creates the results directory, including missing parents, before opening the index
			// page inside it.
			try {
				(new File(".." + File.separator + "Results" + File.separator + fileBase)).mkdirs();
				out = new OutputStreamWriter(new FileOutputStream(".." + File.separator + "Results" + File.separator + fileBase + File.separator + fileBase + ".html"));
				
				emit(out, "<HTML>\n");
				
			} catch (IOException e) {
				throw new SAXException("I/O error", e);
			}
		}

		/**
		 * Parser calls this for each element in a document
		 */
		public void startElement (String name, AttributeList atts)
			throws SAXException {

			// Handle individual tags
			if (name.compareTo("header")==0) {
				// Header tag, print out the version number and
				// the index HTML page.

				testStart = Long.parseLong(atts.getValue("start"));

				emit(out, "<HEAD>\n<TITLE>ixdaDor (version "+ atts.getValue("agentVersion") +") results</TITLE>\n</HEAD>\n<BODY>\n");

				emit(out, "<H1>ixdaDor Profiling Results</H1>");
				emit(out, "<p>ixdaDor has collected information on your application which may be accessed using the following links. :-</p>");
 				emit(out, "<HR WIDTH=\"50%\">");
				emit(out, "<p><A HREF=\"mem_alloc.html\">Thread Information</A></p>");
				emit(out, "<p><A HREF=\"mem_free.html\">Garbage Collection</A></p>");
				emit(out, "<p><A HREF=\"mthd_use.html\">Method Usage</A></p>");
				emit(out, "<p><A HREF=\"class_det.html\">Class Details</A></p>");

				// These summary pages are opened only when the header is seen. Later elements
				// write into them, so a report whose first element after the root is not the
				// header has no pages to write to.
				try {
					mem_alloc = new OutputStreamWriter(new FileOutputStream(".." + File.separator + "Results" + File.separator + fileBase + File.separator + "mem_alloc.html"));
					emit(mem_alloc,"<HTML><HEAD><TITLE>Thread Details</TITLE></HEAD><BODY><H1>Thread Details</H1>\n");
					emit(mem_alloc,"<p>The following links provide information on each thread.</p>\n");

					class_det = new OutputStreamWriter(new FileOutputStream(".." + File.separator + "Results" + File.separator + fileBase + File.separator + "class_det.html"));
					emit(class_det,"<HTML><HEAD><TITLE>Class Details</TITLE></HEAD><BODY><H1>Class Information</H1>\n");
					emit(class_det,"<p>The following table contains information about class implementation details. The classes are listed in alphabetical order.</p>\n");
					emit(class_det,"<TABLE COLS=2 WIDTH=\"50%\" CELLPADDING=\"8\" CELLSPACING=\"4\" BORDER><CAPTION ALIGN=\"TOP\"> <B>Class Details</B></CAPTION>\n");
					emit(class_det,"<TR><TH>Name</TH><TH>Source File</TH></TR>\n");
					
					// mem_free
					mem_free = new OutputStreamWriter(new FileOutputStream(".." + File.separator + "Results" + File.separator + fileBase + File.separator + "mem_free.html"));
					emit(mem_free,"<HTML><HEAD><TITLE>Garbage Collection</TITLE></HEAD><BODY><H1>Garbage Collection</H1>\n");
					emit(mem_free,"<p>The following table contains information about garbage collection (GC) activity which has been collected by the profiler. The GC events are listed in the order in which they occurred during the profiling (The information on memory usage is reported after the GC task has completed).</p>\n");
					emit(mem_free,"<TABLE COLS=6 WIDTH=\"50%\" CELLPADDING=\"8\" CELLSPACING=\"4\" BORDER><CAPTION ALIGN=\"TOP\"> <B>Garbage Collection Events</B></CAPTION>\n");
					emit(mem_free,"<TR><TH>Number</TH><TH>Elapsed Run Time (milliseconds)</TH><TH>GC Duration (milliseconds)</TH><TH>Live Object Count</TH><TH>Heap Used (bytes)</TH><TH>Heap Size (bytes)</TH></TR>\n");

					// Method Use
					mthd_use = new OutputStreamWriter(new FileOutputStream(".." + File.separator + "Results" + File.separator + fileBase + File.separator + "mthd_use.html"));
					emit(mthd_use,"<HTML><HEAD><TITLE>Method Profile</TITLE></HEAD><BODY>\n");

					ostream = new FileOutputStream(".." + File.separator + "Results" + File.separator + fileBase + File.separator + fileBase + ".dat");
					chart_dat = new ObjectOutputStream(ostream);

				} catch (IOException e) {
					throw new SAXException("I/O error", e);
				}
			}

			// The trailer finishes only the summary pages. Their writers stay open until
			// endDocument closes them.
			if (name.compareTo("trailer")==0) {
				testEnd = Long.parseLong(atts.getValue("end"));
				
				if (mem_alloc != null) {
					emit(mem_alloc, "</BODY></HTML>\n");
				}
				if (mem_free != null) {
					emit(mem_free, "</TABLE></BODY></HTML>\n");
				}
				if (mthd_use != null) {
					emit(mthd_use, "</BODY></HTML>\n");
				}
				if (class_det != null) {
					emit(class_det, "</TABLE></BODY></HTML>\n");
				}
			}
			
			if (name.compareTo("thread")==0) {
				// Finishes and closes the previous thread's page before this thread's page
				// replaces it.
				if (thread_out != null) {
					emit(thread_out, "</BODY></HTML>");
				try {
					thread_out.close();
				} catch (IOException e) {
					throw new SAXException("I/O error", e);
				}
				}
				// The anchor NAME is the thread name, which is the target of the
				// "mem_alloc.html#name" links written for wait lists. The HREF uses thrID before
				// it is incremented, so it matches the file opened next.
				emit(mem_alloc, "<p><A NAME=\"" + atts.getValue("thread_name") + "\" HREF=\"thread_" + String.valueOf(thrID) + ".html\">" + atts.getValue("group_name") + File.separator + atts.getValue("parent_name") + File.separator + atts.getValue("thread_name") + "</A></p>\n");

				try {
					thread_out = new OutputStreamWriter(new FileOutputStream(".." + File.separator + "Results" + File.separator + fileBase + File.separator + "thread_" + String.valueOf(thrID) + ".html"));
				} catch (IOException e) {
					throw new SAXException("I/O error", e);
				}

				emit(thread_out,"<HTML><HEAD><TITLE>Thread Details</TITLE></HEAD><BODY><H1>" + atts.getValue("group_name") + File.separator + atts.getValue("parent_name") + File.separator + atts.getValue("thread_name") + "</H1>\n");
				thrID++;
				curFile = thread_out;
				// With header start=1000 and this thread's created=1500, ended=4000, the page says
				// 500 ms into the run and a 2500 ms lifespan.
				handleBase(atts);
				emit(thread_out,"<H3>Thread Details</H3><p>Monitor Waits=" + atts.getValue("monitor_wait_count") + "\n");
				emit(thread_out,"Method Calls=" + atts.getValue("method_call_count") + "</p>\n");

				thrVector.add (new lifeSpan (created, ended));
				
			}

			if (name.compareTo("instance")==0) {
				// Instance records go to the page of the most recent gc element. They use gc_out,
				// which exists only after a gc element has started.
				emit(gc_out,"<H4>Object Allocation Record - <A HREF=\""+ atts.getValue("class_name") + ".html\">" + atts.getValue("class_name") + "</A> " + atts.getValue("object_type") + "</H4>" + "\n");

				// instance details
				curFile = gc_out;
				handleBase(atts);

				emit(gc_out,"<p>At this time there are " + atts.getValue("instance_count") + " live instances of this entity, consuming " + atts.getValue("memory_count") + " bytes.\n");
				emit(gc_out," Over the life of the profile the highest instance count was " + atts.getValue("instance_high") + ", consuming " + atts.getValue("memory_high") + " bytes.\n");
				emit(gc_out," There were " + atts.getValue("total_allocations") + " allocations of this entity in total, consuming " + atts.getValue("total_memory") + " bytes.</p>\n");

				emit(gc_out,"<p>The profiler recorded that " + atts.getValue("site_count") + " sites were used to create instances of this entity.</p>\n");
			}

			if (name.compareTo("allocation_site")==0) {
				emit(gc_out,"<p>The following site was used " + atts.getValue("count") + " times.</p>\n");
			}
			
			if (name.compareTo("class")==0) {
				if (class_out != null) {
					emit(class_out, "</BODY></HTML>");
				try {
					class_out.close();
				} catch (IOException e) {
					throw new SAXException("I/O error", e);
				}
				}
				emit(class_det,"<TR><TD><A HREF=\"" + atts.getValue("name") + ".html\">" + atts.getValue("name") + "</A></TD><TD>" + atts.getValue("source_name") + "</TD></TR>" + "\n");
				
				try {
					// the class page has to stay inside the results folder
					checkResultPath(atts.getValue("name") + ".html");

					// create a filename from the class name
					File fi = new File(atts.getValue("name"));
					// The class name may contain separators. The part up to and including the last
					// one becomes a subdirectory: "java/lang/String" gives "java/lang/", while a
					// name with no separator gives "" and the results directory itself.
					String cn = fi.getPath();

					// make the path
					String classDir = cn.substring(0,cn.lastIndexOf(File.separatorChar) +1);

					// now make the directory
					File mkd = new File (".." + File.separator + "Results" + File.separator + fileBase + File.separator + classDir);
					mkd.mkdirs();

					// The page path is the class name plus ".html" under the results folder. It
					// matches the HREF written to the class-details table and the links from
					// instance and monitor-wait rows.
					class_out = new OutputStreamWriter(new FileOutputStream(".." + File.separator + "Results" + File.separator + fileBase + File.separator + atts.getValue("name") + ".html"));
				} catch (IOException e) {
					throw new SAXException("I/O error", e);
				}
				emit(class_out,"<HTML><HEAD><TITLE>Class Details</TITLE></HEAD><BODY>\n");
				curFile = class_out;
				handleBase(atts);

				// Summarises the member counts, then opens the implementation table that the
				// method and field rows below fill.
				emit(class_out,"<p>This Class contains " + atts.getValue("interface_count") + " implemented interfaces, " + atts.getValue("method_count") + " methods," + atts.getValue("static_field_count") + " static fields and " + atts.getValue("instance_field_count") + " instance fields.</p>\n");

				// prepare table which will contain instance and static fields, as well as method_list
				emit(class_out,"<TABLE COLS=3 WIDTH=\"50%\" CELLPADDING=\"8\" CELLSPACING=\"4\" BORDER><CAPTION ALIGN=\"TOP\"> <B>Class Implementation</B></CAPTION>\n");
				emit(class_out,"<TR><TH>Type</TH><TH>Name</TH><TH>Signature</TH></TR>\n");
			}

			// Rows go to class_out, so these elements are expected inside a class element. The
			// element name itself becomes the Type column.
			if (name.compareTo("method")==0 || name.compareTo("instance_field")==0 || name.compareTo("static_field")==0) {

				// escape angle brackets in name
				String mName = null;

				// Only the first '<' is escaped, and only the first '>' after that replacement.
				// For example, "<init>" becomes "&lt;init&gt;".
				int ltPos = atts.getValue("name").indexOf('<');
				if (ltPos != -1) {
					StringBuffer mNameBuf = new StringBuffer(atts.getValue("name"));
					mNameBuf = mNameBuf.replace(ltPos, ltPos + 1, "&lt;");
					int gtPos = mNameBuf.toString().indexOf('>');
					mNameBuf = mNameBuf.replace(gtPos, gtPos + 1, "&gt;");
					mName = mNameBuf.toString();
				} else
				mName=atts.getValue("name");

				// write out the data for this field/method
				emit(class_out, "<TR><TD>" + name + "</TD><TD>" + mName + "</TD><TD>" + atts.getValue("signature") + "</TD></TR>\n");
			}

			// A trace inside a class page first closes the implementation table. Its own table is
			// then closed by endElement for class, not for call_trace, so exactly one table is
			// open when the class ends.
			if (name.compareTo("call_trace")==0 || name.compareTo("allocation_trace")==0) {
				if (curFile == class_out)
					emit(curFile, "</TABLE>");
				emit(curFile, "<TABLE COLS=2 WIDTH=\"50%\" CELLPADDING=\"8\" CELLSPACING=\"4\" BORDER>\n");
				emit(curFile, "<CAPTION ALIGN=\"TOP\"> <B>Trace</B></CAPTION>\n");
				emit(curFile, "<TR><TH>Method</TH><TH>Line</TH></TR>\n");
			}

			// Frame rows go to whichever trace table curFile currently holds, using the same
			// single-bracket escaping as the member names.
			if (name.compareTo("call_frame")==0 || name.compareTo("allocation_frame")==0) {

				// escape angle brackets in name
				String mName = null;

				int ltPos = atts.getValue("method").indexOf('<');
				if (ltPos != -1) {
					StringBuffer mNameBuf = new StringBuffer(atts.getValue("method"));
					mNameBuf = mNameBuf.replace(ltPos, ltPos + 1, "&lt;");
					int gtPos = mNameBuf.toString().indexOf('>');
					mNameBuf = mNameBuf.replace(gtPos, gtPos + 1, "&gt;");
					mName = mNameBuf.toString();
				} else
				mName=atts.getValue("method");

				// write out the data for this frame
				emit(curFile, "<TR><TD>" + mName + "</TD><TD>" + atts.getValue("line_num") + "</TD></TR>\n");
			}

			// A new gc element finishes and closes the previous GC page first, so at most one
			// gc_N.html is open at a time.
			if (name.compareTo("gc")==0) {
				if (gc_out != null) {
					emit(gc_out, "</BODY></HTML>");
				try {
					gc_out.close();
				} catch (IOException e) {
					throw new SAXException("I/O error", e);
				}
				}
				// With testStart=1000, created=5200 and ended=5230, the row shows 4200 ms elapsed
				// and a 30 ms duration. Its link number equals the gcID used for the file opened
				// below.
				getBase(atts);
				emit(mem_free, "<TR><TD><A HREF=\"gc_" + String.valueOf(gcID) + ".html\">" + String.valueOf(gcID) + "</A></TD><TD>" + String.valueOf(created - testStart) + "</TD><TD>" + String.valueOf(ended - created) + "</TD><TD>" + atts.getValue("used_objects") + "</TD><TD>" + atts.getValue("used_object_space") + "</TD><TD>" + atts.getValue("total_object_space")+ "</TD></TR>" + "\n");

				// Trace tables that follow a gc element, until an instance element moves curFile
				// to gc_out, go into the GC summary table page.
				curFile = mem_free;

				// outfile for GC data
				try {
					gc_out = new OutputStreamWriter(new FileOutputStream(".." + File.separator + "Results" + File.separator + fileBase + File.separator + "gc_" + String.valueOf(gcID) + ".html"));
				} catch (IOException e) {
					throw new SAXException("I/O error", e);
				}
				// Incremented only after both the row link and the file name have used the current
				// value.
				gcID++;
			}

			if (name.compareTo("wait_list")==0) {
				emit(thread_out, "<H4>Monitor waits for <A HREF=\"mem_alloc.html#" + atts.getValue("name") + "\">"+atts.getValue("name")+"</A></H4>\n");
			}

			if (name.compareTo("monitor_wait")==0) {
				// The table is opened lazily on the first wait of a list, so a wait list with no
				// waits leaves only its heading.
				if (!inWaitTable) {
					emit(thread_out, "<TABLE COLS=3 WIDTH=\"50%\" CELLPADDING=\"8\" CELLSPACING=\"4\" BORDER>\n");
					emit(thread_out, "<CAPTION ALIGN=\"TOP\"> <B>Monitor Waits</B></CAPTION>\n");
					emit(thread_out, "<TR><TH>Started At (milliseconds)</TH><TH>Duration (milliseconds)</TH><TH>Target Class</TH></TR>\n");
					inWaitTable = true;
				}
				
				getBase(atts);
				
				// The start column is relative to the run. For example, created=1700 with
				// testStart=1000 gives 700.
				emit(thread_out, "<TR><TD>" + String.valueOf(created - testStart) + "</TD><TD>" + atts.getValue("duration") + "</TD><TD><A HREF=\"" + atts.getValue("target") + ".html\">"+atts.getValue("target") + "</A></TD></TR>\n");
			}

			if (name.compareTo("method_use")==0) {
				// Opens the ranked method table. Rows come from method_call elements, and the
				// table is closed in endElement for method_use.
				emit(mthd_use, "<TABLE COLS=5 WIDTH=\"50%\" CELLPADDING=\"8\" CELLSPACING=\"4\" BORDER>\n");
				emit(mthd_use, "<CAPTION ALIGN=\"TOP\"> <B>Method Calls</B></CAPTION>\n");
				emit(mthd_use, "<TR><TH>Rank</TH><TH>Self (%)</TH><TH>Accumulated (%)</TH><TH>Count</TH><TH>CPU Time (milliseconds)</TH><TH>Elapsed Time (milliseconds)</TH><TH>Method</TH></TR>\n");
			}

			if (name.compareTo("method_call")==0) {

				String mName = null;

				// escape angle brackets in name
				int ltPos = atts.getValue("name").indexOf('<');
				if (ltPos != -1) {
					StringBuffer mNameBuf = new StringBuffer(atts.getValue("name"));
					mNameBuf = mNameBuf.replace(ltPos, ltPos + 1, "&lt;");
					int gtPos = mNameBuf.toString().indexOf('>');
					mNameBuf = mNameBuf.replace(gtPos, gtPos + 1, "&gt;");
					mName = mNameBuf.toString();
				} else
				mName=atts.getValue("name");

				// Each method name links to an anchor named by its rank on the same page;
				// endElement for method_use writes that anchor above the method's invoker table.
				emit(mthd_use, "<TR><TD>" + atts.getValue("rank") + "</TD><TD>" + atts.getValue("self")+ "</TD><TD>" + atts.getValue("total")+ "</TD><TD>" + atts.getValue("count") +"</TD><TD>" + atts.getValue("CPUTime") +"</TD><TD>" + atts.getValue("ElapsedTime") +"</TD><TD><A HREF=\"mthd_use.html#" + atts.getValue("rank") + "\">" + mName + "</A></TD></TR>\n");

				currentRank = atts.getValue("rank");
			}
			
			if (name.compareTo("method_invoker")==0) {
				// Invokers are buffered rather than written, because the invoker tables must come
				// after the ranked table, which is still open at this point.
				invokerDetails invoker = new invokerDetails(currentRank, atts.getValue("name"), atts.getValue("count"));
				invList.add(invoker);
			}
		}
		
		/**
		 * Throws IOException when the canonical form of name resolved against the results folder
		 * is not strictly inside it, so the class branch turns it into a SAXException.
		 */
		private void checkResultPath(String name) throws IOException {
			File base = new File(".." + File.separator + "Results" + File.separator + fileBase).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			// Adding the separator makes the check reject the folder itself and sibling folders
			// whose names merely begin with the same text.
			if (!target.getPath().startsWith(base.getPath() + File.separator)) {
				throw new IOException("Class name outside results folder: " + name);
			}
		}

		/**
		 * Both attributes are parsed as longs into the shared fields, so each call overwrites the
		 * values from the previous element.
		 */
		private void getBase(AttributeList atts) {
			created = Long.parseLong(atts.getValue("created"));
			ended = Long.parseLong(atts.getValue("ended"));
		}
		
		/**
		 * Callers must set curFile first; the two values come from testStart and this element's
		 * created/ended.
		 */
		private void handleBase(AttributeList atts) throws SAXException {
			getBase(atts);

			emit(curFile, "<p>First accessed at "+String.valueOf(created - testStart)+" milliseconds into the run, this entity had a lifespan of "+String.valueOf(ended-created)+" milliseconds</p>\n");
		}

		/**
		 * Parser calls this once at the end of a document
		 */
		public void endDocument ()
			throws SAXException {
			try {
				// Only the index page gets its closing tags here; the other pages get theirs from
				// the trailer. The files of all pages and of the chart data are closed here.
				out.write("</BODY>\n</HTML>\n");
				out.close();

				out = null;

				// Closes every page and stream that is still open. Null entries are pages whose
				// elements never appeared, or that were never opened because there was no header.
				Writer[] pages = { mem_alloc, mem_free, mthd_use, class_det, thread_out, gc_out, class_out };
				for (int i = 0; i < pages.length; i++)
					if (pages[i] != null)
						pages[i].close();
				if (chart_dat != null)
					chart_dat.close();
			} catch (IOException e) {
				throw new SAXException("I/O error", e);
			}

		}

		/**
		 * Parser calls this for each element in a document
		 */
		public void endElement (String name)
			throws SAXException {

			// Allocation trace tables are always closed when their element ends, whatever page
			// they were written to.
			if (name.compareTo("allocation_trace")==0) {
				emit(curFile, "</TABLE>\n");
			}

			// Closes the table still open on the class page: the implementation table, or the
			// trace table that replaced it.
			if (name.compareTo("class")==0) {
				emit(curFile, "</TABLE>\n");
			}

			// Skipped on class pages, where the class end writes this closing tag instead.
			if (name.compareTo("call_trace")==0 && curFile != class_out) {
				emit(curFile, "</TABLE>\n");
			}
			
			if (name.compareTo("method_use")==0) {
				emit(mthd_use, "</TABLE>\n");
				
				// "0" marks that no invoker group has been opened yet, so the first group does not
				// close a previous table.
				String oldRank = "0";
				
				for(int i=0; i < invList.size(); i++) {
					invokerDetails invoker = (invokerDetails)invList.get(i);
						
					// A new group starts whenever the rank changes. Ranks 1, 1, 2 give a table for
					// 1 with two rows, then that table is closed and one for 2 with one row is
					// opened. This relies on invokers of one rank being adjacent in invList, which
					// holds because each is added right after its method_call.
					if (invoker.rank.compareTo(oldRank)!=0) {
						if (oldRank.compareTo("0")!=0) {
							emit(mthd_use, "</TABLE>\n");
							emit(mthd_use, "</BLOCKQUOTE>\n"); //indent
						}					
						emit(mthd_use, "<p><A NAME=\"" + invoker.rank + "\">" + invoker.rank + "</A>" + "</p>\n<BLOCKQUOTE>\n"); //indent
						emit(mthd_use, "<TABLE COLS=2 WIDTH=\"25%\" CELLPADDING=\"8\" CELLSPACING=\"4\" BORDER>\n");
						emit(mthd_use, "<CAPTION ALIGN=\"TOP\"> <B>Method Invokers</B></CAPTION>\n");
						emit(mthd_use, "<TR><TH>Count</TH><TH>Method</TH></TR>\n");
						oldRank = invoker.rank;
					}
					
					String mName = null;
					
					// escape angle brackets in name
					int ltPos = invoker.name.indexOf('<');
					if (ltPos != -1) {
						StringBuffer mNameBuf = new StringBuffer(invoker.name);
						mNameBuf = mNameBuf.replace(ltPos, ltPos + 1, "&lt;");
						int gtPos = mNameBuf.toString().indexOf('>');
						mNameBuf = mNameBuf.replace(gtPos, gtPos + 1, "&gt;");
						mName = mNameBuf.toString();
					} else
						mName=invoker.name;					
					
					emit(mthd_use,"<TR><TD>" + invoker.count + "</TD><TD>" + mName + "</TD></TR>\n");
				}
				// Closes the last group's table and indent, which the loop leaves open.
				emit(mthd_use, "</TABLE>\n");
				emit(mthd_use, "</BLOCKQUOTE>\n"); //indent
			}

			// Closes the monitor-wait table only if one was opened for this wait list, then resets
			// the flag for the next list.
			if (name.compareTo("wait_list")==0 && inWaitTable) {
				emit(thread_out, "</TABLE>\n");
				inWaitTable = false;
			}
		}

		/**
		 * Parser calls this when it encounters characters intended for output
		 */
		public void characters (char ch[], int start, int length)
			throws SAXException {
			try {
				// Single-character chunks, typically a lone newline between tags, are skipped so
				// they do not produce empty paragraphs. All other text goes to the current thread
				// page; text before the first thread element has no page and is skipped too.
				if (length == 1 || thread_out == null)
					return;

				// Each text chunk the parser delivers becomes its own paragraph, written raw
				// without escaping.
				emit(thread_out, "<p>\n");
				thread_out.write(ch, start, length);
				emit(thread_out, "</p>\n");


			} catch (IOException e) {
				throw new SAXException("I/O error", e);
			}
		}

		/**
		 * Parser calls this when it encounters white space intended for output
		 * (for example, the returns and spaces in program listings)
		 */
		public void ignorableWhitespace (char ch[], int start, int length)
			throws SAXException {
			// do nothing
		}

		/**
		 * Parser calls this to store a parameter for a processing instruction
		 */
		public void processingInstruction (String target, String data)
			throws SAXException {
			// do nothing
		}

		/**
		 * Parser calls this to set location of a character in the document
		 */
		public void setDocumentLocator (Locator locator) {
			// do nothing
		}

		/**
		 * Write a string to the given writer and flush it.
		 */
		private void emit (Writer outFile, String s)
			throws SAXException {
			// Flushing after every write puts each fragment on disk as soon as it is produced, so
			// pages already written survive a parse that stops partway.
			try {

				outFile.write(s);
				outFile.flush();
			} catch (IOException e) {
				throw new SAXException("I/O error", e);
			}
		}
	} // innerParser
}

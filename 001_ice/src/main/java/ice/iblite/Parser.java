/*
 * Runs a background thread that turns one document's token stream into layout boxes for a
 * DocContainer, and reports the title, frameset layout, frames, encoding and progress through
 * FrameInfo. The constructor starts the thread, which idles until startParse gives Lex a reader;
 * parse first picks a character decoder in setEncoding and then calls startParse. Each step reads
 * one token: tags go to handleTag, which maps the name to a numeric code and updates shared state,
 * and text goes to add, which builds words or collects text into pendingText. Text style lives in
 * a TextControl stack and block state in a BlockControl stack; the font index packs size as index
 * mod 7, a two-bit style at index/7 mod 4 (bold ORs in 1, italic ORs in 2) and a family bit worth
 * 28. A META content-type tag can restart the parse once with a new decoder.
 */
package ice.iblite;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Runnable so the constructor can hand it to its own thread; the parse state below is read and
 * written by that thread, while startParse, clearDataReady and stopParsing may be called from
 * others.
 */
final class Parser implements Runnable
{
    // The parser takes data from the input stream and creates Boxes and
    // tells the document object to add them to the display tree.

    private Object lock = new Object();
    /**
     * True while Lex has a stream to read. startParse sets it; it is cleared when the tokens run
     * out, by clearDataReady and by stopParsing. run waits on the lock object until it is set,
     * with a 100 ms timeout so a stop is noticed even when no one notifies.
     */
    private volatile boolean dataReady = false;
    /**
     * Once set, run leaves its outer loop and closes Lex; nothing in this class sets it back to
     * false, so a stopped parser cannot be restarted.
     */
    private volatile boolean stopped = false;
    /**
     * Parse steps since the last progress report; run reports and resets it on the 201st step.
     */
    private int yieldCount;
    /**
     * Remembers whitespace that came just before a tag, so the next word may still break before
     * it: in "a <B>b" the space sits before the tag, yet "b" is still allowed a break. Any text
     * token clears it, even one that is dropped.
     */
    private boolean pendingSpace = false;

    // General data.
    private DocContainer doc;           // The document being built.
    /**
     * Receives the title, frameset layout, frames, encoding queries, document base and progress
     * values.
     */
    private FrameInfo frameInfo;
    /**
     * Name of the encoding now decoding the stream, or empty when the platform default decoder is
     * in use; on a META reparse it is offered as the second candidate.
     */
    private String charset = "";
    /**
     * Supplies the input stream; setEncoding reconnects it to get a fresh stream after a failed
     * decoder or for a reparse.
     */
    private BrowserURLLoader urlLoader;
    /**
     * Handed to Lex along with each reader, and reset before a reparse reconnects the loader.
     */
    private LexCacheCell cache;
    /**
     * Total length used for progress reports; -1 until startParse has started Lex, then whatever
     * the connection reported.
     */
    private int contentLength = -1;

    // Classes to aid parsing.
    private Lex lex;                    // Lexical analyzer for creating tokens.
    /**
     * Set to null by stopParsing; the running thread ends through the stopped flag, not through
     * this reference.
     */
    private Thread thread;

    /**
     * Target used by links, forms, image map areas and applets that give no TARGET of their own; a
     * BASE tag with TARGET replaces it.
     */
    private String defaultTarget;
    /**
     * NAME values from A tags waiting to be attached; each is taken by the next word or image
     * added, in order.
     */
    private Queue anchors;
    /**
     * While non-null, text tokens and unknown tags are collected here instead of becoming boxes.
     * TITLE, MATH, OPTION and TEXTAREA set it to an empty string, and their end tags consume it
     * and set it back to null.
     */
    private String pendingText;
    /**
     * Applet being filled between APPLET and /APPLET; while set, every other tag except PARAM and
     * /APPLET is skipped.
     */
    private BoxApplet applet;
    /**
     * Select control being filled between SELECT and /SELECT; while it or textArea is set, the
     * general tag switch is skipped.
     */
    private BoxSelect select;
    /**
     * Text area awaiting its initial text, which it gets at /TEXTAREA.
     */
    private BoxTextArea textArea;
    /**
     * Incremented per applet created, so each applet on the page gets a distinct number.
     */
    private int appletCount;

    /**
     * Whether A tags with HREF underline their text; set to true in the constructor and not
     * changed here.
     */
    private boolean underlineLinks;
    /**
     * One ListInfo per nesting level, indexed by the block's listIndex; list depth is capped at
     * lists.length - 1 so every index stays in range.
     */
    private ListInfo lists[];
    /**
     * Map filled by AREA tags between MAP and /MAP; null outside a map, so stray AREA tags do
     * nothing.
     */
    private ImageMap imageMap;
    /**
     * Open form; INPUT, SELECT and TEXTAREA are only handled while it is non-null, and /FORM
     * clears it.
     */
    private FormInfo form;
    /**
     * Current text style. Each style start tag pushes the old one on tcStack and its end tag pops
     * it back; an end tag on an empty stack leaves the style as is.
     */
    private TextControl tc;
    private Stack tcStack;
    /**
     * Current block state: alignment, list depth and level, wrapping, link and script level. TABLE
     * pushes it on bcStack and /TABLE restores it, while cells, rows and caption tags replace it
     * with a new one.
     */
    private BlockControl bc;
    private Stack bcStack;
    /**
     * Font index the page starts from and every table restarts from: size 2, plain style, family
     * bit clear.
     */
    private int baseFont;

    /**
     * Page background; later rules, images, math boxes and tables get it as their color, and BODY
     * BGCOLOR replaces it.
     */
    private Color background;
    /**
     * Text color used to build the page style and each table's fresh style; BODY TEXT replaces it.
     */
    private Color textColor;
    private Color linkColor;

    /**
     * Set by a FRAMESET at the very start of the page; from then on only FRAMESET, /FRAMESET and
     * FRAME tags are acted on, and it is not cleared in this class.
     */
    private boolean inFrameset;
    private boolean inScript;
    private boolean inStyle;
    private boolean inMath;
    private boolean inTitle;
    /**
     * False while text tokens must be dropped: in a frameset, script, style, applet, and a select
     * before its first OPTION.
     */
    private boolean emitText;

    /**
     * Once true, setEncoding returns at once, so the decoder is chosen at most once from a content
     * type plus at most one META reparse.
     */
    private boolean charsetFixed;

    /**
     * Maps tag names, with a leading slash for end tags, to the codes handleTag switches on. Names
     * are matched exactly, so Tag.getValue must give them in this upper-case form. AREA appears
     * twice; the static block fills the Hashtable in order, so the later entry, 1016, wins, and
     * that is the code the AREA case handles.
     */
    private static StringCode[] tagCodes = {
        new StringCode("AREA", 1000),
        new StringCode("BASE", 1001),
        new StringCode("BR", 1002),
        new StringCode("DD", 1003),
        new StringCode("DT", 1004),
        new StringCode("FRAME", 1005),
        new StringCode("HR", 1006),
        new StringCode("INPUT", 1007),
        new StringCode("IMG", 1008),
        new StringCode("PARAM", 1009),

        new StringCode("A", 1010),
        new StringCode("/A", 1011),
        new StringCode("ADDRESS", 1012),
        new StringCode("/ADDRESS", 1013),
        new StringCode("APPLET", 1014),
        new StringCode("/APPLET", 1015),
        new StringCode("AREA", 1016),
        new StringCode("/AREA", 1017),
        new StringCode("B", 1018),
        new StringCode("/B", 1019),
        new StringCode("BIG", 1020),
        new StringCode("/BIG", 1021),
        new StringCode("BLOCKQUOTE", 1022),
        new StringCode("/BLOCKQUOTE", 1023),
        new StringCode("BODY", 1024),
        new StringCode("/BODY", 1025),
        new StringCode("CAPTION", 1119),
        new StringCode("/CAPTION", 1120),
        new StringCode("CENTER", 1026),
        new StringCode("/CENTER", 1027),
        new StringCode("CITE", 1028),
        new StringCode("/CITE", 1029),
        new StringCode("CODE", 1030),
        new StringCode("/CODE", 1031),
        new StringCode("DIR", 1032),
        new StringCode("/DIR", 1033),
        new StringCode("DIV", 1034),
        new StringCode("/DIV", 1035),
        new StringCode("DL", 1036),
        new StringCode("/DL", 1037),
        new StringCode("EM", 1038),
        new StringCode("/EM", 1039),
        new StringCode("FONT", 1040),
        new StringCode("/FONT", 1041),
        new StringCode("FORM", 1042),
        new StringCode("/FORM", 1043),
        new StringCode("FRAMESET", 1044),
        new StringCode("/FRAMESET", 1045),
        new StringCode("H1", 1046),
        new StringCode("/H1", 1047),
        new StringCode("H2", 1048),
        new StringCode("/H2", 1049),
        new StringCode("H3", 1050),
        new StringCode("/H3", 1051),
        new StringCode("H4", 1052),
        new StringCode("/H4", 1053),
        new StringCode("H5", 1054),
        new StringCode("/H5", 1055),
        new StringCode("H6", 1056),
        new StringCode("/H6", 1057),
        new StringCode("I", 1058),
        new StringCode("/I", 1059),
        new StringCode("KBD", 1060),
        new StringCode("/KBD", 1061),
        new StringCode("LI", 1062),
        new StringCode("/LI", 1063),
        new StringCode("MAP", 1064),
        new StringCode("/MAP", 1065),
        new StringCode("MATH", 1121),
        new StringCode("/MATH", 1122),
        new StringCode("MENU", 1066),
        new StringCode("/MENU", 1067),
        new StringCode("META", 1116),
        new StringCode("NOBR", 1117),
        new StringCode("/NOBR", 1118),

        new StringCode("OPTION", 1068),
        new StringCode("/OPTION", 1069),
        new StringCode("OL", 1070),
        new StringCode("/OL", 1071),
        new StringCode("P", 1072),
        new StringCode("/P", 1073),
        new StringCode("PRE", 1074),
        new StringCode("/PRE", 1075),
        new StringCode("S", 1076),
        new StringCode("/S", 1077),
        new StringCode("SAMP", 1078),
        new StringCode("/SAMP", 1079),
        new StringCode("SCRIPT", 1080),
        new StringCode("/SCRIPT", 1081),
        new StringCode("SELECT", 1082),
        new StringCode("/SELECT", 1083),
        new StringCode("SMALL", 1084),
        new StringCode("/SMALL", 1085),
        new StringCode("STRIKE", 1086),
        new StringCode("/STRIKE", 1087),
        new StringCode("STRONG", 1088),
        new StringCode("/STRONG", 1089),
        new StringCode("STYLE", 1090),
        new StringCode("/STYLE", 1091),
        new StringCode("SUB", 1092),
        new StringCode("/SUB", 1093),
        new StringCode("SUP", 1094),
        new StringCode("/SUP", 1095),
        new StringCode("TABLE", 1096),
        new StringCode("/TABLE", 1097),
        new StringCode("TEXTAREA", 1098),
        new StringCode("/TEXTAREA", 1099),
        new StringCode("TD", 1100),
        new StringCode("/TD", 1101),
        new StringCode("TITLE", 1102),
        new StringCode("/TITLE", 1103),
        new StringCode("TR", 1104),
        new StringCode("/TR", 1105),
        new StringCode("TH", 1106),
        new StringCode("/TH", 1107),
        new StringCode("TT", 1108),
        new StringCode("/TT", 1109),
        new StringCode("U", 1110),
        new StringCode("/U", 1111),
        new StringCode("UL", 1112),
        new StringCode("/UL", 1113),
        new StringCode("VAR", 1114),
        new StringCode("/VAR", 1115),
        new StringCode("NULLTAG", 0)
    };

    /**
     * Name-to-code lookup built once per class; a tag whose name is missing here is treated as
     * unknown by handleTag.
     */
    private static Hashtable codesByName = new Hashtable();
    static {
	// Later entries overwrite earlier ones with the same name, which decides the code for the
	// duplicated AREA entry.
	for ( int i=0; i < tagCodes.length; ++i )
	    codesByName.put(tagCodes[i].name, tagCodes[i].code);
    }

    /**
     * Sets up every style, color and list level, gives the document its default background, and
     * starts the parser thread last, so the thread never sees half-initialized fields; the thread
     * then waits until startParse provides data.
     */
    Parser(FrameInfo frameInfo, DocContainer doc)
    {
        this.frameInfo = frameInfo;
        this.doc = doc;

	// Initialize all state
        lex = new Lex();

        baseFont = 2;

        // One hundred list levels, created up front so setListLevel and the list tags can index
        // any level without null checks.
        lists = new ListInfo[100];
        for (int i = 0; i < 100 ; i++)
            lists[i] = new ListInfo();

        // The document's background is set at once, so a page with no BODY BGCOLOR still has one.
        background = Document.getDefaultBackground();
        doc.setBackground(background);
        textColor = Color.black;
        linkColor = Color.blue;
        underlineLinks = true;
        defaultTarget = "_self";
        anchors = new Queue();
        appletCount = 0;
        applet = null;
        select = null;
        textArea = null;
        form = null;
        // All capture modes start off and text is emitted until a frameset, script, style, applet
        // or select turns it off.
        inFrameset = inScript = inStyle = inMath = inTitle = false;
        emitText = true;
        charsetFixed = false;

        bc = new BlockControl();
        bcStack = new Stack();
        // Base style: font index 2, the default text color, no underline and no strike.
        tc = new TextControl(baseFont, textColor, false, false);
        tcStack = new Stack();

	// Start the thread!
        thread = new Thread(this, "parser");
        // One below normal, so threads at normal priority are preferred by the scheduler; run also
        // yields after each token.
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }

    /**
     * Switches Lex between HTML and raw text. Entering raw mode pushes the current style and sets
     * the family bit while keeping size and style, e.g. index 2 becomes 2 + (0 + 4) * 7 = 30.
     * Leaving it pops one saved style if any exists; startParse calls it with false for every HTML
     * stream, which also pops when the stack is not empty.
     */
    private synchronized void setRawMode(boolean newmode)
    {
        if (newmode)
        {
            lex.setPreformatted(true);
            lex.setRaw(true);
            tcStack.push(tc);
            int i = tc.getIndex();
            tc = new TextControl(tc, (i % 7) + ((i / 7) % 4 + 4) * 7);
        }
        else
        {
            lex.setPreformatted(false);
            lex.setRaw(false);
            if (!tcStack.empty())
                tc = (TextControl)tcStack.pop();
        }
    }

    // Starts parsing the data read from the given reader.
    synchronized void startParse(Reader reader, String ctype, 
				 LexCacheCell item, int contentLen)
    {
	// Gives Lex a new reader and wakes the parser thread. Lex is started before dataReady is set,
	// and contentLength keeps -1 until the start has succeeded.
	cache = item;
	contentLength = -1;
	try {
	    lex.start(reader, cache);
	    dataReady = true;
	    // A null content type is parsed as HTML; any type not starting with text/html is shown as
	    // raw preformatted text.
	    if ( ctype == null
		 || ctype.toLowerCase().startsWith("text/html") )
	        setRawMode(false);
	    else
		setRawMode(true);
	    contentLength = contentLen;
	}
	catch (IOException e) {
	    // The IOException is copied and thrown through rethrow, because this method declares no
	    // checked exceptions; it still reaches callers of parse as an IOException, which parse
	    // declares.
	    IOException ioe = new IOException(e.getMessage());
	    ioe.fillInStackTrace();
	    throw rethrow(ioe);
	}
        finally {
	    // Wakes the thread even when Lex failed to start; it then finds dataReady still false and
	    // goes back to waiting.
	    synchronized (lock) {
		lock.notifyAll();
	    }
	}
    }

    /**
     * Entry point for a loaded document: records the loader and cache, then setEncoding picks a
     * decoder and starts the parse. If a charset was already fixed by an earlier call, setEncoding
     * returns at once and no parse starts.
     */
    void parse(BrowserURLLoader urlLoader, String ctype, LexCacheCell item) 
        throws IOException
    {
        this.urlLoader = urlLoader;
	cache = item;
        setEncoding(ctype, false);
    }

    /**
     * Builds a Reader for the loader's stream and starts the parse with it. The first candidate
     * encoding is the charset parameter of ctype; the second is the frame's encoding on a first
     * parse or the current charset on a reparse. The first candidate that decodes wins, and the
     * platform default is the last resort.
     */
    private void setEncoding(String ctype, boolean reparse) 
        throws IOException
    {
        // Returning here when the charset is fixed limits META-driven reparses to one and ignores
        // a META when the content type already named a charset.
        if (charsetFixed || urlLoader == null)
            return;
        // A reparse begins with a reset cache and a reconnected loader, so the new decoder reads a
        // fresh stream.
        if (reparse)
        {
	    if ( cache != null )
		cache.reset();
            urlLoader.reconnect();
        }
        Reader reader = null;
        InputStream is = null;
	String cntEncoding[] = new String[2];
        // Parses the content-type string with Tag to pull out its charset parameter; null when it
        // has none.
        cntEncoding[0] = (new Tag(ctype)).getAttribute("charset");

	if (!reparse)
            cntEncoding[1] = frameInfo.getEncoding();
	else {
	    // A reparse fixes the charset before trying anything, so even if every candidate fails and
	    // the default decoder is used, no later META can start another reparse.
	    charsetFixed = true;
            cntEncoding[1] = charset;
	}

	is = urlLoader.getInputStream ();
	for (int i = 0; i < 2 && reader == null; i++)
	    if ( cntEncoding[i] != null && cntEncoding[i].length() > 1) {
		try {
		    // The InputStreamReader constructor throws for an encoding name it does not support,
		    // which lands in the catch below.
		    reader = new BufferedReader(new InputStreamReader(is, cntEncoding[i]));
		    if (reader.markSupported())
		    {
			// Reading one character pulls bytes through the decoder now, so a failure shows up
			// inside this try; reset puts the character back for Lex.
			reader.mark(1);
			reader.read();
			reader.reset();
		    }

		    charset = cntEncoding[i];
		    // Only a charset named by the content type fixes the choice; one taken from the
		    // frame's encoding leaves a later META free to reparse.
		    if ( i == 0 )
			charsetFixed = true;
		}
		catch (Exception e) {
		    // The failed attempt may have consumed bytes, so the loader is reconnected and a fresh
		    // stream is taken before the next candidate.
		    reader = null;
		    urlLoader.reconnect();
		    is = urlLoader.getInputStream ();
		}
	    }
	if (reader == null)
        {
	    // With no candidate usable, the platform default decoder is used and charset is left
	    // empty.
	    reader = new BufferedReader(new InputStreamReader(is));
	    charset = "";
        }
        // The length reported by the connection drives the progress thermometer.
        startParse(reader, ctype, cache, urlLoader.ensureConnection ().getContentLength ());
    }

    /**
     * Makes parseStep return false, so run stops stepping, lays out the document and waits for the
     * next startParse; unlike stopParsing, the thread stays alive.
     */
    void clearDataReady()
    {
        dataReady = false;
    }

    /**
     * Ends parsing for good: the thread sees stopped, closes Lex and exits. Progress is reported
     * as -1, -1, and clearing dataReady makes any step in progress end the inner loop.
     */
    void stopParsing()
    {
        stopped = true;
        dataReady = false;
        frameInfo.setProgress(-1, -1);	// Thermometer animation off.
        thread = null;
    }

    /**
     * Thread body: wait for data, step through tokens one at a time, then lay out the document,
     * and repeat until stopped. A later startParse, for example from a META reparse, starts
     * another round.
     */
    public void run()
    {
        while(!stopped) {
            synchronized (lock) {
                // The 100 ms timeout rechecks stopped even when no one calls notifyAll.
                while(!dataReady && !stopped)
                    try {
                        lock.wait(100);
                    } catch (InterruptedException ie) { };
            }

            // One token per step with a yield after each, so other threads get the processor
            // during long parses.
            while(parseStep() && !stopped) {
                // Thermometer animation on.
                yieldCount++;
                // Progress is reported every 201 steps rather than on each token, using the lexer
                // position against the content length.
                if (yieldCount > 200) {
                    yieldCount = 0;
                    frameInfo.setProgress(lex.getIndex(), contentLength);
                }
                Thread.yield();
            }

            if (!stopped) {
                // The whole document is laid out once each stream ends, and progress is reported
                // as complete by passing the same value as position and total.
                doc.layout(true, true);	// Render page now.
                frameInfo.setProgress(lex.getIndex(), lex.getIndex());
    	    }
            else {
                // Reached after a stop, even from the waiting state, since parseStep then returns
                // false at once.
                lex.close();
	    }
        } // end while.
    } // end run().

    /**
     * Processes exactly one token and tells run whether to keep going. It returns false without
     * reading when no data is ready, and a negative token type means the stream is exhausted,
     * which clears dataReady.
     */
    private boolean parseStep()
    {
        if (!dataReady)
            return false;
        int tokenType = lex.nextToken(); // Get next token.
        if (tokenType < 0) {    // If there are no more tokens.
            dataReady = false;
            return false;
        }

        String value = lex.getText();
        if (tokenType == Lex.TAG) {		// Handle tag.
            // Whitespace before a tag is carried over to the next word through pendingSpace.
            pendingSpace |= lex.hasLeadingSpace();
            handleTag(new Tag(value));
        }
        else if (tokenType == Lex.TEXT) {	// Handle text.
            // Dropped text still clears pendingSpace below.
            if (emitText)
                add(value);
            pendingSpace = false;
        }
        return true;
    }

    /**
     * Handles one tag. The checks run in a fixed order and each mode returns early, hiding
     * everything after it: META, title, frameset, script, style, MathML, applet and form controls
     * all come before the general switch. So a tag inside SCRIPT never reaches the applet, form or
     * formatting code, and moving a block changes which tags a mode swallows.
     */
    private void handleTag(Tag t) {
        String tagName = t.getValue();
        Object tagCode = codesByName.get(tagName);

        // Tags with no code are dropped, but while text is captured they are kept with their angle
        // brackets; this is how MathML markup reaches BoxMath as written.
        if (!(tagCode instanceof Integer)) {
            if (pendingText != null)
                pendingText += "<" + t.toString() + ">";
	    return;
        }

        int tagNum = ((Integer)tagCode).intValue();

        // Only a META with HTTP-EQUIV content-type acts: its CONTENT is taken as a content type
        // and may restart the parse on this thread with a new decoder. An IOException from that is
        // only printed. Any other META is ignored.
        if (tagNum == 1116) {
            String httpEquiv = t.getAttribute("HTTP-EQUIV");
            String content = t.getAttribute("CONTENT");
            if (httpEquiv != null && content != null &&
                httpEquiv.equalsIgnoreCase("content-type"))
            {
                try {
                    setEncoding(content, true);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        // Title text is collected by add into pendingText; /TITLE hands it to the frame. A /TITLE
        // without a TITLE only clears the flag. The tag itself falls through to the later checks
        // and then to the switch default.
        if (tagNum == 1102) {  // title
            inTitle = true;
            pendingText = "";
        }
        else if (tagNum == 1103) { // /title
            if (inTitle && pendingText != null) {
                frameInfo.setDocumentTitle(pendingText);
                pendingText = null;
            }
            inTitle = false;
        }

        // If we are encountering a frameset tag at the start of the page, move
        // to frameset mode and parse for information.

        else if (tagNum == 1044 && doc.lastBox() == null) { // FRAMESET
            // Frameset mode starts only when no box has been added yet, and it turns off text so
            // stray words cannot appear. With neither COLS nor ROWS no layout is sent, but the
            // mode still begins.
            inFrameset = true;
            emitText = false;
            // Get COLS and ROWS attributes for frameset.
            //
            String cols = t.getAttribute("COLS");
            String rows = t.getAttribute("ROWS");
            if (cols != null || rows != null) {
                // A missing COLS or ROWS means one full-size track of 100 percent on that axis;
                // ROWS alone, for example, gives one column across the whole width.
                int xCoords[], xBasis[], yCoords[], yBasis[];
                if (cols != null) {
                    CoordsList cl = new CoordsList(cols);
                    xCoords = cl.getValues();
                    xBasis = cl.getTypes();
                }
                else {
                    xCoords = new int[1];
                    xBasis = new int[1];
                    xCoords[0] = 100;
                    xBasis[0] = CoordsList.TYPE_PERCENT;
                }
                if (rows != null) {
                    CoordsList cl = new CoordsList(rows);
                    yCoords = cl.getValues();
                    yBasis = cl.getTypes();
                }
                else {
                    yCoords = new int[1];
                    yBasis = new int[1];
                    yCoords[0] = 100;
                    yBasis[0] = CoordsList.TYPE_PERCENT;
                }

                frameInfo.setFrameset(xCoords, xBasis, yCoords, yBasis);
            }
            return;
        }
        else if (tagNum == 1045 && inFrameset) { // /FRAMESET
            // Nested FRAMESET tags after the first are ignored, but each /FRAMESET is passed to
            // the frame.
            frameInfo.endFrameset();
            return;
        }
        else if (tagNum == 1005 && inFrameset) { // FRAME
            String src = t.getAttribute("SRC");
            String name = t.getAttribute("NAME");
            int marginw = t.getInt("MARGINWIDTH");
            int marginh = t.getInt("MARGINHEIGHT");
            // The NORESIZE attribute is ignored.
            int scrolling = 0;
            // Scrolling is 1 for YES, 2 for NO and 0 for anything else or no attribute; NORESIZE
            // and other attributes are not read.
            String scrollingString = t.getAttribute("SCROLLING", true);
            if (scrollingString != null) {
                if (scrollingString.equals("YES"))
                    scrolling = 1;
                else if (scrollingString.equals("NO"))
                    scrolling = 2;
            }

            // A FRAME without SRC adds nothing.
            if (src != null) {
                frameInfo.addFrame(src, name, marginw, marginh, scrolling);
            }

            return;
        }

        // Frameset mode ends tag handling for every other tag.
        if (inFrameset)
	    return;		// Ignore anything else in frameset mode.

        // Everything between <script> and </script> is ignored.
        if (tagNum == 1080) {   // If this is a script.
            // The SCRIPT tag turns text off and everything up to /SCRIPT returns here; /SCRIPT
            // itself goes on and falls to the switch default. STYLE below works the same way.
            inScript = true;
            emitText = false;
        }
        else if (tagNum == 1081) { // end script
            inScript = false;
            emitText = true;
        }
        if (inScript)
            return;

	// Check if we're in a style tag.
        if (tagNum == 1090) {   // If this is a style.
            inStyle = true;
            emitText = false;
        }
        else if (tagNum == 1091) { // end style
            inStyle = false;
            emitText = true;
        }
        if (inStyle)
            return;

        // Entity decoding is switched off until </MATH>, so the content and the unknown (MathML)
        // tags reach pendingText as written. It becomes one BoxMath.
        if ( tagNum == 1121 ) {		// Start capturing MathML....
            inMath = true;
	    pendingText = "";
	    lex.setDecodeEntities(false);
	}
        else if ( tagNum == 1122 ) {	// End capturing MathML.
	    if ( inMath && pendingText != null ) {
	        // The captured markup becomes one box in the current font, breakable before it unless
	        // the block is in no-wrap mode, and given the page background as its color.
	        Box math = new BoxMath(doc,
			tc.getIndex(),
			pendingText);
                math.setBreakBefore(!bc.noWrap);
                math.setColor(background);
	        doc.add(math);
	    }
	    // Reset even after a /MATH with no MATH start, and entity decoding is switched back on.
	    inMath = false;
	    pendingText = null;
	    lex.setDecodeEntities(true);
	}

        if ( inMath )
	    return;

	// Applet support.

        if (tagNum == 1014) { // applet
            // Width and height become 0 when missing or not positive, and are negated when their
            // text contains a percent sign, e.g. WIDTH="50%" ends up negative; the same values are
            // then passed as the WIDTH and HEIGHT params.
            String ACodeBase = t.getAttribute("CODEBASE");
            String code = t.getAttribute("CODE");
            String awidthString = t.getAttribute("WIDTH");
            int awidth = t.getInt("WIDTH");
            if (awidth > 0 && awidthString != null) {
                if (awidthString.indexOf("%") != -1)
                    awidth = -awidth;
            }
            else
                awidth = 0;
            String aheightString = t.getAttribute("HEIGHT");
            int aheight = t.getInt("HEIGHT");
            if (aheight > 0 && aheightString != null) {
                if (aheightString.indexOf("%") != -1)
                    aheight = -aheight;
            }
            else
                aheight = 0;
            // Without CODE no applet is created, so applet stays null, text is not suppressed and
            // the PARAM tags that follow are ignored.
            if (code != null) {
                applet = BoxApplet.create(doc, frameInfo, code,
                    ACodeBase, awidth, aheight, appletCount);
                appletCount++;
                // The box goes into the document at once and is only initialized at /APPLET, after
                // every PARAM has been added.
                applet.setBreakBefore(!bc.noWrap);
                doc.add(applet);
                applet.addParam("WIDTH", Integer.toString(awidth));
                applet.addParam("HEIGHT", Integer.toString(aheight));
                applet.setTarget(defaultTarget);
                int hspace = t.getInt("HSPACE");
                if (hspace > 0)
                    applet.setHSpace(hspace);
                int vspace = t.getInt("VSPACE");
                if (vspace > 0)
                    applet.setVSpace(vspace);

                // Get ALIGN attribute for Applet.
                //
                String align = t.getAttribute("ALIGN", true);
                if (align != null) {
                    if (align.equals("LEFT"))
                        applet.setAttrib(Box.ALIGN_LEFT);
                    else if (align.equals("CENTER"))
                        applet.setAttrib(Box.ALIGN_CENTER);
                    else if (align.equals("RIGHT"))
                        applet.setAttrib(Box.ALIGN_RIGHT);
                }

                // ARCHIVE names are split on whitespace and commas by splitArchives.
                String archiveString = t.getAttribute("ARCHIVE");
                if (archiveString != null) {
                    String archiveFiles[] = splitArchives(archiveString);
                    applet.setArchives(archiveFiles);
                }

                // We want to ignore text inside the Applet tags.
                emitText = false;
            }
        }
        else if (tagNum == 1009 && applet != null) { // param
            // PARAM counts only between an applet with CODE and its /APPLET, and needs both NAME
            // and VALUE; both are unescaped first.
            String name = t.getAttribute("NAME");
            String value = t.getAttribute("VALUE");
            if (name != null && value != null ) {
		name  = Lex.unescape(name);
		value = Lex.unescape(value);
		applet.addParam(name, value); 
	    }
        }
        else if (tagNum == 1015 && applet != null) { // /applet
            // Initialization waits until here so the applet has all its params and the font index
            // current at its end tag.
            applet.setFontIndex(tc.getIndex());
            applet.init();
            applet = null;
            emitText = true;
        }

        // Everything inside an applet is skipped, tags as well as text.
        if (applet != null)
            return;		// Ignore stuff inside the bounds of an applet.

	// Forms
        if (tagNum == 1042) { // form
            // A new FORM replaces an open one without closing it. A missing TARGET uses the
            // default target and a missing ACTION the document base.
            String action = t.getAttribute("ACTION");
            String method = t.getAttribute("METHOD");
            String target = t.getAttribute("TARGET");
            if (target == null)
                target = defaultTarget;

            if (action == null) {
                action = frameInfo.getDocumentBaseString();
            }

            form = new FormInfo(frameInfo, action, method, target);
        }
        else if (tagNum == 1007 && form != null) { // input
            String type = t.getAttribute("TYPE", true);
            // INPUT with no TYPE is a text field, and any unrecognised TYPE also falls to the text
            // field branch below.
            if (type == null)
                type = "TEXT";
            String name = t.getAttribute("NAME");
            String value = t.getAttribute("VALUE");
            int size = t.getInt("SIZE");
            int maxlen = t.getInt("MAXLENGTH");
            boolean checked = t.contains("CHECKED");
	    name = Lex.unescape(name);
	    value = Lex.unescape(value);

            Box b = null;

            if (type.equals("PASSWORD")) {
                b = new BoxInputPassword(doc, form, name, value,
                    size, maxlen);
            }
            else if (type.equals("SUBMIT")) {
                // A submit button without VALUE gets a default label.
                if (value == null)
                    value = new String("Submit Query");
                b = new BoxInputSubmit(doc, form, name, value);
            }
            else if (type.equals("IMAGE")) {
                // An IMAGE input without SRC creates nothing.
                String src = t.getAttribute("SRC");
                if (src != null)
                {
                    int w = t.getInt("WIDTH");
                    int h = t.getInt("HEIGHT");
                    b = new BoxInputImage(doc, form, name, value,
                        src, w, h);
                }
            }
            else if (type.equals("RESET")) {
                b = new BoxInputReset(doc, form, name, value);
            }
            else if (type.equals("CHECKBOX")) {
                b = new BoxInputCheckbox(doc, form, name, value, checked);
            }
            else if (type.equals("RADIO")) {
                b = new BoxInputRadio(doc, form, name, value, checked);
            }
            else if (type.equals("HIDDEN")) {
                // Hidden inputs get no box; they only join the form's entries.
                FormInputHidden hidden = new FormInputHidden(form, name, value);
                form.addEntry(hidden);
            }
            else {
                // If something else, assume a text field.
                b = new BoxInputText(doc, form, name, value, size, maxlen);
            }

            // Based on what was formed above, do the proper commands in the
            // Document and the FormInfo.

            if (b != null) {
                // Every box built above goes into both the document and the form; the cast means
                // each of those classes must be a FormEntry.
                b.setBreakBefore(!bc.noWrap);
                doc.add(b);
                form.addEntry((FormEntry)b);
            }
        }

        else if (tagNum == 1082 && form != null) { // select
            // The select joins the form now but the document only at /SELECT, after finish. Text
            // up to the first OPTION is dropped because emitText goes false.
            String name = t.getAttribute("NAME");
            int maxlen = t.getInt("SIZE");
            boolean multiple = t.contains("MULTIPLE");
	    name = Lex.unescape (name);
            select = new BoxSelect(doc, form, name, maxlen, multiple);
            select.setBreakBefore(!bc.noWrap);
            form.addEntry(select);
            emitText = false;
        }
        else if (tagNum == 1068 && select != null) { // OPTION
            // Options are recorded one step late: each OPTION first stores the text gathered since
            // the previous OPTION, then sets the value and selected flag for the text that
            // follows. For <SELECT><OPTION>A<OPTION>B</SELECT> the calls are addOption(""),
            // addOption("A"), then addOption("B") at /SELECT.
            if (emitText == false) {
                emitText = true;
                pendingText = "";
            }
            select.addOption(pendingText);
            String value = t.getAttribute("VALUE");
	    value = Lex.unescape (value);
            boolean selected = t.contains("SELECTED");
            select.setPending(value, selected);
            pendingText = "";
        }
        else if (tagNum == 1069 && select != null) { // /OPTION
            // Nothing to do; the option text is taken at the next tag.
        }
        else if (tagNum == 1083 && form != null && select != null) { // /select
            // The last option's text is stored here, and the select is only finished and added to
            // the document now; a /SELECT needs both an open form and a select.
            select.addOption(pendingText);
            select.finish(); // Does stuff that must be done on select end.
            doc.add(select); // Add to document.
            select = null;
            pendingText = null;
            emitText = true;
        }
        else if (tagNum == 1098 && form != null) { // textarea
            // The text area goes into the document and form at once; text up to /TEXTAREA is
            // captured and set as its content at the end tag.
            String name = t.getAttribute("NAME");
            int cols = t.getInt("COLS");
            int rows = t.getInt("ROWS");
            textArea = new BoxTextArea(doc, form, name, rows, cols);
            textArea.setBreakBefore(!bc.noWrap);
            doc.add(textArea);
            form.addEntry(textArea);
            pendingText = "";
            emitText = true;
        }
        else if (tagNum == 1099 && form != null) { // /textarea
            // A /TEXTAREA with no open text area only clears the capture.
            if (textArea != null && pendingText != null)
                textArea.setText(pendingText);
            textArea = null;
            pendingText = null;
        }
        else if (tagNum == 1043) { // /form
            // Closing a form also drops an unclosed select or text area and any captured text, and
            // turns text back on.
            form = null;
            select = null;
            textArea = null;
            pendingText = null;
            emitText = true;
        }

        // Inside a select or text area the formatting switch is skipped; text still flows into
        // pendingText.
        if (select != null  ||  textArea != null)
            return;		// Ignore stuff inside the bounds of a select.

        // General formatting tags. Codes with no case here, including end tags that matter only to
        // the blocks above, fall to the default and do nothing.
        switch (tagNum) {
            case 1016: // AREA
                // AREA counts only inside MAP. SHAPE defaults to RECT, a missing COORDS adds
                // nothing, DEFAULT is read like RECT, and other shapes are ignored.
                if (imageMap != null) {
                    String shape = t.getAttribute("SHAPE");
                    if (shape == null)
                        shape = "RECT";
                    String href = t.getAttribute("HREF");
                    String target = t.getAttribute("TARGET");
                    if (target == null)
                        target = defaultTarget;
                    String coordString = t.getAttribute("COORDS"); // Get
                    // Coords from tag.
                    if (coordString != null) {
                        if (shape.equalsIgnoreCase("RECT")
                            || shape.equalsIgnoreCase("DEFAULT")) {
                            // Get coords list from string.
                            CoordsList s = new CoordsList(coordString);
                            if (s.size() >= 4)  // If it has at least 4 coordinates.
                            {
                                int x1 = s.getValue(0);
                                // A percent value is passed on negated, which the areas read as a
                                // percentage of the image size. A rectangle needs at least 4 values and a circle
                                // at least 3. Extra values are ignored.
                                if (s.getType(0) == CoordsList.TYPE_PERCENT) {
                                    x1 = -x1;
                                }
                                int y1 = s.getValue(1);
                                if (s.getType(1) == CoordsList.TYPE_PERCENT) {
                                    y1 = -y1;
                                }
                                int x2 = s.getValue(2);
                                if (s.getType(2) == CoordsList.TYPE_PERCENT) {
                                    x2 = -x2;
                                }
                                int y2 = s.getValue(3);
                                if (s.getType(3) == CoordsList.TYPE_PERCENT) {
                                    y2 = -y2;
                                }
                                imageMap.addRect(x1, y1, x2, y2, href, target);
                            }
                        }
                        else if (shape.equalsIgnoreCase("CIRCLE")) {
                            // Get coords list from string.
                            CoordsList s = new CoordsList(coordString);
                            if (s.size() >= 3)  // If it has at least 3 coordinates.
                            {
                                int x1 = s.getValue(0);
                                if (s.getType(0) == CoordsList.TYPE_PERCENT) {
                                    x1 = -x1;
                                }
                                int y1 = s.getValue(1);
                                if (s.getType(1) == CoordsList.TYPE_PERCENT) {
                                    y1 = -y1;
                                }
                                int r = s.getValue(2);
                                if (s.getType(2) == CoordsList.TYPE_PERCENT) {
                                    r = -r;
                                }
                                imageMap.addCircle(x1, y1, r, href, target);
                            }
                        }
                        else if (shape.equalsIgnoreCase("POLY")) {
                            // Get coords list from string.
                            CoordsList s = new CoordsList(coordString);
                            // Values are taken in pairs, so a trailing odd value is dropped. The
                            // percent types are not applied to polygon points.
                            imageMap.startPoly(href, target);  // Build the
                            // poly.
                            for(int i = 0; i < s.size() - 1; i += 2)
                                imageMap.addVertex(s.getValue(i), s.getValue(i + 1));
                            imageMap.endPoly();
                        }
                    }
                }
                break;

            case 1001: // base
            {
                // A malformed HREF is ignored and the old base kept; TARGET changes the default
                // target for everything parsed after it.
                String baseHref = t.getAttribute("HREF");
                if (baseHref != null) {
                    try {
                        frameInfo.setDocumentBaseString(baseHref);
                    } catch (MalformedURLException ex) {
			// Ignore.
		    }
                }
                String target = t.getAttribute("TARGET");
                if (target != null) {
                    defaultTarget = target;
                }
                break;
            }

            case 1002: // BR
            {
                // The CLEAR mode is passed as the alignment of the break.
                int mode = 0;
                String clear = t.getAttribute("CLEAR", true);
                if (clear != null) {
                    if (clear.equals("ALL") || clear.equals("BOTH"))
                        mode = Box.CLEAR_ALL;
                    else if (clear.equals("LEFT"))
                        mode = Box.CLEAR_LEFT;
                    else if (clear.equals("RIGHT"))
                        mode = Box.CLEAR_RIGHT;
                }
                addLineBreak(1, mode);
                break;
            }

            // DD indents one level beyond the list depth without changing the depth, and DT goes
            // back to it, so definitions sit one step in from their terms.
            case 1003: // dd
                setListLevel(bc.listDepth + 1);
                break;

            case 1004: // dt
                setListLevel(bc.listDepth);
                break;

            case 1006: // hr
            {
                int ruleAlign = bc.align;
                int width = 0;
                boolean noshade = false;

                // With ALIGN, CENTER and RIGHT are recognised and any other value means left;
                // without ALIGN the rule takes the block's default alignment.
                String align = t.getAttribute("ALIGN", true);

                if (align != null) {
                    if (align.equals("CENTER"))
                        ruleAlign = Box.ALIGN_CENTER;
                    else if (align.equals("RIGHT"))
                        ruleAlign = Box.ALIGN_RIGHT;
                    else ruleAlign = Box.ALIGN_LEFT;
                }
                else
                    ruleAlign = bc.defaultAlign;

                // The width is negated when its text contains a percent sign, as tables and
                // applets do; no WIDTH leaves 0.
                String widthString = t.getAttribute("WIDTH");
                if (widthString != null) {
                    width = t.getInt("WIDTH");
                    if (widthString.indexOf("%") != -1)
                        width = -width;
                }

                // A size that is missing or not positive becomes 3.
                int size = t.getInt("SIZE");
                if (size <= 0)
                    size = 3;

                if (t.contains("NOSHADE"))
                    noshade = true;

                Box hrb = new BoxHorRule(doc, width, size, noshade, tc.getIndex());
                hrb.setColor(background);
                hrb.setAttrib(ruleAlign);
                doc.add(hrb);
                // A rule always ends its line, using the block's default alignment for the break.
                addLineBreak(1, bc.defaultAlign);
                break;
            }

            case 1008: // img
            {
                // An IMG without SRC adds nothing.
                String src = t.getAttribute("SRC");
                if (src != null) {
                    int w = t.getInt("WIDTH");
                    int h = t.getInt("HEIGHT");
                    BoxImage image = new BoxImage(doc, src, w, h);

                    // The image may break before it unless the block is in no-wrap mode.
                    image.setBreakBefore(!bc.noWrap);
                    image.setColor(background);

                    // A client side map takes precedence over the link;
                    // otherwise the link and the ISMAP flag are set.
                    String map = t.getAttribute("USEMAP");
                    if (map != null)
                        image.setImageMap(map);
                    else {
                        // Inside an open link the image takes the link, its target and the link
                        // color.
                        if (bc.link != null) {
                            image.setLink(bc.link, bc.linkTargetFrame);
                            image.setColor(linkColor);
                        }
                        image.setServerMap(t.contains("ISMAP"));
                    }

                    // Attach pending anchor.
                    if (!anchors.isEmpty())
                        image.setAnchor((String)anchors.dequeue());

                    // Get ALIGN attribute.
                    //
                    String align = t.getAttribute("ALIGN", true);
                    // LEFT and RIGHT float the image; TOP or TEXTTOP sets vertical alignment 2 and
                    // MIDDLE or ABSMIDDLE sets 1. Other values, such as BOTTOM, leave the default.
                    if (align != null) {
                        if (align.equals("LEFT"))
                            image.setAttrib(Box.FLOAT_LEFT);
                        else if (align.equals("RIGHT"))
                            image.setAttrib(Box.FLOAT_RIGHT);
                        else if (align.equals("TOP")
                            || align.equals("TEXTTOP"))
                            image.setVAlign(2);
                        else if (align.equals("MIDDLE")
                            || align.equals("ABSMIDDLE"))
                            image.setVAlign(1);
                    }

                    // Get HSPACE, or VSPACE.
                    //
                    int hspace = t.getInt("HSPACE");
                    if (hspace > 0)
                        image.setHSpace(hspace);
                    int vspace = t.getInt("VSPACE");
                    if (vspace > 0)
                        image.setVSpace(vspace);

                    // Add the Image Box.
                    doc.add(image);
                }
                break;
            }

            // Headings.
            //
            case 1046: // H1
            case 1048: // H2
            case 1050: // H3
            case 1052: // H4
            case 1054: // H5
            case 1056: // H6
            {
                // tagName is the hash key, so "H3" gives lvl '3' and size 6 - 2 = 4. H1 maps to 6 and
                // H6 maps to 1. Size and family are kept, and the style is then ORed with bold.
                // For example, H1 on index 2 gives 6, then 6 + 7 = 13.
                char lvl = tagName.charAt(1);
                int oi = tc.getIndex();
                int size = 6 - (lvl - '1');
                int ti = oi;
                if (size >= 0 && size <= 6) {
                    ti = (size + (((oi / 7) % 4) * 7) +
                        ((oi / 28 % 2) * 4 * 7));
                }
                // Headings are bold.
                ti = ((ti % 7) + (((ti / 7) % 4 | 1) * 7) +
                    ((ti / 28 % 2) * 4 * 7));
                // The old style is saved for the end tag. ALIGN changes only bc.align, which the
                // end tag resets to the block default, and both ends add a blank-line break.
                tcStack.push(tc);
                tc = new TextControl(tc, ti);
                String align = t.getAttribute("ALIGN", true);
                if (align != null) {
                    if (align.equals("CENTER"))
                        bc.align = Box.ALIGN_CENTER;
                    else if (align.equals("RIGHT"))
                        bc.align = Box.ALIGN_RIGHT;
                    else bc.align = Box.ALIGN_LEFT;
                }
                addLineBreak(2, bc.align);
                break;
            }

            case 1047: // /H1
            case 1049: // /H2
            case 1051: // /H3
            case 1053: // /H4
            case 1055: // /H5
            case 1057: // /H6
                // Any end heading pops once, whichever heading opened, and returns to the block's
                // default alignment.
                if (!tcStack.empty())
                    tc = (TextControl)tcStack.pop();
                bc.align = bc.defaultAlign;
                addLineBreak(2, bc.align);
                break;

                // List specific
                // This must add list bullets too.
            case 1062: // LI
            {
                int listType = lists[bc.listIndex].getType();
                if (listType == ListInfo.UNORDERED) { // unordered
                    int itemType = -1;
                    String type = t.getAttribute("TYPE", true);
                    if (type != null) {
                        if (type.equals("DISC"))
                            itemType = ListInfo.UL_DISC;
                        else if (type.equals("CIRCLE"))
                            itemType = ListInfo.UL_CIRCLE;
                        else if (type.equals("SQUARE"))
                            itemType = ListInfo.UL_SQUARE;
                        if (itemType >= 0)
                            lists[bc.listIndex].setSubType(itemType);
                    }
                }
                else if (listType == ListInfo.ORDERED) { // ordered
                    int itemType = -1;
                    String type = t.getAttribute("TYPE");
                    if (type != null) {
                        if (type.equals("A"))
                            itemType = ListInfo.OL_A;
                        else if (type.equals("a"))
                            itemType = ListInfo.OL_a;
                        else if (type.equals("I"))
                            itemType = ListInfo.OL_I;
                        else if (type.equals("i"))
                            itemType = ListInfo.OL_i;
                        else if (type.equals("1"))
                            itemType = ListInfo.OL_NUM;
                        if (itemType >= 0)
                            lists[bc.listIndex].setSubType(itemType);
                    }
                    int value = t.getInt("VALUE");
                    if (value > 0)
                        lists[bc.listIndex].setCount(value);
                }

                // Build <li> box and add it to the document tree.
                Box bullet = lists[bc.listIndex].newBoxListItem(doc,
                    tc.getIndex());
                // At level 0, an LI outside any list, the bullet is set to ALIGN_NONE.
                if (bc.listIndex <= 0) {
                    bullet.setAttrib(Box.ALIGN_NONE);
                }
                bullet.setColor(tc.getColor());
                doc.add(bullet);
                break;
            }

                // Image maps.
            case 1064: // map
            {
                // A MAP without NAME leaves the previous map, if any, as the target of later AREA
                // tags.
                String mapName = t.getAttribute("NAME");
                if (mapName != null)
                    imageMap = doc.getMap(mapName);
                break;
            }

            case 1065: // /map
                imageMap = null;
                break;

            case 1070: // OL
            case 1032: // DIR
            case 1066: // MENU
            case 1112: // UL
            {
                // Opening a list from a level with no list type, such as the page level, gives a
                // blank-line break; a nested list gives a single break. Depth stops at
                // lists.length - 1.
                if (lists[bc.listIndex].getType() < 0)
                    addLineBreak(2, Box.ALIGN_NONE);
                else
                    addLineBreak(1, Box.ALIGN_NONE);
                if (bc.listDepth < lists.length - 1)
                    bc.listDepth++;
                setListLevel(bc.listDepth);
                int itemType = 0;

                // Without a recognised TYPE, including TYPE="1", the subtype stays 0. A positive
                // START sets the count.
                if (tagNum == 1070) {  // OL
                    lists[bc.listIndex].setType(ListInfo.ORDERED);
                    String type = t.getAttribute("TYPE"); // Get type attribute.
                    if (type != null) // Translate to int.
                    {
                        if (type.equals("A"))
                            itemType = ListInfo.OL_A;
                        else if (type.equals("a"))
                            itemType = ListInfo.OL_a;
                        else if (type.equals("I"))
                            itemType = ListInfo.OL_I;
                        else if (type.equals("i"))
                            itemType = ListInfo.OL_i;
                    }
                    int value = t.getInt("START");
                    if (value > 0)
                        lists[bc.listIndex].setCount(value);
                }
                else // UL
                {
                    lists[bc.listIndex].setType(ListInfo.UNORDERED);
                    String type = t.getAttribute("TYPE", true);
                    // The default bullet follows depth: level 1 gives 0 and level 2 gives 1, since
                    // setListLevel has already moved listIndex to the new level. DIR and MENU also
                    // take this branch.
                    itemType = bc.listIndex - 1;
                    if (type != null) {
                        if (type.equals("DISC"))
                            itemType = ListInfo.UL_DISC;
                        else if (type.equals("CIRCLE"))
                            itemType = ListInfo.UL_CIRCLE;
                        else if (type.equals("SQUARE"))
                            itemType = ListInfo.UL_SQUARE;
                    }
                }
                lists[bc.listIndex].setSubType(itemType);
                break;
            }

            case 1071: // /OL
            case 1033: // /DIR
            case 1067: // /MENU
            case 1113: // /UL
                // Depth drops by one, floored at 0, and the break is chosen from the level being
                // returned to: a blank line when that level has no list type, a single break when
                // still inside a list.
                bc.listDepth--;
                if (bc.listDepth < 0)
                    bc.listDepth = 0;
                if (lists[bc.listDepth].getType() < 0)
                {
                    addLineBreak(2, Box.ALIGN_NONE);
                }
                else
                {
                    addLineBreak(1, Box.ALIGN_NONE);
                }
                setListLevel(bc.listDepth);
                break;

            // A blockquote indents through the list levels without setting a list type, so
            // /BLOCKQUOTE mirrors the list end tags.
            case 1022: // BLOCKQUOTE
                addLineBreak(2, Box.ALIGN_NONE);
                if (bc.listDepth < lists.length - 1)
                    bc.listDepth++;
                setListLevel(bc.listDepth);
                break;

            case 1023: // /BLOCKQUOTE
                addLineBreak(2, Box.ALIGN_NONE);
                bc.listDepth--;
                if (bc.listDepth < 0)
                    bc.listDepth = 0;
                setListLevel(bc.listDepth);
                break;

            case 1024: // BODY
            {
                // BGCOLOR changes the document background and the color later boxes are given.
                Color bodyBackground = t.getColor("BGCOLOR");
                if (bodyBackground != null) {
                    doc.setBackground(bodyBackground);
                    background = bodyBackground;
                }
                Color bodyLink = t.getColor("LINK");
                if (bodyLink != null)
                    linkColor = bodyLink;
                // TEXT replaces the current style in place without pushing, so no end tag undoes
                // it; the new textColor also seeds each later table's style.
                Color bodyText = t.getColor("TEXT");
                if (bodyText != null) {
                    textColor = bodyText;
                    tc = new TextControl(tc.getIndex(), textColor,
                        tc.isUnderline(), tc.isStrike());
                }
                String bodyImage = t.getAttribute("BACKGROUND");
                if (bodyImage != null)
                    doc.setBackgroundImage(bodyImage);
                break;
            }

            // CENTER changes the block's default alignment; /CENTER sets left, whatever the
            // alignment was before CENTER.
            case 1026: // CENTER
                bc.defaultAlign = Box.ALIGN_CENTER;
                addLineBreak(1, bc.defaultAlign);
                break;

            case 1027: // /CENTER
                bc.defaultAlign = Box.ALIGN_LEFT;
                addLineBreak(1, bc.defaultAlign);
                break;

            case 1096: // TABLE
            {
                // The outer state is saved and cells start with a new BlockControl and a base-font
                // style in the page text color, so bold or a FONT around the table does not carry
                // into cells.
                addLineBreak(0, Box.ALIGN_NONE);
                bcStack.push(bc);
                bc = new BlockControl();
                tcStack.push(tc);
                tc = new TextControl(baseFont, textColor, false, false);
                int borderwidth = t.getInt("BORDER");
                // When getInt gives a negative value, the attribute's presence decides: a BORDER
                // with no usable number gives 1, no BORDER gives 0.
                if (borderwidth < 0) {
                    if (t.contains("BORDER"))
                        borderwidth = 1;
                    else
                        borderwidth = 0;
                }

                // Get table width in pixels or % of screen real estate.
                //
                String wstr = t.getAttribute("WIDTH");
                int width = 0;
                if (wstr != null) {
                    width = t.getInt("WIDTH");
                    // Width is kept only when positive, negated for a percentage, and 0 otherwise.
                    if (width > 0) {
                        if (wstr.indexOf("%") != -1)  // Is it a %?
                            width = -width;
                    }
                    else
                        width = 0;
                }

                Color tableBackground = t.getColor("BGCOLOR");
                BoxTable tab = new BoxTable(doc, width, borderwidth, tableBackground);
                tab.setColor(background);

                // Set cell-spacing, and cell padding.
                //
                int wid = t.getInt("CELLSPACING");
                // Spacing and padding are set only when getInt gives 0 or more.
                if (wid >= 0)
                    tab.setSpacing(wid);
                wid = t.getInt("CELLPADDING");
                if (wid >= 0)
                    tab.setPadding(wid);

                // Get ALIGN attribute.
                //
                String align = t.getAttribute("ALIGN", true);
                if (align != null) {
                    if (align.equals("LEFT"))
                        tab.setAttrib(Box.FLOAT_LEFT);
                    else if (align.equals("RIGHT"))
                        tab.setAttrib(Box.FLOAT_RIGHT);
                }

                // The document holds this table as its current table, which the TD, TH, TR,
                // CAPTION and /TABLE cases read.
                doc.setTable(tab);
                break;
            }

            case 1097: // /TABLE
            {
                // The finished table is allocated and only then added to the document as one box,
                // followed by a break; a /TABLE with no current table adds nothing but still pops
                // the saved state.
                if (!bcStack.empty())
                    bc = (BlockControl)bcStack.pop();

                if (!tcStack.empty())
                    tc = (TextControl)tcStack.pop();

                BoxTable bt = doc.getTable();
                if (bt != null)
                    bt.allocate();

                doc.setTable(null);
                if (bt != null) {
                    doc.add(bt);
                    addLineBreak(0, Box.ALIGN_NONE);
                }
                break;
            }

            // Table cell entries.
            case 1100: // TD
            case 1106: // TH
            {
                // Cells are handled only while the document has a current table. Each cell gets a
                // new BlockControl, and percentage widths and heights are dropped to 0.
                BoxTable tbl = doc.getTable();
                if (tbl != null) {
                    bc = new BlockControl();
                    String widthString = t.getAttribute("WIDTH");
                    int cwidth = t.getInt("WIDTH");
                    if (cwidth > 0 && widthString != null) {
                        if (widthString.indexOf("%") != -1)  // Is it a %?
                            cwidth = 0;  // Percentages are ignored.
                    }
                    else
                        cwidth = 0;

                    String hstr = t.getAttribute("HEIGHT");
                    int cheight = t.getInt("HEIGHT");
                    if (cheight > 0 && hstr != null) {
                        if (hstr.indexOf("%") != -1)  // Is it a %?
                            cheight = 0;  // Percentages are ignored.
                    }
                    else
                        cheight = 0;

                    int colspan = t.getInt("COLSPAN");
                    int rowspan = t.getInt("ROWSPAN");

                    // Spans below 1, including missing ones, become 1.
                    if (colspan < 1)
                        colspan = 1;
                    if (rowspan < 1)
                        rowspan = 1;

                    tbl.addCell(colspan, rowspan, cwidth, cheight);

                    if (t.contains("NOWRAP"))
                        bc.noWrap = true;  // Set NOWRAP mode in block control.

                    // Get BGColor if it's valid.
                    //
                    Color cellBackground = t.getColor("BGCOLOR");
                    if (cellBackground != null)
                        tbl.setCellColor(cellBackground);

                    // Get ALIGN attribute.
                    //
                    int algn;
                    // TH is centered by default, TD takes the row alignment from getCellAlign, and
                    // ALIGN overrides either.
                    if (tagNum == 1106)  // TH, set align center.
                        algn = Box.ALIGN_CENTER;
                    else
                        algn = tbl.getCellAlign();
                    String align = t.getAttribute("ALIGN", true);
                    if (align != null) {
                        if (align.equals("CENTER"))
                            algn = Box.ALIGN_CENTER;
                        else if (align.equals("RIGHT"))
                            algn = Box.ALIGN_RIGHT;
                        else if (align.equals("LEFT"))
                            algn = Box.ALIGN_LEFT;
                    }

                    // Get VALIGN atribute.
                    //
                    String valign = t.getAttribute("VALIGN", true);
                    // TOP passes 0, MIDDLE 2 and BOTTOM 1, the same mapping as a row's VALIGN.
                    if (valign != null) {
                        if (valign.equals("TOP"))
                            tbl.setLastVAlign(0);
                        else if (valign.equals("MIDDLE"))
                            tbl.setLastVAlign(2);
                        else if (valign.equals("BOTTOM"))
                            tbl.setLastVAlign(1);
                    }

                    // Both alignments are set so that a </P> inside the cell returns to the cell's
                    // alignment instead of left.
                    bc.defaultAlign = bc.align = algn;
                    addLineBreak(1, algn);
                }
                break;
            }

            // These end tags only swap in a new BlockControl; they pop no style.
            case 1101: // /TD
            case 1105: // /TR
            case 1107: // /TH
            case 1120: // /CAPTION
                bc = new BlockControl();
                break;

            case 1119: // CAPTION
            {
                BoxTable tb = doc.getTable();
                if (tb != null) {
                    bc = new BlockControl();
                    int mode = 0;
                    // Only ALIGN=BOTTOM gives mode 1; anything else keeps mode 0. Caption text is
                    // centered.
                    String captionAlign = t.getAttribute("ALIGN", true);
                    if (captionAlign != null && captionAlign.equals("BOTTOM"))
                        mode = 1;
                    tb.setCaption(mode);
                    bc.defaultAlign = bc.align = Box.ALIGN_CENTER;
                    addLineBreak(0, bc.align);
                }
                break;
            }

            case 1104: // TR, TABLE ROW
            {
                BoxTable tbl = doc.getTable();
                if (tbl != null) {
                    // BGCOLOR is stored as a pending color and ALIGN maps LEFT to 1, CENTER to 2
                    // and RIGHT to 3 for later cells to read through getCellAlign.
                    tbl.nextRow();

                    // Get row background color.
                    //
                    Color rowBackground = t.getColor("BGCOLOR");
                    if (rowBackground != null)
                        tbl.setPendingColor(rowBackground);

                    // Get ALIGN attribute.
                    //
                    String align = t.getAttribute("ALIGN", true);
                    if (align != null) {
                        if (align.equals("LEFT"))
                            tbl.setCellAlign(1);
                        if (align.equals("CENTER"))
                            tbl.setCellAlign(2);
                        else if (align.equals("RIGHT"))
                            tbl.setCellAlign(3);
                    }

                    // Get valign attribute.
                    //
                    align = t.getAttribute("VALIGN", true);
                    if (align != null) {
                        if (align.equals("TOP"))
                            tbl.setCellVAlign(0);
                        else if (align.equals("MIDDLE"))
                            tbl.setCellVAlign(2);
                        else if (align.equals("BOTTOM"))
                            tbl.setCellVAlign(1);
                    }

                    bc = new BlockControl();
                }
                break;
            }

            case 1084: // SMALL (net style)
            case 1020: // BIG (net style)
            {
                int size = 0;
                // Size moves one step within 0..6, keeping style and family: index 16 (size 2,
                // italic) under BIG becomes 3 + 2 * 7 = 17. BIG at size 6 pushes an unchanged
                // copy, keeping the stack even for the end tag.
                size = tc.getIndex() % 7;
                if (tagName.equals("SMALL") && size > 0)
                    size--;
                else if (tagName.equals("BIG") && size < 6)
                    size++;
                tcStack.push(tc);
                int oi = tc.getIndex();
                int fi = oi;
                if (size >= 0 && size < 7) {
                    fi = (size + (((oi / 7) % 4) * 7) +
                        ((oi / 28 % 2) * 4 * 7));
                }
                tc = new TextControl(tc, fi);
                break;
            }

            case 1085: // /SMALL  (net style)
            case 1021: // /BIG  (net style)
                if (!tcStack.empty())
                    tc = (TextControl)tcStack.pop();
                break;

            case 1118: // /NOBR
                bc.noWrap = false;
                break;

            case 1117: // NOBR
                bc.noWrap = true;
                break;

            // Superscript and Subscript use the next smaller font size
            // and change the script level.
            //
            case 1092: // SUB
            case 1094: // SUP
            {
                int size = 0;
                size = tc.getIndex() % 7;
                // Both shrink the font one step, not below 0, and shift the script level, +1 for
                // SUP and -1 for SUB; the end tags undo both. SUP at size 3 gives size 2 and level
                // 1.
                if (size > 0)
                    size--;
                tcStack.push(tc);
                int oi = tc.getIndex();
                int fi = oi;
                if (size >= 0 && size < 7) {
                    fi = (size + (((oi / 7) % 4) * 7) +
                        ((oi / 28 % 2) * 4 * 7));
                }
                tc = new TextControl(tc, fi);
                if (tagName.equals("SUP"))
                    bc.superLevel++;
                else
                    bc.superLevel--;
                break;
            }

            case 1093: // /SUB
            case 1095: // /SUP
                if (!tcStack.empty())
                    tc = (TextControl)tcStack.pop();
                if (tagName.equals("/SUP"))
                    bc.superLevel--;
                else
                    bc.superLevel++;
                break;

            case 1110: // U Underline
            {
                // Underline is turned on while index, color and strike are kept.
                tcStack.push(tc);
                tc = new TextControl(tc.getIndex(), tc.getColor(),
		    true, tc.isStrike());
            }
            break;

            case 1076: // S Strike-through.
            case 1086: // STRIKE Strike-through.
            {
                // Strike is turned on while index, color and underline are kept.
                tcStack.push(tc);
                tc = new TextControl(tc.getIndex(), tc.getColor(),
		    tc.isUnderline(), true);
            }
            break;

            case 1111: // /U
            case 1077: // /S
            case 1087: // /STRIKE
                if (!tcStack.empty())
                    tc = (TextControl)tcStack.pop();
                break;

            case 1030: // CODE (mono)
            case 1060: // KBD (mono)
            case 1078: // SAMP (mono)
            case 1108: // TT (mono)
            {
                // The family bit is set while size and style are kept: index 9 (size 2, bold)
                // becomes 2 + (1 + 4) * 7 = 37. An index that already has the bit comes out
                // unchanged, e.g. 37 stays 37.
                tcStack.push(tc);
                int fi = tc.getIndex();
                int oi = fi;
                fi = ((fi % 7) + (((oi / 7) % 4 + 4) * 7));
                tc = new TextControl(tc, fi);
                break;
            }

            case 1031: // /CODE
            case 1061: // /KBD
            case 1079: // /SAMP
            case 1109: // /TT
                if (!tcStack.empty())
                    tc = (TextControl)tcStack.pop();
                break;

            case 1012: // ADDRESS (italic)
            case 1028: // CITE (italic)
            case 1038: // EM (italic)
            case 1058: // I (italic)
            case 1114: // VAR (italic)
            {
                // Italic ORs 2 into the style: index 9 (size 2, bold) becomes 2 + 3 * 7 = 23, bold
                // italic; an index that is already italic is unchanged.
                tcStack.push(tc);
                int fi = tc.getIndex();
                int oi = fi;
                fi = ((fi % 7) + (((oi / 7) % 4 | 2) * 7) +
                    ((oi / 28 % 2) * 7 * 4));
                tc = new TextControl(tc, fi);
                break;
            }

            case 1013: // /ADDRESS
            case 1029: // /CITE
            case 1039: // /EM
            case 1059: // /I
            case 1115: // /VAR
                if (!tcStack.empty())
                    tc = (TextControl)tcStack.pop();
                break;

            case 1018: // B (bold)
            case 1088: // STRONG (bold)
            {
                // Bold ORs 1 into the style: index 16 (size 2, italic) becomes 2 + 3 * 7 = 23.
                tcStack.push(tc);
                int fi = tc.getIndex();
                int oi = fi;
                fi = ((fi % 7) + (((oi / 7) % 4 | 1) * 7) +
                    ((oi / 28 % 2) * 7 * 4));
                tc = new TextControl(tc, fi);
                break;
            }

            case 1019: // /B
            case 1089: // /STRONG
                if (!tcStack.empty())
                    tc = (TextControl)tcStack.pop();
                break;

            case 1040: // FONT
            {
                // Every FONT pushes a style, even with no usable attributes, so its /FONT always
                // has one to pop. COLOR builds a style with the new color and the current
                // underline and strike; otherwise only the index changes.
                Color fontColor = t.getColor("COLOR");
                int tindex = tc.getIndex();

                // Change font size.
                //
                String sizeString = t.getAttribute("SIZE", true);
                if (sizeString != null && sizeString.length() > 0) {
                    int sz = tindex % 7;
                    // Relative sizes read one digit: "+2" on size 2 gives 4. Absolute "1".."7"
                    // maps to 0..6. The result is clamped to 0..6. A lone sign keeps the size.
                    char c = sizeString.charAt(0);

                    if (c == '+' && sizeString.length() > 1)
                        sz += (sizeString.charAt(1) - '0');
                    else if (c == '-' && sizeString.length() > 1)
                        sz -= (sizeString.charAt(1) - '0');
                    else if (c >= '1' && c <= '7')
                        sz = c - '1'; // Absolute size.
                    if (sz > 6)
                        sz = 6;
                    if (sz < 0)
                        sz = 0;

                    if (sz >= 0 && sz < 7) {
                        tindex = ((sz) + (((tindex / 7) % 4) * 7) +
                            ((tindex / 28 % 2) * 4 * 7));
                    }
                }

                tcStack.push(tc);
                if (fontColor != null)
                    tc = new TextControl(tindex, fontColor,
                        tc.isUnderline(), tc.isStrike());
                else
                    tc = new TextControl(tc, tindex);
                break;
            }

            case 1041: // /FONT
                if (!tcStack.empty())
                    tc = (TextControl)tcStack.pop();
                break;

            case 1034: // DIV (new style, like ALIGN=LEFT, ALIGN=CENTER)
            {
                // DIV sets the default alignment, so it lasts until /DIV, which always returns to
                // left.
                String divalign = t.getAttribute("ALIGN", true);
                if (divalign != null) {
                    if (divalign.equals("CENTER"))
                        bc.defaultAlign = Box.ALIGN_CENTER;
                    else if (divalign.equals("RIGHT"))
                        bc.defaultAlign = Box.ALIGN_RIGHT;
                    else bc.defaultAlign = Box.ALIGN_LEFT;
                }
                addLineBreak(1, bc.defaultAlign);
                break;
            }

            case 1072: // P
            {
                // With ALIGN the paragraph uses CENTER, RIGHT or, for any other value, left;
                // without it the block's default alignment.
                String palign = t.getAttribute("ALIGN", true);
                if (palign != null) {
                    if (palign.equals("CENTER"))
                        bc.align = Box.ALIGN_CENTER;
                    else if (palign.equals("RIGHT"))
                        bc.align = Box.ALIGN_RIGHT;
                    else bc.align = Box.ALIGN_LEFT;
                }
                else
                    bc.align = bc.defaultAlign;
                addLineBreak(2, bc.align);
                break;
            }

            case 1073: // /P
                // An explicit ALIGN on a paragraph lasts only until </P>; the block's default
                // alignment follows.
                bc.align = bc.defaultAlign;
                // The break takes the default alignment, so a paragraph after this starts from the
                // block setting.
                addLineBreak(2, bc.defaultAlign);
                break;

            case 1074: // PRE
            {
                // PRE stops wrapping, makes Lex keep whitespace and sets the family bit; /PRE
                // undoes all three and adds a blank-line break.
                addLineBreak(2, Box.ALIGN_NONE);
                bc.noWrap = true;
                lex.setPreformatted(true);
                tcStack.push(tc);
                int fi = tc.getIndex();
                int oi = fi;
                fi = ((fi % 7) + (((oi / 7) % 4 + 4) * 7));
                tc = new TextControl(tc, fi);
                break;
            }

            case 1075: // /PRE
                lex.setPreformatted(false);
                if (!tcStack.empty())
                    tc = (TextControl)tcStack.pop();
                bc.noWrap = false;
                addLineBreak(2, Box.ALIGN_NONE);
                break;

            case 1035: // /DIV (new style, like ALIGN=LEFT, ALIGN=CENTER)
                bc.defaultAlign = Box.ALIGN_LEFT;
                addLineBreak(1, bc.defaultAlign);
                break;

            // DL only adds a break; the indent comes from DD.
            case 1036: // DL
                addLineBreak(2, Box.ALIGN_NONE);
                break;

            case 1037: // /DL
                addLineBreak(2, Box.ALIGN_NONE);
                // Reapplying the list depth drops a DD indent left open inside the list.
                setListLevel(bc.listDepth);
                break;

            case 1010: // A
                // An A while a link is still open first pops the style that link pushed, so a
                // missing /A does not pile up styles; each A pushes once and /A pops once.
                if (bc.link != null && !tcStack.empty())
                    tc = (TextControl)tcStack.pop();
                tcStack.push(tc);

                if (t.contains("HREF")) {
                    bc.link = t.getAttribute("HREF");
                    bc.linkTargetFrame = t.getAttribute("TARGET");

                    // Check for a target specified in a base tag.
                    //
                    if(bc.linkTargetFrame == null)
                        bc.linkTargetFrame = defaultTarget;

                    // Link text takes the link color and underline while keeping size and strike.
                    tc = new TextControl(tc.getIndex(), linkColor,
                        underlineLinks, tc.isStrike());

                }

                // A NAME waits in the queue for the next word or image.
                if (t.contains("NAME"))
                    anchors.enqueue(t.getAttribute("NAME"));
                break;

            case 1011: // /A
                bc.link = null;
                bc.linkTargetFrame = null;
                if (!tcStack.empty())
                    tc = (TextControl)tcStack.pop();
                break;

            default:
                break;
        }
    }

    /**
     * Always adds a break box in the current font with the given alignment. Mode 0 skips merging.
     * A blank-line break (2) after a break of kind 2 or more becomes 1, and a single break (1)
     * after a single break becomes 2. So </P><P> gives kinds 2 then 1, while BR BR gives 1 then 2.
     */
    private void addLineBreak(int mode, int align) {
        Box lb = doc.lastBox();

        // Adjust the kind when the previous box is already a line break.
        if (lb != null && mode != 0 &&
            lb != null && lb instanceof BoxLineBreak) {
            BoxLineBreak olb = (BoxLineBreak)lb;
            if (olb.getKind() >= 2) {
                if (mode == 2)
                    mode = 1;
            }
            else if (olb.getKind() == 1 &&
                mode == 1)
                mode = 2;
        }

        lb = new BoxLineBreak(doc, mode, tc.getIndex());
        lb.setAttrib(align);
        doc.add(lb);
    }

    /**
     * Moves the block's listIndex to level, capped at lists.length - 1, adding one break per level
     * crossed: INDENT_IN going in, INDENT_OUT going out, or a single ALIGN_NONE break when the
     * level stays. Mode is 3 when the last box is a break of kind 1 or more, else 0.
     */
    private void setListLevel(int level)
    {
        if (level >= lists.length)
            level = lists.length - 1;
        int mode = 0;
        Box lb = doc.lastBox();

        // Get last box.
        if (lb != null && lb instanceof BoxLineBreak &&
            ((BoxLineBreak)lb).getKind() >= 1)
            mode = 3;

        // Add line breaks to get to the correct list level.
        int diff = level - bc.listIndex;
        if (diff > 0)
        {
            while(diff > 0) {
              diff--;
              addLineBreak(mode, Box.INDENT_IN);
            }
        }
        else if (diff < 0)
        {
            while(diff < 0) {
                diff++;
                // Each level being left is reset, while the level returned to keeps its state:
                // going from 3 to 1 initializes lists[2] and then lists[3].
                lists[bc.listIndex + diff].init();
                addLineBreak(mode, Box.INDENT_OUT);
            }
        }
        else
            addLineBreak(mode, Box.ALIGN_NONE);

        // Set new list level.
        bc.listIndex = level;
    }

    /**
     * Either appends text to pendingText while capturing, or turns it into one word box with the
     * current style, link, script level and pending anchor. Null or empty text is ignored.
     */
    private void add(String txt) {
        // Nothing to add.
        if (txt == null || txt.length() < 1)
            return;

        if (pendingText != null) {
            // Captured pieces are joined with one space when the lexer saw leading whitespace,
            // except at the very start: "Hello" then " World" collects as "Hello World".
            if (pendingText.length() < 1 || !lex.hasLeadingSpace())
                pendingText += txt;
            else
                pendingText += " " + txt;
        }
        else {
            // A lone newline at the start of a line becomes a single line break instead of a word.
            if (lex.atLineStart() && txt.equals("\n")) {
                addLineBreak(1, Box.ALIGN_NONE);
                return;
            }

            // A space before the word is allowed after whitespace, after a line break box, or
            // after a tag that followed whitespace.
            boolean spaceAllowed = lex.hasLeadingSpace() ||
                doc.lastBox() instanceof BoxLineBreak ||
                pendingSpace;
            BoxWord b = new BoxWord(doc, tc.getIndex(), txt, spaceAllowed);
            // A break before the word needs that space and a block not in no-wrap mode.
            b.breakBefore = spaceAllowed && !bc.noWrap;
            b.setShift(bc.superLevel);
            if (tc.isUnderline())
                b.setUnderline();
            // The strike flag is drawn through setOverline.
            if (tc.isStrike())
                b.setOverline();
            if (bc.link != null) {
                b.link = bc.link;
                b.linkTargetFrame = bc.linkTargetFrame;
            }
            b.color = tc.getColor();
            // Only one pending anchor is attached per word, in the order they were queued.
            if ( ! anchors.isEmpty())
                b.anchor = (String)anchors.dequeue();
            doc.add(b);
        }
    }

    private String[] splitArchives(String archives) {
        // Spaces, tabs, newlines, carriage returns and commas all separate names, and no empty
        // pieces are produced, so "a.jar, b.jar" gives two names.
        StringTokenizer tokens = new StringTokenizer(archives, " \t\n\r,");
        String[] archiveArray = new String[tokens.countTokens()];
        try {
            for(int i = 0; tokens.hasMoreElements(); ++i)
                archiveArray[i] = tokens.nextToken();
        }
        catch (NoSuchElementException e) {
	    // Ignored.
	}
        return archiveArray;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the exception object is thrown as is; with T
        // inferred as an unchecked type at the call site, the compiler lets an IOException leave a
        // method that declares none. The return type exists only so callers can write throw
        // rethrow(...).
        throw (T) thrown;
    }
}

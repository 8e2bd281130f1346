package ice.iblite;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
* Html file lexer.
* The nextToken method scans the stream and determines wheather
* a token is whitespace, Tag, or Text.
*<p>
* Also:
*<ul>
*<li> When parsing in rawText mode text and whitespace are returned as TEXT.
*<li> If possible, white space preceeding a token is indicated as determined
*     by the hasLeadingSpace method.
*<li> If not parsing in rawText mode, comments will be returned as COMMENT.
*<li> If not parsing in rawText mode, entities are decoded into calilex chars.
*</ul>
*/
final class Lex {
    // Tokens
    /** Undefined. */
    public final static int NONE = -1;
    /** Whitespace or text. */
    public final static int TEXT = 2;
    /** Markup tag. */
    public final static int TAG  = 3;
    /** Comment. */
    public final static int COMMENT = 4;

    private boolean preformatted = false;
    private boolean rawText = false;
    private boolean decodeEntities = true;

    /**
     * Holds the current token's chars; length, not buffer.length, marks where the token ends.
     */
    private char[] buffer;
    private int    length; // Chars in buffer
    /**
     * One char of lookahead from reader.read(), or -1 at end of input; tokens are read by testing
     * current and then calling advance.
     */
    private int    current;
    /**
     * Zero-based stream position of current, so after a token it points just past that token.
     */
    private int    index;
    private int    tokenType = NONE;
    private boolean spaceSeen = false;
    /**
     * Set while the current token is a line end returned in preformatted mode.
     */
    private boolean lineStart = false;

    private int commentState; // counts the "!--" opening chars, 3 means comment
    private Reader reader;
    /**
     * Set by setPreformatted so that a line break met first after entering preformatted mode is
     * dropped.
     */
    private boolean startOfText = false;
    /**
     * When non-null, every char passed over is also copied here, so the page can later be replayed
     * from the cache.
     */
    private LexCacheCell cacheCell;

    /** Map from entity names to characters */
    static Hashtable entities;

    /**
    * Constructor.
    */
    Lex() {
        // Starts at 1024 chars; appendChar grows it in 1024-char steps.
        buffer = new char[1024];
    }

    /**
    * Append character to buffer, extend buffer if necessary.
    */
    private void appendChar() {
        // Example: a token of 1500 chars grows the buffer once, from 1024 to 2048.
        if (length >= buffer.length) {
            char[] charArray = buffer;
            buffer = new char[buffer.length + 1024];
            System.arraycopy(charArray, 0, buffer, 0, charArray.length);
        }
        buffer[length++] = (char) current;
    }

    /**
    * Advance to the next char.
    */
    private void advance() throws IOException {
        // The char being passed over is cached before the next one is read, so the cell receives
        // the stream in order, starting with the char primed in start.
        if (cacheCell != null)
            cacheCell.append(current);
        current = reader.read();
        index++;
    }

    /**
    * Start.
    */
    void start(Reader reader, LexCacheCell cacheCell) throws IOException {
        this.reader = reader;
        this.cacheCell = cacheCell;
        // Primes the one-char lookahead; index 0 refers to this char.
        current = this.reader.read();
        index = 0;
    }

    /**
    * If set true lex will enter preformatted text mode.
    */
    void setPreformatted(boolean p) {
       preformatted = p;
       // The next preformatted token drops a line break if one comes first.
       startOfText = true;
    }

    /**
    * Returns true if in preformatted text mode.
    */
    boolean isPreformatted() {
       return preformatted;
    }

    /**
    * If set true lex will enter raw text mode.
    * Raw mode ignores tags, ange brackets, entities. Used to simplify
    * reading preformatted text.
    */
    void setRaw(boolean p) {
        rawText = p;
    }

    /**
    * Enables or disables entity decoding.
    */
    void setDecodeEntities(boolean p) {
        decodeEntities = p;
    }

    /**
    * Returns index into src of current token.
    */
    int getIndex() {
        return index;
    }

    /**
    * Advances to next token and returns type.
    */
    int nextToken() {
        // Before start or after close, nothing is read and NONE is
        // returned.
        if (reader == null) {
            return NONE;
        }
        if (current < 0) {
            // close nulls the reader, so any further call returns at the check above.
            close();
            return NONE; // End of file.
        }

        try {
            spaceSeen = false;
            lineStart = false;
            // If not preformatted skip leading whitespace.
            length = 0;

            // In preformatted mode the skipped spaces are kept in the buffer and returned as their
            // own TEXT token; otherwise they are discarded and only flagged for hasLeadingSpace.
            if (skipWhitespace()) {
                if (preformatted) {
                    return (tokenType = TEXT);
                }
                spaceSeen = true;
            }

            // If preforatted and at new line return TEXT.
            if (preformatted) {
                // startOfText is cleared by the first preformatted token, whether or not that
                // token is a line break.
                boolean keepNL = !startOfText;
                startOfText = false;

                if (current == '\n' || current == '\r') {
                    tokenType = TEXT;

                    int previous = current;
                    // need to make sure there's only 1 EOLN for \r\n and \n\r
                    advance();
                    // CRLF and LFCR count as a single line end, so "\r\n" gives one "\n" token,
                    // while "\n\n" still gives two.
                    if ((previous == '\n' && current == '\r') ||
                        (previous == '\r' && current == '\n')
                        ) {
                        // If both new line chars again advance.
                        advance();
                    }
                    // When the break is dropped, tokenType stays TEXT and scanning continues with
                    // the next char within this same call.
                    if (keepNL) {
                        buffer[0] = '\n';
                        length = 1;
                        lineStart = true;
                        return tokenType;
                    }
                }
                else if (current == '\t') {
                    tokenType = TEXT;
                    advance();
                    // A tab becomes one space token; no expansion to tab stops happens here.
                    buffer[0] = ' ';
                    length = 1;
                    return tokenType;
                }
            }

            if (current == '<' && !rawText) {
                advance();
                // A '<' followed by a space is text, not a tag: in "a < b" the '<' comes back as a
                // TEXT token of its own, since readText stops at the space.
                if (current == ' ') {
                    buffer[0] = '<';
                    length = 1;
                    readText();
                    tokenType = TEXT;
                }
                else {
                    // Reset before each tag; readTag counts it up to 3 when the tag opens with
                    // "!--".
                    commentState = 0;
                    readTag();
                    if (commentState == 3) {
                        tokenType = COMMENT;
                    }
                    else {
                        tokenType = TAG;
                    }
                }
            }
            else if (current == '&' && !rawText && decodeEntities) {
                // readEntity leaves the '&' in buffer[0]; decodeEntity overwrites it only for a
                // known name, so an unknown entity comes back as its literal text, such as
                // "&foo;".
                readEntity();
                decodeEntity(); // Translate entity char to 'calilex' char.
                                // Calilex chars are internal characters that
                                // don't have stupid syntax problems (such as
                                // amp).
                tokenType = TEXT;
            }
            else {
                readText();
                tokenType = TEXT;
            }
        } catch (IOException e) {
            // close sets tokenType to NONE, so a read error makes this call return NONE (-1).
            close();
        }
        return tokenType;
    }

    /**
    * Returns current token text.
    */
    String getText() {
        return new String(buffer, 0, length);
    }

    /**
    * Returns true if there is white space preceeding token.
    */
    boolean hasLeadingSpace() {
        // In preformatted mode spaces are returned as tokens, so they never count as leading
        // space.
        if (spaceSeen && !preformatted) {
            return true;
        }
        return false;
    }

    /**
    * Returns true if the current token is a line end in preformatted mode.
    */
    boolean atLineStart() {
        return lineStart;
    }

    /**
    * Closes input and sets contents to null.
    */
    void close() {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {};
        reader = null;
        tokenType = NONE;
        if (cacheCell != null) {
            // Lets the cell compute its final length; this runs at end of input, on a read error
            // and on an explicit close alike.
            cacheCell.finish();
        }
    }

    /**
    * Skip whitespace if any. Whitespace is determined by HTML rules.
    */
    private boolean skipWhitespace() throws IOException {
        int count = 0;
        // Only spaces are skipped here; line breaks and tabs are left for nextToken to turn into
        // tokens.
        if (preformatted) {
            // In preformatted text, line endings and tabs are indicated
            // so we can handle them differently.
            while (current >= 0) {
                if (current == ' ') {
                    if (preformatted) {
                        appendChar();
                    }
                    advance();
                    count++;
                }
                else {
                    break;
                }
            }
        }
        else {
            while (current >= 0) {
                // Whitespace is any of the following.
                if (current == ' ' || current == '\n' || current == '\r' ||
                    (current == '\t')) {
                    advance();
                    count++;
                }
                else {
                    break;
                }
            }
        }
        return (count > 0) ? true : false;
    }

     /**
    * At this point we are positioned just after the opening '<' char.
    * This method will read the Tag body and leave the reader
    * after the closing ">" char.
    */
    private void readTag() throws IOException {
        int count = 0;
        // Stops at '>', at end of input, or as soon as the "!--" opening has been seen; the
        // comment body is consumed by the loop below and is not stored.
        while (current >= 0 && commentState < 3) {
            if (current == '>') {
                advance();
                break;
            }
            // Only the first three chars count, so "!--" must open the tag exactly; "! --" is read
            // as a plain tag.
            if ((count == 0 && current == '!')
                    || (count == 1 && current == '-')
                    || (count == 2 && current == '-')
               ) {
                commentState++;
            }

            // The "!--" chars are stored as well, so a COMMENT token's text is just "!--".
            appendChar();
            advance();
            count++;
        }

        // In comments a '>' whitin the text doesn't close the tag.
        // Close tag: "--". This is the same for single and muli line comments.
        if (commentState == 3) {
            char previous = 0;
            char previous2 = 0;

            while (current >= 0) {
                // test next chars
                if (current == '>' &&
                    (previous == '-' || previous == '!' )&& previous2 == '-'
                ) {
                    advance();
                    break;
                }
                previous2 = previous;
                previous = (char) current;
                advance();
            }
        }
        // Only '\r' is eaten here; a '\n' after the tag is still seen by the next token.
        while (current >= 0) {
            // enf of tag, eat the extra cr as per spec
            if (current == '\r') {
                advance();
                continue;
            }
            break;
        }
    }

    /**
    * At this point we are positioned at begining of prose.
    * We need to read it until finding a '<' or whitespace and leave
    * the reader at '<'.
    */
    private void readText() throws IOException {
        // Text ends at '<', at '&' when decoding, at a line break or tab, and outside preformatted
        // mode at a space, so each word becomes its own token. In raw mode '<' and '&' do not end
        // it.
        while ((current >= 0) &&
            /* spaces only end text if not in preformatted mode */
            ((current != ' ') || preformatted) &&
             /* in raw mode neither '<' nor '&' end the text */
            (((current != '<') &&
            !(current == '&' && decodeEntities)) || rawText) &&
             // stop at whitespace
            (current != '\n') &&
            (current != '\r')) {

            // The tab is left in current so that the next call handles it: skipped as whitespace,
            // or made into a space token when preformatted.
            if (current == '\t') {
                return;
            }
            appendChar();
            advance();
        }
    }

    /**
    * At this point we are positioned at begining of entity,
    * read until finding a ';' or whitespace and leave
    * the reader after ';'.
    */
    private void readEntity() throws IOException {
        // at this point we are at the beginning of an entity
        // We need to read it until finding a ';' or whitespace and
        // leave after it.

        while ((current >= 0) &&
             // stop when encoutering a non-escaped '<'
            (current != '<') &&
             // stop at whitespace
            (current != '\n') &&
            (current != '\r')) {

            if (current == '\t') {
                return;
            }
            // An entity also ends at whitespace or '<' without a ';'; decodeChar accepts both
            // forms, so "&amp " also decodes to '&'.
            if (current == ' ') {
                return;
            }
            appendChar();
            advance();

            // Tested only after the first append, because buffer[0] is always the '&' itself.
            if (current == ';') {
                appendChar();
                advance();
                break;
            }
        }
    }

    /**
    * Replaces text in buffer with a calilex char, if
    * buffer contains a valid html entity.
    * Buffer is modifed only if entity is valid.
    * Also length is set to 1.
    */
    void decodeEntity() {
        // A lone "&" has no name to decode and stays as text.
        if (length < 2) {
            return;
        }
        // Convert to string without & prefix.
        String name = new String(buffer, 1, length-1);
        char c = decodeChar(name);

        // A space here means no match, so an entity that decodes to a space is left as literal
        // text.
        if (c != ' ') {
            buffer[0] = c;
            length = 1;
        }
    }

    /**
    * Returns calilex representing html entity name.
    */
    private final static char decodeChar(String name) {
        // ' ' is the no-match result that decodeEntity tests for.
        char c = ' ';//undefined
        if (name.endsWith(";" )) {
            // Ignore ";".
            name = name.substring(0, name.length()-1);
        }

        // The table lookup is case-sensitive ("Auml" and "auml" differ), while the named checks
        // below ignore case.
        Integer encoded = (Integer) entities.get(name);
        // These six are tested before the table, so for example "&COPY;" works in any case.
        if (name.equalsIgnoreCase("LT")) {
            c = '<';
        }
        else if (name.equalsIgnoreCase("GT")) {
            c = '>';
        }
        else if (name.equalsIgnoreCase("AMP")) {
            c = '&';
        }
        else if (name.equalsIgnoreCase("QUOT")) {
            c = '"';
        }
        else if (name.equalsIgnoreCase("COPY")) {
            c = '\u00a9';
        }
        else if (name.equalsIgnoreCase("REG")) {
            c = '\u00ae';
        }
        else if (name.length() >= 2 && name.charAt(0) == '#') {
            // Numeric char encoding.
            c = (char) Tag.parseNumber(name.substring(1));
        }
        else if (encoded != null) {
            c = (char) encoded.intValue();
        }
        return c;
    }

    /**
    * Expands all html entities into normal characters.
    */
    static String unescape(String source) {
        // Strings lacking either '&' or ';' are returned as the same object, and null passes
        // through.
        if (source == null || source.indexOf('&') < 0 || source.indexOf(';') < 0)
           return source;

        // This is only the starting capacity; the StringBuffer grows as needed.
        StringBuffer result = new StringBuffer(1200);
        int start;
        int semi;

        for (start = 0; start < source.length();) {
            int amp = source.indexOf("&",start);
            if (amp < 0) {
                result.append(source.substring(start));
                break;
            }

            // An '&' with no ';' after it ends decoding, and the rest is copied unchanged.
            semi = source.indexOf(";",amp);
            if (semi < 0) {
                result.append(source.substring(start));
                break;
            }
            result.append(source.substring(start,amp));
            // Unlike decodeEntity, an unknown name becomes a single space here: "a&foo;b" gives "a
            // b".
            result.append(decodeChar(source.substring(amp+1,semi)));
            start = semi+1;
        }
        return new String(result);
    }

    /**
    * Place common entities into table for easy lookup.
    */
    static {
        // Filled once when the class loads, before any lexer can decode. Keys are case-sensitive
        // and cover the names not handled directly in decodeChar.
        entities = new Hashtable();
        entities.put("nbsp"  , new Integer((int) '\u00a0'));
        entities.put("iexcl" , new Integer((int) '\u00a1'));
        entities.put("cent"  , new Integer((int) '\u00a2'));
        entities.put("pound" , new Integer((int) '\u00a3'));
        entities.put("curren", new Integer((int) '\u00a4'));
        entities.put("yen"   , new Integer((int) '\u00a5'));

        entities.put("brvbar", new Integer((int) '\u00a6'));
        entities.put("sect"  , new Integer((int) '\u00a7'));
        entities.put("uml"   , new Integer((int) '\u00a8'));
        entities.put("copy"  , new Integer((int) '\u00a9'));
        entities.put("ordf"  , new Integer((int) '\u00aa'));
        entities.put("laquo" , new Integer((int) '\u00ab'));

        entities.put("not"   , new Integer((int) '\u00ac'));
        entities.put("shy"   , new Integer((int) '\u00ad'));
        entities.put("reg"   , new Integer((int) '\u00ae'));
        entities.put("macr"  , new Integer((int) '\u00af'));
        entities.put("deg"   , new Integer((int) '\u00b0'));
        entities.put("plusmn", new Integer((int) '\u00b1'));

        entities.put("sup2"  , new Integer((int) '\u00b2'));
        entities.put("sup3"  , new Integer((int) '\u00b3'));
        entities.put("acute" , new Integer((int) '\u00b4'));
        entities.put("micro" , new Integer((int) '\u00b5'));
        entities.put("para"  , new Integer((int) '\u00b6'));
        entities.put("middot", new Integer((int) '\u00b7'));

        entities.put("cedil" , new Integer((int) '\u00b8'));
        entities.put("sup1"  , new Integer((int) '\u00b9'));
        entities.put("ordm"  , new Integer((int) '\u00ba'));
        entities.put("raquo" , new Integer((int) '\u00bb'));
        entities.put("frac14", new Integer((int) '\u00bc'));
        entities.put("frac12", new Integer((int) '\u00bd'));

        entities.put("frac34", new Integer((int) '\u00be'));
        entities.put("iquest", new Integer((int) '\u00bf'));
        entities.put("Agrave", new Integer((int) '\u00c0'));
        entities.put("Aacute", new Integer((int) '\u00c1'));
        entities.put("Acirc" , new Integer((int) '\u00c2'));
        entities.put("Atilde", new Integer((int) '\u00c3'));

        entities.put("Auml"  , new Integer((int) '\u00c4'));
        entities.put("Aring" , new Integer((int) '\u00c5'));
        entities.put("AElig" , new Integer((int) '\u00c6'));
        entities.put("Ccedil", new Integer((int) '\u00c7'));
        entities.put("Egrave", new Integer((int) '\u00c8'));
        entities.put("Eacute", new Integer((int) '\u00c9'));

        entities.put("Ecirc" , new Integer((int) '\u00ca'));
        entities.put("Euml"  , new Integer((int) '\u00cb'));
        entities.put("Igrave", new Integer((int) '\u00cc'));
        entities.put("Iacute", new Integer((int) '\u00cd'));
        entities.put("Icirc",  new Integer((int) '\u00ce'));
        entities.put("Iuml"  , new Integer((int) '\u00cf'));

        entities.put("ETH",    new Integer((int) '\u00d0'));
        entities.put("Ntilde", new Integer((int) '\u00d1'));
        entities.put("Ograve", new Integer((int) '\u00d2'));
        entities.put("Oacute", new Integer((int) '\u00d3'));
        entities.put("Ocirc" , new Integer((int) '\u00d4'));
        entities.put("Otilde", new Integer((int) '\u00d5'));

        entities.put("Ouml"  , new Integer((int) '\u00d6'));
        entities.put("times" , new Integer((int) '\u00d7'));
        entities.put("Oslash", new Integer((int) '\u00d8'));
        entities.put("Ugrave", new Integer((int) '\u00d9'));
        entities.put("Uacute", new Integer((int) '\u00da'));
        entities.put("Ucirc" , new Integer((int) '\u00db'));

        entities.put("Uuml"  , new Integer((int) '\u00dc'));
        entities.put("Yacute", new Integer((int) '\u00dd'));
        entities.put("THORN" , new Integer((int) '\u00de'));
        entities.put("szlig" , new Integer((int) '\u00df'));
        entities.put("agrave", new Integer((int) '\u00e0'));
        entities.put("aacute", new Integer((int) '\u00e1'));

        entities.put("acirc" , new Integer((int) '\u00e2'));
        entities.put("atilde", new Integer((int) '\u00e3'));
        entities.put("auml"  , new Integer((int) '\u00e4'));
        entities.put("aring" , new Integer((int) '\u00e5'));
        entities.put("aelig" , new Integer((int) '\u00e6'));
        entities.put("ccedil", new Integer((int) '\u00e7'));

        entities.put("egrave", new Integer((int) '\u00e8'));
        entities.put("eacute", new Integer((int) '\u00e9'));
        entities.put("ecirc" , new Integer((int) '\u00ea'));
        entities.put("euml"  , new Integer((int) '\u00eb'));
        entities.put("igrave", new Integer((int) '\u00ec'));
        entities.put("iacute", new Integer((int) '\u00ed'));

        entities.put("icirc" , new Integer((int) '\u00ee'));
        entities.put("iuml"  , new Integer((int) '\u00ef'));
        entities.put("eth"   , new Integer((int) '\u00f0'));
        entities.put("ntilde", new Integer((int) '\u00f1'));
        entities.put("ograve", new Integer((int) '\u00f2'));
        entities.put("oacute", new Integer((int) '\u00f3'));

        entities.put("ocirc" , new Integer((int) '\u00f4'));
        entities.put("otilde", new Integer((int) '\u00f5'));
        entities.put("ouml"  , new Integer((int) '\u00f6'));
        entities.put("divide", new Integer((int) '\u00f7'));
        entities.put("oslash", new Integer((int) '\u00f8'));
        entities.put("ugrave", new Integer((int) '\u00f9'));

        entities.put("uacute", new Integer((int) '\u00fa'));
        entities.put("ucirc" , new Integer((int) '\u00fb'));
        entities.put("uuml"  , new Integer((int) '\u00fc'));
        entities.put("yacute", new Integer((int) '\u00fd'));
        entities.put("thorn" , new Integer((int) '\u00fe'));
        entities.put("yuml"  , new Integer((int) '\u00ff'));

        entities.put("ndash" , new Integer((int) '\u2013'));
        entities.put("mdash" , new Integer((int) '\u2014'));
        // end 8859-1 symbols
     }
}

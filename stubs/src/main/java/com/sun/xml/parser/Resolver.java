// Stand-in for Sun's old XML parser resolver (com.sun.xml.parser.Resolver), which Maven Central
// does not serve: only the member the profiler front end calls.
package com.sun.xml.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xml.sax.InputSource;

public class Resolver
{
    // An input source reading the file, with the file's URI as system id (for relative
    // references and error messages).
    public static InputSource createInputSource(File file) throws IOException
    {
        InputSource source = new InputSource(file.toURI().toString());
        source.setByteStream(new FileInputStream(file));
        return source;
    }
}

package common.db.schema.util;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;

import common.base.util.FileUtils;
import common.base.util.Log;
import common.base.util.Option;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class XML {

	/**
	 * Children are matched in the root's own namespace, so unqualified names still find elements
	 * of a default namespace.
	 */
	public static List<Element> children(String what, Element root) {
		List rawChildren = root.getChildren(what,root.getNamespace());
		if (rawChildren.isEmpty())
			return Collections.emptyList();
		List<Element> children = Lists.newArrayList();
		Iterator i = rawChildren.iterator();
		while (i.hasNext()) {
			Element current = (Element) i.next();
			children.add(current);
		}
		return children;
	}

	public static Element child(String what, Element root) {
	    return root.getChild(what,root.getNamespace());
	}


	public static String attr(String name, Element root) {
		return root.getAttributeValue(name);
	}

	public static boolean existsAttr(String name, Element el) {
		String value = attr(name, el);
		return value != null;
	}

	/**
	 * Tests whether the stream starts with a UTF-16 (little-endian) byte order
	 * mark. If so, the marker is skipped; otherwise the read bytes are pushed
	 * back.
	 * <pre>
	 * 0xFF	byte-order mark 1
	 * 0xFE	byte-order mark 2  
	 * </pre>
	 * @param inStream the stream to test
	 * @return the stream positioned behind a possible byte order mark
	 * @throws IOException
	 */
	public static InputStream checkForUtf16BOM(InputStream inStream) throws IOException {
	    // Room for two bytes lets the whole header be pushed back when it is not the little-endian
	    // mark.
	    PushbackInputStream pushbackStream = new PushbackInputStream(new BufferedInputStream(inStream), 2);
	    byte[] header = new byte[2];
	    int readed = pushbackStream.read(header);
	    // A read returning only one byte is still unread as two bytes, adding the unread second
	    // array slot ahead of the data.
	    if (readed != -1 && (header[0] != (byte) 0xFF || header[1] != (byte) 0xFE))
	        pushbackStream.unread(header);
	    return pushbackStream;
	}

	public static Option<Document> parse(File file, Charset charset) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);

			// The reader takes over the stream, and the nested parse closes it; the finally block
			// then closes the file stream again.
			return Option.of(parse(new InputStreamReader(checkForUtf16BOM(in), charset)));
		} catch (FileNotFoundException e) {
			// A missing or unreadable file yields an empty Option instead of an exception.
			return Option.undef();
		} catch (IOException e) {
		    return Option.undef();
		} finally {
		    if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
		}
	}

	/**
	 * @param reader the reader to read the xml description from
	 * @return the JDOM doc or <code>null</code> if there occurred an error.  
	 */
	public static Document parse(Reader reader) {
		Document doc = null;
        try {

			// Turning off external entities and external DTD loading keeps parsing from reading
			// other files or network resources named in the document.
			SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities or DTDs
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			builder.setErrorHandler(new ErrorHandler() {
				public void error(SAXParseException ex) {
					System.out.println("Error: Line " + ex.getLineNumber() + ":  " + ex.getMessage());
				}

				public void fatalError(SAXParseException ex) {
					System.out.println(ex.getMessage());
				}

				public void warning(SAXParseException ex) {
					System.out.println(ex.getMessage());
				}
			});

			try {
				doc = builder.build(reader);
			} catch (IOException e) {
			    Log.write(e);
			}
		} catch (JDOMException e) {
		    Log.write(e);
		} finally {
		    FileUtils.closeQuietly(reader);
		}
		return doc;
	}

    /**
     * The stream is always decoded as UTF-8, without the byte order mark check used for files.
     */
    public static Document parse(InputStream in) {
    	return parse(new InputStreamReader(in, Charsets.UTF_8));
    }

    public static boolean hasChild(String name, Element el) {
        return XML.child(name, el) != null;
    }
}

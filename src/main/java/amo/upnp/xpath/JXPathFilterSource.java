package amo.upnp.xpath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.InputSource;

/**
 * Filter implementation that prepares XML document received for XPath
 * processing.
 */
public class JXPathFilterSource extends InputSource {
    private static final Logger logger = Logger.getLogger(
            JXPathFilterSource.class.getName());

    private final char nullChar = (char) 0;

    public JXPathFilterSource() {
        super();
    }

    /**
     * Bytes are turned into text with the platform default charset and written back with the same
     * charset, all at once, so a multibyte character across a 512-byte block boundary stays whole.
     * On a read error the original stream from super(in) is kept, already partly consumed.
     */
    public JXPathFilterSource(InputStream in) {
        super(in);
        if (in == null)
            return;
        // read in the bytes
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            int bytesRead = 0;
            byte[] block = new byte[512];
            while ((bytesRead = in.read(block)) != -1) {
                bytes.write(block, 0, bytesRead);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "IOException occured during XML reception", e);
            return;
        }

        String contents = bytes.toString();
        logger.fine("Readen raw xml doc:\n" + contents);

        int indexOfNul = contents.indexOf(nullChar);

        if (indexOfNul != -1) {
            contents = contents.replace(nullChar, ' ');
        }

        ByteArrayInputStream stream =
                new ByteArrayInputStream(contents.getBytes());
        setByteStream(stream);
    }

    /**
     * Same filtering as the stream constructor, but for characters, so no charset conversion takes
     * place. On a read error the original reader is kept.
     */
    public JXPathFilterSource(Reader r) {
        super(r);

        if (r == null)
            return;

        StringBuffer bytes = new StringBuffer();

        try {
            int bytesRead = 0;
            char[] block = new char[512];
            while ((bytesRead = r.read(block)) != -1) {
                bytes.append(new String(block, 0, bytesRead));

            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "IOException occured during XML reception", e);
            return;
        }

        String contents = bytes.toString();

        logger.fine("Readen raw xml doc:\n" + contents);

        int indexOfNul = contents.indexOf(nullChar);

        if (indexOfNul != -1) {
            contents = contents.replace(nullChar, ' ');
        }

        CharArrayReader reader = new CharArrayReader(contents.toCharArray());
        setCharacterStream(reader);

    }

    public JXPathFilterSource(String systemId) {
        super(systemId);
    }
}

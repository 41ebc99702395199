package com.fenlefen.mime;

import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParseException;

/**
 * Represents a MIME type "Multipart" body.
 *
 */
public class Multipart extends CompoundBody {
    /** 
     * multipart/related content type for MTOM 1.1
     */
    public final static ContentType CT_MTOM11 = new ContentType(ContentType.Authority.MIME, "multipart/related; type=\"application/xop+xml\"; start-info=\"text/xml\"");
    /** 
     * multipart/related content type for MTOM 1.2
     */
    public final static ContentType CT_MTOM12 = new ContentType(ContentType.Authority.MIME, "multipart/related; type=\"application/xop+xml\"; start-info=\"application/soap+xml\"");

    /**
     * Bytes before the first boundary and after the closing one. parse keeps them and writeContent
     * writes them back unchanged.
     */
    private ByteArrayOutputStream prologue;
    private ByteArrayOutputStream epilogue;
    /**
     * Directly built bodies count as parsed. The factory clears this flag so that content stays
     * unavailable until parse runs.
     */
    private boolean parsed = true;

    /** 
     * Factory used by the mime family to instantiate a Multipart.
     *
     */
    public static class Factory implements BodyFactory {
        @Override
        public Body createBodypart(HeaderSet headers, ContentType ct) {
            Multipart mp = new Multipart(headers, ct);
            mp.parsed = false;
            return mp;
        }
    }

    @Override
    public boolean contentAvailable() {
        // Content is available once parsed, or when there is no source to read from.
        return parsed || getSource() == null;
    }

    /** Dash-dash as a byte[] prefix for the boundary delimiter */
    private final static byte[] DASH_DASH = "--".getBytes();
    /** Dash-dash CRLF as a byte[] suffix for the boundary delimiter */
    private final static byte[] DASH_DASH_CRLF = "--\r\n".getBytes();

    /**
     * Write the body content to an output stream. Write simply the content, not the headers.
     * 
     * @param outStream the stream to write the body to.
     * @param flags any combination of WRITE_NO_RECALCULATE, EMPTY_IS_ABSENT.
     */
    @Override
    public void writeContent(OutputStream outStream, int flags)
            throws IOException {
        ContentType contentType = getContentType();
        if (contentType == null)
            throw new IOException("Invalid multipart body - contentType value is null");
        // The boundary parameter is required both for writing and for parsing.
        String boundaryStr = (String) contentType.get("boundary");
        if (boundaryStr == null)
            throw new IOException("Invalid multipart body - contentType value is null");
        byte[] boundary = boundaryStr.getBytes();
        if (prologue != null) {
            outStream.write(prologue.toByteArray());
        }
        // Each part is written as "--" boundary CRLF, then headers, CRLF, content and CRLF. With
        // boundary "b" a part starts "--b\r\n", and the body closes with "--b--\r\n".
        for (Body child : this.getParts()) {
            outStream.write(DASH_DASH);
            outStream.write(boundary);
            outStream.write(CRLF);
            HeaderSet headers = child.getHeaders();
            headers.write(outStream, flags);
            outStream.write(CRLF);
            child.write(outStream, flags);
            outStream.write(CRLF);
        }
        outStream.write(DASH_DASH);
        outStream.write(boundary);
        outStream.write(DASH_DASH_CRLF);
        
        if (epilogue != null) {
            Trace.info("Here", new Exception());
            outStream.write(epilogue.toByteArray());
        }
    }

    /**
     * Creates a new body without headers, nor content.
     * 
     * @param contentType
     *            type of the content. Shouldn't be null.
     */
    public Multipart(ContentType contentType) {
        super(null, contentType);
    }

    /**
     * Creates a new body.
     * 
     * @param headers
     *            headers for this body. Should be null for a body which is not a child of a compound body or a msg
     *            body.
     * @param contentType
     *            of the body. Shouldn't be null.
     */
    public Multipart(HeaderSet headers, ContentType contentType) {
        super(headers, contentType);

        String cid = "cid:";

        // get the start part
        // ex, start=<part1@host.example> -> PART = part1@host.example
        // ex, start=cid:part1 -> PART = part1

        String start = (String) contentType.get("start");
        if (start != null) {
            // - we check if the string contains <PART>, here we check
            // at the first occurence of < and the last occurence of '>'
            if (ContentID.containsAngleBrackets(start)) {
                // The text between the first '<' and the last '>' is kept, so "<a<b>" becomes
                // "a<b".
                start = start.substring(start.indexOf("<") + 1, start.lastIndexOf(">"));
            }
            // otherwise accept a "cid:" prefix, and trace a message
            // for any other format
            else {
                if (start.startsWith(cid)) {
                    start = start.substring(cid.length());
                } else if (Trace.isDebugEnabled())
                    Trace.debug(
                            "Unknown non-standard format for start field in multipart Content-Type - '" + start + "'");
            }

            // A start value in an unrecognised format is stored unchanged.
            setStartPartID(start);
        }
    }

    /**
     * Causes the content to be read from the stream, and a body tree generated under this state. The body is cleared
     * first, children are lost.
     * 
     * @param input
     *            the stream to read from.
     */
    @Override
    public void parse(InputStream input) throws IOException {
        ContentType contentType = getContentType();
        // This is set before the checks, so contentAvailable reports true even when a check below
        // throws.
        parsed = true;
        if (contentType == null)
            throw new IOException("Invalid multipart body - contentType value is null");
        String boundaryStr = (String) contentType.get("boundary");
        if (boundaryStr == null)
            throw new IOException("Invalid multipart body - contentType value is null");
        // The boundary is matched as ASCII bytes against the raw stream.
        byte[] boundary = boundaryStr.getBytes("ASCII");

        BoundaryInputStream mimeIs = new BoundaryInputStream(input, boundary);

        Body part = null;
        // The loop runs once for each part that the boundary stream reports.
        for (; mimeIs.nextPart(); ) {
            HeaderSet partHeaders = new HeaderSet();
            partHeaders.parseMIME(mimeIs);
            ContentType partCt = (ContentType) partHeaders.getParsed(ContentType.PARSER);
            // A form-data part without a Content-Type becomes text/plain, or octet-stream when it
            // has a filename. Other dispositions, or an unparsable header, leave partCt null for
            // create.
            if (partCt == null && partHeaders.containsKey("Content-Disposition")) {
                try {
                    String cdHeader = partHeaders.getHeader("Content-Disposition");
                    ContentDisposition cd = new ContentDisposition(cdHeader);
                    if ("form-data".equals(cd.getDisposition())) {
                        if (cd.getParameter("filename") == null) {
                            // Content type will be text when no filename is parameter is set.
                            partCt = CT_TEXT_PLAIN;
                        } else {
                            partCt = CT_APP_OCTET_STREAM;
                        }
                    }
                } catch (ParseException e) {
                    if (Trace.isDebugEnabled())
                        Trace.debug("Unparsable header Content-Disposition", e);
                }
            
            }
            // we bufferise the stream directly within
            // the InputStreamContentSource
            InputStreamContentSource source = new InputStreamContentSource(mimeIs);
            // Every part reads from the shared mimeIs, so this part must be read fully before the
            // next nextPart moves on.
            source.buffer();

            part = create(partHeaders, partCt, source);
            addPart(part);
        }
        
        // Prologue and epilogue are only known once every part has been read.
        prologue = mimeIs.prologue;
        epilogue = mimeIs.epilogue;
    }
}

package com.fenlefen.mime;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.SystemProperty;
import com.fenlefen.common.util.IOUtil;
import com.fenlefen.common.util.OutputStreamCopy;
import com.fenlefen.common.xml.XmlParserCache;
import com.fenlefen.common.xml.XmlTransformerCache;
import com.fenlefen.dwe.ContentBuffer;
import com.fenlefen.dwe.TransactionOutputStream;
import com.fenlefen.system.Util;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Represent an XML MIME body.
 *
 */
public class XMLBody extends Body {
    //forces serialization every time. this is for "ConvertContent" operation to work effectively on the same message
    private static final boolean XML_BODY_SERIALIZE = SystemProperty.XMLBodySerializeAlways.getBoolean();
    /**
     * With the property set, nothing is buffered. parse keeps no source, and every write
     * serializes the document again.
     */
    private final boolean isBufferingEnabled = !XML_BODY_SERIALIZE;


    @Override
    public Object clone() {
        // Cloning always fails with an Error.
        throw new Error("cannot clone XML bodies");
    }

    @Override
    public boolean contentAvailable() {
        // Content counts as available only while a document is held; purgeContent drops it.
        return doc != null;
    }

    /** 
     * Factory used by the mime family to instantiate a XMLBody.
     *
     */
    public static final class Factory implements BodyFactory {
        @Override
        public Body createBodypart(HeaderSet headers, ContentType ct) {
            return new XMLBody(headers, ct, null);
        }
    }

    public void setStylesheet(Templates stylesheet) {
        styleSheet = stylesheet;
    }

    private Document doc;
    private Templates styleSheet;
    /**
     * Hash of the document, content type and stylesheet at the last parse or serialization. Writes
     * compare against it so that unchanged bytes can be reused.
     */
    private long payloadHash = 0;
    
    public XMLBody(HeaderSet headers, ContentType contentType, Document document) {
        super(headers, contentType);
        doc = document;
    }

    @Override
    public void purgeContent() {
        // Only the provider Document has purge; other DOM types are simply dropped.
        if (doc instanceof com.fenlefen.jaxprovider.Document) {
            ((com.fenlefen.jaxprovider.Document) doc).purge();
            doc = null;
        } else {
            if (doc != null && Trace.isDebugEnabled())
                Trace.debug("Document " + doc + " not purged: type is " + doc.getClass().getName());
        }
        doc = null;
    }

    /**
     * Utility method, get the Document associated with a message.
     * @param m the message.
     * @return the document of the message's XML body.
     * @throws IOException if there is no XML body or it cannot be parsed.
     */
    public static Document getDocument(Message m) throws IOException {
        return locate(m).getDocument();
    }

    /**
     * Utility method, get the body associated with a message. Throws {@link IOException} if there is no
     * XMLBody associated with the message.
     * 
     * @param m the message.
     * @return the body.
     * @throws IOException if the message has no body, or the body (or the start part of a
     *             {@link CompoundBody}) is not an XMLBody
     */
    public static XMLBody locate(Message m) throws IOException {
        Body root = (Body) m.get("content.body");
        if (root == null)
            throw new IOException("no HTTP content in message");

        try {
            XMLBody xmlBody;
            if (root instanceof CompoundBody) {
                CompoundBody compound = (CompoundBody) root;
                xmlBody = (XMLBody) compound.getStartPart();
                if (xmlBody == null)
                    throw new IOException("No XML body");
            } else {
                xmlBody = (XMLBody) root;
            }
            return xmlBody;
        } catch (ClassCastException cce) {
            IOException ioe = new IOException("No XML body");
            ioe.initCause(cce);
            throw ioe;
        }
    }

    private void parse(InputStream input, boolean fromSource) throws IOException {
        try {
            String charset;

            ContentType c = getContentType();
            if (c != null) {
                if (Trace.isDebugEnabled()) {
                    Trace.debug("Content type of body: " + c.toString());
                }

                /* get the charset from the content type */
                charset = (String) c.get("charset");

                /* without a charset parameter, default to utf-8 for text types only */
                if (charset == null) {
                    if (Trace.isDebugEnabled())
                        Trace.debug("No charset parameter in content-type header");
                    // Only "text" main types default to utf-8. A null encoding lets the XML parser
                    // detect it from the bytes.
                    charset = c.getMainType().equals("text") ? "utf-8" : null;
                }
            } else {
                if (Trace.isDebugEnabled())
                    Trace.debug("No content-type!");
                charset = null;
            }
            if (Trace.isDebugEnabled())
                Trace.debug("Input charset for XML document is " + charset);

            if (isBufferingEnabled) {
                final InputStream is;
                // Input that comes from the source is parsed as it is. Other input is first copied
                // into a buffer that becomes the source, so the raw bytes stay available for
                // reuse.
                if (fromSource) {
                    is = new Body.StopperInputStream(input);

                } else {
                    ContentBuffer buf = new ContentBuffer();
                    Util.relay(input, buf);
                    buf.close();
                    setSource(buf.asSource());

                    is = getSource().getInputStream();
                }
                
                try (final InputStream inStream = is) {
                    InputSource inputSource = new InputSource(inStream);
                    inputSource.setEncoding(charset);
                    doc = XmlParserCache.getDocument(inputSource);
                }

                // Only the provider Document gives a hash to detect changes. For other types the
                // source is dropped, so later writes serialize from the document. The hash takes
                // the Content-Type header, as the writes that compare against it do.
                if (doc instanceof com.fenlefen.jaxprovider.Document) {
                    payloadHash = buildSourceHash((ContentType) getHeaders().getParsed(ContentType.PARSER));

                    if(Trace.isVerboseEnabled())
                        Trace.verbose("Payload hash on parse: " + payloadHash);

                } else{
                    purgeSource();
                }
            } else {
                // Without buffering the document is parsed straight from the input, and no source
                // is kept.
                InputSource is = new InputSource(new Body.StopperInputStream(input));
                is.setEncoding(charset);
                doc = XmlParserCache.getDocument(is);
            }
        } catch (Exception e) {
            IOException ioe = new IOException("XML parse failed: " + e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    @Override
    public void parse(InputStream input) throws IOException {
        parse(input, false);
    }

    @Override
    protected boolean shouldParseBufferedSource() throws IOException {
        return isBufferingEnabled;
    }

    /**
     * Gets the Document attached to this body.
     * See {@link com.fenlefen.jaxprovider.Document} for more details about lazy parse
     * @return a lazily-evaluated Document.
     * @throws IOException if there is an issue instantiating this Document. 
     */
    public Document getDocument() throws IOException {
        parse();
        return doc;
    }

    public void setDocument(Document document) {
        doc = document;
    }


    /**
     * Write the body content to an output stream. Write simply the content, not the headers.
     * 
     * @param os the stream to write the body to.
     * @param flags any combination of WRITE_NO_RECALCULATE, EMPTY_IS_ABSENT.
     */
    @Override
    public void writeContent(OutputStream os, int flags)
            throws IOException {

      // if we are going to write to an os at all, make sure the payloadHash is up to date as well
      OutputStream output = os;
      ContentBuffer bufferOs = null;
      
      HeaderSet hdrs = getHeaders();
      ContentType ct = hdrs != null ? (ContentType) hdrs.getParsed(ContentType.PARSER) : null;
      // A body not parsed yet, or whose document was purged, has its document parsed from the source.
      if (doc == null && getSource() != null) parse();
      
        if (isBufferingEnabled) {
            long newPayloadHash = 0;

            // If the hash is unchanged, the buffered bytes are relayed instead of serializing
            // again. A null output, used by the refresh calls below, just returns. Only a provider
            // Document has a hash; any other DOM is serialized.
            if (getSource() != null && doc instanceof com.fenlefen.jaxprovider.Document) {
                newPayloadHash = buildSourceHash(ct);

                //if no change, instead of reconstructing the XML, reuse the source.
                if (payloadHash == newPayloadHash) {
                    Trace.verbose("No change in the body. Buffered body is reused.");
                    if (output != null)
                        getSource().relay(output, true);
                    return;
                }
                
                //refresh the source
                Trace.verbose("Change in the body detected. Body is re-serialized.");
                // The hash changed, so the stale source is dropped and is rebuilt below.
                purgeSource();
            }

            // If (1) we are going to serialize to a Document AND (2) not asked to recalculate
            // then we must serialize this to a buffer first, reassigning the source in a finally block
            if (doc instanceof com.fenlefen.jaxprovider.Document && (flags & CAN_INVALIDATE) == 0) {
                bufferOs = new ContentBuffer();
                output = output != null ? new OutputStreamCopy(output, bufferOs) : bufferOs;
                // A hash of 0 means none was computed above because there was no source.
                payloadHash = (newPayloadHash != 0 ) ? newPayloadHash : buildSourceHash(ct);

                if (Trace.isVerboseEnabled())
                    Trace.verbose("Payload hash on serialization: " + payloadHash);

                if (Trace.isDebugEnabled()) {
                  Trace.debug("Content type of body on serialization " + ct);
                }
            }
        }
        
        try {
          writeInnerContent(output, ct);
          
          if(bufferOs != null) {
            bufferOs.close();
            
            // The source was purged above, so another one here means it was set during
            // serialization.
            if(getSource() != null) {
              throw new RuntimeException("XMLBody source already assigned.");
            }
            
            setSource(bufferOs.asSource());
          }
        }
        finally {
          // On success the buffer was already closed; this also runs when writing throws.
          IOUtil.closeQuietly(bufferOs);
        }
    }
    private void writeInnerContent(OutputStream os, ContentType ct)
        throws IOException 
    {
      String charEncoding = (ct == null ? null : (String)ct.get("charset"));
      // Without a stylesheet, a provider Document writes itself, bypassing the transformer cache.
      if (styleSheet == null && doc instanceof com.fenlefen.jaxprovider.Document) {
        /* If we don't have a specified style, and this is a fenlefen Document (which has already been parsed)
         * then stream directly back to the caller. It is more efficient than going through transformer cache 
         * (although non-optimal if the writer is also reading from a Message API..., but the only available 
         * option in this case given the styleSheet constraint stated above)
         */
          com.fenlefen.jaxprovider.Document fenlefenDoc = (com.fenlefen.jaxprovider.Document)doc ;
          if(Trace.isDebugEnabled())
              Trace.debug("Optimise write for fenlefenDoc "+fenlefenDoc) ;
          if(os instanceof TransactionOutputStream)
          {
            if(Trace.isDebugEnabled())
              Trace.debug("\t... to fenlefen output stream") ;
            
              ((TransactionOutputStream)os).write(fenlefenDoc, charEncoding) ;
          }
          else
          {
              if(Trace.isDebugEnabled())
                  Trace.debug("\t... to non-fenlefen output stream") ;
              fenlefenDoc.write(os, charEncoding) ;
          }
      } else {
        XmlTransformerCache.CachedTransformer cache = null ;
        try {
          Transformer t;
          // Each call builds a new transformer from Templates. The pooled transformer is only used
          // without a stylesheet and is released in the finally block.
          if (styleSheet != null) {
          /* If we aren't using the message api, we need to clone the
           * stylesheet to allow separate transformers in the cache */
              t = styleSheet.newTransformer();
              
          } else {
          /* get a new transformer from the cache */
              cache = XmlTransformerCache.get();
              t = cache.transformer;	        
          }
      
          /* set the optional parameters */
          if (charEncoding != null) {
              t.setOutputProperty("encoding", charEncoding);
          }

          // The encoding is taken from the content-type charset when there is one; output is
          // always in xml method.
          t.setOutputProperty("method", "xml");
          t.transform(new DOMSource(doc), new StreamResult(os));
        } catch (Exception xformE) {
            IOException ioE = new IOException("XML serialisation exception");
            ioE.initCause(xformE);
            throw ioE;
        } finally {
            /* Return the transformer used back to cache*/
            if (cache != null)
                XmlTransformerCache.release(cache);
        }
      }
    }

    @Override
    protected boolean shouldGetInputStreamReCreateSource(int flags) throws IOException {
        if(getSource() != null) {
            if (isBufferingEnabled && doc instanceof com.fenlefen.jaxprovider.Document) {

                //when you get the input stream, check the payload to see if we need to re-serialize in order to present the stream
                HeaderSet hdrs = getHeaders();
                ContentType ct = hdrs != null ? (ContentType) hdrs.getParsed(ContentType.PARSER) : null;

                // A stale hash rebuilds the source by serializing to no output. false means the
                // caller must not recreate the source, since it is now current.
                if (payloadHash != buildSourceHash(ct))
                    writeContent(null, flags);

                //no need for the caller to create for this source as we have done it on their behalf
                return false;
            }
            
            // If shouldParseBufferredSource() above returns FALSE, then we must re-create this document from source
            return true;
        }
        return true; 
    }


    /**
     * Get the content length (in bytes) for this body.
     * @param flags any combination of WRITE_NO_RECALCULATE, EMPTY_IS_ABSENT.
     * @return the length of the referenced content.
     * @throws IOException 
     */
    @Override
    public long getContentLength(int flags) throws IOException {

      if (getSource() != null) {

        if(isBufferingEnabled && doc instanceof com.fenlefen.jaxprovider.Document) {

          //when you get the input stream, check the payload to see if we need to re-serialize in order to present the stream
          HeaderSet hdrs = getHeaders();
          ContentType ct = hdrs != null ? (ContentType) hdrs.getParsed(ContentType.PARSER) : null;

          // The source is refreshed first so the length matches the current document.
          if (payloadHash != buildSourceHash(ct))
            writeContent(null, flags);

          return getSource().getLength();
        }
      }
      return super.getContentLength(flags);
    }

    private long buildSourceHash(ContentType contentType) {
      // The document must be a provider Document, or this cast throws ClassCastException.
      long result = ((com.fenlefen.jaxprovider.Document) doc).getDocHash();
      
      if (Trace.isVerboseEnabled()) Trace.verbose("XML doc hash: " + result);
      
      if(contentType != null) {
        // Combined as 31*h + x, so a change to the content type or stylesheet also changes the
        // hash and forces serialization.
        result = 31 * result + contentType.hashCode(); 
      }
      if (styleSheet != null) {
        result = 31 * result + styleSheet.hashCode();
      }
      
      return result; 
    }
}

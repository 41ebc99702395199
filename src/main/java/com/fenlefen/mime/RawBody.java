package com.fenlefen.mime;

import com.fenlefen.dwe.ContentBuffer;
import com.fenlefen.system.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a MIME type body of which content can't be broken down into different parts. Normal derivatives will be
 * the MIME type classes (ex, text, image, application)
 */
public class RawBody extends Body {

  /**
   * True until the source has been buffered or the content has been read in directly.
   */
  private boolean needsBuffering = true;  

  /**
   *  Factory used by the mime family to instantiate a RawBody.
   *
   */
  public static final class Factory implements BodyFactory {
    @Override
    public Body createBodypart(HeaderSet headers, ContentType ct) {
      return new RawBody(headers, ct);
    }

  }

  /**
   * Creates a new body.
   * @param headers headers for this body. Should be null for a body which is not a child of a compound body or a msg body.
   * @param contentType of the body. Shouldn't be null.
   */
  public RawBody(HeaderSet headers, ContentType contentType) {
    super(headers, contentType);
  }
  
  private void bufferSource(int flags) throws IOException {
    if(needsBuffering)
    {
      // With CAN_INVALIDATE in flags, or with no source, nothing is buffered and the flag stays true,
      // so a later call still buffers.
      if (((flags & CAN_INVALIDATE) == 0) && getSource() != null)
      {
        getSource().buffer();
        needsBuffering = false;
      }
    }
  }
  
  @Override
  public long getContentLength (int flags) throws IOException {

    if (getSource() != null)
    {
      // need to buffer to make sure we always return an up-to-date length.
      bufferSource(flags);
      return getSource().getLength();
    }
    else
    {
      return super.getContentLength(flags);
    }
  }

  /**
   * Returns whether the content is "available". 
   * The content might be not available is the body is lazy and has not read from.  
   */
  @Override
  public boolean contentAvailable()
  {
    // A body with no source stays unavailable until parse.
    return !needsBuffering;
  }
  
  /**
   * Cause the content to be read from the stream, and a body tree generated under this state. The body is cleared first, 
   * children are lost.
   * @param is the stream to read from.
   */
  @Override
  public void parse(InputStream is) throws IOException {
    
    // With no source, or a transfer-encoded one, the whole decoded stream is copied into memory
    // now, so the content is available at once.
    if(getSource() == null || getContentEncoding() != null) {
      
      // force buffering immediately for non-HTTP raw-body
      ContentBuffer buf = new ContentBuffer();
      Util.relay(is, buf);
      buf.close();
      setSource(buf.asSource());
      needsBuffering = false;
    } else {
      // Flags of 0 make sure CAN_INVALIDATE cannot skip the buffering here.
      bufferSource(0);
    }
  };

  @Override
  protected boolean shouldParseBufferedSource() throws IOException {
    // the buffered source is the content itself
    needsBuffering = false;
    return true;
  };
  
  /**
   * Write the body content to an output stream. 
   * @param os the stream to write the body to.
   * @param flags any combination of WRITE_NO_RECALCULATE, EMPTY_IS_ABSENT.
   */
  @Override
  public void writeContent(OutputStream os, int flags) throws IOException {
    /* Get access to the body content to allow 
     * the body to be transferred over the flow
     */
    bufferSource(flags);

    // A body with no source yet has no content to write.
    if (getSource() == null) return;
    // When CAN_INVALIDATE skipped buffering, this streams straight from the unbuffered source.
    try (final InputStream is = getSource().getInputStream()) {
      Util.relay(is, os);
    }
  }
  
  @Override
  protected boolean shouldGetInputStreamReCreateSource(int flags) throws IOException {
    // The source is buffered here so it can serve the stream; false tells the caller not to
    // recreate it.
    bufferSource(flags);
    
    // always return false, since this class is always bufferred if needed.
    return false;
  }
  
  /**
   * Clears the cached content of this body.
   * Ideally, this method is called to help garbage collector to free acquired resources.
   * In general, you should call this method only if you are sure that {@link #Body.contentAvailable()}
   * or {@link #Body.getContentLength()}} will never be called again.
   */
  @Override
  public void purgeContent()
  {
    // Only the flag is reset, so the next length or write call buffers again.
    needsBuffering = true;
  }
  
  
}

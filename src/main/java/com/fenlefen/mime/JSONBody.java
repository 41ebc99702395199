package com.fenlefen.mime;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.util.BooleanUtil;
import com.fenlefen.common.util.IOUtil;
import com.fenlefen.common.util.OutputStreamCopy;
import com.fenlefen.dwe.ContentBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Options to control this class:
 * 
 * - Use a system property to re-enable legacy JSON parsing mode
 * -Dcom.axway.json.parser.legacy=true
 *
 */
public class JSONBody extends Body {

  /** System property to re-enable legacy parsing, which accepts trailing tokens */
	public final static String OPTION_JSON_PARSER_LEGACY = "com.axway.json.parser.legacy";
	
	public final static String JSON_MEDIA_TYPE = "application/json";
	public final static ContentType CT_JSON = new ContentType(ContentType.Authority.MIME, JSON_MEDIA_TYPE);

	private final ObjectMapper mapper = new ObjectMapper();
	
	private JsonNode rootNode;
	/**
	 * Hash of the tree when it was last parsed or serialised. writeContent relays the existing
	 * source only while the tree's hash still equals this.
	 */
	private int sourceHash = 0;
	
	public final static class Factory implements BodyFactory {
	
		@Override
		public Body createBodypart(HeaderSet headers, ContentType ct) {
			return new JSONBody(headers, ct, null);
		}
	}

	public static JSONBody createBody() {
		HeaderSet headers = new HeaderSet();
		headers.addHeader("Content-Type", JSON_MEDIA_TYPE);
		return new JSONBody(headers, CT_JSON, new ObjectMapper().createObjectNode());
	}

	public JSONBody(HeaderSet headers, ContentType contentType, JsonNode json) {
		super(headers, contentType);

		// prefer legacy parsing mode?
    boolean rejectTrailingTokens = !BooleanUtil.toBoolean(System.getProperty(OPTION_JSON_PARSER_LEGACY, "false"));
    
    // Unless legacy mode is requested, content after the root JSON value
    // makes parsing fail.
    mapper.configure(DeserializationFeature.FAIL_ON_TRAILING_TOKENS, rejectTrailingTokens);
		
		if (json != null) {
			this.rootNode = json;
		}
	}

	public JsonNode getJSON() throws IOException {
	  parse();
		return rootNode;
	}
	
	@Deprecated
	public JsonNode getJsonNode() throws IOException {
		return this.getJSON();
	}
	
	public static JsonNode getJSON(Message m) throws IOException {
		return JSONBody.locate(m).getJSON();
	}
	
    /**
	 * Finds the JSON body in a message.
	 */
    public static JSONBody locate(Message m) throws IOException {
	    Body root = (Body) m.get("content.body");
	    if (root == null)
	    	throw new IOException("no content body in message");
	    try {
	    	JSONBody jsonBody;
	    	if (root instanceof CompoundBody) {
	    		CompoundBody compound = (CompoundBody) root;
	    		jsonBody = (JSONBody) compound.getStartPart();
	    		if (jsonBody == null)
	    			throw new IOException("No JSON body found");
	    	} else {
	    		jsonBody = (JSONBody) root;
	    	}
	    	return jsonBody;
	    } catch (ClassCastException cce) {
	      IOException ex = new IOException("No JSON body found"); 
	      ex.initCause(cce);
	      throw ex;
	    }
    }	

	public void writeContent(OutputStream os, int flags) throws IOException {
		// An unchanged tree is relayed from the source, which keeps the original bytes and
		// formatting.
		if (getSource() != null && rootNode != null && rootNode.hashCode() == sourceHash) {
			if (os != null) {
				getSource().relay(os, true);
			}
		} else {
			JsonFactory fac = new JsonFactory();
			final ContentBuffer bufferOs = new ContentBuffer();
			OutputStream out = null;
			// Output is also copied into bufferOs, which becomes the new source. With no stream
			// the tree is only buffered.
			if (os != null) 
				out = new OutputStreamCopy(os, bufferOs);
			else 
				out = bufferOs;
			JsonGenerator gen;
			try {
				gen = fac.createGenerator(new StopperStream(out));
				
				try {
					gen.useDefaultPrettyPrinter();
					mapper.writeTree(gen, rootNode);
					gen.flush();
					bufferOs.close();
					setSource(bufferOs.asSource());
					// Recording the hash lets the next write relay the new source instead of
					// serialising again.
					sourceHash = rootNode.hashCode();
				} finally {
					if (gen != null) gen.close();
				}
			} finally {
				IOUtil.closeQuietly(bufferOs);
			}
		}
	}

	@Override
	protected boolean shouldGetInputStreamReCreateSource(int flags) throws IOException {
		// Serialises the tree into a fresh source before a stream is read. Returning false means
		// the source is not recreated again.
		writeContent(null, flags);
		return false;
	}
	
	/**
	 * Parsed content is serialized to get its length. Otherwise the source is
	 * buffered to get a known length, unless CAN_INVALIDATE is set.
	 */
	@Override
	public long getContentLength(int flags) throws IOException {
		// Parsed content has to be serialised first, since its length is only known from the
		// written source. CAN_INVALIDATE skips buffering an unparsed source.
		if (contentAvailable()) {
			writeContent(null, flags);
		} else if ((flags & CAN_INVALIDATE) == 0) {
			// attempts to have a buffer sealed, ensuring a known length
			getSource().buffer();
		}
		return getSource().getLength();
	}

	protected void parse(InputStream is) throws IOException {
		JsonFactory fac = new JsonFactory();
		try (InputStream bis = new StopperInputStream(is)) {
			try (JsonParser parser = fac.createParser(bis)) {
				// tree method automatically advances the parser
				rootNode = mapper.readTree(parser);
				// readTree gives null for empty input, which is reported as a parse failure.
				if (rootNode == null)
					throw new IOException("failed to parse JSON body stream");
				// A transfer-encoded source is not the content itself, so writes serialise the tree.
				if (getContentEncoding() == null) sourceHash = rootNode.hashCode();
			}
		}
	}

	@Override
	protected boolean shouldParseBufferedSource() throws IOException {
		return true;
	}
	
	@Override
	protected void purgeContent() {
		rootNode = null;
	}

	@Override
	public boolean contentAvailable() {
		return rootNode != null;
	}
	
}

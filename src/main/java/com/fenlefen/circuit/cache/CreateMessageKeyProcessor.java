/*
 * Turns one message attribute into a SHA digest and stores it, wrapped in Digest, under the output
 * attribute, giving a key for the cache filters. Body values are hashed through their serialized
 * header-plus-content bytes from BodySerializer. Other values are hashed through their text, using
 * a registered display formatter when one exists for the attribute name. Digest compares by byte
 * content, so equal inputs yield equal cache keys.
 */
package com.fenlefen.circuit.cache;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.circuit.format.MessagePropertiesFormatter;
import com.fenlefen.circuit.format.MessagePropertiesFormatterRegistry;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.common.util.DigestUtil;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class CreateMessageKeyProcessor extends MessageProcessor
{

	private CreateMessageKeyFilter filter;

	public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException
	{
		super.filterAttached(ctx, entity);
		this.filter = ((CreateMessageKeyFilter)getFilter());
	}

	public boolean invoke(Circuit circuit, Message m) throws CircuitAbortException
	{
		try
		{
			// A missing attribute fails the filter with false instead of aborting.
			Object obj = m.get(this.filter.uniqueAttributeName);
			if (obj == null)
			{		
					Trace.error("The unique property of the message has not been set to the blackboard, looking for " + this.filter.uniqueAttributeName + ".");
					return false;
			}  

			byte[] uniqueAttribute = null;
			if (obj instanceof Body)
			{
				// Hashing the whole serialized form means two bodies with the same content but
				// different headers get different keys.
				BodySerializer serializer = new BodySerializer((Body) obj);
				uniqueAttribute = serializer.getBodyContent();
			}
			else
			{
				String value = obj.toString();
				// check whether we may format the value
				MessagePropertiesFormatter formatter = MessagePropertiesFormatterRegistry.get(this.filter.uniqueAttributeName);
		    	if (formatter != null) {
		    		value = formatter.displayFormat(obj);
		    	}

				uniqueAttribute = value.getBytes();
			}

			MessageDigest sha;
			try {
				// In standard JCA providers "SHA" selects SHA-1, which gives a 20-byte digest.
				sha = MessageDigest.getInstance("SHA");
			} catch (NoSuchAlgorithmException noalg) {
				// Should never happen
				throw new RuntimeException("No SHA support in VM", noalg);
			}
			// The bytes pass through the DigestOutputStream, which updates sha; only that digest
			// is used, and the buffered copy is discarded.
			OutputStream bodyOS = new ByteArrayOutputStream();
			DigestOutputStream digestStream = new DigestOutputStream(bodyOS, sha);
			digestStream.on(true); // just to make sure
			digestStream.write(uniqueAttribute);
			digestStream.flush();
			digestStream.close();

			Digest digest = new Digest(sha.digest());
			m.put(this.filter.outputAttributeName, digest);

			if (Trace.isDebugEnabled())
			{
				Trace.debug("Digest bases message key: " + DigestUtil.digestToString(digest.getDigest()));
			}

			return true;
		}
		catch (IOException io)
		{
			Trace.error(io);
			throw new CircuitAbortException(io);
		}
	}


	/**
	 * Wrapper that gives digest bytes value semantics so they can serve as a cache key.
	 */
	public static class Digest implements Serializable {
		private final byte[] digest;
		Digest(byte[] digest) { 
			this.digest = digest; 
		}
		public byte[] getDigest() { 
			return this.digest; 
		}
		/**
		 * Compares array contents, not identity, so Digest objects built from equal input match as
		 * Element keys.
		 */
		public boolean equals(Object obj) { 
			if ( !(obj instanceof Digest) ) {
				return false;
			}
			return Arrays.equals(this.digest, ((Digest) obj).digest); 
		}
		public int hashCode() {
			// Starts from the length, then mixes in each signed byte. For bytes {1, 2}: result
			// starts at 2, becomes 37*2+1=75, then 37*75+2=2777.
			int multiplier = 37;
			int result = digest.length;
			for (int i = 0; i < digest.length; i++) {
				result = multiplier*result + digest[i];
			}
			return result;
		}
		public String toString() {
			// Base64 text of the digest bytes.
			return Encoder.encode(this.digest);
		}
	}
}

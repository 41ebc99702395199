/*
 * Sends either a message's body or a configured value to an SQS queue, and can fall back on the S3
 * upload it inherits when the payload is too large. filterAttached runs the superclass first, so
 * the S3 client and the region, bucket and key selectors exist; it then adds the queue and payload
 * selectors and an SQS client. invoke resolves the queue URL through a cache, builds the payload
 * and measures its UTF-8 size. Within 262144 bytes the payload goes as one message; beyond that it
 * is either uploaded to S3 with the object URL sent instead, or split into chunks sent in order.
 * invoke is synchronized on the same monitor as the inherited sendToS3.
 */
package com.fenlefen.circuit.aws.sqs;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.GetQueueUrlRequest;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.google.common.collect.Lists;
import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.aws.AWSFactory;
import com.fenlefen.circuit.aws.s3.SendToS3BucketProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SendToSQSQueueProcessor extends SendToS3BucketProcessor {
	/**
	 * 256 * 1024 = 262144, the SQS message size limit, in bytes of the UTF-8 encoded message.
	 */
	protected final static int MAX_SQS_MESSAGE_SIZE = 262144; // 256 KB
	AmazonSQS sqsClient;
	Selector<String> queueName;
	Selector<Boolean> createQueue;
	
	/**
	 * The whatToSend selector must resolve to exactly one of these names; Enum.valueOf throws
	 * IllegalArgumentException for anything else.
	 */
	enum WhatToSend {
		ContentBody,
		Attribute
	}
	
	/**
	 * Renders the message's body as a string through the expression language, giving the text sent
	 * for ContentBody.
	 */
	Selector<String> bodyToString = new Selector<String>("${content.body}", String.class);
	
	protected Selector<String> whatToSend;
	protected Selector<String> attributeName;
	protected Selector<String> contentType;
	protected Selector<String> contentEncoding;
	Selector<String> handleLargeMessages;
	
	enum LargeMessages {
		SendToS3,
		Split
	}
	/**
	 * Queue URLs keyed by the resolved region and queue name, filled on first use and kept for the
	 * life of the processor. Hashtable is synchronized, so concurrent invocations can share it.
	 */
	private Hashtable<String,String> queueURLs = new Hashtable<String,String>();
	
	@Override
	public void filterAttached(ConfigContext ctx, Entity ent) throws EntityStoreException {
		super.filterAttached(ctx, ent);
		queueName = new Selector<String>(ent.getStringValue("queueName"),String.class) ;
		createQueue = new Selector<Boolean>(ent.getStringValue("createQueue"),Boolean.class) ;
		handleLargeMessages = new Selector<String>(ent.getStringValue("handleLargeMessages"),String.class) ;
		sqsClient = getSQSClient(ctx, ent);
		whatToSend = new Selector<String>(ent.getStringValue("whatToSend"),String.class) ;
		attributeName = new Selector<String>(ent.getStringValue("attributeName"),String.class) ;
		contentType = new Selector<String>(ent.getStringValue("contentType"),String.class) ;
		contentEncoding = new Selector<String>(ent.getStringValue("contentEncoding"),String.class) ;
	}

	private AmazonSQS getSQSClient(ConfigContext ctx, Entity ent) throws EntityStoreException{
		Entity clientConfig = ctx.getEntity(ent.getReferenceValue("clientConfiguration"));
		return AWSFactory.createSQSClient(ctx, AWSFactory.getCredentials(ctx, ent), clientConfig);
	}

	/**
	 * Type and encoding are used only on the S3 path, where they become object metadata; SQS sends
	 * carry the content alone.
	 */
	class Payload {
		String content;
		String contentType;
		String contentEncoding;
	}
	
	@Override
	public synchronized boolean invoke(Circuit c, Message m) throws CircuitAbortException {
		try {
			// The region is applied to the shared SQS client before each send; invoke is
			// synchronized, so no other message changes it until this send ends.
			sqsClient.setRegion(getRegion(region.substitute(m)));
			// The cache is keyed by the resolved queue name together with the region expression,
			// so the same name in two regions maps to two URLs.
			String url = createQueue(queueName.substitute(m) , m);
			if (Trace.isDebugEnabled()){
				Trace.debug("using the queue " + url);
			}
			if (url == null){
				Trace.error("there is no URL for the queue");
				return false;
			}
			Payload payload = getPayload(m);
			// Size is counted in UTF-8 bytes, not characters. For example, 100000 characters of
			// three bytes each make 300000 bytes and take the large path.
			if (isGreaterThan256KB(payload.content)){
				// Only the two LargeMessages names are accepted; valueOf throws
				// IllegalArgumentException for any other value.
				LargeMessages match = LargeMessages.valueOf(handleLargeMessages.substitute(m));
				if (match == LargeMessages.SendToS3){
					sendToS3(url, payload, m);
				} else if (match == LargeMessages.Split){
					sendToSQSAsChunks(url, payload, m);
				}
			} else {
				sendToSQS(url, payload.content, m);
			}
		} catch (AmazonClientException  | IOException e) {
			Trace.error("Failed to send to SQS", e);
			return false;
		} 
		return true;
	}

	/**
	 * For ContentBody, the text comes from the body, and type and encoding come from the Body
	 * object. For Attribute, the text is whatever the attributeName expression resolves to, and
	 * type and encoding come from their own selectors.
	 */
	private Payload getPayload(Message m){
		Payload payload = new Payload();
		WhatToSend match = WhatToSend.valueOf(whatToSend.substitute(m));
		if (match == WhatToSend.ContentBody){
			Body b = (Body) m.get("content.body");
			payload.content = bodyToString.substitute(m);
			payload.contentEncoding = b.getContentEncoding();
			payload.contentType = b.getContentType().toString();
		} else if (match == WhatToSend.Attribute){
			payload.content = attributeName.substitute(m);
			payload.contentEncoding = contentEncoding.substitute(m);
			payload.contentType = contentType.substitute(m);
		}
		return payload;
	}

	private void sendToSQSAsChunks(String url, Payload payload, Message m){
		if (Trace.isDebugEnabled()){
			Trace.debug("splitting large message into chunks for SQS message content to SQS");
		}
		// Chunks go out one at a time and in order, each as its own SQS message. If a send throws,
		// the chunks before it have already been sent.
		for(String s: getPayloads(payload)){
			sendToSQS(url, s, m);
		}
	
	}
	
	private void sendToSQS(String url, String payload, Message m){
		if (Trace.isDebugEnabled()){
			Trace.debug("Send message content to SQS");
		}
		// AmazonServiceException is a subclass of AmazonClientException, so invoke catches this
		// and returns false.
		if (payload == null){
			throw new AmazonServiceException("No payload to send to SQS");
		}
        SendMessageRequest sendMessageRequest = new SendMessageRequest(url, payload);
        if (Trace.isDebugEnabled()){
        	Trace.debug("sending payload to SQS");
        }
        SendMessageResult result = sqsClient.sendMessage(sendMessageRequest);
        if (Trace.isDebugEnabled()){
        	Trace.debug("result form sqs: " + result);
        }
        m.put("aws.sqs.result", result);
	}
	
	/**
	 * Splits the content into chunks of at most 262144 bytes in UTF-8, each sent as its own message
	 * in order. For example, 600000 ASCII characters give chunks of 262144, 262144 and 75712.
	 */
	private List<String> getPayloads(Payload payload) {
		List<String> payloads = new ArrayList<String>();
		String payloadAsString = payload.content; 
		if (isGreaterThan256KB(payloadAsString)) {
			if (Trace.isDebugEnabled()){
				Trace.debug("payload is larger then 256KB, need to split into smaller SQS");
			}
			payloads.addAll(Lists.newArrayList(split(payloadAsString, MAX_SQS_MESSAGE_SIZE)));
		} else {
			payloads.add(payloadAsString);
		}
		return payloads;
	}

	public String createQueue(String queueName, Message m){
		// The cache key joins the region text and the queue name, for example us-east-1/orders.
		// The first lookup for a key calls SQS; later lookups return the stored URL, whether or
		// not createQueue is still set.
		String key = region.substitute(m) + "/" + queueName;
		if (queueURLs.containsKey(key)){
			return queueURLs.get(key);
		}
		String queueURL = null;
		if (createQueue.substitute(m)) {
			if (Trace.isDebugEnabled()){
	        	Trace.debug("creating the queue " + queueName);
	        }
			queueURL = sqsClient.createQueue(new CreateQueueRequest(queueName)).getQueueUrl();
        }else{
        	queueURL = sqsClient.getQueueUrl(new GetQueueUrlRequest(queueName)).getQueueUrl();
        }
		if (Trace.isDebugEnabled()){
			Trace.debug("url for queue '" +  queueName + "' is: " + queueURL);
		}
		queueURLs.put(key, queueURL);
		return queueURL;
	}

	/**
	 * Uploads the payload through the inherited sendToS3, which uses the superclass's bucket and
	 * key selectors. It then sends, as the queue message, the object URL that this call left under
	 * aws.s3.url.
	 */
	private void sendToS3(String url, Payload payload, Message m) throws AmazonServiceException, AmazonClientException, IOException {
		byte[] bytes = payload.content.getBytes();
		InputStream is = new ByteArrayInputStream(bytes);
		try {
			sendToS3(m, is, bytes.length, payload.contentType, payload.contentEncoding);
		} catch (AmazonClientException e) {
			Trace.error(e);
			throw e;
		} catch (InterruptedException e) {
			Trace.error(e);
		} finally {
			is.close();
		}
		String s3URL = (String)m.get("aws.s3.url");
		if (Trace.isDebugEnabled()){
			Trace.debug("s3 url is " + s3URL);
		}
		sendToSQS(url, s3URL, m);
	}

	/**
	 * Encodes the whole string once to measure it; this is the same UTF-8 count that split applies
	 * per code point.
	 */
	protected boolean isGreaterThan256KB(String content){
        return content.getBytes(StandardCharsets.UTF_8).length > MAX_SQS_MESSAGE_SIZE;
    }
	
	/**
	 * Splits between characters into chunks of at most chunkSize bytes in UTF-8, each as long as
	 * that allows: ASCII gives chunks of chunkSize characters except possibly the last, e.g.
	 * "abcde" with 2 gives "ab", "cd", "e".
	 */
	Iterable<String> split(String text, int chunkSize) {
		List<String> chunks = new ArrayList<String>();
		int start = 0;
		int bytes = 0;
		// Stepping by code point keeps a surrogate pair within one chunk. Each chunk ends before
		// the code point that would overflow it; for example, aé€ with a chunk size of 3 gives aé
		// (1 + 2 bytes) and then €.
		for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
			int c = text.codePointAt(i);
			// This is the UTF-8 byte length of the code point: 1 below 0x80, 2 below 0x800, 3
			// below 0x10000, and 4 above that.
			int size = c < 0x80 ? 1 : c < 0x800 ? 2 : c < 0x10000 ? 3 : 4;
			if (bytes + size > chunkSize) {
				chunks.add(text.substring(start, i));
				start = i;
				bytes = 0;
			}
			bytes += size;
		}
		// The remainder is always added, so any text yields at least one chunk; empty text yields
		// one empty string.
		chunks.add(text.substring(start));
		return chunks;
	}
}

/*
 * Uploads the body of each message to an S3 bucket as one object. filterAttached turns the
 * filter's settings into per-message selectors and builds one S3 client that every invocation
 * shares; the client encrypts when an encryption key certificate is referenced. invoke opens the
 * body and hands the stream to sendToS3. sendToS3 resolves region, bucket, key and storage class
 * for the message, optionally creates the bucket, uploads the object, and writes the result and an
 * object URL onto the message. SendToSQSQueueProcessor extends this class and calls sendToS3 for
 * payloads too large for one queue message.
 */
package com.fenlefen.circuit.aws.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.StorageClass;
import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.circuit.aws.AWSFactory;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

public class SendToS3BucketProcessor extends MessageProcessor {
	/**
	 * Built once when the filter is attached; sendToS3 resets its region for each message.
	 */
	protected AmazonS3 s3client;
	protected Selector<String> region ;
	Selector<Boolean> createBucket;
	protected Selector<String> s3Bucket;
	protected Selector<String> s3Key;
	Selector<String> storageClass;

	@Override
	public void filterAttached(ConfigContext ctx, Entity ent) throws EntityStoreException {
		super.filterAttached(ctx, ent);
		region = new Selector<String>(ent.getStringValue("region"),String.class) ;
		s3client = getS3Client(ctx, ent);
		createBucket = new Selector<Boolean>(ent.getStringValue("createBucket"),Boolean.class) ;
		s3Bucket = new Selector<String>(ent.getStringValue("s3Bucket"),String.class) ;
		s3Key = new Selector<String>(ent.getStringValue("s3Key"),String.class) ;
		storageClass = new Selector<String>(ent.getStringValue("storageClass"),String.class) ;
	}

	/**
	 * When the encryption key reference is set, this builds an encrypting client from the
	 * referenced certificate's key pair; otherwise it builds a plain client. Key errors are logged
	 * and rethrown as EntityStoreException, so attaching the filter fails rather than leaving no
	 * client.
	 */
	private AmazonS3 getS3Client(ConfigContext pack, Entity ent) throws EntityStoreException {
		Entity clientConfig = pack.getEntity(ent.getReferenceValue("clientConfiguration"));
		ESPK encryptionKey = ent.getReferenceValue("encryptionKey");
		if (encryptionKey != EntityStore.ES_NULL_PK){
			try {
				KeyPair keyPair = createKeyPair(encryptionKey);
				return AWSFactory.createEncryptionS3Client(pack, AWSFactory.getCredentials(pack, ent), keyPair, clientConfig);
			} catch (InvalidKeyException e) {
				Trace.error(e);
				throw new EntityStoreException(e.getMessage(),e);
			} catch (NoSuchAlgorithmException e) {
				Trace.error(e);
				throw new EntityStoreException(e.getMessage(),e);
			}
		}else {
			return AWSFactory.createS3Client(pack, AWSFactory.getCredentials(pack, ent), clientConfig);
		}
	}
	
	/**
	 * Both keys come from the same personal-info entry in the certificate store. translateKey
	 * converts the private key into the form used by the KeyFactory for the public key's
	 * algorithm; for example, an RSA certificate gives an RSA factory. A private key it cannot
	 * translate raises InvalidKeyException.
	 */
	private KeyPair createKeyPair(ESPK certRef) throws NoSuchAlgorithmException, InvalidKeyException, EntityStoreException {
		CertStore store = CertStore.getInstance() ;
		PublicKey publicKey = store.getPersonalInfo(certRef).certificate.getPublicKey() ;
		PrivateKey privateKey =  store.getPersonalInfo(certRef).privateKey ;
		KeyFactory keyFactory = KeyFactory.getInstance(publicKey.getAlgorithm());
		privateKey = (PrivateKey)keyFactory.translateKey(privateKey);
		return new KeyPair(publicKey,privateKey);
	}

	protected Region getRegion(String region){
		return RegionUtils.getRegion(region);
	}

	/**
	 * Resolves the region expression against the message, then looks up that name with
	 * RegionUtils.
	 */
	protected Region getRegion(Message m){
		return getRegion(region.substitute(m));
	}

	@Override
	public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
		Body b = (Body) m.get("content.body");
		if (b == null){
			Trace.error("no body to be written to s3");
			return false;
		}
		try {
			try(InputStream is = b.getInputStream(0)){
				sendToS3(m, is, b.getContentLength(0), b.getContentType().getType(), b.getContentEncoding());
			}
		} catch (AmazonClientException | InterruptedException | IOException e) {
			Trace.error(e);
			return false;
		} 
		return true;
	}
	
	protected synchronized PutObjectResult sendToS3(Message m, InputStream in, long contentLength, String contentType, String contentEncoding) throws AmazonServiceException, AmazonClientException, InterruptedException {
		// The region is set on the shared client before each upload, so it follows this message's
		// region selector; no other message changes it until this upload ends.
		s3client.setRegion(getRegion(m));
        final String bucketName = s3Bucket.substitute(m);
        if (createBucket.substitute(m)) {
	        if (Trace.isDebugEnabled()){
	        	Trace.debug("creating the bucket " + bucketName);
	        }
	        // Checking first leaves an existing bucket alone, so only a missing bucket is created.
	        if (!s3client.doesBucketExist(bucketName)) {
	        	s3client.createBucket(bucketName);
	        }
        }
        final String key = s3Key.substitute(m);

        ObjectMetadata metadata = new ObjectMetadata();
        if (contentType != null){
        	metadata.setContentType(contentType);
        }
        
        if (contentEncoding != null){
        	metadata.setContentEncoding(contentEncoding);
        }
        
        // The length comes from the caller, so it must match the number of bytes the stream
        // yields.
        metadata.setContentLength(contentLength);
        PutObjectRequest putRequest = new PutObjectRequest(bucketName, key, in, metadata);
        // The resolved text must be a storage class value the SDK recognises, such as STANDARD;
        // fromValue rejects anything else.
        putRequest.withStorageClass(StorageClass.fromValue(storageClass.substitute(m)));
        if (Trace.isDebugEnabled()){
        	Trace.debug("storing at " + key + " in bucket " + bucketName + " with storage " + putRequest.getStorageClass());
        }
        PutObjectResult result = s3client.putObject(putRequest);
        if (Trace.isDebugEnabled()){
        	Trace.debug("result form s3: " + result);
        }
        m.put("aws.s3.result", result);
        m.put("aws.s3.url", "https://s3.amazonaws.com/" + bucketName + "/" + key);
        return result;
	}
}

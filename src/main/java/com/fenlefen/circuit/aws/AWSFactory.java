package com.fenlefen.circuit.aws;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.SDKGlobalConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3EncryptionClient;
import com.amazonaws.services.s3.model.CryptoConfiguration;
import com.amazonaws.services.s3.model.EncryptionMaterials;
import com.amazonaws.services.s3.model.StaticEncryptionMaterialsProvider;
import com.amazonaws.services.simpledb.AmazonSimpleDBClient;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

/**
 * Builds the AWS clients of the AWS filters from the store: the filter's "awsCredential" reference
 * names an AWSCredential entity (awsAccessKey, encrypted awsSecretKey), and an
 * AWSClientConfiguration entity (protocol, timeouts, retries, proxy) shapes the connection. The
 * clients are built without the SDK's builders, so that the filters can set their region per
 * message; the region's endpoints come from the SDK's region metadata (a regions file can replace
 * it through the com.amazonaws.regions.RegionUtils.fileOverride system property).
 */
public class AWSFactory {
  /**
   * The region of SimpleDB's default endpoint, used unless the SDK's aws.region system property
   * names another: the SimpleDB filter never sets one.
   */
  static final String SIMPLEDB_REGION = "us-east-1";

  public static AWSCredentialsProvider getCredentials(ConfigContext ctx, Entity filter) throws EntityStoreException {
    Entity cred = ctx.getEntity(filter.getReferenceValue("awsCredential"));
    String secret;
    try {
      secret = new String(ctx.decrypt(cred.getEncryptedValue("awsSecretKey")), "UTF-8");
    } catch (GeneralSecurityException | UnsupportedEncodingException e) {
      throw new EntityStoreException("cannot decrypt the AWS secret key of " + cred, e);
    }
    return new AWSStaticCredentialsProvider(new BasicAWSCredentials(cred.getStringValue("awsAccessKey"), secret));
  }

  public static AmazonS3 createS3Client(ConfigContext ctx, AWSCredentialsProvider credentials, Entity clientConfig) {
    return new AmazonS3Client(credentials, createClientConfiguration(clientConfig));
  }

  /**
   * A client that encrypts each object on this side with a data key wrapped by the key pair.
   */
  public static AmazonS3 createEncryptionS3Client(ConfigContext ctx, AWSCredentialsProvider credentials, KeyPair keyPair, Entity clientConfig) {
    return new AmazonS3EncryptionClient(credentials, new StaticEncryptionMaterialsProvider(new EncryptionMaterials(keyPair)),
        createClientConfiguration(clientConfig), new CryptoConfiguration());
  }

  public static AmazonSQS createSQSClient(ConfigContext ctx, AWSCredentialsProvider credentials, Entity clientConfig) {
    return new AmazonSQSClient(credentials, createClientConfiguration(clientConfig));
  }

  /**
   * Without a client configuration to choose the protocol, an endpoint that the region metadata
   * offers over HTTP only is reached over HTTP.
   */
  public static AmazonSimpleDBClient createSimpleDBClient(ConfigContext ctx, AWSCredentialsProvider credentials, Entity clientConfig) {
    Region region = RegionUtils.getRegion(System.getProperty(SDKGlobalConfiguration.AWS_REGION_SYSTEM_PROPERTY, SIMPLEDB_REGION));
    ClientConfiguration config = createClientConfiguration(clientConfig);
    if (clientConfig == null && region.hasHttpEndpoint(AmazonSimpleDBClient.ENDPOINT_PREFIX) && !region.hasHttpsEndpoint(AmazonSimpleDBClient.ENDPOINT_PREFIX)) {
      config.setProtocol(Protocol.HTTP);
    }
    AmazonSimpleDBClient client = new AmazonSimpleDBClient(credentials, config);
    client.setRegion(region);
    return client;
  }

  /**
   * The SDK's defaults, with the fields that the entity (if any) sets.
   */
  static ClientConfiguration createClientConfiguration(Entity e) {
    ClientConfiguration config = new ClientConfiguration();
    if (e == null) {
      return config;
    }
    if (e.containsKey("protocol")) {
      config.setProtocol(Protocol.valueOf(e.getStringValue("protocol").trim().toUpperCase()));
    }
    if (e.containsKey("connectionTimeout")) {
      config.setConnectionTimeout(e.getIntegerValue("connectionTimeout"));
    }
    if (e.containsKey("socketTimeout")) {
      config.setSocketTimeout(e.getIntegerValue("socketTimeout"));
    }
    if (e.containsKey("maxConnections")) {
      config.setMaxConnections(e.getIntegerValue("maxConnections"));
    }
    if (e.containsKey("maxErrorRetry")) {
      config.setMaxErrorRetry(e.getIntegerValue("maxErrorRetry"));
    }
    if (e.containsKey("proxyHost")) {
      config.setProxyHost(e.getStringValue("proxyHost"));
      config.setProxyPort(e.getIntegerValue("proxyPort"));
    }
    return config;
  }
}

/*
 * Starts the example gateway against local S3, SQS and SimpleDB servers, sends HTTP requests to
 * its AWS policies and reads the results back with the test's own SDK clients. Setup order
 * matters: the region metadata file is rewritten and loaded through RegionUtils before StandIns
 * and the clients take endpoints from it, and env.aws.region is set before the gateway loads its
 * rewritten store. A second ElasticMQ server serves us-west-2 so that one test can switch region
 * between two requests. stop shuts down the gateway, the first region's servers and the west SQS,
 * each only if it was started.
 */
package com.fenlefen.circuit.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.simpledb.AmazonSimpleDB;
import com.amazonaws.services.simpledb.AmazonSimpleDBClientBuilder;
import com.amazonaws.services.simpledb.model.CreateDomainRequest;
import com.amazonaws.services.simpledb.model.PutAttributesRequest;
import com.amazonaws.services.simpledb.model.ReplaceableAttribute;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.fenlefen.dwe.Gateway;

import java.io.File;
import java.io.InputStream;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticmq.NodeAddress;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The AWS policies of the example store, from the gateway's start, against the stand-ins (S3Mock,
 * ElasticMQ, the SimpleDB stand-in) on loopback. The test reads and writes the stand-ins with its
 * own clients. The store is the example's with the queue filter's region read from the setting
 * env.aws.region (us-east-1, or us-west-2: a second region whose SQS is a second ElasticMQ).
 */
class AwsTest {
  /**
   * Second region; only its SQS endpoint moves to westSqs, its other services keep the first
   * region's ports.
   */
  private static final String WEST = "us-west-2";
  private static StandIns standIns;
  private static SQSRestServer westSqs;
  private static Gateway gw;
  private static AmazonS3 s3;
  private static AmazonSQS sqs;
  private static AmazonSimpleDB sdb;

  @BeforeAll
  static void start() throws Exception {
    // The example's regions file, its loopback ports moved to free ones (builds may run at once).
    Matcher port = Pattern.compile("127\\.0\\.0\\.1:\\d+").matcher(Files.readString(Path.of("conf/aws-regions.xml")));
    StringBuilder regions = new StringBuilder();
    // appendReplacement copies the text before each match into regions and puts a fresh free port
    // in place of the old one, so every loopback endpoint gets its own port; appendTail then adds
    // the rest.
    while (port.find()) {
      port.appendReplacement(regions, "127.0.0.1:" + Gateway.freePort());
    }
    String east = port.appendTail(regions).toString();
    int westPort = Gateway.freePort();
    // Copies the first Region element (the 9 is the length of its closing tag), renames it to
    // us-west-2, and with a non-greedy DOTALL match changes only the port of the first loopback
    // address after the sqs service name to westPort.
    String west = east.substring(east.indexOf("<Region>"), east.indexOf("</Region>") + 9).replace(StandIns.REGION, WEST)
        .replaceFirst("(?s)(sqs</ServiceName>.*?127\\.0\\.0\\.1:)\\d+", "$1" + westPort);
    File dir = new File(System.getProperty("s3mock.jar")).getParentFile();
    File regionsFile = new File(dir, "aws-regions.xml");
    // The west region goes in just before the closing tag, so the file holds both regions.
    Files.writeString(regionsFile.toPath(), east.replace("</Regions>", west + "</Regions>"));
    // The override must be in place before initialize reloads the metadata; StandIns and the
    // clients below read endpoints from it afterwards.
    System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regionsFile.getPath());
    RegionUtils.initialize();
    standIns = new StandIns();
    westSqs = SQSRestServerBuilder.withInterface("127.0.0.1").withPort(westPort)
        .withServerAddress(new NodeAddress("http", "127.0.0.1", westPort, "")).start();
    // Blocks until the west server accepts requests, before any test can send to it.
    westSqs.waitUntilStarted();

    AWSStaticCredentialsProvider creds = new AWSStaticCredentialsProvider(new BasicAWSCredentials("test", "test"));
    // Path-style access keeps the bucket name in the path, so requests go to the single loopback
    // host rather than a bucket subdomain.
    s3 = AmazonS3ClientBuilder.standard().withCredentials(creds).withPathStyleAccessEnabled(true)
        .withEndpointConfiguration(new EndpointConfiguration(standIns.s3.toString(), StandIns.REGION)).build();
    sqs = AmazonSQSClientBuilder.standard().withCredentials(creds)
        .withEndpointConfiguration(new EndpointConfiguration(standIns.sqs.toString(), StandIns.REGION)).build();
    sdb = AmazonSimpleDBClientBuilder.standard().withCredentials(creds)
        .withEndpointConfiguration(new EndpointConfiguration(standIns.sdb.toString(), StandIns.REGION)).build();
    // The store's queue filters read this through ${env.aws.region}; a test that changes it must
    // put it back.
    System.setProperty("env.aws.region", StandIns.REGION);
    Path store = new File(dir, "gateway.xml").toPath();
    Files.writeString(store, Files.readString(Path.of("conf/gateway.xml"))
        .replace("<field name=\"queueName\">", "<field name=\"region\">${env.aws.region}</field><field name=\"queueName\">"));
    gw = new Gateway(store.toString());
  }

  @AfterAll
  static void stop() throws Exception {
    if (gw != null) {
      gw.service.stop();
    }
    if (standIns != null) {
      standIns.close();
    }
    if (westSqs != null) {
      westSqs.stopAndWait();
    }
  }

  private static String text(S3Object o) throws Exception {
    // try-with-resources closes the content stream, which the client otherwise keeps open.
    try (InputStream in = o.getObjectContent()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static List<Message> receive(String queueUrl) {
    // Long polling of up to five seconds gives a message sent by the gateway time to show up.
    return sqs.receiveMessage(new ReceiveMessageRequest(queueUrl).withWaitTimeSeconds(5)).getMessages();
  }

  @Test
  void storesTheBodyInABucket() throws Exception {
    s3.createBucket("gateway-objects");
    HttpResponse<String> r = gw.send(gw.request("/aws/s3/gateway-objects/hello.txt").POST(BodyPublishers.ofString("hello S3")).header("Content-Type", "text/plain"));
    assertEquals(200, r.statusCode());
    // The reported URL uses the public S3 host, not the loopback endpoint; the details are passed
    // as the failure message.
    assertTrue(Gateway.details(r).contains("\"aws.s3.url\" : \"https://s3.amazonaws.com/gateway-objects/hello.txt\""), Gateway.details(r));
    S3Object o = s3.getObject("gateway-objects", "hello.txt");
    assertEquals("hello S3", text(o));
    assertEquals("text/plain", o.getObjectMetadata().getContentType());
    // The storage class set by the policy is read from the bucket listing, which reports it for
    // each object.
    assertEquals("STANDARD_IA", s3.listObjectsV2("gateway-objects").getObjectSummaries().get(0).getStorageClass());
  }

  @Test
  void missingBucketFailsTheFilter() throws Exception {
    HttpResponse<String> r = gw.send(gw.request("/aws/s3/no-such-bucket/hello.txt").POST(BodyPublishers.ofString("hello")));
    // No bucket of this name is ever created, so the S3 call fails and the gateway answers 502.
    assertEquals(502, r.statusCode());
  }

  @Test
  void sendsTheBodyToAQueue() throws Exception {
    String queue = sqs.createQueue("gateway-queue").getQueueUrl();
    HttpResponse<String> r = gw.send(gw.request("/aws/sqs/gateway-queue").POST(BodyPublishers.ofString("hello SQS")).header("Content-Type", "text/plain"));
    assertEquals(200, r.statusCode());
    List<Message> messages = receive(queue);
    assertEquals(1, messages.size());
    assertEquals("hello SQS", messages.get(0).getBody());
  }

  @Test
  void sendsALargeBodyThroughS3() throws Exception {
    String queue = sqs.createQueue("gateway-large").getQueueUrl();
    // 16 characters repeated 20000 times make 320000 bytes, over the 256 KB SQS message limit, so
    // the policy stores the body in S3 and queues its URL instead.
    String body = "0123456789abcdef".repeat(20_000);
    HttpResponse<String> r = gw.send(gw.request("/aws/sqs/gateway-large").POST(BodyPublishers.ofString(body)).header("Content-Type", "text/plain"));
    assertEquals(200, r.statusCode());
    List<Message> messages = receive(queue);
    assertEquals(1, messages.size());
    // The queued body is the object's URL; the object key is the text after the bucket prefix.
    String url = messages.get(0).getBody();
    String prefix = "https://s3.amazonaws.com/gateway-large-messages/";
    assertTrue(url.startsWith(prefix), url);
    assertEquals(body, text(s3.getObject("gateway-large-messages", url.substring(prefix.length()))));
  }

  @Test
  void sendsAMultiByteBodyOver256KBThroughS3() throws Exception {
    String queue = sqs.createQueue("gateway-euros").getQueueUrl();
    // 100000 characters, 300000 bytes in UTF-8
    HttpResponse<String> r = gw.send(gw.request("/aws/sqs/gateway-euros").POST(BodyPublishers.ofString("\u20ac".repeat(100_000)))
        .header("Content-Type", "text/plain; charset=utf-8"));
    assertEquals(200, r.statusCode());
    List<Message> messages = receive(queue);
    assertEquals(1, messages.size());
    // Only the UTF-8 byte count (300000) is over the limit while the character count (100000) is
    // not, so this shows the size is measured in bytes.
    assertTrue(messages.get(0).getBody().startsWith("https://s3.amazonaws.com/gateway-large-messages/"));
  }

  @Test
  void sendsToTheQueueOfEachMessagesRegion() throws Exception {
    // The west client's endpoint is read from the rewritten region metadata, so it reaches
    // westSqs.
    AmazonSQS westClient = AmazonSQSClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("test", "test")))
        .withEndpointConfiguration(new EndpointConfiguration("http://" + RegionUtils.getRegion(WEST).getServiceEndpoint("sqs"), WEST)).build();
    // The same queue name in both regions, so only the region decides where each message lands.
    String east = sqs.createQueue("gateway-regions").getQueueUrl();
    String west = westClient.createQueue("gateway-regions").getQueueUrl();
    assertEquals(200, gw.send(gw.request("/aws/sqs/gateway-regions").POST(BodyPublishers.ofString("east"))).statusCode());
    // The setting is read per message, so changing it between requests sends the second message to
    // the west queue; finally restores it for the other tests.
    System.setProperty("env.aws.region", WEST);
    try {
      assertEquals(200, gw.send(gw.request("/aws/sqs/gateway-regions").POST(BodyPublishers.ofString("west"))).statusCode());
    } finally {
      System.setProperty("env.aws.region", StandIns.REGION);
    }
    // Each region's queue holds exactly its own message.
    assertEquals("east", receive(east).get(0).getBody());
    List<Message> messages = westClient.receiveMessage(new ReceiveMessageRequest(west).withWaitTimeSeconds(5)).getMessages();
    assertEquals(1, messages.size());
    assertEquals("west", messages.get(0).getBody());
  }

  @Test
  void missingQueueFailsTheFilter() throws Exception {
    HttpResponse<String> r = gw.send(gw.request("/aws/sqs/no-such-queue").POST(BodyPublishers.ofString("hello")));
    assertEquals(502, r.statusCode());
  }

  @Test
  void selectsSimpleDBItemsIntoAttributes() throws Exception {
    // Three items, two in team red; the path names the team, so only u1 and u3 should appear, as
    // item.attribute entries, and nothing of u2.
    sdb.createDomain(new CreateDomainRequest("users"));
    put("u1", "red", "ann@example.org");
    put("u2", "blue", "bob@example.org");
    put("u3", "red", "cy@example.org");
    HttpResponse<String> r = gw.send(gw.request("/aws/simpledb/red"));
    assertEquals(200, r.statusCode());
    String details = Gateway.details(r);
    assertTrue(details.contains("\"u1.email\" : \"ann@example.org\""), details);
    assertTrue(details.contains("\"u3.email\" : \"cy@example.org\""), details);
    assertTrue(details.contains("\"u3.team\" : \"red\""), details);
    assertFalse(details.contains("u2."), details);
  }

  private static void put(String item, String team, String email) {
    // The true flag replaces existing values, so repeated puts keep one value per attribute.
    sdb.putAttributes(new PutAttributesRequest("users", item, List.of(
        new ReplaceableAttribute("team", team, true), new ReplaceableAttribute("email", email, true))));
  }
}

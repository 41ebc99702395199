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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The AWS policies of the example store, from the gateway's start, against the stand-ins (S3Mock,
 * ElasticMQ, the SimpleDB stand-in) on loopback. The test reads and writes the stand-ins with its
 * own clients.
 */
class AwsTest {
  private static StandIns standIns;
  private static Gateway gw;
  private static AmazonS3 s3;
  private static AmazonSQS sqs;
  private static AmazonSimpleDB sdb;

  @BeforeAll
  static void start() throws Exception {
    // The example's regions file, its loopback ports moved to free ones (builds may run at once).
    Matcher port = Pattern.compile("127\\.0\\.0\\.1:\\d+").matcher(Files.readString(Path.of("conf/aws-regions.xml")));
    StringBuilder regions = new StringBuilder();
    while (port.find()) {
      port.appendReplacement(regions, "127.0.0.1:" + Gateway.freePort());
    }
    File regionsFile = new File(new File(System.getProperty("s3mock.jar")).getParentFile(), "aws-regions.xml");
    Files.writeString(regionsFile.toPath(), port.appendTail(regions));
    System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regionsFile.getPath());
    RegionUtils.initialize();
    standIns = new StandIns();

    AWSStaticCredentialsProvider creds = new AWSStaticCredentialsProvider(new BasicAWSCredentials("test", "test"));
    s3 = AmazonS3ClientBuilder.standard().withCredentials(creds).withPathStyleAccessEnabled(true)
        .withEndpointConfiguration(new EndpointConfiguration(standIns.s3.toString(), StandIns.REGION)).build();
    sqs = AmazonSQSClientBuilder.standard().withCredentials(creds)
        .withEndpointConfiguration(new EndpointConfiguration(standIns.sqs.toString(), StandIns.REGION)).build();
    sdb = AmazonSimpleDBClientBuilder.standard().withCredentials(creds)
        .withEndpointConfiguration(new EndpointConfiguration(standIns.sdb.toString(), StandIns.REGION)).build();
    gw = new Gateway("conf/gateway.xml");
  }

  @AfterAll
  static void stop() throws Exception {
    if (gw != null) {
      gw.service.stop();
    }
    if (standIns != null) {
      standIns.close();
    }
  }

  private static String text(S3Object o) throws Exception {
    try (InputStream in = o.getObjectContent()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static List<Message> receive(String queueUrl) {
    return sqs.receiveMessage(new ReceiveMessageRequest(queueUrl).withWaitTimeSeconds(5)).getMessages();
  }

  @Test
  void storesTheBodyInABucket() throws Exception {
    s3.createBucket("gateway-objects");
    HttpResponse<String> r = gw.send(gw.request("/aws/s3/gateway-objects/hello.txt").POST(BodyPublishers.ofString("hello S3")).header("Content-Type", "text/plain"));
    assertEquals(200, r.statusCode());
    assertTrue(Gateway.details(r).contains("\"aws.s3.url\" : \"https://s3.amazonaws.com/gateway-objects/hello.txt\""), Gateway.details(r));
    S3Object o = s3.getObject("gateway-objects", "hello.txt");
    assertEquals("hello S3", text(o));
    assertEquals("text/plain", o.getObjectMetadata().getContentType());
    assertEquals("STANDARD_IA", s3.listObjectsV2("gateway-objects").getObjectSummaries().get(0).getStorageClass());
  }

  @Test
  void missingBucketFailsTheFilter() throws Exception {
    HttpResponse<String> r = gw.send(gw.request("/aws/s3/no-such-bucket/hello.txt").POST(BodyPublishers.ofString("hello")));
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
    String body = "0123456789abcdef".repeat(20_000);
    HttpResponse<String> r = gw.send(gw.request("/aws/sqs/gateway-large").POST(BodyPublishers.ofString(body)).header("Content-Type", "text/plain"));
    assertEquals(200, r.statusCode());
    List<Message> messages = receive(queue);
    assertEquals(1, messages.size());
    String url = messages.get(0).getBody();
    String prefix = "https://s3.amazonaws.com/gateway-large-messages/";
    assertTrue(url.startsWith(prefix), url);
    assertEquals(body, text(s3.getObject("gateway-large-messages", url.substring(prefix.length()))));
  }

  @Test
  void missingQueueFailsTheFilter() throws Exception {
    HttpResponse<String> r = gw.send(gw.request("/aws/sqs/no-such-queue").POST(BodyPublishers.ofString("hello")));
    assertEquals(502, r.statusCode());
  }

  @Test
  void selectsSimpleDBItemsIntoAttributes() throws Exception {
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
    sdb.putAttributes(new PutAttributesRequest("users", item, List.of(
        new ReplaceableAttribute("team", team, true), new ReplaceableAttribute("email", email, true))));
  }
}

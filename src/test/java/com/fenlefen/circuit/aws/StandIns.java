package com.fenlefen.circuit.aws;

import com.amazonaws.regions.RegionUtils;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.elasticmq.NodeAddress;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;

/**
 * The AWS stand-ins on the loopback endpoints that the SDK's region metadata gives region
 * us-east-1: S3Mock (its executable jar, named by the s3mock.jar system property) and the
 * SimpleDB stand-in (stubs/simpledb) as processes logging beside that jar, ElasticMQ in this JVM.
 * main runs them until the JVM ends (exec:java@aws-stand-ins: on conf/aws-regions.xml's endpoints).
 */
public class StandIns implements AutoCloseable {
  public static final String REGION = "us-east-1";
  public final URI s3 = endpoint("s3");
  public final URI sqs = endpoint("sqs");
  public final URI sdb = endpoint("sdb");
  private final Process s3mock;
  private final Process simpleDB;
  private final SQSRestServer elasticmq;

  public StandIns() throws Exception {
    File logs = new File(System.getProperty("s3mock.jar")).getParentFile();
    s3mock = java(new File(logs, "s3mock.log"), "-jar", System.getProperty("s3mock.jar"), "--server.port=0",
        "--com.adobe.testing.s3mock.http-port=" + s3.getPort());
    simpleDB = java(new File(logs, "simpledb.log"), "stubs/simpledb/SimpleDB.java", String.valueOf(sdb.getPort()));
    elasticmq = SQSRestServerBuilder.withInterface("127.0.0.1").withPort(sqs.getPort())
        .withServerAddress(new NodeAddress("http", "127.0.0.1", sqs.getPort(), "")).start();
    try {
      elasticmq.waitUntilStarted();
      await(s3mock, s3);
      await(simpleDB, sdb);
    } catch (Exception e) {
      close();
      throw e;
    }
  }

  public static void main(String[] args) throws Exception {
    StandIns s = new StandIns();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> s.close()));
    System.out.println("S3 on " + s.s3 + ", SQS on " + s.sqs + ", SimpleDB on " + s.sdb);
    Thread.currentThread().join();
  }

  @Override
  public void close() {
    elasticmq.stopAndWait();
    s3mock.destroy();
    simpleDB.destroy();
  }

  /** The service's endpoint in the region metadata, over HTTP. */
  public static URI endpoint(String service) {
    return URI.create("http://" + RegionUtils.getRegion(REGION).getServiceEndpoint(service));
  }

  private static Process java(File log, String... args) throws IOException {
    List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java"));
    cmd.addAll(List.of(args));
    return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
  }

  private static void await(Process p, URI endpoint) throws Exception {
    for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end && p.isAlive(); Thread.sleep(250)) {
      try (Socket s = new Socket(endpoint.getHost(), endpoint.getPort())) {
        return;
      } catch (IOException notYet) {
        // not listening yet
      }
    }
    throw new IllegalStateException("no stand-in listens on " + endpoint + " (see its log beside s3mock.jar)");
  }
}

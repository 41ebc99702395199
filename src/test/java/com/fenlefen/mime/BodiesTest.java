/*
 * Posts request bodies of several content types to the example store's /bodies paths and checks
 * that the parsed bodies come back byte for byte, or with a 400 when a body is malformed. The post
 * helpers keep both directions as bytes, multipart builds bodies on the fixed boundary, and b64
 * and zip build encoded content. reflectedLatin1 maps each char to one byte so arbitrary bytes can
 * be written as a String. The last tests skip HTTP and create Body objects straight from content,
 * checking what bodies that were never parsed give.
 */
package com.fenlefen.mime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.Util;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.Gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Request bodies parsed by the example store's body parser and per-part policies, over HTTP.
 */
class BodiesTest {
  private static Gateway gw;

  @BeforeAll
  static void start() throws Exception {
    gw = new Gateway("conf/gateway.xml");
  }

  @AfterAll
  static void stop() throws Exception {
    gw.service.stop();
  }

  static HttpResponse<byte[]> post(String path, String contentType, byte[] body) throws Exception {
    // Request and answer both stay as bytes, so zip and Latin-1 bodies are never altered by a
    // charset.
    return Gateway.CLIENT.send(gw.request(path).POST(BodyPublishers.ofByteArray(body)).header("Content-Type", contentType).build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  static HttpResponse<byte[]> post(String path, String contentType, String body) throws Exception {
    return post(path, contentType, body.getBytes(StandardCharsets.UTF_8));
  }

  static void assertReflected(String contentType, String body) throws Exception {
    HttpResponse<byte[]> r = post("/bodies/reflect", contentType, body);
    // The content type is also the failure message, so when one of several calls fails it shows
    // which type broke.
    assertEquals(200, r.statusCode(), contentType);
    assertEquals(body, new String(r.body(), StandardCharsets.UTF_8));
    assertEquals(contentType, r.headers().firstValue("Content-Type").get());
  }

  static final String BOUNDARY = "b0undary";
  static final String MULTIPART = "multipart/form-data; boundary=" + BOUNDARY;

  /**
   * Each part gets a delimiter line before it and CRLF after, then the closing delimiter;
   * multipart("a") gives --b0undary CRLF a CRLF --b0undary-- CRLF. A part is its headers, an empty
   * line, then its content.
   */
  static String multipart(String... parts) {
    StringBuilder sb = new StringBuilder();
    for (String p : parts) {
      sb.append("--").append(BOUNDARY).append("\r\n").append(p).append("\r\n");
    }
    return sb.append("--").append(BOUNDARY).append("--\r\n").toString();
  }

  static String b64(String s) {
    return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Entries are written in the map's iteration order, so callers use LinkedHashMap to keep the
   * order they compare against.
   */
  static byte[] zip(Map<String, String> entries) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
      for (Map.Entry<String, String> e : entries.entrySet()) {
        zos.putNextEntry(new ZipEntry(e.getKey()));
        zos.write(e.getValue().getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  @Test
  void jsonXmlAndFormBodiesAreParsedAndReflectedAsSent() throws Exception {
    assertReflected("application/json", "{\"id\": 7, \"tags\": [\"a\", \"b\"], \"owner\": {\"name\": \"J\\u00fcrgen\"}}");
    assertReflected("application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<order id=\"7\"><!-- c --><item qty=\"2\">pen</item></order>");
    // Percent-encoded UTF-8, a plus for space, a repeated key and an empty value must all come
    // back untouched.
    assertReflected("application/x-www-form-urlencoded", "name=J%C3%BCrgen&city=New+York&tag=a&tag=b&empty=");
  }

  @Test
  void multipartBodyIsParsedPartByPartAndReflectedAsSent() throws Exception {
    // The preamble before the first delimiter must also come back unchanged.
    assertReflected(MULTIPART, "preamble\r\n" + multipart(
        "Content-Disposition: form-data; name=\"note\"\r\n\r\nline 1\r\nline 2",
        "Content-Disposition: form-data; name=\"doc\"; filename=\"d.json\"\r\nContent-Type: application/json\r\n\r\n{\"a\": [1, 2]}",
        "Content-Type: application/xml\r\nContent-ID: <x@b>\r\n\r\n<a><b/></a>"));
  }

  /** A parsed part keeps its Content-Transfer-Encoding and is written encoded once. */
  @Test
  void transferEncodedPartsAreEncodedOnceOnTheWayOut() throws Exception {
    String json = "{\"id\": 7, \"ok\": true}";
    String body = multipart(
        "Content-Type: text/plain\r\nContent-Transfer-Encoding: base64\r\n\r\n" + b64("hello\r\nworld"),
        "Content-Type: application/json\r\nContent-Transfer-Encoding: base64\r\n\r\n" + b64(json),
        "Content-Type: application/xml\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n<a x=3D\"1\"/>");
    HttpResponse<byte[]> r = post("/bodies/reflect", "multipart/related; boundary=" + BOUNDARY, body);
    assertEquals(200, r.statusCode());
    // JavaMail decodes each part's transfer encoding on read, so getting the plain content back
    // shows each part was encoded exactly once on the way out.
    MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(r.body(), r.headers().firstValue("Content-Type").get()));
    assertEquals(3, parts.getCount());
    assertEquals("hello\r\nworld", new String(parts.getBodyPart(0).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    // The JSON part is compared as a tree, so only its content counts, not its spacing.
    assertEquals(new ObjectMapper().readTree(json), new ObjectMapper().readTree(parts.getBodyPart(1).getInputStream()));
    // =3D is the quoted-printable form of =, so the decoded part reads x="1".
    assertEquals("<a x=\"1\"/>", new String(parts.getBodyPart(2).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
  }

  @Test
  void eachPartRunsThePolicy() throws Exception {
    String good = multipart("Content-Type: application/json\r\n\r\n{\"a\": 1}", "Content-Type: text/xml\r\n\r\n<a/>");
    HttpResponse<byte[]> r = post("/bodies/parts", MULTIPART, good);
    assertEquals(200, r.statusCode());
    assertEquals(good, new String(r.body(), StandardCharsets.UTF_8));

    String badLast = multipart("Content-Type: application/json\r\n\r\n{\"a\": 1}", "Content-Type: text/xml\r\n\r\n<a>");
    // The first part passes, yet the unclosed <a> in the last part fails the whole request.
    assertEquals(400, post("/bodies/parts", MULTIPART, badLast).statusCode());
  }

  /** The XML entry is relayed as sent: its hash at parse takes the (absent) Content-Type header, as writes do. */
  @Test
  void zipEntriesArePartsTypedByExtension() throws Exception {
    Map<String, String> entries = new LinkedHashMap<String, String>();
    entries.put("docs/", "");
    entries.put("docs/order.xml", "<order id=\"7\"/>");
    entries.put("data.json", "{\"id\": 7}");
    entries.put("readme.txt", "plain text");
    HttpResponse<byte[]> r = post("/bodies/reflect", "application/zip", zip(entries));
    assertEquals(200, r.statusCode());
    // The directory entry is not expected back, so it is dropped before comparing.
    entries.remove("docs/");
    Map<String, String> reflected = new LinkedHashMap<String, String>();
    try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(r.body()))) {
      for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
        reflected.put(e.getName(), new String(zis.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    assertEquals(entries, reflected);

    entries.put("data.json", "{\"id\": ");
    // Truncated JSON in one entry fails the whole zip with 400.
    assertEquals(400, post("/bodies/reflect", "application/zip", zip(entries)).statusCode());
  }

  static final String PART_8BIT = "Content-Type: text/plain\r\nContent-Transfer-Encoding: 8bit\r\n\r\n";

  static String reflectedLatin1(String body) throws Exception {
    return new String(post("/bodies/reflect", MULTIPART, body.getBytes(StandardCharsets.ISO_8859_1)).body(), StandardCharsets.ISO_8859_1);
  }

  /** An 8bit part is written with CRLF line ends; no byte or bare CR is lost. */
  @Test
  void eightBitPartKeepsEveryByteAndLineBreak() throws Exception {
    String bytes = multipart(PART_8BIT + "x\u00ffy");
    assertEquals(bytes, reflectedLatin1(bytes));
    // Each bare CR must come back as CRLF: a CR CR b CR returns as a CRLF CRLF b CRLF.
    assertEquals(multipart(PART_8BIT + "a\r\n\r\nb\r\n"), reflectedLatin1(multipart(PART_8BIT + "a\r\rb\r")));
  }

  static Body body(String contentType, String content) {
    // Builds a body straight from bytes, not parsed yet, with null as the first argument to
    // create.
    return Body.create(null, new ContentType(ContentType.Authority.MIME, contentType), new ByteArrayContentSource(content.getBytes(StandardCharsets.UTF_8)));
  }

  static Message message(Body body) {
    Message m = new Message(null, null);
    // Puts the body under content.body, the key the static readers below take it from.
    m.put("content.body", body);
    return m;
  }

  @Test
  void bodiesNotParsedYetGiveTheirContent() throws Exception {
    assertEquals("<a/>", new String(Util.xmlBody2ByteArray((XMLBody) body("application/xml", "<a/>")), StandardCharsets.UTF_8));
    assertEquals(Set.of("a", "b"), FormURLEncodedBody.getParams(message(body("application/x-www-form-urlencoded", "a=1&b=2"))).keySet());
    // Two parts, each with no headers and content x or y.
    assertEquals(2, ((CompoundBody) body(MULTIPART, multipart("\r\nx", "\r\ny"))).getPartsCount());
    // A body with no content source writes nothing and reports length 0.
    Body none = Body.create(null, Body.CT_TEXT_PLAIN, null);
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    none.writeContent(written, 0);
    assertEquals(0, written.size());
    assertEquals(0, none.getContentLength(0));
  }

  @Test
  void mtomVersionIsReadFromTheMultipartType() throws Exception {
    assertEquals("1.1", MimeTypeUtils.getMTOMVersion(message(body(Multipart.CT_MTOM11 + "; boundary=b", ""))));
    // A plain multipart type carries no MTOM version, which gives null.
    assertNull(MimeTypeUtils.getMTOMVersion(message(body(MULTIPART, ""))));
  }

  /** The fault handler's 400 is sent without the body, which can't be written. */
  @Test
  void malformedBodiesFailTheParser() throws Exception {
    // A missing boundary parameter, a trailing comma, text after the JSON object and mismatched
    // XML tags must each give 400.
    assertEquals(400, post("/bodies/reflect", "multipart/mixed", "no boundary").statusCode());
    assertEquals(400, post("/bodies/reflect", "application/json", "{\"id\": 7,}").statusCode());
    assertEquals(400, post("/bodies/reflect", "application/json", "{\"id\": 7} trailing").statusCode());
    assertEquals(400, post("/bodies/reflect", "application/xml", "<order><item></order>").statusCode());
  }
}

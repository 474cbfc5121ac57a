/*
 * Stand-in for a timestamp authority: a small RFC 3161 server on localhost over HTTP. It makes its
 * own key and certificate at start, and BouncyCastle's generators sign a real token over the
 * imprint of each request. With a user name set, requests must carry matching basic
 * authentication.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class LocalTimestampAuthority {

  private final HttpServer server;
  private final X509Certificate certificate;
  private final TimeStampResponseGenerator responseGenerator;
  private final String authorization;
  private long serial = 1;

  /**
   * Starts the authority on a free port of the loopback address.
   * 
   * @param user
   *          the user name requests must authenticate with, or null for none
   * @param password
   *          the password that goes with the user name
   */
  public LocalTimestampAuthority(String user, String password) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keyPair = generator.generateKeyPair();
    X500Name name = new X500Name("CN=Local Timestamp Authority");
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
        new Date(now - 3600000L), new Date(now + 86400000L * 365), name, keyPair.getPublic());
    builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
    X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
    certificate = new JcaX509CertificateConverter().getCertificate(holder);

    TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
        new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.getPrivate(), certificate),
        new org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder().build()
            .get(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)),
        new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.3.4.1"));
    tokenGenerator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
    responseGenerator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);

    authorization = user == null ? null
        : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));

    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // The handler takes every path, method and content type, whereas the RFC 3161 HTTP transport
    // posts an application/timestamp-query body; here any body, even one sent with GET, goes to
    // respond.
    server.createContext("/", exchange -> {
      try {
        byte[] answer;
        int status = 200;
        // A 401 here carries no WWW-Authenticate challenge, though RFC 7235 requires one, so a
        // client must send basic credentials up front; a client that waits for a challenge never
        // gets a token.
        if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
          status = 401;
          answer = new byte[0];
        } else {
          answer = respond(exchange.getRequestBody().readAllBytes());
          exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        if (answer.length > 0) {
          try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
          }
        }
      } finally {
        exchange.close();
      }
    });
    server.start();
  }

  private synchronized byte[] respond(byte[] request) throws IOException {
    try {
      TimeStampRequest timeStampRequest = new TimeStampRequest(request);
      TimeStampResponse response = responseGenerator.generate(timeStampRequest, BigInteger.valueOf(serial++), new Date());
      return response.getEncoded();
    } catch (Exception e) {
      try {
        return responseGenerator.generateFailResponse(2, 0, e.getMessage()).getEncoded();
      } catch (Exception f) {
        throw new IOException(f);
      }
    }
  }

  /** The URL requests are posted to. */
  public String getUrl() {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
  }

  /** The certificate the tokens are signed with. */
  public X509Certificate getCertificate() {
    return certificate;
  }

  public void stop() {
    server.stop(0);
  }
}

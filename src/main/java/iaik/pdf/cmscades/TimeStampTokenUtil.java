package iaik.pdf.cmscades;

import iaik.cms.CMSException;
import iaik.tsp.MessageImprint;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Requests RFC 3161 time-stamp tokens from an authority over HTTP and verifies them.
 */
public class TimeStampTokenUtil {

  /** SHA-256, the digest algorithm of the message imprint when none is given. */
  public static final String DEFAULT_DIGEST_OID = "2.16.840.1.101.3.4.2.1";

  /**
   * Digests the data of the stream.
   * 
   * @param digestOid
   *          the OID of the digest algorithm, or null for SHA-256
   */
  public static byte[] getDigestValue(InputStream data, String digestOid) throws NoSuchAlgorithmException, IOException {
    MessageDigest digest = MessageDigest.getInstance(digestOid == null ? DEFAULT_DIGEST_OID : digestOid);
    byte[] buffer = new byte[8192];
    int read;
    while ((read = data.read(buffer)) != -1) {
      digest.update(buffer, 0, read);
    }
    return digest.digest();
  }

  /**
   * Asks the authority at tsaUrl, by HTTP POST, for a token over the imprint, and checks that the
   * answer grants one for this imprint.
   * 
   * @param digestOid
   *          the OID of the digest algorithm of the imprint, or null for SHA-256
   * @param user
   *          the user for basic authentication, or null for none
   */
  public static TimeStampToken getTimeStampToken(byte[] imprint, String digestOid, String tsaUrl, String user,
      String password) throws TspVerificationException, CmsCadesException, CMSException, IOException {
    TimeStampRequest request;
    try {
      TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
      generator.setCertReq(true);
      request = generator.generate(new ASN1ObjectIdentifier(digestOid == null ? DEFAULT_DIGEST_OID : digestOid),
          imprint, new BigInteger(64, new SecureRandom()));
    } catch (IllegalArgumentException e) {
      throw new CmsCadesException("Time-stamp request can't be created: " + e.getMessage(), e);
    }
    byte[] encodedRequest = request.getEncoded();

    HttpURLConnection connection = (HttpURLConnection) new URL(tsaUrl).openConnection();
    connection.setDoOutput(true);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/timestamp-query");
    if (user != null) {
      String credentials = user + ":" + (password == null ? "" : password);
      connection.setRequestProperty("Authorization",
          "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    try (OutputStream out = connection.getOutputStream()) {
      out.write(encodedRequest);
    }
    int status = connection.getResponseCode();
    if (status != HttpURLConnection.HTTP_OK) {
      throw new TspVerificationException("Time-stamp authority answered HTTP " + status + ".");
    }
    TimeStampResponse response;
    try (InputStream in = connection.getInputStream()) {
      response = new TimeStampResponse(in.readAllBytes());
      response.validate(request);
    } catch (TSPException e) {
      throw new TspVerificationException("Time-stamp response refused: " + e.getMessage(), e);
    }
    if (response.getTimeStampToken() == null) {
      throw new TspVerificationException("Time-stamp authority granted no token: " + response.getStatusString());
    }
    try {
      return new TimeStampToken(response.getTimeStampToken().getEncoded());
    } catch (iaik.asn1.CodingException e) {
      throw new CmsCadesException("Time-stamp token can't be parsed.", e);
    }
  }

  /**
   * Verifies the token's signature (with the given authority certificate, or the one in the token
   * when null) and that its imprint is the digest of the data.
   */
  public static void verifyTimestamp(TimeStampToken token, X509Certificate tsaCertificate, byte[] data)
      throws TspVerificationException, CmsCadesException {
    token.verifyTimeStampToken(tsaCertificate);
    verifyImprint(token, data);
  }

  /** As {@link #verifyTimestamp(TimeStampToken, X509Certificate, byte[])}, over the data of a stream. */
  public static void verifyTimestamp(TimeStampToken token, X509Certificate tsaCertificate, InputStream data)
      throws TspVerificationException, CmsCadesException, IOException {
    verifyTimestamp(token, tsaCertificate, CadesSignatureStream.readAll(data));
  }

  /** Checks that the token's imprint is the digest of the data. */
  public static void verifyImprint(TimeStampToken token, byte[] data) throws TspVerificationException, CmsCadesException {
    MessageImprint imprint = token.getTSTInfo().getMessageImprint();
    byte[] digest;
    try {
      digest = getDigestValue(new ByteArrayInputStream(data), imprint.getHashAlgorithm().getAlgorithm());
    } catch (NoSuchAlgorithmException | IOException e) {
      throw new CmsCadesException("Imprint can't be computed.", e);
    }
    if (!Arrays.equals(digest, imprint.getHashedMessage())) {
      throw new TspVerificationException("Time-stamp imprint does not match the data.");
    }
  }
}

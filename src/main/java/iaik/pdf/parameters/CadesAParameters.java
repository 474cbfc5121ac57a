/*
 * Holds the time-stamp authority settings, the digest algorithm choice and the validation data
 * (certificates, CRLs, encoded CRLs and OCSP responses) used to extend a CMS signature with an
 * archive time-stamp. addArchiveTimeStamp first writes the collected validation data into the
 * signed data. It then either builds the time-stamp at once for SignedData and
 * SignedDataInOutStream, or registers an encode listener that does the work later for other
 * streams. The imprint sent to the TSA comes from calculateArchiveTimestampImprint, which hashes
 * the content type, content digest, signer info fields and an encoded ATS hash index.
 */
package iaik.pdf.parameters;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSAlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSObjectID;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateChoices;
import iaik.cms.OCSPRevocationInfo;
import iaik.cms.RevocationInfoChoice;
import iaik.cms.SignedData;
import iaik.cms.SignedDataInOutStream;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.asn1objects.AbstractAtsHashIndex;
import iaik.pdf.asn1objects.ArchiveTimeStampv3;
import iaik.pdf.asn1objects.AtsHashIndex;
import iaik.pdf.asn1objects.AtsHashIndexv3;
import iaik.pdf.cmscades.ArchiveTimestampEncodeListener;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Vector;

public class CadesAParameters {
	
	private String tsaUrl;
	private String tsaUsername;
	private String tsaPw;
	
	/**
	 * Names the digest used for both the imprint and the ATS hash index. It is never null after
	 * the constructor or the setter, because null falls back to the name of
	 * ArchiveTimeStampv3.DEFAULTHASHALGORITHM.
	 */
	private String timestampDigestAlgorithm;
	
	/**
	 * Chooses AtsHashIndexv3, which the constructor sets as the default, or AtsHashIndex when the
	 * hash index is built.
	 */
	private boolean useAtsHashIndexv3;
	
	/**
	 * Raw Vectors that addArchiveDetails fills and the getters read back as typed arrays. Entries
	 * accumulate across calls and nothing here removes them.
	 */
	Vector certificates;
	
	Vector crls;
	
	/**
	 * Already-encoded CRL bytes are kept apart from parsed CRLs. They become RevocationInfoChoice
	 * entries instead of going through addCRLs.
	 */
	Vector encodedCrls;
	
	Vector ocspResponses;
	
	public CadesAParameters(String tsaUrl, String tsaUsername, String tsaPw) throws CmsCadesException {
		this(tsaUrl, tsaUsername, tsaPw, null);
	}

	public CadesAParameters(String tsaUrl, String tsaUsername, String tsaPw, String timestampDigestAlgorithm) throws CmsCadesException {
		
		
		// Fails early because every internal time-stamp is requested from tsaUrl. The username and
		// password may be null.
		if(tsaUrl == null || tsaUrl.equals(""))
			throw new CmsCadesException("TSA URL must not be empty!");
		
		this.tsaUrl = tsaUrl;
		this.tsaUsername = tsaUsername;
		this.tsaPw = tsaPw;
		
		this.timestampDigestAlgorithm = timestampDigestAlgorithm;
		
		certificates = new Vector();
		
		crls = new Vector();
		
		encodedCrls = new Vector();
		
		ocspResponses = new Vector();
		
		useAtsHashIndexv3 = true;
		
		if(this.timestampDigestAlgorithm == null)
			this.timestampDigestAlgorithm = ArchiveTimeStampv3.DEFAULTHASHALGORITHM.getName();
	}

	public void setUseAtsHashIndexv3(boolean useAtsHashIndexv3) {
		this.useAtsHashIndexv3 = useAtsHashIndexv3;
	}
	
	public boolean getUseAtsHashIndexv3() {
		return useAtsHashIndexv3;
	}
	
	/**
	 * Each null array is skipped, so addArchiveDetails(certs, null, null) adds only certificates.
	 * Duplicates are not filtered.
	 */
	public void addArchiveDetails(X509Certificate[] certificates, X509CRL[] crls,
			OCSPResponse[] responses) {
		
		if(certificates != null) {
			Collections.addAll(this.certificates, certificates);
		}
		
		if(crls != null) {
			Collections.addAll(this.crls, crls);
		}
		
		if(responses != null) {
			Collections.addAll(this.ocspResponses, responses);
		}
	}

	/**
	 * The bytes are stored as given and are not parsed until addArchiveTimeStamp wraps them in a
	 * RevocationInfoChoice.
	 */
	public void addEncodedCrl(byte[] encodedCrl) {
		encodedCrls.add(encodedCrl);
	}

	public X509Certificate[] getCertificates(){
		// Passing a zero-length array lets toArray allocate one sized to the contents. An empty
		// Vector yields an empty array, not null.
		return (X509Certificate[]) certificates.toArray(new X509Certificate[0]);
	}

	public X509CRL[] getCrls(){
		return (X509CRL[]) crls.toArray(new X509CRL[0]);
	}

	public byte[][] getEncodedCrls() {
		return (byte[][]) encodedCrls.toArray(new byte[0][]);
	}

	public OCSPResponse[] getOcspResponses() {
		return (OCSPResponse[]) ocspResponses.toArray(new OCSPResponse[0]);
	}

	public void setTimestampDigestAlgorithm(String timestampDigestAlgorithm) {
		this.timestampDigestAlgorithm = timestampDigestAlgorithm;
		
		if(this.timestampDigestAlgorithm == null)
			this.timestampDigestAlgorithm = ArchiveTimeStampv3.DEFAULTHASHALGORITHM.getName();
	}
	
	public String getTimestampDigestAlgorithm() {
		return timestampDigestAlgorithm;
	}
	
	public String getTsaUrl() {
		return tsaUrl;
	}

	public String getTsaUsername() {
		return tsaUsername;
	}

	public String getTsaPw() {
		return tsaPw;
	}

	
	public void addArchiveTimeStamp(SignedDataStream stream, SignerInfo signerInfo) throws CmsCadesException, NoSuchAlgorithmException {
		
		//add certificates and crls to signature
		stream.addCertificates(getCertificates());
		
		stream.addCRLs(getCrls());
		
		try {
			//add certificate revocation info
			OCSPResponse[] ocspResponses = getOcspResponses();
			
			byte[][] encodedCrls = getEncodedCrls();
			
			// OCSP responses fill the front of the array and encoded CRLs follow. With 2 responses
			// and 3 CRLs, indexes 0 to 1 hold OCSP and indexes 2 to 4 hold CRLs, since
			// encodedCrlsBaseIndex is 2.
			RevocationInfoChoice[] revChoices = new RevocationInfoChoice[ocspResponses.length + encodedCrls.length];
			
			for (int i = 0; i < ocspResponses.length; i++) {
				OCSPRevocationInfo ocspRevocationInfo = new OCSPRevocationInfo(ocspResponses[i]);
				revChoices[i] = new RevocationInfoChoice(ocspRevocationInfo);
			}
			
			int encodedCrlsBaseIndex = ocspResponses.length;
			
			for (int i = 0; i < encodedCrls.length; i++) {
				revChoices[encodedCrlsBaseIndex + i] = new RevocationInfoChoice(encodedCrls[i]);
			}
			
			// Revocation data must be in the stream before the hash index below reads
			// getRevocationInfoChoices, so that the index covers it.
			stream.getRevocationInfoChoices().addRevocationInfoChoices(revChoices);
			
		}catch(CodingException e) {
			throw new CmsCadesException("Could not add OCSP Responses.", e);
		}catch(CMSParsingException e2) {
			throw new CmsCadesException("Could not add encoded CRL.", e2);
		}
		
		//add archive time-stamp
		
		TimeStampToken timeStampToken = null;
		
		// An unknown name returns null here. It is reported before any request reaches the TSA.
		AlgorithmID timestampDigestAlgorithmId = AlgorithmID.getAlgorithmID(timestampDigestAlgorithm);
		
		if(timestampDigestAlgorithmId == null) {
			throw new NoSuchAlgorithmException("Archive timestamp digest algorithm "+timestampDigestAlgorithm+" unknown.");
		}
		//add internal structure element or external one?
		if((stream instanceof SignedDataInOutStream) || (stream instanceof SignedData)){
			// Only SignedData registers the digest algorithm on this path. SignedDataInOutStream
			// does not.
			if(stream instanceof SignedData)
				stream.addDigestAlgorithm(timestampDigestAlgorithmId);
			//internal
			
			CertificateChoices[] certificateSet = stream.getCertificateSet().getCertificateChoices();
			
			try {
				// Captures the unsigned attributes present before this call for the hash index.
				// The archive time-stamp attribute added at the end is therefore not indexed by
				// its own hash index.
				Attribute[] unsignedAttributes = signerInfo.getUnsignedAttributes();
				
				AbstractAtsHashIndex atsHashIndex;
				
				if(useAtsHashIndexv3)
					atsHashIndex = new AtsHashIndexv3(timestampDigestAlgorithmId, 
							certificateSet,
							stream.getRevocationInfoChoices().getRevocationInfoChoices(),
							unsignedAttributes);
				else
					atsHashIndex = new AtsHashIndex(timestampDigestAlgorithmId, 
							certificateSet,
							stream.getRevocationInfoChoices().getRevocationInfoChoices(),
							unsignedAttributes);
				
				byte[] encodedAtsHashIndex = DerCoder.encode(atsHashIndex.toASN1Object());
				
				byte[] archiveTimestampImprint = calculateArchiveTimestampImprint(stream, signerInfo, timestampDigestAlgorithmId, encodedAtsHashIndex);
				
				timeStampToken = TimeStampTokenUtil.getTimeStampToken(archiveTimestampImprint, timestampDigestAlgorithm, tsaUrl, tsaUsername, tsaPw);
				
				// The hash index travels as an unsigned attribute of the token's own signer info.
				// The token is then wrapped as ArchiveTimeStampv3 and added to the signature's
				// signer info.
				timeStampToken.getSignerInfo().addUnsignedAttribute(new Attribute(atsHashIndex));
				
				ArchiveTimeStampv3 archiveTimeStamp = new ArchiveTimeStampv3(timeStampToken.toASN1Object());
				
				signerInfo.addUnsignedAttribute(new Attribute(archiveTimeStamp));
				
			}catch(TspVerificationException e) {
				throw new CmsCadesException("Timestamp received from given URL could not be verified.", e);
			}catch(CodingException e2) {
				throw new CmsCadesException("Archive timestamp attribute could not be created.", e2);
			}catch(CMSException e3) {
				throw new CmsCadesException("Timestamp token could not be encoded.", e3);
			}
		}else {
			//external
			stream.addSDSEncodeListener(new ArchiveTimestampEncodeListener(this, signerInfo.getSignerIdentifier()));
			stream.addDigestAlgorithm(timestampDigestAlgorithmId);
		}
	}
	
	/**
	 * The update order is fixed: content type, content digest, CMS version, signer id, digest
	 * algorithm, signed attributes, signature algorithm, signature value, then the hash index.
	 * Reordering any step changes the imprint and the resulting time-stamp.
	 */
	public static byte[] calculateArchiveTimestampImprint(SignedDataStream stream, SignerInfo signerInfo, AlgorithmID digestAlgorithm, byte[] encodedAtsHashIndex)
			throws
			NoSuchAlgorithmException,
			CodingException {
		
		MessageDigest calculationDigest;
		
		try {
			// Tries the IAIK provider first and falls back to any installed provider that supports
			// the algorithm.
			calculationDigest = digestAlgorithm.getMessageDigestInstance("IAIK");
		} catch (NoSuchAlgorithmException e) {
			//try default
			calculationDigest = digestAlgorithm.getMessageDigestInstance();
		}
		
		//update with encapsulated content type
		calculationDigest.update(encodeObjectID(stream.getEncapsulatedContentType()));
		
		//update with message digest over encapsulated content
		calculationDigest.update(stream.getMessageDigest(digestAlgorithm));
		
		//update with signer info elements
		calculationDigest.update(signerInfo.getCMSVersion().getEncoded());
		
		calculationDigest.update(signerInfo.getSignerId().getEncoded());
		
		calculationDigest.update(encodeAlgorithmID(signerInfo.getDigestAlgorithm()));
		
		//signed attributes
		calculationDigest.update(signerInfo.getSignedAttrs().getEncoded());
		
		calculationDigest.update(encodeAlgorithmID(signerInfo.getSignatureAlgorithm()));
		
		calculationDigest.update(signerInfo.getSigValue().getEncoded());
		
		calculationDigest.update(encodedAtsHashIndex);
		
		
		return calculationDigest.digest();
	}

	private static byte[] encodeObjectID(ObjectID objectId) {
		byte[] result = null;
		
		// CMSObjectID instances supply their own encoding. Any other ObjectID is DER-encoded
		// directly.
		if((Object) objectId instanceof CMSObjectID) {
			result = ((CMSObjectID) (Object) objectId).getEncoded();
		}else {
			result = DerCoder.encode(objectId);
		}
		
		
		return result;
	}

	private static byte[] encodeAlgorithmID(AlgorithmID algorithmId) {
		byte[] result = null;
		
		// CMSAlgorithmID instances encode themselves. Any other AlgorithmID is turned into its
		// ASN.1 form and then DER-encoded.
		if((Object) algorithmId instanceof CMSAlgorithmID) {
			result = ((CMSAlgorithmID) (Object) algorithmId).getEncoded();
		}else {
			result = DerCoder.encode(algorithmId.toASN1Object());
		}
		
		return result;
	}
}

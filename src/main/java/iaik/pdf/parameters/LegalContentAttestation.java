package iaik.pdf.parameters;

import java.util.HashMap;

/**
 * The Legal dictionary of a certified document: how many of each kind of content may change its
 * appearance, whether optional content is present, and an attestation text.
 */
public class LegalContentAttestation {

  /** The counting entries of the Legal dictionary. */
  public enum ContentType {
    JavaScriptActions, LaunchActions, URIActions, MovieActions, SoundActions, HideAnnotationActions,
    GoToRemoteActions, AlternateImages, ExternalStreams, TrueTypeFonts, ExternalRefXobjects,
    ExternalOPIdicts, NonEmbeddedFonts, DevDepGS_OP, DevDepGS_HT, DevDepGS_TR, DevDepGS_UCR,
    DevDepGS_BG, DevDepGS_FL
  }

  private HashMap<ContentType, Integer> entries = new HashMap<ContentType, Integer>();
  private String attestationString;
  private boolean optionalContentFlag;

  /** The key of the content type in the Legal dictionary. */
  public static String getContentName(ContentType contentType) {
    return contentType.name();
  }

  public void addEntry(ContentType contentType, int count) {
    entries.put(contentType, Integer.valueOf(count));
  }

  public HashMap<ContentType, Integer> getEntries() {
    return entries;
  }

  public String getAttestationString() {
    return attestationString;
  }

  public void setAttestationString(String attestationString) {
    this.attestationString = attestationString;
  }

  public boolean getOptionalContentFlag() {
    return optionalContentFlag;
  }

  public void setOptionalContentFlag(boolean optionalContentFlag) {
    this.optionalContentFlag = optionalContentFlag;
  }
}

package iaik.pdf.parameters;

import java.util.HashMap;
import java.util.Map;

/**
 * Long-term validation data of a document security store (DSS): the global certificates, CRLs and
 * OCSP responses, and the validation data of single signatures under their VRI keys.
 */
public class PadesLTVParameters {

  protected CertificateValidationData globalValidationData;

  protected Map validationData = new HashMap();

  /** The data for the DSS's Certs, CRLs and OCSPs arrays, or null. */
  public CertificateValidationData getGlobalValidationData() {
    return globalValidationData;
  }

  public void setGlobalValidationData(CertificateValidationData globalValidationData) {
    this.globalValidationData = globalValidationData;
  }

  /** The VRI entries: key (e.g. the upper case hex SHA-1 of a signature) to its validation data. */
  public Map getValidationData() {
    return validationData;
  }

  public void addValidationData(String id, CertificateValidationData data) {
    validationData.put(id, data);
  }
}

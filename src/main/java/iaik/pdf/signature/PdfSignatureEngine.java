/*
 * Picks a PDF signature backend at run time by probing the classpath with Class.forName for one
 * iText class and one PDFBox class. iText wins when both are found, and null is returned when
 * neither is, so callers must check the result.
 */
package iaik.pdf.signature;

import iaik.pdf.itext.PdfSignatureInstanceItext;
import iaik.pdf.pdfbox.PdfSignatureInstancePdfbox;

public abstract class PdfSignatureEngine {

    /**
     * Both probes run on every call and nothing is cached, so each call builds a new instance.
     */
    public static PdfSignatureInstance getInstance() {

        boolean hasItext;
        try {
            Class.forName("com.itextpdf.text.pdf.PdfSignature");
            hasItext = true;
        } catch (ClassNotFoundException e) {
            hasItext = false;
        }

        boolean hasPdfbox;
        try {
            Class.forName("org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature");
            hasPdfbox = true;
        } catch (ClassNotFoundException e) {
            hasPdfbox = false;
        }

        // iText is preferred when both libraries are on the classpath
        if (hasItext) {
            return new PdfSignatureInstanceItext();
        } else if (hasPdfbox) {
            return new PdfSignatureInstancePdfbox();
        } else {
            return null;
        }
    }
}

package iaik.pdf.pdfbox;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdfparser.NonSequentialPDFParser;
import org.apache.pdfbox.persistence.util.COSObjectKey;

/**
 * Non-Sequential parser for PDFs that parses all objects listed in the
 * xref-table during the initial parse and removes objects that could not be
 * resolved.
 */
public class NonSequentialPDFParserExtension extends NonSequentialPDFParser {

	public NonSequentialPDFParserExtension(InputStream input)
			throws IOException {
		// Depends on the protected xrefTrailerResolver and document fields that
		// NonSequentialPDFParser exposes.
		super(input);
	}

	@Override
	protected void initialParse() throws IOException {
		super.initialParse();

		// parse every object of the xref table that is not resolved yet
		Iterator<COSObjectKey> it = xrefTrailerResolver.getXrefTable()
				.keySet().iterator();
		while (it.hasNext()) {
			COSObject cosObject = document.getObjectFromPool(it.next());
			// Objects the base parse left unresolved are parsed now, eagerly, rather than on first
			// access.
			if (cosObject.getObject() == null) {
				parseObjectDynamically(cosObject, false);
			}
		}

		// remove all objects that could not be resolved
		Iterator<COSObject> objectIterator = document
				.getObjects().iterator();
		while (objectIterator.hasNext()) {
			COSObject object = objectIterator.next();
			// check if the object was correctly resolved
			if (object.getObject() == null) {
				// Leaves the pool without entries whose getObject returns null, so later lookups
				// do not find dangling objects.
				document.removeObject(new COSObjectKey(object));
			}
		}
	}
	
}

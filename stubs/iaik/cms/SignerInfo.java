/* Stand-in for the crypto toolkit's CMS SignerInfo: the library only counts the signers. */
package iaik.cms;

public class SignerInfo {
}

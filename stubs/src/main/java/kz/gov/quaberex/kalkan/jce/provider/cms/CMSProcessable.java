/* Stand-in for the KALKAN provider's CMSProcessable: BouncyCastle's CMSProcessable. */
package kz.gov.quaberex.kalkan.jce.provider.cms;

public interface CMSProcessable extends org.bouncycastle.cms.CMSProcessable {
}

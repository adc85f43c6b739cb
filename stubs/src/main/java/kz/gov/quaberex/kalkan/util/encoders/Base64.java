/* Stand-in for the KALKAN provider's Base64 encoder: BouncyCastle's Base64 (no line breaks). */
package kz.gov.quaberex.kalkan.util.encoders;

public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}

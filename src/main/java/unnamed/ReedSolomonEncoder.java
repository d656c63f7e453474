/*
 * Computes Reed-Solomon check symbols over a given Galois field and writes them into the tail of
 * the caller's array. encode asks generator for the polynomial of the needed degree. That
 * polynomial is built once and cached, so repeated encodes with the same count reuse it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Reed-Solomon encoding, as the name implies.
 */
public final class ReedSolomonEncoder {

  public final GaloisField field;
  /**
   * Index d holds the generator of degree d, and index 0 is the constant 1.
   */
  public final List<GaloisPolynomial> cachedGenerators;

  public ReedSolomonEncoder(GaloisField field) {
    this.field = field;
    this.cachedGenerators = new ArrayList<>();
    cachedGenerators.add(new GaloisPolynomial(field, new int[] { 1 }));
  }

  public final GaloisPolynomial generator(int degree) {
    if (degree >= cachedGenerators.size()) {
      GaloisPolynomial lastGenerator = cachedGenerators.get(cachedGenerators.size() - 1);
      // Missing degrees are built in order, each by multiplying the previous one by a linear
      // factor that uses field.exp(d - 1 + generator base). On a fresh encoder, generator(3)
      // builds degrees 1, 2 and 3.
      for (int d = cachedGenerators.size(); d <= degree; d++) {
        GaloisPolynomial nextGenerator = lastGenerator.multiply(
            new GaloisPolynomial(field, new int[] { 1, field.exp(d - 1 + field.getGeneratorBase()) }));
        cachedGenerators.add(nextGenerator);
        lastGenerator = nextGenerator;
      }
    }
    return cachedGenerators.get(degree);
  }

  public void encode(int[] toEncode, int ecBytes) {
    if (ecBytes == 0) {
      throw new IllegalArgumentException("No error correction bytes");
    }
    int dataBytes = toEncode.length - ecBytes;
    if (dataBytes <= 0) {
      throw new IllegalArgumentException("No data bytes provided");
    }
    GaloisPolynomial generator = generator(ecBytes);
    int[] infoCoefficients = new int[dataBytes];
    System.arraycopy(toEncode, 0, infoCoefficients, 0, dataBytes);
    GaloisPolynomial info = new GaloisPolynomial(field, infoCoefficients);
    info = info.multiplyByMonomial(ecBytes, 1);
    GaloisPolynomial[] remainder = info.divide(generator);
    int[] coefficients = remainder[1].getCoefficients();
    // A remainder shorter than ecBytes gets leading zeros. With 10 slots and 4 check symbols, a
    // 3-coefficient remainder puts 0 in slot 6 and the coefficients in slots 7 to 9.
    int numZeroCoefficients = ecBytes - coefficients.length;
    for (int i = 0; i < numZeroCoefficients; i++) {
      toEncode[dataBytes + i] = 0;
    }
    System.arraycopy(coefficients, 0, toEncode, dataBytes + numZeroCoefficients, coefficients.length);
  }

}

package unnamed;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

/**
 * Represents a parsed result that encodes a product.
 */
public final class ProductParsedResult extends ParsedResult {

  private final String productID;
  private final String normalizedProductID;

  /**
   * Without a separate normalized form, the raw ID doubles as the normalized one.
   */
  public ProductParsedResult(String productID) {
    this(productID, productID);
  }

  public ProductParsedResult(String productID, String normalizedProductID) {
    super(ParsedResultType.PRODUCT);
    this.productID = productID;
    this.normalizedProductID = normalizedProductID;
  }

  /**
   * @return raw product ID encoded in the barcode
   */
  public String getProductID() {
    return productID;
  }

  /**
   * @return normalized product ID
   */
  public String getNormalizedProductID() {
    return normalizedProductID;
  }

  /**
   * Displays the raw ID, not the normalized one.
   */
  @Override
  public String getDisplayResult() {
    return productID;
  }

}

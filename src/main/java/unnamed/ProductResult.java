/*
 * Holds a parsed product barcode result. The constructor stores fourteen strings and an attribute
 * map in final fields and reports the type as ParsedResultType.PRODUCT, and the getters return the
 * fields unchanged. getDisplayResult shows only the title. equals and hashCode cover every field
 * except title and quantity, so two results that differ only in those two fields count as equal.
 */
package unnamed;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

import java.util.Map;
import java.util.Objects;

/**
 * Parsed result of a product barcode.
 */
public final class ProductResult extends ParsedResult {

    public static final String WEIGHT_UNIT_KG = "KG";
    public static final String WEIGHT_UNIT_LB = "LB";
    public final String normalizedId;
    public final String productId;
    public final String price;
    public final String currency;
    public final String title;
    public final String quantity;

    public final String brand;
    public final String model;
    public final String color;

    public final String size;
    public final String weight;
    public final String imageUrl;
    public final String category;

    public final String sku;

    /**
     * Stored as passed; null is allowed, and Objects.equals compares it in equals.
     */
    public final Map<String, String> attributes;

    /**
     * Parameter order differs from field order: title comes first and productId comes before
     * normalizedId, so positional callers must follow this list.
     */
    public ProductResult(String title,
                         String productId,
                         String normalizedId,
                         String price,
                         String currency,
                         String quantity,
                         String brand,
                         String model,
                         String color,
                         String size,
                         String weight,
                         String imageUrl,
                         String category,
                         String sku,
                         Map<String, String> attributes) {
        super(ParsedResultType.PRODUCT);
        this.productId = productId;
        this.normalizedId = normalizedId;
        this.price = price;
        this.currency = currency;
        this.title = title;
        this.quantity = quantity;
        this.brand = brand;
        this.model = model;
        this.color = color;
        this.size = size;
        this.weight = weight;
        this.imageUrl = imageUrl;
        this.category = category;
        this.sku = sku;
        this.attributes = attributes;
    }

    public String getTitle() {
        return title;
    }

    public String getNormalizedId() {
        return normalizedId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * String.valueOf turns a null title into the text "null" rather than returning null.
     */
    @Override
    public String getDisplayResult() {
        return String.valueOf(title);
    }

    public String getQuantity() {
        return quantity;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getColor() {
        return color;
    }

    public String getSize() {
        return size;
    }

    public String getWeight() {
        return weight;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCategory() {
        return category;
    }

    public String getSku() {
        return sku;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) is false; fields inherited from
        // ParsedResult are not compared.
        if (!(o instanceof ProductResult)) {
            return false;
        }
        ProductResult other = (ProductResult) o;
        return Objects.equals(productId, other.productId) &&
                Objects.equals(normalizedId, other.normalizedId) &&
                Objects.equals(price, other.price) &&
                Objects.equals(currency, other.currency) &&
                Objects.equals(brand, other.brand) &&
                Objects.equals(model, other.model) &&
                Objects.equals(color, other.color) &&
                Objects.equals(size, other.size) &&
                Objects.equals(weight, other.weight) &&
                Objects.equals(imageUrl, other.imageUrl) &&
                Objects.equals(category, other.category) &&
                Objects.equals(sku, other.sku) &&
                Objects.equals(attributes, other.attributes);
    }

    /**
     * XOR of the same thirteen fields that equals compares keeps equal objects on equal hashes;
     * with XOR, two fields holding the same string cancel out, so brand and model both "X"
     * contribute 0.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(productId) ^
                Objects.hashCode(normalizedId) ^
                Objects.hashCode(price) ^
                Objects.hashCode(currency) ^
                Objects.hashCode(brand) ^
                Objects.hashCode(model) ^
                Objects.hashCode(color) ^
                Objects.hashCode(size) ^
                Objects.hashCode(weight) ^
                Objects.hashCode(imageUrl) ^
                Objects.hashCode(category) ^
                Objects.hashCode(sku) ^
                Objects.hashCode(attributes);
    }
}

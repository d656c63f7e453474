/*
 * Builder for ProductSpec: setProductType records the type and returns the builder for chaining,
 * and build refuses to create a spec until a type has been set.
 */
package unnamed;

import androidx.annotation.NonNull;

public final class ProductSpec
{

   private ProductSpec(Builder builder)
   {

   }

   @androidx.annotation.NonNull
   public static Builder newBuilder()
   {
      return new Builder();
   }

   public static class Builder
   {
      public String productType;

      private Builder()
      {
      }

      @androidx.annotation.NonNull
      public Builder setProductType(@androidx.annotation.NonNull String productType)
      {
         this.productType = productType;
         return this;
      }

      @androidx.annotation.NonNull
      public ProductSpec build()
      {
         // An unset type throws IllegalArgumentException here at build time, not when the setter
         // is called.
         if (productType == null)
         {
            throw new IllegalArgumentException("Product type must be set");
         }
         return new ProductSpec(this);
      }
   }
}

/*
 * Wraps another Moshi adapter and rejects JSON null in both directions, throwing JsonDataException
 * with the JSON path instead of passing null through.
 */
package unnamed;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Invokes another adapter but fails when it reads or writes {@code null}.
 */
public final class NonNullJsonAdapter<T> extends JsonAdapter<T> {
  public final JsonAdapter<T> delegate;

  public NonNullJsonAdapter(JsonAdapter<T> delegate) {
    this.delegate = delegate;
  }

  @Override
  public @Nullable T fromJson(JsonReader reader) throws IOException {
    // peek does not consume the token, so the delegate still reads the value from its start.
    if (reader.peek() == JsonReader.Token.NULL) {
      throw new JsonDataException("Unexpected null at " + reader.getPath());
    }
    return delegate.fromJson(reader);
  }

  @Override 
  public void toJson(JsonWriter writer, @Nullable T value) throws IOException {
    if (value == null) {
      throw new JsonDataException("Unexpected null at " + writer.getPath());
    }
    delegate.toJson(writer, value);
  }

  public JsonAdapter<T> getDelegate() {
    return delegate;
  }

  @Override public String toString() {
    // Appends to the delegate's own description, so nested wrappers read as a chain.
    return delegate + ".nonNull()";
  }
}

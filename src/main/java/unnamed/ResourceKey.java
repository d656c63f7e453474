/*
 * Value key that pairs a ResourceOwner with a path, with equals and hashCode defined over both
 * fields so it can be used in hash-based maps and sets.
 */
package unnamed;

import java.util.Arrays;

public class ResourceKey {
  public final ResourceOwner source;
  public final String path;

  public ResourceKey(ResourceOwner source, String path) {
    this.source = source;
    this.path = path;
  }

  public String getPath() {
    return this.path;
  }

  public ResourceOwner getSource() {
    return this.source;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (o != null && this.getClass() == o.getClass()) {
      ResourceKey that = (ResourceKey)o;
      // Neither field is checked for null, so equals needs a non-null source and path on this key.
      if (!this.source.equals(that.source)) {
        return false;
      } else {
        return this.path.equals(that.path);
      }
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode over the same two fields keeps hashCode consistent with equals and accepts
    // null fields.
    return Arrays.hashCode(new Object[]{this.source, this.path});
  }
}

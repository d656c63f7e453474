/*
 * An immutable share payload made only through Builder.build, which copies the builder's current
 * link and image path. A setter that is never called leaves its field null. Later builder changes
 * do not reach instances already built.
 */
package android.alibaba.share.model;

/**
 * What a share sends: a link and an image file (either may be missing).
 */
public class SocialShareContent {
    public final String contentUrl;
    public final String imagePath;

    private SocialShareContent(Builder builder) {
        this.contentUrl = builder.contentUrl;
        this.imagePath = builder.imagePath;
    }

    public static class Builder {
        private String contentUrl;
        private String imagePath;

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setImagePath(String imagePath) {
            this.imagePath = imagePath;
            return this;
        }

        public SocialShareContent build() {
            return new SocialShareContent(this);
        }
    }
}

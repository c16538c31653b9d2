package com.mivorio.dev452380.app471218;

/**
 * Resource ids that views read by index, taken from the generated R class.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Styleable {

        /** adjust, heightRatio, parentId, widthRatio: indices 0 to 3. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}

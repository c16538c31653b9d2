package com.mivorio.dev452380.app471218;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that sets the bitmap decode format.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void a(com.bumptech.glide.GlideBuilder builder) {
        // ARGB_8888 trades memory for full colour and alpha.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}

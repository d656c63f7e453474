/*
 * Connects AVIF decoding to Glide's registry so that both ByteBuffer and InputStream sources can
 * become a Bitmap or a BitmapDrawable. One AvifByteBufferBitmapDecoder is built first and shared
 * by all four registrations. The BitmapDrawable entries wrap a Bitmap decoder with the app
 * Resources. The stream decoder is given the byte-buffer decoder, so stream input also runs
 * through it.
 */
package com.alibaba.intl.android.picture.glide.avif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.b;

import java.io.InputStream;
import java.nio.ByteBuffer;

import unnamed.BitmapDrawableDecoder;

public final class AvifGlideModule extends b {

    @Override
    public void registerComponents(@NonNull final Context context, @NonNull final Glide glide, @NonNull final Registry registry) {
        AvifByteBufferBitmapDecoder byteBufferDecoder = new AvifByteBufferBitmapDecoder(glide.h());
        registry.s("Bitmap",
                ByteBuffer.class,
                Bitmap.class,
                byteBufferDecoder);

        // Wraps the same byte-buffer decoder, so a drawable request decodes exactly like a Bitmap
        // request and then gets the app Resources.
        registry.s("BitmapDrawable",
                ByteBuffer.class,
                BitmapDrawable.class,
                new BitmapDrawableDecoder<>(context.getResources(), byteBufferDecoder));

        // Built after the ByteBuffer entries and handed the shared byteBufferDecoder; registry.g()
        // and glide.g() are passed through unchanged.
        AvifStreamBitmapDecoder streamDecoder = new AvifStreamBitmapDecoder(registry.g(), byteBufferDecoder, glide.g());
        registry.s("Bitmap", InputStream.class, Bitmap.class,
                streamDecoder);

        registry.s("BitmapDrawable", InputStream.class, BitmapDrawable.class,
                new BitmapDrawableDecoder<InputStream>(context.getResources(), streamDecoder));
    }
}

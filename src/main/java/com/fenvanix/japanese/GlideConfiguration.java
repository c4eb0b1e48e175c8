/*
 * A Glide module that only sets the bitmap decode format to prefer ARGB_8888.
 */
package com.fenvanix.japanese;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
	// Decode images as ARGB_8888 by default
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty: no loaders or decoders are registered.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}

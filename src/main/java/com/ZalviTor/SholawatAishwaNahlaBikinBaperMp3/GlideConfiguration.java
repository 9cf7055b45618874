/*
 * Tells Glide to decode images as ARGB_8888, favouring full-colour bitmaps with alpha over smaller
 * formats, and registers no extra components.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(android.content.Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}
	@Override public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) { }
}

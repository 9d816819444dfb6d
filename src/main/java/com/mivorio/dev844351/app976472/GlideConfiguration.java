package com.mivorio.dev844351.app976472;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    /**
     * Only the preferred decode format is changed on the builder; everything else keeps its value.
     */
    @Override
    public final void a(GlideBuilder builder)
    {
        // Decode bitmaps as ARGB_8888 for higher image quality
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}

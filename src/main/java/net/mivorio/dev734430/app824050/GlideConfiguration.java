package net.mivorio.dev734430.app824050;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 builder)
    {
        // Decodes images at full 32-bit colour instead of the lower-quality default.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}

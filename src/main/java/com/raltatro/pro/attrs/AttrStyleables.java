package com.raltatro.pro.attrs;

import com.raltatro.pro.R;

/** The custom attributes of the app's views, as declared in res/values/attrs.xml. */
public final class AttrStyleables {
    /** FontText's font face: "Regular", "Bold" or "SemiBold". */
    public static final int[] CustomTextFont = R.styleable.CustomTextFont;
}

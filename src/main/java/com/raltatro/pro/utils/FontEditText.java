package com.raltatro.pro.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Every field of this type uses the Montserrat Regular asset in bold.
 */
public class FontEditText extends AppCompatEditText {

        public FontEditText(Context context, AttributeSet attrs) {
                super(context, attrs);
                // The asset is loaded again for every new instance.
                Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Montserrat-Regular.ttf");
                setTypeface(font, Typeface.BOLD);
        }
}

/*
 * A TextView that picks a Montserrat asset from its customFont attribute, matched ignoring case.
 * "Bold" loads the ExtraLight file with bold style and "SemiBold" loads the Light file. A missing
 * or any other value loads the Regular file.
 */
package com.raltatro.pro.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.raltatro.pro.R;

public class FontText extends AppCompatTextView {
	String fontStyle;

	public FontText(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextFont);
		fontStyle = styledAttrs.getString(R.styleable.CustomTextFont_customFont);

		if (fontStyle == null || fontStyle.equalsIgnoreCase("Regular")) {
			Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Montserrat-Regular.ttf");
			setTypeface(tf, Typeface.NORMAL);
		} else if (fontStyle.equalsIgnoreCase("Bold")) {
			Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Montserrat-ExtraLight.ttf");
			setTypeface(tf, Typeface.BOLD);
		} else if (fontStyle.equalsIgnoreCase("SemiBold")) {
			Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Montserrat-Light.ttf");
			setTypeface(tf, Typeface.NORMAL);
		} else {
			Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Montserrat-Regular.ttf");
			setTypeface(tf, Typeface.NORMAL);
		}
		// The TypedArray is returned once the string has been read, as obtainStyledAttributes
		// requires.
		styledAttrs.recycle();
	}
}

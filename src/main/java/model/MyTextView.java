/*
 * A text view that applies a typeface loaded from the asset path named by the second MyTextView
 * styleable attribute, when that attribute is present; otherwise it keeps the default font.
 */
package model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import it.valvabex.mykinggate.R;

public class MyTextView extends TextView {

    public MyTextView(Context context) {
        super(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyTextView);
        String font = typedArray.getString(1);
        typedArray.recycle();
        if(font != null){
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), font);
            if(typeface != null)setTypeface(typeface);
        }
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Unlike the two-argument constructor, this one passes defStyleAttr, so a font set in the
        // given default style is also picked up.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyTextView, defStyleAttr, 0);
        String font = typedArray.getString(1);
        typedArray.recycle();
        if(font != null){
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), font);
            if(typeface != null)setTypeface(typeface);
        }
    }
}

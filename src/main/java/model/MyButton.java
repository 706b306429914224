/*
 * A button that loads its typeface from an asset path given by the second attribute of the
 * MyTextView styleable, and keeps the default typeface when that attribute is absent. The
 * one-argument constructor has no attributes, so it never changes the font.
 */
package model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import it.valvabex.mykinggate.R;

public class MyButton extends Button{
    public MyButton(Context context) {
        super(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 1 is the font entry within the MyTextView styleable array. The string is read
        // before recycle, so the array can be returned straight away.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyTextView);
        String font = typedArray.getString(1);
        typedArray.recycle();
        if(font != null){
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), font);
            if(typeface != null)setTypeface(typeface);
        }
    }

    public MyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyTextView);
        String font = typedArray.getString(1);
        typedArray.recycle();
        if(font != null){
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), font);
            if(typeface != null)setTypeface(typeface);
        }
    }
}

/*
 * An edit field that takes its typeface from the asset path in the second MyTextView styleable
 * attribute, when that attribute is set. It also logs every key that reaches it before the input
 * method. Without attributes, as in the one-argument constructor, it keeps the default font.
 */
package model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import it.valvabex.mykinggate.R;

public class MyEditText extends EditText{
    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyTextView);
        String font = typedArray.getString(1);
        typedArray.recycle();
        if(font != null){
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), font);
            if(typeface != null)setTypeface(typeface);
        }
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyTextView);
        String font = typedArray.getString(1);
        typedArray.recycle();
        if(font != null){
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), font);
            if(typeface != null)setTypeface(typeface);
        }
    }

    /**
     * Logs each key code under tag "4" and returns the result of the default pre-IME handling, so
     * key behaviour is unchanged apart from the log entry.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        Log.i("4" , keyCode+"");
        if(keyCode == KeyEvent.KEYCODE_BACK)
            super.onKeyPreIme(keyCode, event);
        return super.onKeyPreIme(keyCode, event);
    }
}

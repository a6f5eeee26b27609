/*
 * Sets the field's typeface once, at construction, from its XML attributes. init reads the style
 * value, then setNormal or setBold loads a font file from assets and applies it with the bold
 * style flag. A missing or unrecognised value gets the setNormal font, "bold" gets the setBold
 * font, and "light" keeps the default typeface.
 */
package net.mellato.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import net.mellato.app.R;

/**
 * Edit field drawn with a bundled asset font. The first FontAppTextView styleable attribute picks
 * the heavier file for "bold".
 */
public class FontAppEditText extends EditText {

    public FontAppEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public void setNormal(){
        // The font is loaded from assets again on every call, with no cached Typeface.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "font/DB HelvethaicaMon X Bd.ttf");
        setTypeface(tf, Typeface.BOLD);
    }

    public void setBold(){
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "font/DB HelvethaicaMon X Blk.ttf");
        setTypeface(tf, Typeface.BOLD);
    }

    private void init(AttributeSet attrs){
        TypedArray styledAttrs = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.FontAppTextView, 0, 0);
        try {
            // Index 0 is the first attribute in the FontAppTextView declaration, so reordering
            // that declaration changes which attribute is read here.
            String fontStyle = styledAttrs.getString(0);
            if(fontStyle==null){
                setNormal();
            }else if(fontStyle.equals("bold")){
                setBold();
            }else if(!fontStyle.equals("light")){
                setNormal();
            }
        } finally {
            // Recycling in finally returns the TypedArray to the pool even when loading a font
            // throws.
            styledAttrs.recycle();
        }
    }
}

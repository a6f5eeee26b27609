/*
 * EmojiconTextView subclass that replaces its typeface with a font file read from assets, always
 * with the BOLD style. The code-only constructor uses the Bd file. Both XML constructors take a
 * style string from the FontAppTextView styleable and map "bold" to the Blk file, "light" to no
 * change, and anything else, including a missing value, to Bd.
 */
package net.mellato.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.rockerhieu.emojicon.EmojiconTextView;

import net.mellato.app.R;

public class FontAppTextView extends EmojiconTextView {
    Context context;

    public FontAppTextView(Context context) {
        super(context);
        this.context = context;
        isInEditMode();
        init();
    }

    public FontAppTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        isInEditMode();
        init(attrs);
    }

    public FontAppTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        isInEditMode();
        init(attrs);
    }

    public void init(){
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "font/DB HelvethaicaMon X Bd.ttf");
        setTypeface(tf, Typeface.BOLD);
    }

    public void setNormal(){
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "font/DB HelvethaicaMon X Bd.ttf");
        setTypeface(tf, Typeface.BOLD);
    }

    /**
     * Blk is the only file that differs from the default Bd one.
     */
    public void setBold(){
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "font/DB HelvethaicaMon X Blk.ttf");
        setTypeface(tf, Typeface.BOLD);
    }

    private void init(AttributeSet attrs){
        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.FontAppTextView, 0, 0);
        try {
            // Index 0 selects the styleable's first attribute; an absent attribute comes back as
            // null.
            String fontStyle = styledAttrs.getString(0);
            if(fontStyle==null){
                setNormal();
            }else if(fontStyle.equals("bold")){
                setBold();
            }else if(!fontStyle.equals("light")){
                // Reached for values like "regular": only "light" skips setting a font.
                setNormal();
            }
        } finally {
            // Recycling in finally frees the TypedArray even if loading the font fails.
            styledAttrs.recycle();
        }
    }
}

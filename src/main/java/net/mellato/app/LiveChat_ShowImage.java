/*
 * Sets up a header with the show_image title and a visible back icon, then hands the image to
 * ImageLoader, which fetches it off the UI thread and sets it into the view later.
 */
package net.mellato.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import net.mellato.app.loadwebimage.ImageLoader;
import net.mellato.app.widget.FontAppTextView;

/**
 * Shows the chat image whose address comes in the "imageurl" extra. The back icon closes it.
 */
public class LiveChat_ShowImage extends Activity {
	private FontAppTextView subhead_head_txt;
	private ImageView subhead_icon_main;
	private ImageView livechat_imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.livechat_showimage);
		subhead_head_txt = (FontAppTextView) findViewById(R.id.subhead_head_txt);
		subhead_head_txt.setText(getResources().getString(R.string.show_image));
		subhead_icon_main = (ImageView) findViewById(R.id.subhead_icon_main);
		subhead_icon_main.setVisibility(View.VISIBLE);
		subhead_icon_main.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down highlights the icon and up closes the screen, so the highlight shows only
				// while it is pressed; cancel clears it without closing. Returning true on down
				// keeps the gesture with this view, so up and cancel reach this listener.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(getResources().getColor(R.color.BG_Tab_Active));
					return true;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.TRANSPARENT);
					finish();
					return true;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.TRANSPARENT);
					return true;
				default:
					break;
				}
				return false;
			}
		});
		livechat_imageView = (ImageView) findViewById(R.id.livechat_imageView);
		String url = getIntent().getStringExtra("imageurl");
		// A missing or blank url leaves the view empty and starts no load.
		if (url != null && url.trim().length() > 0) {
			new ImageLoader(this).DisplayImage(url, livechat_imageView);
		}
	}
}

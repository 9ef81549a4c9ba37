package com.Lanlatix.SIMapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.DownloadImage;

import java.io.InputStream;
import java.net.URL;

public class NewDetailsActivity extends DefaultActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_details);
		enableMainMenuButtons(ENABLE_ALL_ACTIVITIES);
		
		SharedPreferences data = getSharedPreferences("data", MODE_PRIVATE);
		setTitle(getResources().getString(R.string.news_details) + " (" + data.getString("city_name", "") + ")");
		
		Intent i = getIntent();
		String image = i.getStringExtra("com.lanlatix.simapp.NEWDETAIL_IMAGE");
		String entity = i.getStringExtra("com.lanlatix.simapp.NEWDETAIL_ENTITY");
		String time = i.getStringExtra("com.lanlatix.simapp.NEWDETAIL_TIME");
		String text = i.getStringExtra("com.lanlatix.simapp.NEWDETAIL_TEXT");
		
		// An empty image extra skips the download and leaves the image view untouched.
		if (image.length() > 0) {
			ImageView imageView = (ImageView) findViewById(R.id.image_new);
			class MyDownloadImage extends DownloadImage {
				public MyDownloadImage(ImageView bmImage) {
					super(bmImage);
				}
		
				@Override
				protected Bitmap doInBackground(String... urls) {
					String urldisplay = urls[0];
					Bitmap bitmap = null;
					// A failure to open or decode returns null, which onPostExecute ignores. The
					// stream is closed either way.
					try (InputStream in = new URL(urldisplay).openStream()) {
						bitmap = BitmapFactory.decodeStream(in);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return bitmap;
				}
				
				@Override
				protected void onPostExecute(Bitmap result) {
					// Before the first layout the view has no width yet; the image is scaled once
					// it has.
					if (result != null && !showAfterLayout(result)) {
						// Tamanho original da imagem
						int imageWidth = result.getWidth();
						int imageHeight = result.getHeight();
						
						// The image is scaled to the view's current width with its aspect ratio
						// kept. An 800x600 image in a 400-wide view gets ratio 0.75 and height
						// 300.
						if (imageWidth > 0 && imageHeight > 0) {
							float ratio = (float) imageHeight / imageWidth;
							int viewWidth = bmImage.getWidth();
							int viewHeight = (int) (viewWidth * ratio);
							
							if (viewWidth > 0 && viewHeight > 0) {
								Bitmap bitmap = Bitmap.createScaledBitmap(result, viewWidth, viewHeight, false);
								// The cast requires the image view's parent to be a
								// RelativeLayout.
								RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bmImage.getLayoutParams();
								layoutParams.height = viewHeight;
								layoutParams.width = viewWidth;
								
								bmImage.setLayoutParams(layoutParams);
								bmImage.setImageBitmap(bitmap);
							}
						}
					}
				}
			}
			
			new MyDownloadImage(imageView).execute(image);
		}
		
		((TextView) findViewById(R.id.entity)).setText(entity);
		((TextView) findViewById(R.id.time)).setText(time);
		((TextView) findViewById(R.id.detail)).setText(Html.fromHtml(text));
		// The text is shown at once, before the image download finishes.
		findViewById(R.id.new_details).setVisibility(View.VISIBLE);
		findViewById(R.id.loading).setVisibility(View.GONE);
	}
	
}

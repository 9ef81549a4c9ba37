package com.lanlatix.simapp.activities;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlatix.simapp.R;
import com.lanlatix.simapp.utils.DownloadImage;

import java.io.InputStream;
import java.net.URL;

public class NewDetailsActivity extends DefaultActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_details);
		
		enableMainMenuButtons(0);
		
		SharedPreferences data = getSharedPreferences("data", MODE_PRIVATE);
		
		setTitle(getResources().getString(R.string.news_details) + " (" + data.getString("city_name", "") + ")");
		
		// Scales the downloaded bitmap to the ImageView's current width, keeps its aspect ratio,
		// and resizes the view to match.
		class MyDownloadImage extends DownloadImage {

			public MyDownloadImage(ImageView bmImage) {
				super(bmImage);
			}
			
			@Override
			protected Bitmap doInBackground(String... urls) {
		        // Runs off the UI thread. Any failure to open or decode leaves the result null,
		        // and onPostExecute then skips it.
		        String urldisplay = urls[0];
		        Bitmap mIcon11 = null;
		        try {
		            InputStream in = new URL(urldisplay).openStream();
		            mIcon11 = BitmapFactory.decodeStream(in);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		        return mIcon11;
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					int imageWidth = result.getWidth();
					int imageHeight = result.getHeight();
					
					if (imageWidth > 0 && imageHeight > 0) {
						// Example: an 800x400 image in a 360 px wide view gives a ratio of 0.5 and
						// a view 180 px high.
						float ratio = (float) imageHeight / (float) imageWidth;
						int viewWidth = bmImage.getWidth();
						int viewHeight = (int) ((float) viewWidth * ratio);
						
						// The view width is 0 before layout, and in that case the image is not
						// shown.
						if (viewWidth > 0 && viewHeight > 0) {
							Bitmap bitmap = Bitmap.createScaledBitmap(result, viewWidth, viewHeight, false);
							
							// This cast requires the ImageView to sit in a RelativeLayout.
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
		
		String image = getIntent().getStringExtra("com.lanlatix.simapp.NEWDETAIL_IMAGE");
		String entity = getIntent().getStringExtra("com.lanlatix.simapp.NEWDETAIL_ENTITY");
		String time = getIntent().getStringExtra("com.lanlatix.simapp.NEWDETAIL_TIME");
		String text = getIntent().getStringExtra("com.lanlatix.simapp.NEWDETAIL_TEXT");
		
		// The image extra must be present. An empty string means there is no image to fetch.
		if (image.length() > 0) {
			ImageView imageView = (ImageView) findViewById(R.id.image_new);

			new MyDownloadImage(imageView).execute(image);
		}

		((TextView) findViewById(R.id.entity)).setText(entity);
		((TextView) findViewById(R.id.time)).setText(time);
		((TextView) findViewById(R.id.detail)).setText(Html.fromHtml(text));

		// The text is shown right away, and the image fills in when its download finishes.
		findViewById(R.id.new_details).setVisibility(View.VISIBLE);
		findViewById(R.id.loading).setVisibility(View.GONE);
		
	}
	
}

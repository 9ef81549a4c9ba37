package com.Lanlatix.SIMapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at the URL given to execute and shows it in bmImage. A failed download
 * leaves the view as it is.
 */
public class DownloadImage extends AsyncTask<String, Void, Bitmap> {

	protected ImageView bmImage;

	public DownloadImage(ImageView bmImage) {
		this.bmImage = bmImage;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		Bitmap bitmap = null;
		try {
			InputStream in = new URL(urls[0]).openStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			bmImage.setImageBitmap(result);
		}
	}
}

package com.Lanlatix.SIMapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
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
		try (InputStream in = new URL(urls[0]).openStream()) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * For subclasses that scale the image to the view's width: before the view's first layout it
	 * has none, so this hands the image to onPostExecute again once the view is laid out, and
	 * gives true.
	 */
	protected boolean showAfterLayout(final Bitmap result) {
		if (bmImage.getWidth() > 0) {
			return false;
		}
		bmImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
				v.removeOnLayoutChangeListener(this);
				onPostExecute(result);
			}
		});
		return true;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			bmImage.setImageBitmap(result);
		}
	}
}

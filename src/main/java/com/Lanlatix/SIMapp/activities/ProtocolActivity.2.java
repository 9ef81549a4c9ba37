package com.lanlatix.simapp.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlatix.simapp.R;
import com.lanlatix.simapp.utils.DownloadImage;
import com.lanlatix.simapp.utils.ProtocolStatus;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class ProtocolActivity extends DefaultActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);

        enableMainMenuButtons(0);

        // Fits the downloaded photo to the ImageView's current width, keeping the photo's aspect
        // ratio.
        class MyDownloadImage extends DownloadImage {

            public MyDownloadImage(ImageView bmImage) {
                super(bmImage);
            }

            @Override
            protected Bitmap doInBackground(String... urls) {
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
                // Download failed
                if (result == null) {
                    return;
                }

                int imageWidth = result.getWidth();
                int imageHeight = result.getHeight();

                // Example: a 600x800 photo in a 300 px wide view gives a ratio of about 1.333 and
                // a height of 400.
                float ratio = (float) imageHeight / (float) imageWidth;

                int viewWidth = bmImage.getWidth();
                int viewHeight = (int) ((float) viewWidth * ratio);

                Bitmap bitmap = Bitmap.createScaledBitmap(result, viewWidth, viewHeight, false);

                // This cast requires the photo view to sit in a RelativeLayout.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bmImage.getLayoutParams();
                layoutParams.height = viewHeight;
                layoutParams.width = viewWidth;
                bmImage.setLayoutParams(layoutParams);

                bmImage.setImageBitmap(bitmap);
            }
        }

        TextView protocol = (TextView) findViewById(R.id.protocol_id);
        TextView description = (TextView) findViewById(R.id.protocol_description);
        TextView address = (TextView) findViewById(R.id.protocol_address);
        TextView time = (TextView) findViewById(R.id.protocol_time);
        ImageView photo = (ImageView) findViewById(R.id.protocol_photo);

        // The extras come from ProtocolsActivity. The photo and status keys must be present,
        // because their values are used without a null check.
        Bundle extras = getIntent().getExtras();

        // An empty photo URL means the protocol has no photo, so nothing is downloaded.
        if (extras.getString(ProtocolsActivity.PROTOCOL_PHOTO).length() > 0) {
            new MyDownloadImage(photo).execute(extras.getString(ProtocolsActivity.PROTOCOL_PHOTO));
        }

        ArrayList<ProtocolStatus> status = extras.getParcelableArrayList(ProtocolsActivity.PROTOCOL_STATUS);

        LinearLayout conteiner = (LinearLayout) findViewById(R.id.scroll_status);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, not dp.
        layoutParams.setMargins(10, 5, 10, 0);

        // The container's layout contents are cleared only when there is at least one status. An
        // empty list leaves the layout as inflated.
        if (status.size() > 0) {
            conteiner.removeAllViews();

            for (int i = 0; i < status.size(); i++) {
                ProtocolStatus protocolStatus = status.get(i);

                // Rows are inflated without a parent. That is why the single shared layoutParams
                // object is set on each row before it is added.
                RelativeLayout item = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_protocol_detail, null);
                ImageView image = (ImageView) item.findViewById(R.id.image);

                // Status codes 0 to 5 pick an icon. Any other value leaves the row's default
                // image.
                switch (protocolStatus.status) {
                    case 0:
                        image.setImageDrawable(getResources().getDrawable(R.drawable.status_0));
                        break;

                    case 1:
                        image.setImageDrawable(getResources().getDrawable(R.drawable.status_1));
                        break;

                    case 2:
                        image.setImageDrawable(getResources().getDrawable(R.drawable.status_2));
                        break;

                    case 3:
                        image.setImageDrawable(getResources().getDrawable(R.drawable.status_3));
                        break;

                    case 4:
                        image.setImageDrawable(getResources().getDrawable(R.drawable.status_4));
                        break;

                    case 5:
                        image.setImageDrawable(getResources().getDrawable(R.drawable.status_5));
                        break;
                }

                ((TextView) item.findViewById(R.id.time)).setText(protocolStatus.date);
                ((TextView) item.findViewById(R.id.description)).setText(protocolStatus.message.replaceAll("\\n", ""));

                item.setLayoutParams(layoutParams);

                conteiner.addView(item);
            }
        }

        // getInt returns 0 if the ID extra is missing.
        protocol.setText("Protocolo " + Integer.toString(extras.getInt(ProtocolsActivity.PROTOCOL_ID)));
        time.setText(extras.getString(ProtocolsActivity.PROTOCOL_DATE));
        description.setText(extras.getString(ProtocolsActivity.PROTOCOL_DESCRIPTION));
        address.setText(extras.getString(ProtocolsActivity.PROTOCOL_ADDRESS));
    }
}

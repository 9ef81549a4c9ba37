/*
 * Shows the details of one protocol from the extras that ProtocolsActivity packs into its Intent,
 * so every key read here must match a constant declared there. onCreate looks up the views and,
 * when a photo URL was given, starts a photo download. It then fills the status container with one
 * inflated row per ProtocolStatus and writes the labelled text fields. The photo arrives later
 * through onPostExecute, which sizes the image view to the view's width while keeping the
 * picture's proportions.
 */
package com.Lanlatix.SIMapp.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Lanlatix.SIMapp.R;
import com.Lanlatix.SIMapp.utils.DownloadImage;
import com.Lanlatix.SIMapp.utils.ProtocolStatus;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class ProtocolActivity extends DefaultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_protocol);

        this.enableMainMenuButtons(ENABLE_ALL_ACTIVITIES);

        final ImageView photo = (ImageView) findViewById(R.id.protocol_photo);
        final TextView protocol = (TextView) findViewById(R.id.protocol_id);
        final TextView reason = (TextView) findViewById(R.id.protocol_reason);
        final TextView description = (TextView) findViewById(R.id.protocol_description);
        final TextView address = (TextView) findViewById(R.id.protocol_address);
        final TextView time = (TextView) findViewById(R.id.protocol_time);
        final TextView colab_name = (TextView) findViewById(R.id.protocol_colab_name);
        final TextView colab_cpf = (TextView) findViewById(R.id.protocol_colab_cpf);
        final TextView colab_rg = (TextView) findViewById(R.id.protocol_colab_rg);
        final TextView colab_address = (TextView) findViewById(R.id.protocol_colab_address);
        final TextView colab_phone1 = (TextView) findViewById(R.id.protocol_colab_phone1);
        final TextView colab_phone2 = (TextView) findViewById(R.id.protocol_colab_phone2);

        Bundle extras = getIntent().getExtras();

        // An empty photo string means the protocol has no photo, so no download starts and the
        // image view keeps what the layout gives it.
        if(extras.getString(ProtocolsActivity.PROTOCOL_PHOTO).length() > 0){

            class MyDownloadImage extends DownloadImage{

                public MyDownloadImage(ImageView bmImage){
                    super(bmImage);
                }

                @Override
                protected Bitmap doInBackground(String... urls) {
                    // Only the first URL passed to execute is used. Failures while opening or
                    // decoding are caught and printed, and the method then returns null;
                    // decodeStream also yields null when the bytes are not an image. The
                    // try-with-resources closes the stream in every case.
                    String urldisplay = urls[0];
                    Bitmap bitmap = null;
                    try (InputStream in = new URL(urldisplay).openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap result) {

                    // The download failed; leave the view as it is. Before the first layout the
                    // view has no width yet, and the photo is scaled once it has.
                    if (result == null || showAfterLayout(result)) {
                        return;
                    }

                    // The height-to-width ratio keeps the picture's proportions: an 800x600 photo
                    // gives 0.75, so in a view 400 pixels wide both the scaled bitmap and the view
                    // become 400x300. The cast to int drops any fraction of a pixel.
                    int iw = result.getWidth();
                    int ih = result.getHeight();
                    float ratio = (float) ih / iw;

                    int vw = bmImage.getWidth();
                    int vh = (int) (vw * ratio);

                    // Passing false skips filtering, so scaling picks the nearest pixels.
                    result = Bitmap.createScaledBitmap(result, vw, vh, false);
                    // The cast requires the photo view's parent in activity_protocol to be a
                    // RelativeLayout, or it throws ClassCastException. Setting both sizes makes
                    // the view match the scaled bitmap exactly.
                    RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) bmImage.getLayoutParams();

                    rl.height = vh;
                    rl.width = vw;

                    bmImage.setLayoutParams(rl);
                    bmImage.setImageBitmap(result);
                }
            }
            new MyDownloadImage(photo).execute(extras.getString(ProtocolsActivity.PROTOCOL_PHOTO));
        }

        ArrayList<ProtocolStatus> status = extras.getParcelableArrayList(ProtocolsActivity.PROTOCOL_STATUS);

        LinearLayout conteiner = (LinearLayout) findViewById(R.id.scroll_status);

        // One LayoutParams object, with margins in pixels, is shared by every status row, since
        // all rows use the same values.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        layoutParams.setMargins(10, 5, 10, 0);

        // With an empty list the container keeps the children it had from the layout. Only a
        // non-empty list clears them first, so new rows never follow those children.
        if(status.size() > 0){

            conteiner.removeAllViews();

            for(int i = 0; i < status.size(); i++){

                // Rows follow the list order. Each row's description has its newline characters
                // removed, so a message of two lines shows as one line with no space where the
                // break was.
                ProtocolStatus protocolStatus = status.get(i);

                // Inflating with a null parent drops the root's layout attributes from the XML,
                // which is why each row is given the shared params before it is added.
                RelativeLayout item = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_protocol_detail, null);

                final ImageView image = (ImageView) item.findViewById(R.id.image);

                // Codes 0 to 5 each pick the drawable with the same number. Any other code matches
                // no case, so that row keeps the image its item layout sets.
                switch(protocolStatus.status){

                    case 0:{

                        image.setImageDrawable(getResources().getDrawable(R.drawable.status_0));
                        break;
                    }

                    case 1:{

                        image.setImageDrawable(getResources().getDrawable(R.drawable.status_1));
                        break;
                    }

                    case 2:{

                        image.setImageDrawable(getResources().getDrawable(R.drawable.status_2));
                        break;
                    }

                    case 3:{

                        image.setImageDrawable(getResources().getDrawable(R.drawable.status_3));
                        break;
                    }

                    case 4:{

                        image.setImageDrawable(getResources().getDrawable(R.drawable.status_4));
                        break;
                    }

                    case 5:{

                        image.setImageDrawable(getResources().getDrawable(R.drawable.status_5));
                        break;
                    }
                }

                ((TextView) item.findViewById(R.id.time)).setText(protocolStatus.date);
                ((TextView) item.findViewById(R.id.description)).setText(protocolStatus.message.replaceAll("\\n", ""));

                item.setLayoutParams(layoutParams);
                conteiner.addView(item);
            }
        }

        // The id arrives as an int and is turned into text after the "Protocolo " label. The date,
        // reason, description and address are shown as sent.
        protocol.setText("Protocolo " + Integer.toString(extras.getInt(ProtocolsActivity.PROTOCOL_ID)));
        time.setText(extras.getString(ProtocolsActivity.PROTOCOL_DATE));
        reason.setText(extras.getString(ProtocolsActivity.PROTOCOL_REASON));
        description.setText(extras.getString(ProtocolsActivity.PROTOCOL_DESCRIPTION));
        address.setText(extras.getString(ProtocolsActivity.PROTOCOL_ADDRESS));

        colab_name.setText("Nome: " + extras.getString(ProtocolsActivity.PROTOCOL_COLAB_NAME));
        colab_cpf.setText("CPF: " + extras.getString(ProtocolsActivity.PROTOCOL_COLAB_CPF));
        colab_rg.setText("RG: " + extras.getString(ProtocolsActivity.PROTOCOL_COLAB_RG));
        colab_address.setText("Endereço: " + extras.getString(ProtocolsActivity.PROTOCOL_COLAB_ADDRESS));

        // "() " means neither area code nor number was given
        if(!extras.getString(ProtocolsActivity.PROTOCOL_COLAB_PHONE1).equals("() ")){

            // When the value is "() " this view is left untouched and keeps whatever text the
            // layout gives it.
            colab_phone1.setText("Telefone 1: " + extras.getString(ProtocolsActivity.PROTOCOL_COLAB_PHONE1));
        }
        if(!extras.getString(ProtocolsActivity.PROTOCOL_COLAB_PHONE2).equals("() ")){

            colab_phone2.setText("Telefone 2: " + extras.getString(ProtocolsActivity.PROTOCOL_COLAB_PHONE2));
        }
    }
}

/*
 * Shows a QR code for a share link that is rebuilt each time the view is created, so every visit
 * yields a new code. generate composes the link from a random id, the current user id, two
 * timestamps and fixed limits, and generateQRCode renders it into the layout's image view.
 */
package com.velrivex;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.Objects;
import java.util.UUID;

public class ShareFragment extends Fragment{
    public static ShareFragment newInstance(){
        return new ShareFragment();
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View root=inflater.inflate(R.layout.fragment_share, container, false);
        ImageButton backBtn=root.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(v -> {
            ((MainActivity) requireActivity()).switchFragment(MainActivity.FRAGMENT_FORBACK, null);
        });
        String content=generate();
        generateQRCode(root,content);
        return root;
    }
    private String generate(){
        String urlprefix="https://www.app.example/share?";
        String shorturl=UUID.randomUUID().toString().replace("-","");
        // Times are Unix seconds, and expire_time lies five hours later, so days holds 5*60*60 =
        // 18000, which prints as 4650 in hex.
        long long_time=System.currentTimeMillis()/1000;
        long expire_time=long_time+5*60*60;
        int traffic=500;
        int days=(int)(expire_time-long_time);
        // The X widths are minimums, not limits: the 32-character id is followed by at least
        // 8+8+8+4+4 hex digits, and traffic 500, for example, becomes 01F4.
        return urlprefix+String.format("code=%s%08X%08X%08X%04X%04X",shorturl,datamgr.getInstance().user_id,long_time,expire_time,traffic,days);
    }
    private void generateQRCode(View view,String content) {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            // Asks for a 512 by 512 matrix, which BarcodeEncoder turns into a bitmap of the same
            // size. An encoding failure is logged and leaves the image view unset.
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, 512, 512);
            BarcodeEncoder encoder = new BarcodeEncoder();
            Bitmap bitmap = encoder.createBitmap(matrix);

            ImageView qrCodeImageView=view.findViewById(R.id.qrCodeImageView);
            qrCodeImageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.e("qrcode", Objects.requireNonNull(e.getMessage()));
        }
    }
}

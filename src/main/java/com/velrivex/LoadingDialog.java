/*
 * Shows a loading dialog whose icon spins while it is visible and whose text is set on each show.
 * The constructor calls create(), so onCreate inflates the layout and builds the animator at once,
 * before showLoading or hideLoading can use them.
 */
package com.velrivex;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

public class LoadingDialog extends Dialog
{
    private final Context myContext;
    private TextView myLoadingText;
    private ObjectAnimator rotationAnimator;

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialogStyle);
        this.myContext = context;
        this.create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(myContext).inflate(R.layout.dialog_loading, null);
        setContentView(view);

        ImageView myLoadingIcon = view.findViewById(R.id.iv_loading);
        myLoadingText = view.findViewById(R.id.tv_loading_text);

        // 创建旋转动画
        rotationAnimator = ObjectAnimator.ofFloat(myLoadingIcon, "rotation", 0f, 360f);
        rotationAnimator.setDuration(1000);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        // One full turn takes 1000 ms at constant speed and repeats without end until hideLoading
        // cancels it.
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    public void showLoading(String text) {
        // A call while the dialog is already visible is ignored, including its new text.
        if (!isShowing()) {
            myLoadingText.setText(text);
            rotationAnimator.start();
            show();
        }
    }

    public void hideLoading() {
        if (isShowing()) {
            // The animator is cancelled here because its infinite repeat would otherwise keep
            // running.
            rotationAnimator.cancel();
            dismiss();
        }
    }
}

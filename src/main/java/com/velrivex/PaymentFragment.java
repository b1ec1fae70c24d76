package com.velrivex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

public class PaymentFragment extends Fragment {

    // Required empty public constructor
     public PaymentFragment() {}

    public static PaymentFragment newInstance() {
        return new PaymentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_payment, container, false);

        // Set up backBtn
        ImageButton myBackBtn = view.findViewById(R.id.backBtn);
        myBackBtn.setOnClickListener(v -> {
            ((MainActivity) requireActivity()).switchFragment(MainActivity.FRAGMENT_FORBACK, null);
        });

        // 获取 WebView 实例
        WebView webView = view.findViewById(R.id.webview);

        // 设置 WebView 的参数
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 如果你的网页使用 JavaScript，请启用此选项
        // Scripts are enabled for the payment page. Plain HTTP content inside an HTTPS page is
        // always blocked.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // 创建一个 WebViewClient 对象并设置到 WebView 上
        // 这确保了所有的链接都在 WebView 中打开，而不是打开外部浏览器
        webView.setWebViewClient(new WebViewClient());

        // 拿到arguments
        if (getArguments() != null) {
            // The url comes from switchFragment(FRAGMENT_PAYMENT, args). A bundle without "url"
            // passes null here and never reaches the fallback below.
            String url = getArguments().getString("url");
            // 加载网页 URL
            webView.loadUrl(url);
            return view;
        }

        // 加载网页 URL
        webView.loadUrl("https://www.baidu.com");

        // Return the view for the fragment's layout
        return view;
    }
}

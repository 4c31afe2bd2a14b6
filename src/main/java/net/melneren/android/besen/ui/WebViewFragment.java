/*
 * Shows one HTML file from the app's assets in a WebView; the asset path comes from the arguments
 * that fromAssetName sets. The page is loaded in onViewCreated with UTF-8 as the default encoding
 * and a transparent background.
 */
package net.melneren.android.besen.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.melneren.android.besen.R;

public final class WebViewFragment extends Fragment {

    /**
     * Tag for nested fragment context navigation.
     */
    public final static String TAG_IMPRINT = "tag.imprint";
    /**
     * Tag for nested fragment context navigation.
     */
    public final static String TAG_LICENSES = "tag.licenses";
    public final static String EXTRA_ASSET_RESOURCE = "extra.asset.resource";

    public static WebViewFragment fromAssetName(String rawAssetPath) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_ASSET_RESOURCE, rawAssetPath);
        WebViewFragment wvf = new WebViewFragment();
        wvf.setArguments(extras);
        return wvf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        WebView webView = (WebView) view.findViewById(R.id.webview);
        // Applies to pages that do not declare their own charset.
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        String assetResource = getAssetNameFromArguments();
        // Without the argument the WebView stays empty.
        if (assetResource != null) {
            webView.loadUrl("file:///android_asset/" + assetResource);
        }

        // enable html background transparency
        webView.setBackgroundColor(Color.TRANSPARENT);
        // setLayerType exists only from HONEYCOMB on, hence the version check and the NewApi
        // suppression; on those versions the view renders in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private String getAssetNameFromArguments() {
        Bundle b = getArguments();
        return b == null ? null : b.getString(EXTRA_ASSET_RESOURCE);
    }
}

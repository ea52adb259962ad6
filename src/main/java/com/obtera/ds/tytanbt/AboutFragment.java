/*
 * Shows the About screen: onCreateView inflates the layout, then onActivityCreated binds its
 * views, picks a localized HTML asset, fills in the app version and loads the page into the
 * WebView. The file is about.html, or about_tablets.html when MainActivity reports notifications
 * as mandatory. It is looked up under about-<language>, falling back to about-en when that asset
 * is absent. readAsset and readStream are static helpers that return an asset as text, and the
 * debug and test-config views are hidden once setup gets that far.
 */
package com.obtera.ds.tytanbt;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtera.ds.ds700app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutFragment extends Fragment {
    WebView webView;
    TextView debugInfoView;
    TextView testConfigView;
    TextView onlineInfoView;
    Button termsButton;

    /**
     * Reads every line with the default charset and re-joins them with '\n', so CRLF endings
     * become LF and the result ends in a newline unless the stream is empty; for example "a\r\nb"
     * yields "a\nb\n".
     */
    public static String readStream(InputStream stream) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(stream));
        StringBuilder total = new StringBuilder();
        for (String line; (line = r.readLine()) != null; ) {
            total.append(line).append('\n');
        }
        r.close();
        return total.toString();
    }

    /**
     * Returns an empty string, without opening anything, when MainActivity has no instance; open
     * and read errors propagate as IOException to the caller.
     */
    public static String readAsset(String assetName) throws IOException {
        String assetText = "";
        if (MainActivity.instance != null) {
            InputStream ins = MainActivity.instance.getAssets().open(assetName);
            assetText = readStream(ins);
            ins.close();
        }
        return assetText;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        webView = (WebView) getActivity().findViewById(R.id.webView_about);
        termsButton = (Button) getActivity().findViewById(R.id.button_about_terms_of_use);
        debugInfoView = (TextView) getActivity().findViewById(R.id.textView_about_debug_info);
        testConfigView = (TextView) getActivity().findViewById(R.id.textView_about_test_config);
        onlineInfoView = (TextView) getActivity().findViewById(R.id.textView_about_online_info);
        try {
            // An alpha of 1 out of 255 makes the WebView background nearly transparent, so
            // whatever lies behind the view shows through.
            webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return true;   // true means don't copy or show context menu
                }
            });
            webView.setLongClickable(false);
            onlineInfoView.setText("");
            String htmlFileName = "about.html";
            if (MainActivity.isNotificationsMandatory(MainActivity.instance)) {
                htmlFileName = "about_tablets.html";
            }
            Logger.logDebug(MainActivity.LOG_TAG, "AboutFragment onActivityCreated()  htmlFileName:" + htmlFileName);

            String dir = "about-" + LanguageFragment.getSupportedLanguage();
            String strAboutFilePath = dir + "/" + htmlFileName;
            if (!HelpFragment.assetExists(getActivity(), strAboutFilePath)) {
                strAboutFilePath = "about-en/" + htmlFileName;
            }
            Logger.logDebug(MainActivity.LOG_TAG, "AboutFragment onActivityCreated() localized strAboutFilePath:" + strAboutFilePath);
            // Stays "not found" if the package lookup throws, and that text is then what replaces
            // the version placeholder in the page.
            String version = "not found";
            try {
                PackageInfo pi = MainActivity.instance.getPackageManager().getPackageInfo(MainActivity.instance.getPackageName(), 0);
                version = pi.versionName;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String strHTML = "";
            try {
                strHTML = readAsset(strAboutFilePath);
                // Replaces every occurrence of the placeholder; if reading the asset throws,
                // strHTML stays empty and a blank page is loaded.
                strHTML = strHTML.replace("%version_name%", version);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Logger.logDebug(MainActivity.LOG_TAG, "AboutFragment onActivityCreated() strHTML:" + strHTML);
            byte[] data = strHTML.getBytes();
            // Passing the HTML as base64 lets loadData accept characters such as '%' and '#' that
            // would otherwise need URL escaping; getBytes uses the platform default charset.
            String baseData = Base64.encodeToString(data, Base64.NO_PADDING);
            webView.loadData(baseData, "text/html", "base64");
            termsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.instance.showLicenseAgreement2(false);
                }
            });

            debugInfoView.setVisibility(View.GONE);
            testConfigView.setVisibility(View.GONE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

}

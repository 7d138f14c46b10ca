/*
 * Shows a health classification HTML page from the app's assets in a full-screen WebView, scrolled
 * to the section for the measurement type passed in the launching intent. The page URL carries the
 * user's concentration and temperature unit settings as query parameters. Once the page loads,
 * JavaScript calls hide the sections for devices that Model reports as absent. Pressing back sets
 * a RESULT_OK result with an empty intent and finishes.
 */
package hk.teldato.samico.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;

@SuppressLint("SetJavaScriptEnabled")
public class HealthStandardActivity extends BaseActivity {
    private int mConcentrationUnit;
    private int mTemperatureUnit;
    private int mResultType;
    private String anchor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When there is no "type" extra, the type defaults to pulse, so the anchor fallback below
        // yields "pulse".
        mResultType = getIntent().getIntExtra("type", DataPoint.TYPE_PULSE);
        anchor = getIntent().getStringExtra("anchor");
        mConcentrationUnit = Model.getInstance().getConcentrationUnit();
        mTemperatureUnit = Model.getInstance().getTemperatureUnit();

        // An explicit "anchor" extra always wins. Otherwise the anchor comes from the type, and
        // weight maps to "bmi". A type outside these five leaves anchor null, and the URL then
        // gets no fragment.
        if (anchor == null){
            if (mResultType == DataPoint.TYPE_PULSE){
                anchor = "pulse";
            }else if (mResultType == DataPoint.TYPE_WEIGHT){
                anchor = "bmi";
            } else if (mResultType == DataPoint.TYPE_GLUCOSE) {
                anchor = "glucose";
            } else if (mResultType == DataPoint.TYPE_CHOLESTEROL){
                anchor = "cholesterol";
            } else if (mResultType == DataPoint.TYPE_TEMPERATURE){
                anchor = "temperature";
            }
        }

        WebView webview = new WebView(this);
        setContentView(webview);

        WebSettings webSettings = webview.getSettings();
        // JavaScript must be on for the javascript: URLs that onPageFinished loads.
        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes the page be read again on every open.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webview.setWebViewClient(webViewClient);
        webview.setWebChromeClient(webChromeClient);

        StringBuilder sb = new StringBuilder();
        sb.append("file:///android_asset/")
          .append(getString(R.string.asset_file_locale_prefix))
          .append("health-classification.html")
          .append("?concentration=")
          .append(mConcentrationUnit)
          .append("&temperature=")
          .append(mTemperatureUnit)
          .append(anchor == null ? "" : "#" + anchor);

        webview.loadUrl(sb.toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.health_standard, menu);
        return true;
    }

    private WebViewClient webViewClient = new WebViewClient(){
        @Override
        public void onPageFinished(WebView view, String url) {
            // This runs after each page load and relies on the page defining a hide function.
            // Without glucose support, the cholesterol section is hidden as well as the glucose
            // one.
            if (!Model.hasGlucose) {
                view.loadUrl("javascript:hide('glucose');" +
                        "hide('cholesterol');");
            }

            if (!Model.hasThermometer) {
                view.loadUrl("javascript:hide('temperature');");
            }
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}

/*
 * Shows a help page from the app's assets in a WebView. onCreate takes the doc name from the
 * intent extras. loadHelpHtml reads help/ plus that name line by line and wraps the text in an
 * HTML body with a fixed background color. The Cancel button is hidden, the OK button gets a
 * ManualCloseClickListener, and the window behind is dimmed.
 */
package com.hk.quaralia.android.games.ludo;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.hk.quaralia.android.games.ludo.prefs.GameStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ManualActivity extends Activity
{

    /**
     * Builds the asset path as folder plus doc; "help/" with "rules.html", for example, opens
     * help/rules.html. Any IOException prints its stack trace and returns an empty string.
     */
    private String loadHelpHtml(String folder, String doc)
    {
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open((new StringBuilder(String.valueOf(folder))).append(doc).toString())));
            StringBuilder builder = new StringBuilder();
            while (true)
            {
                String line = reader.readLine();
                if (line == null) {
                    reader.close();
                    // The first time an unlock_token_ page loads, a small note is appended and
                    // is_help_displayed is stored, so later loads leave the note out.
                    if(doc.startsWith("unlock_token_") && !GameStore.hasLookup(ManualActivity.this, "is_help_displayed")) {
                        GameStore.putLookup(ManualActivity.this, "is_help_displayed", "Y");
                        builder.append("<font style='font-size:80%' color='white'>(You can bring up this section again by tapping the unlock token caption.)</font>");
                    }
                    return (new StringBuilder()).append("<html><head></head><body bgcolor='#598e96'>")
                            .append(builder.toString()).append("</body></html>").toString();
                }
                // Each line is kept with a CRLF ending. The text is inserted as HTML, not escaped.
                builder.append((new StringBuilder(String.valueOf(line))).append("\r\n").toString());
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(this).inflate(R.layout.web_view, null);
        WebView webview = (WebView)view.findViewById(R.id.web_view);
        setContentView(view);
        webview.setWebViewClient(new ManualWebViewClient(this));
        // The page is loaded from a string with base URL "local", so links resolve relative to
        // that name and are handled by ManualWebViewClient.
        webview.loadDataWithBaseURL("local", loadHelpHtml("help/", getIntent().getExtras().getString("doc")), "text/html", "UTF-8", "");
        findViewById(R.id.btn_cancel).setVisibility(View.GONE);
        ((Button)findViewById(R.id.btn_ok)).setOnClickListener(new ManualCloseClickListener(this));
        WindowManager.LayoutParams layoutparams = getWindow().getAttributes();
        // Darkens the window behind this one by 40 percent.
        layoutparams.dimAmount = 0.4F;
        getWindow().setAttributes(layoutparams);
    }
}

/*
 * Shows a help page in a WebView loaded from a fixed http address, with a vertical fading edge,
 * and closes when the back view is tapped.
 */
package com.vallevex.wifione;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class HelpActivity extends Activity
{
	private WebView webView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.help);
		
		webView =(WebView)findViewById(R.id.webviewhelp);
		webView.setVerticalFadingEdgeEnabled(true);
		webView.getSettings().setJavaScriptEnabled(false); // a plain help page over http: no script, no bridge
		
		webView.loadUrl("http://203.0.113.10/help/index.html");
		
		// The back control ends the activity instead of stepping back through the WebView's
		// history.
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}
}

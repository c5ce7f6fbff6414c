/*
 * Ignores pages' requests for a full-screen custom view: onShowCustomView does nothing.
 */
package com.sydavia.warbooks;

import android.view.View;
import android.webkit.WebChromeClient;

public class MMAWebChromeClient extends WebChromeClient {
	
	@Override
    public void onShowCustomView(View view, CustomViewCallback callback) {

    }
}

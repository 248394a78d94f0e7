/*
 * Lets page script report an invalid token. Only the action TokenInvalided is handled: it calls
 * tokenInvalided on the host activity, and although the callback names are read from the
 * arguments, no callback is sent back to the page.
 */
package com.valvalio.ec.unidesk.jt.web.plugins;

import android.content.Context;
import android.webkit.WebView;

import com.valvalio.ec.unidesk.jt.web.ECInterface;
import com.valvalio.ec.unidesk.jt.web.ECPlugin;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;
import com.valvalio.ec.unidesk.jt.web.PluginManager;

import org.json.JSONArray;

public class ECExceptionPlugin extends ECPlugin {

	private Context mContext = null;

	public ECExceptionPlugin(ECInterface ecInterface, WebView webView, PluginManager pm) {
		super(ecInterface, webView, pm);
		// The context is later cast to ECWebViewActivity, so this plugin needs the manager's
		// context to be that activity.
		this.mContext = pm.getContext();
	}

	@Override
	public void execute(String action, JSONArray args) {
		if ("TokenInvalided".equals(action)) {
			String success = args.optString(0);
			String fail = args.optString(1);
			this.TokenInvalided(success, fail);
		}
	}

	/**
	 * 通知宿主Activity令牌已失效
	 */
	private void TokenInvalided(String success, String fail) {
		((ECWebViewActivity) mContext).tokenInvalided();
	}
}

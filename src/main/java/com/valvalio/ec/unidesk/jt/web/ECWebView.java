/*
 * Compound view that inflates a layout holding a WebView and a toolbar of four image buttons, with
 * this view acting as their click listener. Back, forward and refresh stop any load in progress
 * before navigating, and home finishes the hosting Activity with RESULT_OK. The back and forward
 * icons change only when the owner calls handleGoBack or handleForward, since nothing here calls
 * them. Because of the cast in onClick, the view must be created with an Activity context.
 */
package com.valvalio.ec.unidesk.jt.web;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valvalio.ec.unidesk.jt.R;

/**
 * <p>
 * <b>description:</b>带工具栏（后退、前进、刷新、主页）的WebView组件
 * </p>
 */
public class ECWebView extends LinearLayout implements View.OnClickListener {

    /**
     * Used for inflation and by the home button, which casts it to Activity.
     */
    private Context mContext = null;

    private WebView mWebView = null;
    private RelativeLayout toolBar;
    private ImageView backImageView;
    private ImageView forwardImageView;
    private ImageView refreshImageView;
    private ImageView homeImageView;

    public ECWebView(Context context) {
        super(context);
        mContext = context;
        // Each constructor runs init, so the children are wired whether the view is built in code
        // or from XML.
        init();
    }

    public ECWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public ECWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    private void init() {
        // attachToRoot true adds the inflated children to this LinearLayout, so the findViewById
        // calls below find them.
        LayoutInflater.from(mContext).inflate(R.layout.ecwebview_layout, this, true);
        mWebView = (WebView) findViewById(R.id.web_view);
        toolBar = (RelativeLayout) findViewById(R.id.toolbar);
        backImageView = (ImageView) findViewById(R.id.backImg);
        backImageView.setOnClickListener(this);
        // The id must match the layout's spelling, forwordImg.
        forwardImageView = (ImageView) findViewById(R.id.forwordImg);
        forwardImageView.setOnClickListener(this);
        refreshImageView = (ImageView) findViewById(R.id.refreshImg);
        refreshImageView.setOnClickListener(this);
        homeImageView = (ImageView) findViewById(R.id.homeImg);
        homeImageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity against the stored image views.
        if (v == homeImageView) {
            ((Activity) mContext).setResult(Activity.RESULT_OK);
            ((Activity) mContext).finish();
        } else if (v == refreshImageView) {
            if (mWebView != null) {
                // Halts a page still loading so the reload starts clean.
                mWebView.stopLoading();
                mWebView.reload();
            }
        } else if (v == backImageView) {
            // Does nothing at the first history entry.
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.stopLoading();
                mWebView.goBack();
            }
        } else if (v == forwardImageView) {
            if (mWebView != null && mWebView.canGoForward()) {
                mWebView.stopLoading();
                mWebView.goForward();
            }
        }
    }

    public void loadUrl(String url) {
        // Unlike onClick, this does not check mWebView for null.
        mWebView.loadUrl(url);
    }

    public void handlerToolbar(boolean isShow) {
        if (isShow) {
            toolBar.setVisibility(View.VISIBLE);
        } else {
            // GONE, unlike INVISIBLE, frees the toolbar's space in the layout.
            toolBar.setVisibility(View.GONE);
        }
    }

    /**
     * The icon shows the history state only as of this call, so the owner should call it again
     * after each navigation.
     */
    public void handleForward() {
        if (mWebView.canGoForward()) {
            forwardImageView.setImageResource(R.drawable.ic_go_for_web);
        } else {
            forwardImageView.setImageResource(R.drawable.ic_go_for_web_dispay);
        }
    }

    /**
     * Same pattern as handleForward, applied to the back button.
     */
    public void handleGoBack() {
        if (mWebView.canGoBack()) {
            backImageView.setImageResource(R.drawable.ic_back_for_web);
        } else {
            backImageView.setImageResource(R.drawable.ic_back_for_web_dispay);
        }
    }
}

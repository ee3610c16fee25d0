/*
 * Embeddable WebView page used as a tab. Its arguments supply url, showtitle and title.
 * onCreateView configures the WebView in the same way as WebActivity, registers a BaseJavaScript
 * bridge with title and dologin added, and loads url at once. refresh() starts the pull-refresh
 * indicator and onRefresh reloads the stored url. refresh(String) replaces the stored url and
 * loads it, so later pull refreshes go to the new address. The hosting context supplies the
 * handler, the progress dismissal and finish that the callbacks use.
 */
package net.taldatec.wet.easyapartment.ui.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.PullFragment;
import net.taldatec.wet.easyapartment.ui.me.LoginActivity;

public class WebFragment extends PullFragment implements View.OnClickListener {
	private WebView webView;
	private String url;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the container's layout parameters are not applied to the
		// root view.
		View view =inflater.inflate(R.layout.web, null);
		url=getArguments().getString("url");
		// showtitle defaults to true. false hides the title bar; true shows the title from the
		// arguments, which may be null.
		boolean showtitle=getArguments().getBoolean("showtitle", true);
		if(!showtitle){
			view.findViewById(R.id.title).setVisibility(View.GONE);
		}else{
			String title=getArguments().getString("title");
			((TextView)view.findViewById(R.id.titlelayout_title_tv)).setText(title);	
		}
		view.findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
		view.findViewById(R.id.titlelayout_left_btn).setVisibility(View.GONE);
		webView=(WebView) view.findViewById(R.id.webview);
		setRefreshView(webView);
		bindLoadingView(webView);
		setViewLoading(true);
		webView.setWebViewClient(new WebViewClient(){
			 @Override
	         public void onPageFinished(WebView view, String url) {
				 setRefreshing(false);
				 setViewLoading(false);
				 // Also dismisses any progress opened on the host through showProgress.
				 context.dismissProgress();
	         }
	         @Override
	         public void onPageStarted(WebView view, String url, Bitmap favicon) {

								super.onPageStarted(view, url, favicon);

	         }
		});
		
		webView.addJavascriptInterface(new BaseJavaScript(context){
			
			@JavascriptInterface
			public void title(final String title){
				// Posted to the host's handler because bridge calls run off the UI thread. view is
				// the root inflated in onCreateView.
				context.handler.post(new Runnable() {
					
					@Override
					public void run() {
						((TextView)view.findViewById(R.id.titlelayout_title_tv)).setText(title);
					}
				});
			}
			@JavascriptInterface
			public void dologin(String url){
				// Starts LoginActivity for a result with request code 1, from this fragment.
				startActivityForResult(new Intent(context,LoginActivity.class), 1);
			}
		}, BaseJavaScript.JS_INTERFACE_OBJECT);
		WebSettings settings= webView.getSettings();
		settings.setSavePassword(false);
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		//设置DOM storage API是否可用
		settings.setDomStorageEnabled(true);
		settings.setGeolocationEnabled(true);
		//设置WEBVIEW支持插件
		settings.setPluginState(WebSettings.PluginState.ON);
		// Geolocation data goes to the app's private "database" directory, the same one
		// WebActivity uses.
		String dir = context.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		//启用地理定位
		settings.setGeolocationEnabled(true);
		//设置定位的数据库路径
		settings.setGeolocationDatabasePath(dir);
		//设置链接的存储是否可用
		settings.setDomStorageEnabled(true);
		//跟踪地理位置
		webView.setWebChromeClient(new WebChromeClient(){
			  public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Uses WebActivity's prompt, so both screens ask for location in the same way.
				WebActivity.askLocation(context, origin, callback);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}

		});
		//设置浏览器javascript open window自动打开
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		settings.setGeolocationEnabled(true);
		settings.setUseWideViewPort(true);// 设置加载进来的页面自适应手机屏幕
	    settings.setSupportZoom(true); // 支持缩放
	    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);	    
	    settings.setAllowFileAccess(true);// 设置可以访问文件
	    
	    settings.setLoadWithOverviewMode(true);
		
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Loads immediately, unlike WebActivity, which can wait for onResume.
		webView.loadUrl(url);
		return view;
	}


	public void refresh(){
		// Starts the pull indicator; OrderFragment calls this to reload its pages.
		setRefreshing(true);
	}

	public void refresh(String url){
		// Replaces url so that later pull refreshes load this address. It needs the view to exist,
		// because webView is only set in onCreateView.
		this.url=url;
		webView.loadUrl(url);
	}

	@Override
	protected void onRefresh() {
		// Reloads the stored url, not the page currently shown.
		webView.loadUrl(url);		
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.titlelayout_left_btn:
			context.finish();
			break;

		default:
			break;
		}
	}



}

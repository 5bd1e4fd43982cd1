/*
 * Drives the main screen, which borrows the web view owned by WebViewForegroundService, toggles
 * between a splash screen and the content, and runs a location picker list. Service broadcasts
 * arrive in onServiceEvent and attach the web view or change the splash. Requests from the page
 * arrive through dispatch, which posts them to the activity handler for handleAction.
 * lastInteractionTime is refreshed by splash display and loading progress, and checkIdleTimeout
 * reads it from onStop and onHeaderToggle. findViews and setupListeners rerun on every onResume,
 * so the view fields are only set after it.
 */
package com.ixlavex.talkbridge;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainScreenController extends BaseScreenController implements
		BridgeListener
{
	MainScreenViews views = new MainScreenViews();

	/**
	 * Starts at construction and is reset when the splash appears or loading progress arrives.
	 */
	protected long lastInteractionTime = System.currentTimeMillis();

	MainScreenController(MainActivity activity)
	{
		super(activity, WebViewForegroundService.class);
	}

	/**
	 * When the splash screen has shown no progress for five seconds, releases
	 * the web view and exits the app.
	 */
	protected void checkIdleTimeout()
	{
		if(System.currentTimeMillis() - lastInteractionTime >= 5000)
		{
			if(WebViewForegroundService.instance != null)
			{
				WebViewForegroundService.instance.unbindWebView(true);
			}

			activity.exitApp();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		views.findViews();

		setupListeners();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Removes the shared web view from this layout; wv-avaliable, wv-created or
		// reattachWebView add it back.
		setWebViewAttached(false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		WebViewExt webView = views.contentLayout.findViewById(R.id.foregoundServiceWebView);

		// Finishes the activity when the web view is still in this layout and flagged destroyed.
		// The pending unbind is cancelled regardless.
		if(isWebViewAttached() && webView.destroyed) activity.finish();

		if(WebViewForegroundService.instance != null)
			WebViewForegroundService.instance.cancelUnbind();
	}

	/**
	 * Checks the idle timeout when onStop() is called while the splash screen is visible.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if(isSplashVisible()) checkIdleTimeout();
	}

	@Override
	public void onFocusChanged(boolean hasFocus)
	{
		super.onFocusChanged(hasFocus);

		if(hasFocus)
		{
			// On API 13 and below, a web view held by the service while the attached flag is false
			// is moved back into this layout on focus gain.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				boolean serviceHasWebView = WebViewForegroundService.instance != null && WebViewForegroundService.instance.webView != null;

				if(attached == false && serviceHasWebView)
					reattachWebView();
			}

			if(WebViewForegroundService.instance != null)
			{
				// Every focus gain sends a back press to the web view and cancels any pending
				// unbind.
				WebViewForegroundService.instance.webView.pressBackButton();
				WebViewForegroundService.instance.cancelUnbind();
			}
		}
	}

	@Override
	public void onMenuPressed()
	{
		WebViewExt webView = views.contentLayout.findViewById(R.id.foregoundServiceWebView);

		// Closes the location menu first, then asks the page to toggle its header menu.
		if(views.locationMenuLayout.getVisibility() == View.VISIBLE)
		{
			setLocationMenuVisible(false);
		}

		if(webView != null)
		{
			webView.callJsFunction("headerMenuToggle");
		}
	}

	@Override
	public void onHeaderToggle(boolean expanded)
	{
		// While the splash is up, a header toggle only triggers the idle check. Otherwise a
		// collapse closes the location menu if it is open, or else sends a back press to the page.
		if(isSplashVisible() == true)
		{
			checkIdleTimeout();
		}
		else
		{
			if(expanded == false)
			{
				WebViewExt webView = views.contentLayout.findViewById(R.id.foregoundServiceWebView);

				if(views.locationMenuLayout.getVisibility() == View.VISIBLE)
				{
					setLocationMenuVisible(false);
				}
				else if(webView != null)
				{
					webView.pressBackButton();
				}
			}
		}
	}

	@Override
	public void onClickHandler(View view)
	{
	}
	
	@Override
	protected void onServiceConnected(ComponentName className, IBinder service)
	{
		((WebViewForegroundService) ((AppContext.ServiceBinder) service).getService()).attachWebView(views.contentLayout
			.findViewById(R.id.foregoundServiceWebView));
	}

	@Override
	protected void onServiceDisconnected(ComponentName className)
	{
	}

	/**
	 * Showing is immediate, while hiding goes through a 250 ms delay in switchSplash.
	 */
	protected void setSplashVisible(boolean splashVisible)
	{
		if(splashVisible == true)
		{
			setSplashVisibleNow(true);
		}
		else
		{
			switchSplash(false, 250);
		}
	}

	/**
	 * Handles local broadcasts sent by WebViewForegroundService
	 */
	@Override
	public void onServiceEvent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		String type = extras.getString("type");

		if(type == null) return;

		switch(type)
		{
			case "wv-loading-start":
				setSplashVisible(true);
				break;
			case "wv-loading-finish":
				setSplashVisible(false);
				break;
			case "wv-loading-progress":
				// For example, progress 42 shows "42%". Each progress event also restarts the idle
				// window checked by checkIdleTimeout.
				views.splashProgressLabel.setText(extras.getInt("progress", 0)
					+ "%");

				lastInteractionTime = System.currentTimeMillis();
				break;
			case "wv-avaliable":
				if(activity.webViewSuppressed == false) setWebViewAttached(true);
				// A missing "loaded" counts as false, so the splash is shown.
				setSplashVisible(!extras.getBoolean("loaded"));
				break;
			case "wv-created":
				if(activity.webViewSuppressed == false) setWebViewAttached(true);
				break;
		}
	}

	public void handleAction(String action, JSONObject data)
		throws JSONException
	{
		// Unknown actions, the rating cases and talkcache-talk-started do nothing.
		switch(action)
		{
			case "pre-turn-off":
				screenHelper.stopAll();
				activity.exitApp();
				break;
			case "copy-to-clipboard":
				String label = data.has("label") ? data.getString("label") : null;
				String text = data.has("text") ? data.getString("text") : null;
				// When desc is present it is prefixed with a space. Otherwise ": " + text is used,
				// so text "abc" gives ": abc", and ": null" if text is also absent.
				String desc = data.has("desc") ? " " + data.getString("desc")
					: ": " + text;

				activity.copyToClipboard(label, text, desc);

				break;
			case "show-rating-dialog-if-needed":
				break;
			case "show-rating-dialog-now":
				break;
			case "open-share-window":
				activity.shareSite();
				break;
			case "uninstall-old-version":
				activity.uninstallOldApp();
				break;
			case "update-locations":
				// A missing list gives an adapter with no rows, and a missing current_id checks id
				// 0.
				JSONArray list = data.has("list") ? data.getJSONArray("list")
					: null;

				int currentId = data.has("current_id") ? data
					.getInt("current_id") : 0;

				LocationAdapter adapter = new LocationAdapter(activity, list);
				adapter.setCheckedId(currentId);
				views.locationList.setAdapter(adapter);

				break;
			case "show-select-location":
				setLocationMenuVisible(true);
				break;
			case "disconnect-action-performed":
				boolean shortac = data.has("shortac")
					&& data.getBoolean("shortac");
				boolean clearlo = data.has("clearlo")
					&& data.getBoolean("clearlo") == true;
				// Defaults of 20 and 60 apply when these fields are absent.
				int pso = data.has("pso") ? data.getInt("pso") : 20;
				int msb = data.has("msb") ? data.getInt("msb") : 60;

				activity.modeHelper.applyDisconnect(shortac, clearlo, pso, msb);

				break;
			case "talk-started":
				activity.modeHelper.setTalking(true);
				break;
			case "talk-ended":
				activity.modeHelper.setTalking(false);
				break;
			case "talkcache-talk-started":
				break;
		}
	}

	public void switchSplash(boolean splashVisible, int delay)
	{
		// Does nothing when the splash is already in the requested state, which also makes a stale
		// delayed call harmless.
		if(splashVisible == (views.splashLayout.getVisibility() == View.VISIBLE)) return;

		if(delay == 0)
		{
			views.contentLayout
				.setVisibility(splashVisible ? View.GONE : View.VISIBLE);
			views.splashLayout
				.setVisibility(splashVisible ? View.VISIBLE : View.GONE);

			if(splashVisible == true)
			{
				lastInteractionTime = System.currentTimeMillis();
			}
		}
		else
		{
			// When hiding with a delay, the content becomes INVISIBLE at once, taking layout space
			// without drawing. The call scheduled under "splash-screen-switch-delay" then finishes
			// the swap with delay 0.
			if(splashVisible == false) views.contentLayout
				.setVisibility(View.INVISIBLE);

			DelayedTasks.schedule("splash-screen-switch-delay", new Callable<Void>()
			{
				public Void call()
				{
					switchSplash(splashVisible, 0);
					return null;
				}
			}, delay);
		}
	}

	public void setSplashVisibleNow(boolean splashVisible)
	{
		switchSplash(splashVisible, 0);
	}

	public boolean isSplashVisible()
	{
		// INVISIBLE also counts as visible; only GONE means hidden.
		return views.splashLayout.getVisibility() != View.GONE;
	}

	protected void setWebViewAttached(boolean attached)
	{
		if(attached)
		{
			// Detaches first so the view is never added twice. A view that has a parent must be
			// removed from it before addView, or Android throws IllegalStateException.
			if(isWebViewAttached() == true)
			{
				setWebViewAttached(false);
			}

			WebViewExt webView = WebViewForegroundService.instance.webView;

			if(webView != null)
			{
				ViewGroup parent = (ViewGroup)webView.getParent();

				if(parent != null)
				{
					parent.removeView(webView);
				}

				views.middleLayout.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

				// After insertion the web view is focused and the page is asked, through
				// doUpdateLocations, to refresh its locations.
				WebViewForegroundService.instance.webView.focusWebView();
				WebViewForegroundService.instance.webView
					.callJsFunction("doUpdateLocations");
			}
		}
		else
		{
			View view = views.middleLayout
				.findViewById(R.id.foregoundServiceWebView);

			if(view != null)
			{
				views.middleLayout.removeView(view);
			}
		}
	}

	protected void reattachWebView()
	{
		setWebViewAttached(false);
		setWebViewAttached(true);
	}

	protected boolean isWebViewAttached()
	{
		// Attachment is judged only by finding the web view id inside middleLayout.
		return views.middleLayout.findViewById(R.id.foregoundServiceWebView) != null;
	}

	void setupListeners()
	{
		views.locationList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		/**
		 * Tap outside location dialog box to close
		 */
		views.locationMenuLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setLocationMenuVisible(false);
			}
		});

		// on element from location list is checked
		views.locationList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
			{
				setLocationMenuVisible(false);

				// The tag is the location id set in LocationAdapter.getView. It is sent to the
				// page and becomes the adapter's checked id.
				int itemId = (Integer)v.getTag();

				WebViewExt webView = views.contentLayout
					.findViewById(R.id.foregoundServiceWebView);

				if(webView != null)
				{
					webView.callJsFunction("setLocationID", v.getTag());
				}

				((LocationAdapter)views.locationList.getAdapter())
					.setCheckedId(itemId);

				views.locationList.setItemChecked(pos, true);
			}
		});
	}

	void setLocationMenuVisible(boolean visible)
	{
		if(visible)
		{
			// Scrolls to the checked position, which is 0 if that row has not been rendered yet.
			int checkedPos = ((LocationAdapter)views.locationList.getAdapter())
				.getCheckedPos();

			views.locationList.setSelection(checkedPos);
			views.locationMenuLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			views.locationMenuLayout.setVisibility(View.GONE);

			WebViewExt webView = views.contentLayout
				.findViewById(R.id.foregoundServiceWebView);

			if(webView != null)
			{
				// Hiding the menu hands focus back to the web view.
				webView.requestFocus();
			}
		}
	}

	@Override
	public void dispatch(final String action, final JSONObject data)
	{
		// handleAction runs on the activity handler's thread in posting order; JSON errors are
		// printed and dropped.
		activity.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					handleAction(action, data);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	protected class MainScreenViews extends ActivityViewFinder
	{
		RelativeLayout contentLayout;
		RelativeLayout underLayout;
		RelativeLayout middleLayout;
		RelativeLayout locationMenuLayout;
		RelativeLayout splashLayout;

		TextView splashProgressLabel;

		ListView locationList;

		@Override
		protected Activity getActivity()
		{
			return activity;
		}

		/**
		 * Called on every onResume, before setupListeners, which relies on these fields.
		 */
		public void findViews()
		{
			contentLayout = findView(R.id.content);
			underLayout = findView(R.id.contentUnder);
			middleLayout = findView(R.id.contentMiddle);
			locationMenuLayout = findView(R.id.selectLocationLayout);
			splashLayout = findView(R.id.splashScreen);
			splashProgressLabel = findView(R.id.splashStartingLabelProgress);
			locationList = findView(R.id.selectLocation);
		}
	}
}

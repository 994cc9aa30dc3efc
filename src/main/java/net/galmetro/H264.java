/*
 * Cordova plugin that owns at most one Player, builds it off the main thread and exposes its
 * WebSocket address and zoom to JavaScript. CreatePlayerTask constructs the Player in the
 * background; then, on the main thread, it closes any previous player before initialising the new
 * one with the WebView. Lifecycle calls start creation when there is no player, close the player
 * on pause and forward configuration changes to it.
 */
package net.galmetro;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class H264 extends CordovaPlugin {
	private static final String TAG = "H264Decoder";
	/**
	 * Set only in onPostExecute; null until the first successful creation, and null again after a
	 * failed one.
	 */
	private Player mCurrentPlayer = null;

	@Override
	public void onStart() {
		if (mCurrentPlayer == null) {
			Log.d(TAG, "onStart");
			new CreatePlayerTask().execute();
		}
		super.onStart();
	}

	@Override
	public void onPause(boolean multitasking) {
		Log.d(TAG, "onPause");
		if (mCurrentPlayer != null)
			mCurrentPlayer.close();
		super.onPause(multitasking);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mCurrentPlayer != null) {
			mCurrentPlayer.onConfigurationChange();
		}
	}

	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {

		if (action.equals("wsUrl")) {
			if (mCurrentPlayer != null) {
				callbackContext.success(mCurrentPlayer.getWSUrl());
			} else {
				// With no player yet, creation is started and the caller gets "no.player", so a
				// later call can obtain the URL.
				new CreatePlayerTask().execute();
				callbackContext.error("no.player");
			}

			return true;
		}
		if (action.equals("zoom")) {
			if (mCurrentPlayer != null) {
				// Argument 0 is the boolean passed to the surface's toggleZoom.
				mCurrentPlayer.mSurface.toggleZoom(args.getBoolean(0));
				callbackContext.success("H264 zoom OK");
			} else
				callbackContext.error("H264 zoom KO");
			return true;
		}
		// Other actions go to CordovaPlugin.execute, which returns false for them.
		return super.execute(action, args, callbackContext);
	}

	private final class CreatePlayerTask extends AsyncTask<Void, Void, Player> {

		@Override
		protected Player doInBackground(Void... params) {
			try {
				// A constructor failure is printed and yields null, which onPostExecute then
				// stores, clearing the previous player.
				return new Player();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Player newPlayer) {
			Log.d(TAG, "Player created (" + newPlayer + ")");
			// Closing the old player first keeps a single live player when tasks overlap, for
			// example one started from onStart and one from wsUrl.
			if (mCurrentPlayer != null)
				mCurrentPlayer.close();
			mCurrentPlayer = newPlayer;
			if (mCurrentPlayer != null) {
				mCurrentPlayer.initPlayer(webView);
			}
			super.onPostExecute(newPlayer);
		}
	}
}

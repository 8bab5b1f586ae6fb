/*
 * Hosts the game as a Cocos2d-x activity and offers static methods for platform features: ads, the
 * more-games and rating pages, purchases, an exit prompt and keeping the screen on. onCreate
 * stores the instance in the static activity field. Most helpers return early while that field is
 * null, so they do nothing before the first onCreate. The UI helpers post their work with
 * runOnUiThread. The exit dialog reports the player's choice back through JniFactory.nativeExit.
 */
package com.solberen.tribedefense;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.solberen.vending.VendingActivity;
import com.solberen.vending.util.IabHelper;
import com.brirarix.gamecenter.digg.DiggAPI;
import com.brirarix.gamecenter.tool.ResUtils;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MainActivity extends Cocos2dxActivity {

	/**
	 * Prefix of the store URI; doRateMe appends the package name to it.
	 */
	private static final String RATE_ME = "market://details?id=";
	/**
	 * Assigned in onCreate and read by the static helpers; null until the activity is first
	 * created.
	 */
	static Activity activity;
	private static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
	/**
	 * Used only to open ads; onGameLoaded posts to it with a delay.
	 */
	static Handler mHandler;
	static {
		// Runs when the class is initialized, so the JniFactory native methods can link against
		// the loaded library.
		System.loadLibrary("game");
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				DiggAPI.openAds(activity);
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		DiggAPI.getOnlineInfo(activity);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the IabHelper held by the application once the activity is destroyed; a null
		// helper is skipped.
		IabHelper mHelper =  ((BaseApplication) getApplication()).getIabHelper();
		if (mHelper != null)
			mHelper.dispose();
	}

	public static void submitScore(int typeId, int score) {
		 
	}

	public static void unlockAchievement(int typeId) {
		 
	}

	public static void openLeaderboard() {
		 
	}

	public static void openAchievement() {
		 
	}
	public static void doMoreGames() {
		// Does nothing before onCreate; the board is opened on the UI thread, and any exception is
		// printed rather than thrown.
		if(activity != null)
			activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try{
					DiggAPI.openMoreBoard(activity);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void openVendingActivity(int buyItem)
	{
		if(activity != null)
		{
			// Passes the requested item to VendingActivity under the "buyItem" extra.
			Intent intent = new Intent(activity, VendingActivity.class);
			intent.putExtra("buyItem", buyItem);
			activity.startActivity(intent);
		}
	}
	
	public static void doRateMe() {
		if(activity != null)
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try{
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(RATE_ME + activity.getApplication().getPackageName())));
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
	}

    /**
     * Returns the integer "channel" from the application's manifest meta-data; the type argument
     * is not used.
     */
    public static int getPlatformType(int type) {
    	int rs = 2;
    	try {
			ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			// A missing key returns the default 2; a null metaData or an unset activity throws,
			// the exception is caught, and rs stays 2.
			rs = ai.metaData.getInt("channel", 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return rs;
    }

    public static void onGameLoaded() {
    	// Opens ads 500 ms later; the handler ignores the what value 0.
    	mHandler.sendEmptyMessageDelayed(0, 500);
    }

    public static void openAdView() {
        	
    }
    
    public static boolean isUnlockAllLevel(){
    	return false;
    }
    public static void closeAdView() {

    }

    public static void onMenuSceneOpen() {

    }

    public static void onMenuSceneClose() {

    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // The volume keys change the music stream, show the volume UI and play a sound, then
        // return true so the event goes no further; other keys go to the superclass.
        switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				audio.adjustStreamVolume(
					AudioManager.STREAM_MUSIC, 
					AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
					return true;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audio.adjustStreamVolume(
					AudioManager.STREAM_MUSIC, 
					AudioManager.ADJUST_LOWER, 
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				return true;

			default:
				return super.onKeyDown(keyCode, event);
		}
    }
    
    public static void onExitDialog() {
    	if(activity != null)
    		activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
				    	// The dialog is not cancelable, so back and outside taps don't close it;
				    	// Yes calls nativeExit("1"), No only dismisses it.
				    	new AlertDialog.Builder(activity)
				        .setMessage(ResUtils.getString(activity, R.string.exit_info))
				        .setCancelable(false)
				        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int id) {
				            	JniFactory.nativeExit("1");
				            }
				        })
				        .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int id) {
				            }
				        })
				        .show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
	}
    
    public static void disableLockScreen() {
    	if(activity != null)
    		activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Keeps the screen on while this window is visible; nothing here clears the
					// flag.
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
    }
}

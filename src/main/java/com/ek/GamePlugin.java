/*
 * Exposes app metadata and a soft-keyboard watcher to the native game code through a lazily
 * created singleton and a context held in a static field. setContext must run before any version
 * or string lookup, because each one reads the package manager or resources through that stored
 * context. The keyboard watcher hooks the activity's decor view and calls back into native code
 * only when keyboard visibility flips, passing the keyboard height in design units.
 */
package com.ek;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ekuns.palspoker.R;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GamePlugin {
	
	/**
	 * Shared by all instances; it is null until setContext is called, and every lookup below
	 * dereferences it.
	 */
	private static Context m_pContext;
	
	private static GamePlugin s_instance = null;
	public static GamePlugin getInstance()
	{
		if(s_instance == null){
			s_instance = new GamePlugin();
		}
		return s_instance;
	}
	
	public static void setContext(Context c){
		m_pContext = c;
	}
	
	public String getVersionName() 
	{ 
		PackageInfo info = null; 
		try { 
			 info = m_pContext.getPackageManager().getPackageInfo(m_pContext.getPackageName(), 0);
		} catch (Exception e) {
			
			Log.e("GamePlugin", "an error occured while getVersionName...", e);
		}
 
		return info.versionName; 
	} 
	
	public int getVersionCode() 
	{ 
		PackageInfo info = null; 
		try { 
			 info = m_pContext.getPackageManager().getPackageInfo(m_pContext.getPackageName(), 0);
		} catch (Exception e) {
			
			Log.e("GamePlugin", "an error occured while getVersionCode...", e);
		}
		
		return info.versionCode; 
	} 
	
	public  String getGameID(){
		return m_pContext.getString(R.string.game_id);
	}
	
	public String getGameEdition() {
		return m_pContext.getString(R.string.game_edition);
	}
	
	public  native static void didSoftKeyBoardVisibleFinish(boolean isVisible, int y);
	
	/**
	 * Last visibility passed to native code. It starts as hidden, so the first layout pass with
	 * the keyboard shown triggers a callback.
	 */
	boolean isVisibleForLast = false;
	/**
	 * Each call adds another listener to the decor view, and every listener added this way shares
	 * isVisibleForLast.
	 */
	public void addOnSoftKeyBoardVisibleListener(){
		final Activity activity = Cocos2dxActivity.getActivity();
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            	Log.d( "OnGlobalLayoutListene ", "onGlobalLayout: " +1);
                Rect rect = new Rect();
                //获取window上View显示的区域
                decorView.getWindowVisibleDisplayFrame(rect);
                int displayHeight = rect.bottom - rect.top;
                //获取屏幕的高度
                int height = decorView.getHeight();
                Log.d( "OnGlobalLayoutListene ", "displayHeight = " +displayHeight + "  height = "+ height );
                // Height hidden by the keyboard in device pixels. For example, a 2000 px view
                // showing 1200 px gives 800, and 1200/2000 = 0.6 is under 0.8, so visible is true.
                int keyboardHeight = height - displayHeight;
                //可见区域不足屏幕高度的80%，则说明键盘弹出了
                boolean visible =  ((double) displayHeight / height ) < 0.8; 
                //换算到1334的设计高度
                keyboardHeight = (int) (1334.0f/ height * keyboardHeight);
                // Continuing the example, 1334 / 2000 * 800 = 533.6, which the int cast truncates
                // to 533 before it reaches native code.
                Log.d( "OnGlobalLayoutListene ", "onGlobalLayout: visible = " + visible  + " lastVisible =" + isVisibleForLast);
                Log.d( "OnGlobalLayoutListene ", "onGlobalLayout: keyboardHeight = " + keyboardHeight);            	
                // Layout passes that keep the same visibility are filtered out here, so native
                // code sees only show and hide transitions.
                if(visible != isVisibleForLast  ){
                	didSoftKeyBoardVisibleFinish(visible, keyboardHeight);
                }
                // Updated after the check so the next layout pass compares against this one.
                isVisibleForLast  = visible;
                

            }
        });
	}
}

// Stand-in for the channel SDK's Unity activity base (com.quicksdk), which can't be had here:
// it shows the Unity player stand-in and hands the game's product code and key to its init.
package com.quicksdk.unity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public abstract class QuickUnityPlayerproxyActivity extends Activity {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        initSdk(getProductCode(), getProductKey());
    }

    private void initSdk(String productCode, String productKey) {
        Log.d("QuickSDK", "init productCode=" + productCode + " productKey=" + productKey);
    }

    public abstract String getProductCode();

    public abstract String getProductKey();

    public void callUnityFunc(String funcName, String param) {
        mUnityPlayer.sendMessage(funcName, param);
    }
}

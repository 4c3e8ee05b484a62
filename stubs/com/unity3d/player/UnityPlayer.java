// Stand-in for the Unity engine's player view, which can't be had here: a plain view that logs
// what the app hands to the game.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }

    public void configurationChanged(Configuration newConfig) {
        Log.d("Unity", "configurationChanged orientation=" + newConfig.orientation);
    }

    public void sendMessage(String method, String param) {
        Log.d("Unity", "message " + method + "(" + param + ")");
    }
}

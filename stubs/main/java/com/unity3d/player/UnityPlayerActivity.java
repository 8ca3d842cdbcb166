// Stand-in for the game's Unity launcher activity: it sets UnityPlayer.currentActivity as Unity's does
// and holds an empty frame where the game would draw.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        setContentView(new FrameLayout(this));
    }
}

// Stand-in for the native engine's Java base activity: the engine itself is not rebuilt here,
// so the app's activities extend a plain Activity.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}

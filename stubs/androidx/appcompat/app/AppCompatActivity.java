// Stand-in for androidx.appcompat's AppCompatActivity, which is served only as an AAR whose
// theme resources Maven cannot bring. Test uses nothing of AppCompat's own, so plain
// android.app.Activity does its work.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}

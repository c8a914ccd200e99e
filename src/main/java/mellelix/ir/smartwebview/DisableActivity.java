/*
 * Fills the window with a single centred TextView that shows StringRes.expiredMessage at 18sp, and
 * it has no other views or actions.
 */
package mellelix.ir.smartwebview;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shown in place of the app once its trial has expired.
 */
public class DisableActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText(StringRes.expiredMessage);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(18);
        setContentView(message);
    }
}

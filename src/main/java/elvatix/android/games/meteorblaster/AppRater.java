/*
 * Counts app launches in a private preferences file and, once enough launches and days have passed
 * since the first one, shows a dialog asking the user to rate the app. appLaunched hands its
 * uncommitted editor to showRateDialog, so the decline button can add the opt-out flag to it and
 * commit it. Once that flag is stored, appLaunched returns at once and stops counting.
 */
package elvatix.android.games.meteorblaster;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {
    private final static String APP_TITLE = "Meteor Blaster";
    private final static String APP_PNAME = "elvatix.android.games.meteorblaster";
    private final static int DAYS_UNTIL_PROMPT = 2;
    private final static int LAUNCHES_UNTIL_PROMPT = 5;

    public static void appLaunched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // The count includes this launch, so with LAUNCHES_UNTIL_PROMPT at 5 the prompt first
        // becomes possible on the fifth launch.
        long launch_count = prefs.getLong("launch_count", 0) + 1;

        editor.putLong("launch_count", launch_count);

        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

        // Zero means no first-launch time is stored yet; the current time is recorded once and
        // kept after that.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // The delay is computed in int: 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, two days. Both
        // conditions must hold, and the dialog then appears on every later launch until the user
        // declines.
        if ((launch_count >= LAUNCHES_UNTIL_PROMPT) && (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))) {
            showRateDialog(context, editor);
        }

        // show() does not wait for the user, so the count and first-launch time are saved whether
        // or not the dialog appears.
        editor.commit();
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle("Rate " + APP_TITLE);

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setText("If you enjoy using " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!");
        tv.setWidth(240);
        tv.setPadding(4,0,4,10);
        ll.addView(tv);

        Button b1 = new Button(mContext);
        b1.setText("Rate " + APP_TITLE);
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                dialog.dismiss();
            }
        });
        ll.addView(b1);

        Button b2 = new Button(mContext);
        b2.setText("Remind me later");
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(mContext);
        b3.setText("No, thanks");
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without an editor, declining only closes the dialog and the prompt returns on
                // later launches.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b3);
        
        Log.d("AppRater", "Showing Dialog");
        dialog.setContentView(ll);        
        dialog.show();        
    }
}

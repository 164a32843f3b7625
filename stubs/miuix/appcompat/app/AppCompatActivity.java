/*
 * Stand-in for the phone maker's UI library class miuix.appcompat.app.AppCompatActivity (not on
 * these machines): a plain platform Activity.
 */
package miuix.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}

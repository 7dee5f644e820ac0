/*
 * Opens the main activity at launch and finishes itself, so the user cannot navigate back to the
 * splash screen.
 */
package info.norlevik.norlevik;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ActivitySplashScreen extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // open main activity
        Intent intent = new Intent(this, ActivityMain.class);
        startActivity(intent);
        finish(); // close splash screen
    }
}

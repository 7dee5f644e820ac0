/*
 * Shows a toolbar with a back arrow above a web view that loads a fixed policy page, tinting the
 * web view background to the app's background colour before loading.
 */
package info.norlevik.norlevik;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ActivityInfo extends AppCompatActivity {

    public WebView webView;

    @Override
    public final void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        webView = findViewById(R.id.web_view);
        webView.setBackgroundColor(getResources().getColor(R.color.background));
        webView.loadUrl("https://puzzleapp.example/Privacy_Policy.htm");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The web view is destroyed after the superclass teardown so its resources are released
        // once the activity is gone.
        webView.destroy();
    }
}

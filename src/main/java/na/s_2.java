package na;

import android.view.View;

// Takes the clicks on the overlay shown while an ad loads, so nothing under it reacts (own code under an obfuscated name).
public final class s_2 implements View.OnClickListener {
    public s_2(int selector) {
    }

    @Override
    public void onClick(View v) {
    }
}

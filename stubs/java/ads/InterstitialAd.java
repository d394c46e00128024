// Stand-in for the ad service behind Utiles.showAd: no ad network is reached; a placeholder ad shows as a toast.
package ads;

import android.app.Activity;
import android.widget.Toast;

public final class InterstitialAd {
    public static void show(Activity activity) {
        Toast.makeText(activity, "[Ad] placeholder advertisement", Toast.LENGTH_SHORT).show();
    }
}

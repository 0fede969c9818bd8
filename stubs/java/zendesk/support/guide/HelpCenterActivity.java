// Stand-in for Zendesk's support SDK, which no registry serves: only the members the app calls.
package zendesk.support.guide;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import zendesk.configurations.Configuration;

/** Opens no help center: logs and toasts what it was asked to show. */
public class HelpCenterActivity {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public void show(Context context, Configuration... configs) {
            StringBuilder tags = new StringBuilder();
            for (Configuration c : configs) tags.append(c.tags);
            Log.i("HelpCenterActivity", "stand-in: help center asked with tags " + tags);
            Toast.makeText(context, "Help center (stand-in) " + tags, Toast.LENGTH_SHORT).show();
        }
    }
}

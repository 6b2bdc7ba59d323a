// Stand-in for appcompat-v7's AppCompatActivity (its android.arch.lifecycle dependencies are not served, so the real
// one cannot load): the platform Activity, with setSupportActionBar handing the toolbar to Activity.setActionBar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity
{
    public void setSupportActionBar(Toolbar toolbar)
    {
        setActionBar(toolbar);
    }
}

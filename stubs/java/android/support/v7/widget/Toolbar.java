// Stand-in for appcompat-v7's Toolbar (see AppCompatActivity): the platform's android.widget.Toolbar, inflatable from XML.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar
{
    public Toolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}

/*
 * Calls only the base class onCreate and sets no layout or views of its own.
 */
package bus.host;

import android.os.Bundle;

public class LocalMediaActivity extends BusActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}

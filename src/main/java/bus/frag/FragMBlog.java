/*
 * Fragment whose only override passes the options-menu callback straight to the superclass, adding
 * no items.
 */
package bus.frag;

import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * 微博
 */
public class FragMBlog extends Fragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
}

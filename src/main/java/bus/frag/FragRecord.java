package bus.frag;

import android.support.v4.app.Fragment;

/**
 * 成长档案（主界面只保留引用）
 */
public class FragRecord extends Fragment {
}

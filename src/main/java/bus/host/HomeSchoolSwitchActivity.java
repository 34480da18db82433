/*
 * Offers two cells, at home and at school, and opens the photo or video screen for the tapped one.
 * The type extra chooses which screen opens, and the tapped cell sets the owner extra passed to
 * it.
 */
package bus.host;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeSchoolSwitchActivity extends BusActionBarActivity {
    /**
     * Read from the type extra in onCreate and kept at 0 when the extra is absent; any value other
     * than 0 opens VideosActivity.
     */
    int mFileType = 0;  // 0-->图片 1-->视频
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homeschool_switch);
        GridView grid = (GridView)findViewById(R.id.grid_switch);
        grid.setAdapter(new SimpleAdapter(this, new ArrayList<HashMap<String,Object>>(){{
            HashMap<String,Object> map = new HashMap<String, Object>(2);
            map.put("icon", R.drawable.sc_imgbg);
            map.put("title", "在家里");
            add(map);
            HashMap<String,Object> map1 = new HashMap<String, Object>(2);
            map1.put("icon", R.drawable.sc_imgbg);
            map1.put("title", "在学校");
            add(map1);
        }}, R.layout.unit_navlist_iconitem, new String[]{"icon", "title"}, new int[]{R.id.icon, R.id.title}));
        mFileType =this.getIntent().getIntExtra("type",mFileType);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cell 0 (at home) maps to owner 1, and every other cell, here cell 1 (at school),
                // maps to owner 2.
                final int owner;
                if (position == 0)
                    owner = 1;
                else
                    owner = 2;

                if(mFileType == 0)
                    startActivity(new Intent(view.getContext(), PhotosActivity.class){{this.putExtra("owner",owner);}});
                else
                      startActivity(new Intent(view.getContext(), VideosActivity.class){{this.putExtra("owner",owner);}});

            }
        });
    }

}

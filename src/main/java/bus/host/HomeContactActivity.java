/*
 * Shows the communication hub as an icon grid of three entries: inbox, sent box and memo composer.
 * getGridData builds one map per cell, and SimpleAdapter binds its icon and title keys to the cell
 * views. The click listener maps each position to the screen it opens, so the order of entries in
 * getGridData must match the cases in the switch.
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
import java.util.List;
import java.util.Map;

/**
 * 通信中心
 */
public class HomeContactActivity extends BusActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_homecontact);
        getSupportActionBar().setTitle(R.string.title_homecontact);
        loadGrid();
    }


    private void loadGrid() {
        GridView grid = (GridView)findViewById(R.id.grid_homecontact_nav);
        final SimpleAdapter sda = new SimpleAdapter(this, getGridData(), R.layout.unit_navlist_iconitem,
                new String[]{"icon", "title"}, new int[]{R.id.icon, R.id.title});
        grid.setAdapter(sda);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions without a case do nothing; with three cells only 0, 1 and 2 occur.
                switch (position) {
                    case 0: //收件箱
                        startActivity(new Intent(view.getContext(), HomeCInboxActivity.class));
                        break;
                    case 1: //发件箱
                        startActivity(new Intent(view.getContext(), SentBoxActivity.class));
                        break;
                    case 2: //发备忘录
                        // The composer is started with sms=false, while the two box screens get no
                        // extras.
                        startActivity(new Intent(view.getContext(), SendMessageActivity.class){{this.putExtra("sms",false);}});
                        break;
                }
            }
        });
    }


    private List<Map<String, Object>> getGridData() {
        // Capacity 6 is only a sizing hint; three maps are added.
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(6);
        Map<String, Object> map;

        map = new HashMap<String, Object>();
        map.put("icon", R.drawable.homec_ico1);
        map.put("title", this.getString(R.string.title_inbox));
        result.add(map);

        map = new HashMap<String, Object>();
        map.put("icon", R.drawable.homec_ico2);
        map.put("title", this.getString(R.string.title_sentbox));
        result.add(map);

        map = new HashMap<String, Object>();
        map.put("icon", R.drawable.homec_ico3);
        map.put("title", this.getString(R.string.title_sendmemo));
        result.add(map);

        return result;
    }

}

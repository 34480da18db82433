/*
 * List adapter for a feed of posts, where each row is a map with the keys Images, ChildName, Blog,
 * Intime, Good and ID. getView fills a circle_item row. When the Images string is long enough, it
 * is parsed into FileInfo entries and shown in a grid of bitmaps downloaded through BitmapHelper
 * and cached in mBitmaps; tapping a picture opens PhotoViewActivity. Tapping the like count or its
 * icon sends a "Good" request to MBlog on a new thread, and the result comes back through handler:
 * code 0 writes the new count into the TextView, code 1 shows a toast. Finished downloads are
 * posted to handler too, and they trigger a rebind.
 */
package bus.uiass;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bus.dat.CircleTabler;
import bus.dat.NetAPIQuery;
import bus.ent.BusConfig;
import bus.ent.FileInfo;
import bus.host.PhotoViewActivity;
import bus.host.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 圈子适配器
 *
 */
public class CircleAdapter extends BaseAdapter {
    private Context context;
    String tag = "CircleAdapter";
    /**
     * The adapter's own list; setMlist appends to it, so the caller's list is never held directly.
     */
    private ArrayList<Map<String, Object>> mlist = new ArrayList<Map<String, Object>>();

    public CircleAdapter(Context context, List<Map<String, Object>> list) {
        setContext(context);
        setMlist(list);
    }

    @Override
    public int getCount() {
        return this.mlist.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Code 0 sets the TextView in msg.obj to arg1, and code 1 shows msg.obj as a long toast.
     * Runnables posted by BitmapHelper run as message callbacks, not through this method.
     */
    BusHandler handler = new BusHandler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    TextView obj = (TextView) message.obj;
                    obj.setText(String.valueOf(message.arg1));
                    break;
                case 1:
                    Toast.makeText(context, (String) message.obj, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };


    //处理图片
    private ArrayList<FileInfo> getData(String imgs) {
        // Parses a JSON-style string array by hand. For ["a\/1.jpg","b\/2.jpg"] the substring
        // drops the leading [" and the trailing "], the escaped \/ becomes /, and splitting on ","
        // gives a/1.jpg and b/2.jpg.
        ArrayList<FileInfo> fis = new ArrayList<FileInfo>();
        imgs = imgs.substring(2, imgs.length() - 2);
        imgs = imgs.replaceAll("\\\\/", "/");
        String[] imgArray = imgs.split("\",\"");
        for (int i = 0; i < imgArray.length; i++) {
            HashMap<String, Object> fileinfoTem = new HashMap<>();
            // A random number string gives each parsed image its own fid.
            fileinfoTem.put("fid", String.valueOf(Math.random()));
            // The image address is stored under dname.
            fileinfoTem.put("dname", imgArray[i]);
            fileinfoTem.put("ext", "");
            fileinfoTem.put("caption", "");
            fileinfoTem.put("type", 2);
            fileinfoTem.put("len", -1);
            fileinfoTem.put("size", -1);
            fileinfoTem.put("duration", -1);
            fileinfoTem.put("stus", -1);
            fileinfoTem.put("owner", -1);
            fileinfoTem.put("intime", new Date());
            fileinfoTem.put("local", "a8eb4928617d21ccf3495b1d59e17dd1.a8eb4928617d21ccf3495b1d59e17dd1");

            fis.add(FileInfo.getFileInfo(fileinfoTem));
        }
        return fis;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        // Reuses the recycled row when there is one, so every field below is set again on each
        // call.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.circle_item, null);
        }

        /**
         * 这里处理时间轴里的图片，包括点击预览
         */
        GridView circleImgs = (GridView) view.findViewById(R.id.circleImgs);
        String imgStr = mlist.get(i).get("Images").toString();
        Log.d(tag, "url.length:" + String.valueOf(imgStr.length()));
        // Strings of 20 characters or fewer count as having no images; an empty array "[]" (length
        // 2) hides the grid.
        if (imgStr.length() > 20) {
            circleImgs.setVisibility(View.VISIBLE);
            //处理完图片之后的数据
            final ArrayList<FileInfo> arrayList = getData(imgStr);

            //根据图片路径获取图片的Bitmap
            ArrayList<HashMap<String, ?>> mmData = new ArrayList<HashMap<String, ?>>();
            for (int j = 0; j < arrayList.size(); j++) {
                HashMap<String, Object> mmap = new HashMap<String, Object>();
                BitmapHelper bh = new BitmapHelper();
                // On the first call for an address this stores null and starts a download; the
                // grid shows the picture after the rebind that the finished download triggers.
                mmap.put("imageBitmap", bh.getBitmap(arrayList.get(j).getDisName()));
                mmData.add(mmap);
            }

            GridViewImgAdapter mGridViewImgAdapter = new GridViewImgAdapter(this.context, arrayList);
            // The custom binder is needed because SimpleAdapter's default binding does not put a
            // Bitmap into an ImageView. Data that is not a Bitmap goes back to the default
            // binding.
            SimpleAdapter sda = new SimpleAdapter(context, mmData, R.layout.issue_item, new String[]{"imageBitmap"}, new int[]{R.id.issue_images});
            sda.setViewBinder(new SimpleAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    if ((view instanceof ImageView) && (data instanceof Bitmap)) {
                        ImageView imageView = (ImageView) view;
                        Bitmap bmp = (Bitmap) data;
                        imageView.setImageBitmap(bmp);
                        return true;
                    }
                    return false;
                }
            });
            circleImgs.setAdapter(sda);
            sda.notifyDataSetChanged();

            //点击打开图片大图。传入数据
            circleImgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                    // Passes the tapped grid position, an empty title and the parsed FileInfo list
                    // of this row.
                    CircleAdapter.this.context.startActivity(new Intent(CircleAdapter.this.context, PhotoViewActivity.class) {{
                        this.putExtra("pos", i);
                        this.putExtra("title", "");
                        this.putExtra("list", arrayList);
                    }});
                }
            });

        } else {
            circleImgs.setVisibility(View.GONE);
        }

        /**
         * 名字，发布者
         */
        TextView circleChildName = (TextView) view.findViewById(R.id.circleChildName);
        circleChildName.setText(mlist.get(i).get("ChildName").toString());
        circleChildName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("", "点击名字");
            }
        });

        /**
         * 博文
         */
        TextView circleBlog = (TextView) view.findViewById(R.id.circleBlog);
        circleBlog.setText(mlist.get(i).get("Blog").toString());
        circleBlog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("", "点击博文");
            }
        });

        /**
         * 时间
         */
        TextView circleTime = (TextView) view.findViewById(R.id.circleTime);
        circleTime.setText(mlist.get(i).get("Intime").toString());

        /**
         *点赞数
         */
        final TextView circleGood = (TextView) view.findViewById(R.id.circleGood);

        /**
         *点赞
         */
        final Runnable runnable = new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                try {
                    Log.d(tag, "点赞");
                    // Sends Good with bid set to the row's ID. Status 1 with Data 1 means the like
                    // was counted; Status 1 with any other Data shows a toast, and any other
                    // Status does nothing.
                    NetAPIQuery netQuery = new NetAPIQuery("MBlog");
                    JSONObject jres = netQuery.get("Good", new HashMap<String, Object>(1) {{
                        this.put("bid", mlist.get(i).get("ID").toString());
                    }});

                    if (jres.getInt("Status") == 1) {
                        //如果成功点赞，更新点赞数量，并刷新界面
                        if (jres.getInt("Data") == 1) {

                            //更新点赞数量
                            CircleTabler cdt = new CircleTabler(BusConfig.getDataConn());
                            cdt.upDateGood(mlist.get(i).get("ID").toString());
                            cdt.close();
                            Message message = new Message();
                            message.obj = circleGood;
                            message.what = 0;
                            // The count goes through String.valueOf before parsing, so this works
                            // whether Good is held as a String or an Integer; "4" becomes 5, and 5
                            // is stored back as an Integer.
                            message.arg1 = Integer.valueOf(String.valueOf(mlist.get(i).get("Good"))) + 1;
                            //同时添加到数据集并刷新
                            mlist.get(i).put("Good", message.arg1);
                            // This runs on a worker thread, so the TextView update goes through
                            // handler.
                            handler.sendMessage(message);
                        }
                        //需要提示显示
                        else {
                            Message message = new Message();
                            message.what = 1;
                            message.obj = "请勿重复点赞";
                            handler.sendMessage(message);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(tag, e.toString());
                }
            }
        };

        circleGood.setText(mlist.get(i).get("Good").toString());
        circleGood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each tap starts a new thread; the count and the icon share the same runnable.
                new Thread(runnable).start();
            }
        });

        /**
         *点赞图片
         */
        ImageView circleGoodImg = (ImageView) view.findViewById(R.id.circleGoodImg);
        circleGoodImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(runnable).start();
            }
        });

        /**
         * 头像
         */
        ImageView circleHeadImg = (ImageView) view.findViewById(R.id.circleHeadImg);
        circleHeadImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("", "点击头像");
            }
        });

        return view;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ArrayList<Map<String, Object>> getMlist() {
        return mlist;
    }

    public void setMlist(List<Map<String, Object>> mlists) {
        // Appends; calling it again adds rows after the existing ones.
        this.mlist.addAll(mlists);
    }

    /**
     * Downloaded images by address; null while one is still loading. Used on the UI thread only.
     */
    final HashMap<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();

    /**
     * 用以处理网络图片的Bitmap
     */
    public class BitmapHelper {
        public Bitmap getBitmap(final String imageUrl) {
            // A known address returns its image, or null while it loads; a new one starts its
            // download, and the rows are bound again once it is in.
            if (mBitmaps.containsKey(imageUrl)) {
                return mBitmaps.get(imageUrl);
            }
            // Marks the address as loading, so repeated getView calls during a rebind do not start
            // a second download.
            mBitmaps.put(imageUrl, null);
            //后台线程下载图片，完成后回到界面线程保存并刷新
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL myFileUrl = new URL(imageUrl);
                        HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                        InputStream is = conn.getInputStream();
                        final Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        conn.disconnect();
                        // Stores the bitmap and rebinds on handler's thread; the rebind calls
                        // getBitmap again, which now finds the image in mBitmaps.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBitmaps.put(imageUrl, bitmap);
                                notifyDataSetChanged();
                            }
                        });

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            return null;
        }
    }
}

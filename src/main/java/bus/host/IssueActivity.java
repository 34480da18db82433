/*
 * Publishes a circle post made of text and picked pictures. The picture grid is backed by
 * imageFiles, whose last entry is the add-more placeholder. Tapping the placeholder opens
 * AlbumActivity, and onActivityResult loads each chosen file on its own thread before inserting it
 * ahead of the placeholder. Publishing starts from the menu action, which sends message 0 to the
 * handler; a worker thread then uploads each picture, joins the returned values and sends the
 * Issue request with the text. Outcomes come back as message 100 toasts, and message 1 redraws the
 * grid.
 */
package bus.host;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import bus.dat.NetAPIQuery;
import bus.ent.CircleInfo;
import bus.ent.FileInfo;
import bus.uiass.BusHandler;
import bus.uiass.GridViewImgAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

//发布圈子
public class IssueActivity extends BusActionBarActivity {
    private String tag = "IssueActivity";
    /**
     * Pictures for the post in grid order. After the first refresh its last entry is addMoreImg,
     * and new files are inserted in front of it.
     */
    private ArrayList<FileInfo> imageFiles =new ArrayList<FileInfo>();
    /**
     * Placeholder cell, recognised by identity in the grid click listener.
     */
    FileInfo addMoreImg;
    /**
     * Created with the activity on the main thread, so posted runnables and messages run there. A
     * what of 0 publishes, 1 rebuilds the grid, and 100 toasts the string passed with
     * sendAndPassString.
     */
    final BusHandler handler = new BusHandler()   {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://发布圈子
                    final   ProgressDialog progressDialog = ProgressDialog.show(IssueActivity.this, "请稍后……", "正在发布……");
                    new Thread( new Runnable() {
                        public void run() {
                              try {
                                  String imgURLs = "";
                                  // Uploads stop at the first entry whose display name is empty,
                                  // so nothing after it is sent. A failed upload only toasts its
                                  // reason, and the loop goes on with the next file.
                                  for(int i =0;i<imageFiles.size();i++) {
                                      if(imageFiles.get(i).getDisName().equals("")) {
                                          break;
                                      }
                                      NetAPIQuery netQuery = new NetAPIQuery("MBlog");
                                      JSONObject upFileData = netQuery.upload("UploadImage", null, imageFiles.get(i).getLocalFile());
                                      Log.d(tag, upFileData.toString());
                                      upFileData.toString();
                                      if (upFileData != null && upFileData.getInt("Status") == 1) {//上传正常

                                          // Each returned Data value is followed by a bar. For
                                          // uploads returning a and b the string becomes "a|b|",
                                          // and the trimming below turns it into "a|b".
                                          imgURLs += upFileData.getString("Data") + "|";

                                      } else {
                                          handler.sendAndPassString(100, imageFiles.get(i).getDisName()+"上传失败："+ upFileData.getString("Data"));
                                      }
                                  }

                                  // With no successful upload, images stays empty and the post
                                  // goes out with text only.
                                  if(!imgURLs.equals("")) {
                                      imgURLs = imgURLs.substring(0, imgURLs.length() - 1);


                                      Log.d(tag,  imgURLs.substring(0, imgURLs.length() - 1));
                                  }
                                  final String images  =imgURLs;


                                    NetAPIQuery netQuery = new NetAPIQuery("MBlog");
                                    // The post is sent with blog holding the edit-box text and
                                    // images holding the bar-joined list.
                                    JSONObject jres = netQuery.get("Issue", new HashMap<String, Object>(1) {{

                                        this.put("blog", ((EditText) findViewById(R.id.CircleText)).getText().toString());
                                        this.put("images", images);

                                    }});
                                    // Status 1 counts as success: the toast is sent, circle data
                                    // is resynced, RESULT_OK is set for the caller and the screen
                                    // closes. Any other status toasts the returned Data.
                                    if (jres != null && jres.getInt("Status") == 1) {//发布正常

                                        handler.sendAndPassString(100, "圈子发布成功！");
                                        CircleInfo.syncCircleInfo();
                                        setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        handler.sendAndPassString(100, "圈子发布失败，服务器返回错误代码：" + jres.getString("Data") + "!");
                                    }
                                    progressDialog.dismiss();

                                }  catch(Exception e){
                                    // Any exception while uploading or sending ends here with a
                                    // generic failure toast and the dialog closed.
                                    e.printStackTrace();
                                    progressDialog.dismiss();
                                    handler.sendAndPassString(100, "圈子发布失败，服务请求失败！");
                                }
                            }
                        }).start();
                      break ;
                        case 1:
                            refreshImageGrid();
                            break ;
                case 100://显示提示
                    Toast.makeText(IssueActivity.this,getArgString(), Toast.LENGTH_SHORT).show();
                    break;
             default:
                    break;
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue);
        //布置界面
        refreshImageGrid();
        this.findViewById(R.id.issueButton).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(0);
            }
        });
        // The button is hidden right after its listener is set, so publishing is reached through
        // the menu action, which sends the same message 0.
        this.findViewById(R.id.issueButton).setVisibility(View.GONE);



    }

    /**
     * Rebuilds the grid adapter from imageFiles. An empty list first gets the placeholder. When
     * the list passes nine entries the last one is dropped; for example, nine pictures plus the
     * placeholder make ten, the placeholder goes, and no further picks can be opened.
     */
    private void refreshImageGrid()
    {
        GridView addimg = (GridView)findViewById(R.id.addImg);
        if(imageFiles.size()==0){
            addMoreImg =new FileInfo();
            imageFiles.add(addMoreImg);

        }else if(imageFiles.size()>9){
              imageFiles.remove(imageFiles.size()-1);
        }
        addimg.setAdapter(new GridViewImgAdapter(this,imageFiles));
        addimg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

           @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping the add-more cell opens the album picker. max is 10 minus the size, so
                // 3 entries allow 7 more picks. Other taps open the preview.
                if(imageFiles.get(i)==addMoreImg){
                    startActivityForResult(new Intent(IssueActivity.this, AlbumActivity.class){{this.putExtra("max",10-imageFiles.size());}},0);
                }else {
                    IssueActivity.this.startActivity(new Intent(IssueActivity.this, PhotoViewActivity.class) {{
                        this.putExtra("pos", i);
                        this.putExtra("title", imageFiles.get(i).getDisName());
                        this.putExtra("list", imageFiles);
                    }});
                }
             }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.issue, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_Issue:
                //发布
                handler.sendEmptyMessage(0);
             break;

        }
        // The action is handled through the message, and the item is still passed on to the base
        // class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the album request started from the grid.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    // imagelist holds file paths, and paths that no longer exist are skipped.
                    ArrayList<String> mdataList = data.getStringArrayListExtra("imagelist");
                    //导入选中的图片
                    final ProgressDialog progressDialog = ProgressDialog.show(IssueActivity.this, "请稍后", "正在导入文件……");
                    // Files still loading; the last one to finish closes the dialog.
                    final int[] loading = {0};
                    int i = 0;
                    for (i = 0; i < mdataList.size(); i++) {
                        String img_path = mdataList.get(i);
                        final File file = new File(img_path);
                        if (file.exists()) {
                            // Each existing file loads on its own thread, then is listed on the UI
                            // thread.
                            loading[0]++;
                            new Thread() {
                                @Override
                                public void run() {
                                    // Files are inserted as their threads finish, so the grid
                                    // order follows load completion, not the order in which the
                                    // files were picked.
                                    final FileInfo lf = FileInfo.loadLocalFile(file, 0, true);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Inserting before the last entry keeps the add-more
                                            // entry at the end, and message 1 rebuilds the grid.
                                            imageFiles.add(imageFiles.size() - 1, lf);
                                            handler.sendEmptyMessage(1);
                                            if (--loading[0] == 0) progressDialog.dismiss();
                                        }
                                    });
                                }
                            }.start();
                            progressDialog.show();
                        }
                    }
                    // Nothing is loading when no selected file exists.
                    if (loading[0] == 0) {
                        progressDialog.dismiss();
                    }
                }
        }
    }
}

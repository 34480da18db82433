/*
 * Presents a record template as pages shown one at a time in a ViewSwitcher, and fills each page
 * with the stored record of the child picked in a student spinner. onCreate loads the children
 * from BusConfig and starts syncRecord. On a worker thread, syncRecord refreshes the template from
 * the network when the last sync is over 12 hours old, then reads it from the local database and
 * hands control to a main-thread Handler that builds the page spinner, the switcher factory and
 * the swipe detector. After the first page is shown, page changes from the spinner, the prev/next
 * buttons or a horizontal fling all reach onPageSelectChange through spnPages.setSelection, and
 * mFling blocks buttons and flings while the outgoing animation runs. Copy commands gather the
 * current page's text or evaluation values into JSON, post them for the students picked in a
 * dialog, and apply them to the local RecordData.
 */
package bus.host;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import bus.dat.BusUtils;
import bus.dat.ModelTabler;
import bus.dat.NetAPIQuery;
import bus.dialog.OnDialogResultListener;
import bus.dialog.SelectStudentDialog;
import bus.ent.BusConfig;
import bus.ent.ChildInfo;
import bus.ent.RecordData;
import bus.ent.RecordModel;
import bus.ent.RecordPage;
import bus.ent.RecordValue;
import bus.uiass.BusHandler;
import bus.uiass.OnContextMenuSelectListener;
import bus.uiass.OnRootActivityResultListener;
import bus.uiass.RecordPageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordActivity extends BusActionBarActivity
{

    /**
     * Being static, the index outlives this activity instance within the process, so a new
     * RecordActivity first selects the page that was last shown.
     */
    static int mPos = 0;
    /**
     * Assigned on the syncRecord worker thread and null until a template has been read; both
     * navigation button handlers do nothing while it is null.
     */
    RecordModel recordModel;
    /**
     * Comes from BusConfig and may be null, in which case onCreate sets up no student spinner.
     */
    ChildInfo[] mChilds;
    RecordPage[] mPages;
    /**
     * Page, view and child are kept together so setRecordViewData can load the record for the
     * pair; it needs both child and page to be non-null.
     */
    RecordPage mCurrentPage;
    RecordPageView mCurrentView;
    ChildInfo mCurrentChild;
    ViewSwitcher mSwitcher;
    private GestureDetector mGestureDetector;
    /**
     * Both listeners are one-shot: onContextItemSelected and onActivityResult clear them after
     * their first use.
     */
    OnContextMenuSelectListener mMenuSelectListener;
    OnRootActivityResultListener mActivityResultListener;
    /**
     * copyData's worker thread posts its result text here, so the toast is made on this handler's
     * thread; the what value is not looked at.
     */
    final BusHandler doneHand = new BusHandler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Toast.makeText(RecordActivity.this, getArgString(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * On a child change, a sync older than 10 minutes (600,000 ms) triggers a background sync
     * before the view is refreshed; otherwise the child is switched at once. Example: a last sync
     * 15 minutes ago gives 900,000 > 600,000, so the sync path runs.
     */
    AdapterView.OnItemSelectedListener onStudentSelectChange = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, final int i, long l)
        {
            final Date last = RecordData.getLastSync(mChilds[i].getId());
            Date now = new Date();
            if (now.getTime() - last.getTime() > 10 * 60 * 1000)//10分钟
            {
                final ProgressDialog dialog = ProgressDialog.show(RecordActivity.this, mChilds[i].getName(), "检测数据更新……");
                // Created inside onItemSelected on the main thread, so its handleMessage runs
                // setRecordViewData on the main thread, where the page view may be touched.
                final Handler hnd = new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        setRecordViewData();
                    }
                };
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        RecordData.syncData(mChilds[i].getId(), last);
                        dialog.dismiss();
                        // The current child is set only after the sync has finished, so the
                        // refresh posted next reads the freshly synced data.
                        mCurrentChild = mChilds[i];
                        hnd.sendEmptyMessage(0);
                    }
                }.start();
                dialog.show();
            }
            else
            {
                mCurrentChild = mChilds[i];
                setRecordViewData();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {

        }
    };
    /**
     * The direction of the slide comes from comparing the new index with mPos. When they are
     * equal, for example when the spinner reports its initial selection, nothing is animated or
     * reloaded.
     */
    AdapterView.OnItemSelectedListener onPageSelectChange = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            if (i > mPos)
            {
                mSwitcher.setInAnimation(AnimationUtils.loadAnimation(RecordActivity.this, R.anim.slide_in_right));
                Animation animOut = AnimationUtils.loadAnimation(RecordActivity.this, R.anim.slide_out_left);
                // The out animation carries animListen, so mFling stays true for as long as the
                // old page is sliding away.
                animOut.setAnimationListener(animListen);
                mSwitcher.setOutAnimation(animOut);
                // setViewPage fills mSwitcher.getNextView(), the hidden child, so it has to run
                // before showNext swaps that child in.
                setViewPage(i);
                mSwitcher.showNext();

            }
            else if (i < mPos)
            {
                mSwitcher.setInAnimation(AnimationUtils.loadAnimation(RecordActivity.this, android.R.anim.slide_in_left));
                Animation animOut = AnimationUtils.loadAnimation(RecordActivity.this, android.R.anim.slide_out_right);
                animOut.setAnimationListener(animListen);
                mSwitcher.setOutAnimation(animOut);
                setViewPage(i);
                // With the switcher's two children, showPrevious also brings in the hidden child
                // that setViewPage just filled; only the animations differ from the forward case.
                mSwitcher.showPrevious();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {

        }
    };


    /**
     * Read by other code holding the activity, such as page views; it returns null until the first
     * page is shown.
     */
    public RecordPage getCurrentPage()
    {
        return mCurrentPage;
    }

    public ChildInfo getCurrentChild()
    {
        return mCurrentChild;
    }

    public RecordPageView getCurrentView()
    {
        return mCurrentView;
    }

    /**
     * The template sync starts before the student spinner is built. Setting the student adapter
     * later makes the spinner report its first child, which sets mCurrentChild through
     * onStudentSelectChange.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        mSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        mChilds = BusConfig.getChilds();
        syncRecord();
        if (mChilds != null)
        {
            Spinner spnStus = (Spinner) findViewById(R.id.spn_students);
            ArrayList<String> stuns = new ArrayList<String>(BusConfig.getChilds().length);

            for (ChildInfo cd : mChilds)
            {
                stuns.add(cd.getName());
            }
            // The listener is attached before the adapter, so the spinner's automatic first
            // selection goes through onStudentSelectChange.
            spnStus.setOnItemSelectedListener(onStudentSelectChange);
            spnStus.setAdapter(new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, stuns));
        }

    }

    /**
     * Runs in two phases: a worker thread loads the template, then the handler below builds the
     * page UI on the main thread. errMsg is a one-slot array so the worker can write an error text
     * that the handler later reads.
     */
    private void syncRecord()
    {
        final String[] errMsg = {"没有读取到任何内容"};
        final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A what of 0 means the template was read into recordModel; any other value shows
                // errMsg as a toast.
                switch (msg.what)
                {
                    case 0:
                        mPages = recordModel.getPages();
                        Spinner spnPages = (Spinner) findViewById(R.id.spn_pages);
                        ArrayList<String> pns = new ArrayList<String>(mPages.length);
                        for (RecordPage page : mPages)
                        {
                            pns.add(page.getName());

                        }
                        spnPages.setAdapter(new ArrayAdapter(RecordActivity.this, R.layout.unit_spinner_item, pns));
                        // The saved index is selected before onPageSelectChange is attached, so
                        // this selection starts no slide.
                        spnPages.setSelection(mPos);
                        // setFactory creates both RecordPageView children; this has to happen
                        // before setViewPage calls getNextView.
                        mSwitcher.setFactory(mFactory);
                        mGestureDetector = new GestureDetector(RecordActivity.this, new MyGestureListener());
                        // Forwards every touch on the root view to the gesture detector and
                        // consumes it by returning true, so flings anywhere on screen can turn
                        // pages.
                        View.OnTouchListener rootListener = new View.OnTouchListener()
                        {
                            @Override
                            public boolean onTouch(View v, MotionEvent event)
                            {
                                mGestureDetector.onTouchEvent(event);
                                return true;
                            }
                        };
                        mSwitcher.getRootView().setOnTouchListener(rootListener);
                        // The first page is filled and shown directly rather than through the
                        // spinner listener, which is only attached on the next lines.
                        setViewPage(mPos);
                        mSwitcher.showNext();
                        spnPages.setOnItemSelectedListener(onPageSelectChange);
                        // Registers the copy button's context menu only once a template exists, so
                        // the copy commands always have pages to work on.
                        setCopyContextMenu();
                        break;
                    default:
                        Toast.makeText(RecordActivity.this, errMsg[0], Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        // The worker thread closes this dialog at the end of run on every path, including the
        // exception path.
        final ProgressDialog dialog = ProgressDialog.show(this, "成长档案", "正在同步模板……");
        new Thread()
        {
            @Override
            public void run()
            {
                Date last = RecordModel.getLastSync();
                Date now = new Date();
                // 12 hours is 43,200,000 ms; within that window the template stored locally is
                // used without asking the server.
                if (now.getTime() - last.getTime() > 12 * 60 * 60 * 1000)//超过12小时
                {//才更新
                    requestModel();
                }
                SQLiteDatabase conn = BusConfig.getDataConn();
                try
                {
                    ModelTabler jtab = new ModelTabler(conn);
                    JSONObject jrec = jtab.readModelData(BusConfig.getClassInfo().getModelId());
                    jtab.close();
                    // A null result sends no message, so neither the page setup nor the error
                    // toast runs; only the dialog is closed.
                    if (jrec != null)
                    {
                        recordModel = new RecordModel(jrec);
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e)
                {
                    // The exception text replaces the default message, and the handler's default
                    // branch shows it.
                    errMsg[0] = e.getMessage();
                    handler.sendEmptyMessage(-1);
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        }.start();
        dialog.show();
    }

    /**
     * Asks the server for the template of the class's term, sending the last sync time, and stores
     * it only when Status is 1, Data is an object and ModelID is positive; only then is the sync
     * time moved to now. Every exception is printed and swallowed, so syncRecord goes on to read
     * whatever template is stored locally.
     */
    private void requestModel()
    {
        NetAPIQuery apiQuery = new NetAPIQuery("Record");

        try
        {
            JSONObject jres = apiQuery.get("GetViewModel", new HashMap<String, Object>()
                    {{
                            put("termid", BusConfig.getClassInfo().getTermId());
                            put("lastTime", BusUtils.dateToString(RecordModel.getLastSync()));
                        }}
            );
            if (jres.getInt("Status") == 1)
            {
                // A string in Data is treated as having nothing to store.
                if (!(jres.get("Data") instanceof String))
                {
                    JSONObject jdata = jres.getJSONObject("Data");
                    if (jdata != null)
                    {
                        if (jdata.getInt("ModelID") > 0)
                        {
                            ModelTabler mtab = new ModelTabler(BusConfig.getDataConn());
                            mtab.writeModelData(jdata);
                            mtab.close();
                            RecordModel.setLastSyncNow();
                        }

                    }
                }
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Syncs the record data of each child whose last sync is over 12 hours old; passing true, as
     * the refresh command does, syncs every child regardless of age. Runs on the caller's thread,
     * so it is only called from a worker thread.
     */
    private void requestAllData(boolean ignoreLast)
    {
        Date now = new Date();
        for (ChildInfo cd : mChilds)
        {
            Date lastC = RecordData.getLastSync(cd.getId());
            if (ignoreLast || now.getTime() - lastC.getTime() > 12 * 60 * 60 * 1000)//超过12小时
            {
                RecordData.syncData(cd.getId(), lastC);
            }
        }

    }

    /**
     * The item ids 10 and 11 added here are the ones onContextItemSelected handles itself;
     * onCopyButClick opens this menu.
     */
    private void setCopyContextMenu()
    {
        Button btn = (Button) findViewById(R.id.btn_copy);
        btn.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                menu.add(0, 10, 0, "复制 [文本控件]");
                menu.add(1, 11, 1, "复制 [评价组]");
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.action_refresh, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final ProgressDialog dialog;
        switch (item.getItemId())
        {
            case R.id.action_refresh:
                dialog = ProgressDialog.show(this, "刷新", "检测数据更新……");
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        // A manual refresh forces a sync of all children, clears the RecordData
                        // cache and then shows the current page again.
                        requestAllData(true);
                        RecordData.clearCache();
                        // Views may only be touched on the main thread, so the reload after the
                        // cache clear is posted there.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setRecordViewData();
                            }
                        });
                        dialog.dismiss();
                    }
                }.start();
                dialog.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The listener gets the next context item that is not a copy command, and is then dropped.
     */
    public void setContextMenuSelectListener(OnContextMenuSelectListener listener)
    {
        mMenuSelectListener = listener;
    }

    /**
     * Ids 10 and 11 first scan the current page's values and stop at the first value of a matching
     * type, so count ends as 0 or 1; with no match a toast is shown instead of copying. Any other
     * id goes once to the registered listener.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 10:
                try
                {
                    int count = 0;
                    // getPageData can throw JSONException, which is caught and printed below,
                    // leaving the menu with no effect.
                    for (RecordValue val:mCurrentView.getPageData().getValues())
                    {
                        if (val.getType().equals("input") || val.getType().equals("textarea"))
                        {
                            count++;
                            break;
                        }
                    }
                    if(count>0)
                    copyText();
                    else
                        Toast.makeText(this,"没有可复制内容",Toast.LENGTH_SHORT).show();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                break;
            case 11:
                try
                {
                    int count = 0;
                    for (RecordValue val:mCurrentView.getPageData().getValues())
                    {
                        if (val.getType().equals("evaluate") )
                        {
                            count++;
                            break;
                        }
                    }
                    if(count>0)
                    copyEvalute();
                    else
                        Toast.makeText(this,"没有可复制内容",Toast.LENGTH_SHORT).show();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                break;
            default:
                if (mMenuSelectListener != null)
                {
                    boolean ret = mMenuSelectListener.contextItemSelected(item);
                    mMenuSelectListener = null;
                    // The item counts as handled when either the listener or the base class
                    // handles it.
                    return ret || super.onContextItemSelected(item);
                }
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Steps the student spinner by one within its bounds; the selection change then runs
     * onStudentSelectChange. Example: with 3 children and index 2 selected, the next button does
     * nothing.
     */
    public void onPStuButClick(View view)
    {
        if(mFling==false)
        {
            if (recordModel != null)
            {
                Spinner spnStus = (Spinner) findViewById(R.id.spn_students);
                if (view.getId() == R.id.btn_prev_stu)
                {
                    if(spnStus.getSelectedItemPosition()>0)
                    spnStus.setSelection(spnStus.getSelectedItemPosition()-1);
                }
                else if (view.getId() == R.id.btn_next_stu)
                {
                    if(spnStus.getSelectedItemPosition()<mChilds.length-1)
                    spnStus.setSelection(spnStus.getSelectedItemPosition() + 1);
                }
            }
        }

    }

    public void onPageButClick(View view)
    {

        // The unbraced nested if means the page is changed only when no slide is running and a
        // template is loaded. Example: with 5 pages and mPos 4, the next button is ignored.
        if(mFling==false)
        if (recordModel != null)
        {
            Spinner spnPages = (Spinner) findViewById(R.id.spn_pages);
            if (view.getId() == R.id.btn_prev_page)
            {
                if(mPos>0)
                    spnPages.setSelection(mPos-1);
            }
            else if (view.getId() == R.id.btn_next_page)
            {
                if(mPos<mPages.length-1)
                spnPages.setSelection(mPos + 1);
            }
        }
    }

    public void onCopyButClick(View view)
    {
        openContextMenu(view);

    }
    public void onSaveButClick(View view)
    {
       if(mCurrentView!=null)
       {
            mCurrentView.saveChange();
       }

    }

    /**
     * Builds a payload of the form {"PageID":3,"OID":7,"StudentID":12,"Values":[...]} from the
     * current page and child, adding one entry with ID, Type and Value for each input or textarea
     * value. vals keeps id to string value for the local copy; a repeated id would overwrite its
     * earlier entry in vals but add a second entry to Values.
     */
    private void copyText() throws JSONException
    {
        final HashMap<Integer,Object> vals=new HashMap<Integer, Object>(10);
        // The ids are inserted with %d, so each getter has to return an integer type or format
        // throws.
        final JSONObject jdata = new JSONObject(
                String.format("{\"PageID\":%1$d,\"OID\":%2$d,\"StudentID\":%3$d,\"Values\":[]}",
                        mCurrentPage.getPageId(),mCurrentPage.getOId(),mCurrentChild.getId()));
        JSONArray jvals = jdata.getJSONArray("Values");

        for(final RecordValue val:mCurrentView.getPageData().getValues())
        {
            if(val.getType().equals("input") || val.getType().equals("textarea") )
            {
                vals.put(val.getId(),val.getStringValue());

                if(jvals!=null )
                jvals.put(new JSONObject()
                 {{
                         put("ID", val.getId());
                         put("Type", val.getType());
                         put("Value", val.getStringValue());
                     }});
            }
        }
        copyData(jdata,vals);
    }

    /**
     * Same payload as copyText, but it collects only evaluate values and keeps them as ints.
     */
    private void copyEvalute() throws JSONException
    {
        final HashMap<Integer,Object> vals=new HashMap<Integer, Object>(10);
        final JSONObject jdata = new JSONObject(
                String.format("{\"PageID\":%1$d,\"OID\":%2$d,\"StudentID\":%3$d,\"Values\":[]}",
                        mCurrentPage.getPageId(),mCurrentPage.getOId(),mCurrentChild.getId()));
        JSONArray jvals = jdata.getJSONArray("Values");

        for(final RecordValue val:mCurrentView.getPageData().getValues())
        {
            if(val.getType().equals("evaluate") )
            {
                vals.put(val.getId(),val.getIntValue());

                if(jvals!=null )
                    jvals.put(new JSONObject()
                    {{
                            put("ID", val.getId());
                            put("Type", val.getType());
                            put("Value", val.getIntValue());
                        }});
            }
        }
        copyData(jdata,vals);
    }
    /**
     * Lets the user pick target students, and acts only when the dialog reports result 1. The
     * chosen ids are joined with commas, for example 4, 9 and 15 give "4,9,15", and posted with
     * the term id and the payload on a worker thread. On Status 1 the copy is applied to the local
     * RecordData; otherwise the server's Data text is shown.
     */
    private void copyData(final JSONObject jdata, final HashMap<Integer, Object> vals)
    {
        SelectStudentDialog studentDialog = new SelectStudentDialog(this, true, new OnDialogResultListener()
        {
            @Override
            public void onResult(DialogInterface dialog, int resultId)
            {
                if (resultId == 1)
                {
                    final ChildInfo[] childs = ((SelectStudentDialog) dialog).getSelects();
                    final ProgressDialog progressDialog = ProgressDialog.show(RecordActivity.this, "复制", "正在提交复制……");
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            final StringBuilder sb = new StringBuilder(childs.length * 8);
                            for (int i = 0; i < childs.length; i++)
                            {
                                if (i > 0)
                                {
                                    sb.append(',');
                                }
                                sb.append(childs[i].getId());
                            }
                            NetAPIQuery apiQuery = new NetAPIQuery("Record");
                            JSONObject jres = apiQuery.post("CopyData", new HashMap<String, Object>(3)
                            {
                                {
                                    put("termid", BusConfig.getClassInfo().getTermId());
                                    put("stuids", sb.toString());
                                    put("data", jdata.toString());
                                }
                            });
                            try
                            {
                                if (jres.getInt("Status") == 1)
                                {
                                    // The source child and page are read from the fields when the
                                    // reply arrives, not when the copy was started.
                                    RecordData.applyCopy(mCurrentChild.getId(), mCurrentPage.getOId(), childs, vals);
                                    doneHand.sendAndPassString(1, "操作成功");
                                }
                                else
                                    doneHand.sendAndPassString(0, jres.getString("Data"));
                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                                doneHand.sendAndPassString(0, e.getMessage());
                            }
                            progressDialog.dismiss();
                        }
                    }.start();
                    progressDialog.show();
                }
            }
        });
        studentDialog.show();
    }

    /**
     * Called after child changes, page switches and refreshes; with either the child or the page
     * missing, it clears the shown view instead of loading a record.
     */
    private void setRecordViewData()
    {
        if (mCurrentChild != null && mCurrentPage!=null)
        {
            RecordData data = RecordData.getData(mCurrentChild.getId(), mCurrentPage.getOId());
            mCurrentView.setViewData(data);
        }
        else
        {
            if (mCurrentView != null)
            {
                mCurrentView.resetViewData();
            }
        }

    }

    /**
     * An index outside the page array is ignored; for example, with 4 pages, pos 4 changes
     * nothing. The old view is recycled before the hidden switcher child is reused for the new
     * page, and mPos is updated only here.
     */
    private void setViewPage(int pos)
    {
        if (pos >= 0 && pos < mPages.length)
        {
            if (mCurrentView != null)
            {
                mCurrentView.recycle();
            }
            RecordPageView view = (RecordPageView) mSwitcher.getNextView();
            mCurrentPage = mPages[pos];
            view.setRecordPage(mCurrentPage);
            mPos = pos;
            mCurrentView = view;
            setRecordViewData();
        }

    }

    ViewSwitcher.ViewFactory mFactory = new ViewSwitcher.ViewFactory()
    {
        @Override
        public View makeView()
        {
            return new RecordPageView(RecordActivity.this);
        }
    };

    boolean mFling = false;

    /**
     * Flings that are more vertical than horizontal are consumed with no page change. A horizontal
     * speed above 10 px/s turns one page through the spinner. Example: velocityX -800 and
     * velocityY 200 is horizontal and negative, so it moves to mPos + 1 if that page exists.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        private static final float MIN_FLING_VELOCITY = 10.0f;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Returning false while a slide runs leaves the fling unhandled, so a second page
            // change cannot start mid-animation.
            if (mFling)
                return false;
            if (Math.abs(velocityY) > Math.abs(velocityX))
            {
                return true;
            }
            if (Math.abs(velocityX) > MIN_FLING_VELOCITY)
            {
                Spinner spnPages = (Spinner) findViewById(R.id.spn_pages);
                if (velocityX > 0)//手指是向右滑动的，反过来，它为负值，就属于下一个页面
                {
                    if(mPos>0)
                    spnPages.setSelection(mPos - 1);
                }
                else if (mPos < recordModel.getPages().length - 1)
                {
                    spnPages.setSelection(mPos + 1);
                }
                else if (mPos == recordModel.getPages().length - 1)
                {//最后一页
                }
            }
            return true;
        }
    }
    /**
     * Only attached to outgoing slides, so mFling marks the span from the start to the end of the
     * old page's exit.
     */
    Animation.AnimationListener animListen = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationStart(Animation animation)
        {
            mFling=true;
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            mFling=false;
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {

        }
    };
    /**
     * Receives the next activity result in place of the base class, then is dropped.
     */
    public void setRootActivityResultListener(OnRootActivityResultListener listener)
    {
        mActivityResultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // When a listener is set, it alone gets the result, and super.onActivityResult is skipped
        // for that call.
        if (mActivityResultListener != null)
        {
            mActivityResultListener.onActivityResult(requestCode, resultCode, data);
            mActivityResultListener = null;
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

}

/*
 * Shows a horizontally scrolling strip of image cards for one record widget. Each card is an
 * ImageView whose tag holds an image file name (fid plus ext), and getValue reads those tags back
 * in display order. An editable widget also gets a trailing add button whose context menu offers
 * three sources: the local gallery (request 1), the network album in PhotosActivity (read from a
 * shared extra when that screen stops), or a camera photo (request 3). Gallery and camera images
 * are saved locally, submitted for the current child and uploaded on a worker thread, and the card
 * is added through mBusHandler only after the upload succeeds. Menu picks and activity results
 * reach this view only because it registers itself with the hosting RecordActivity before showing
 * the menu or starting the activity.
 */
package bus.uiass;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import bus.dat.BusUtils;
import bus.dat.NetAPIQuery;
import bus.ent.BusConfig;
import bus.ent.ChildInfo;
import bus.ent.FileInfo;
import bus.ent.FileRelat;
import bus.ent.FileUploader;
import bus.ent.RecordValue;
import bus.ent.RecordWeiget;
import bus.host.BusActionBarActivity;
import bus.host.PhotosActivity;
import bus.host.R;
import bus.host.RecordActivity;
import bus.host.RecordFileViewActivity;

import java.io.File;
import java.util.ArrayList;

public class AlbumView extends HorizontalScrollView implements ValueWeiget,
        OnContextMenuSelectListener, OnRootActivityResultListener{
    RecordWeiget mWeiget;
    RecordValue mValue;
    /**
     * Holds the cards in display order, followed by the add button as the last child when the
     * widget is editable. addImageCard, resetViewData and getValue all subtract that one trailing
     * child.
     */
    LinearLayout mContainer;
    /**
     * Set by every added card and cleared by resetChangeState, so it reports whether cards were
     * added since the last load or reset.
     */
    boolean mIsChange;

    /**
     * The owning page; it loads each card's picture and supplies the page and page data handed to
     * the file viewer.
     */
    RecordPageView rootView;

    public AlbumView(Context context, RecordPageView rpv, RecordWeiget weiget) {
        super(context);
        mWeiget = weiget;
        rootView = rpv;
        mContainer = new LinearLayout(context);
        this.addView(mContainer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContainer.setGravity(Gravity.CENTER_VERTICAL);

        // Only an editable widget gets the add button, which is why the child-count arithmetic
        // elsewhere subtracts 1 only when canEdit is true.
        if (mWeiget.canEdit() == true) {
            ImageView add = new ImageView(context) {
                {
                    this.setPadding(20, 0, 2, 0);
                    this.setImageResource(R.drawable.add_photo);
                    this.setOnClickListener(new android.view.View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Registers this view so the activity forwards the chosen menu item to
                            // contextItemSelected; this cast assumes the page's context is a
                            // RecordActivity.
                            RecordActivity ra = (RecordActivity) rootView.getContext();
                            ra.setContextMenuSelectListener(AlbumView.this);
                            v.showContextMenu();
                        }
                    });

                    this.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

                        @Override
                        public void onCreateContextMenu(ContextMenu menu, View v,
                                                        ContextMenu.ContextMenuInfo menuInfo) {
                            // Group 80 with item ids 81, 82 and 83 are the ids that
                            // contextItemSelected switches on.
                            menu.add(80, 81, 0, "本地相册");
                            menu.add(80, 82, 0, "网络相册");
                            menu.add(80, 83, 0, "相机拍照");
                        }
                    });
                }
            };
            mContainer.addView(add);
        }
    }

    /**
     * Acts on the three add-button menu ids and ignores any other id; it returns false in every
     * case.
     */
    @Override
    public boolean contextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 81: {
                Intent intent = new Intent();
                // The picked image comes back to onActivityResult with request code 1 as a content
                // Uri, which is resolved to a file path there.
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                RecordActivity ra = (RecordActivity) this.getContext();
                ra.setRootActivityResultListener(AlbumView.this);
                ra.startActivityForResult(intent, 1);
            }
            break;
            case 82: {
                Intent intent = new Intent(this.getContext(), PhotosActivity.class);
                intent.putExtra("sel", true);
                // Only onStop does work: once the album screen stops, its selection is read back
                // and turned into cards.
                BusActionBarActivity.CycleEvent ce = new BusActionBarActivity.CycleEvent() {
                    @Override
                    public void onCreate(BusActionBarActivity activity) {

                    }

                    @Override
                    public void onResume(BusActionBarActivity activity) {

                    }

                    @Override
                    public void onPause(BusActionBarActivity activity) {

                    }

                    @Override
                    public void onStop(BusActionBarActivity activity) {
                        // The selection is read from the shared extra "checkedfiles"; a null or
                        // non-FileInfo[] value adds nothing, and these files get cards directly,
                        // with no upload.
                        Object obj = BusUtils.getExtra("checkedfiles");
                        if (obj != null && obj instanceof FileInfo[]) {
                            FileInfo[] fis = (FileInfo[]) obj;
                            for (FileInfo fi : fis) {
                                addImageCard(fi.getFid() + fi.getExt());
                            }
                        }

                    }
                };
                BusActionBarActivity
                        .startActivity(this.getContext(), intent, ce);
            }
            break;
            case 83: {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // mkdir creates only this last folder level, so the data root itself must already
                // exist.
                File fileDir = new File(BusConfig.getDataRoot() + "Files/");
                if (fileDir.exists() == false) {
                    fileDir.mkdir();
                }
                // The name is "IMG_" plus the current millisecond count plus ".JPG". The file is
                // kept in a field because onActivityResult reads the photo from this file, not
                // from the returned intent.
                mCameraFile = new File(fileDir, "IMG_"
                        + System.currentTimeMillis() + ".JPG");
                mCameraSave = Uri.fromFile(mCameraFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraSave);
                RecordActivity ra = (RecordActivity) this.getContext();
                ra.setRootActivityResultListener(AlbumView.this);
                ra.startActivityForResult(intent, 3);
            }
            break;

        }

        return false;
    }

    /**
     * Appends one card per stored value. Cards already present are kept. A null or empty array adds
     * nothing.
     */
    @Override
    public void setViewData(RecordValue value) {
        mValue = value;
        String[] vals = mValue.getMultiValues();
        if (vals != null && vals.length > 0) {
            for (int i = 0; i < vals.length; i++) {
                addImageCard(vals[i]);
            }
        }
        // Cleared after loading because addImageCard sets the flag for every card, including cards
        // that only come from stored data.
        resetChangeState();
    }

    /**
     * Inserts right before the add button of an editable widget, else at the end. With only the
     * add button present (1 child) the card goes to index 0; with 3 children it goes to index 2.
     */
    private void addImageCard(String imageName) {
        // Called on the UI thread from setViewData, from the album selection callback and from
        // upload results posted through mBusHandler.
        ImageView iw = new ImageView(this.getContext());
        iw.setPadding(2, 0, 2, 0);
        mContainer.addView(iw, mContainer.getChildCount() - (mWeiget.canEdit() ? 1 : 0),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        rootView.setDataFileImage(iw, imageName);
        // The tag is the value that getValue returns and the file name that cardClickListener
        // passes to the viewer.
        iw.setTag(imageName);
        iw.setOnClickListener(cardClickListener);
        mIsChange = true;
    }

    /**
     * Opens RecordFileViewActivity for the tapped card with its file name, type 0 and the edit
     * flag. The page, the page data and this widget's value go through BusUtils.putExtra rather
     * than through the intent.
     */
    private View.OnClickListener cardClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AlbumView.this.getContext(),
                    RecordFileViewActivity.class);
            intent.putExtra("file", (String) v.getTag());
            intent.putExtra("type", 0);
            intent.putExtra("canEdit", mWeiget.canEdit());
            BusUtils.putExtra("rcpage", rootView.getRecordPage());
            // 这里只传引用
            BusUtils.putExtra("rcdata", rootView.getPageData());
            BusUtils.putExtra("rcval", mValue);
            AlbumView.this.getContext().startActivity(intent);
        }
    };

    /**
     * Clears every card but keeps the add button, then clears the change state.
     */
    @Override
    public void resetViewData() {
        // The last child is the add button, which only an editable widget has.
        while (mContainer.getChildCount() > (mWeiget.canEdit() ? 1 : 0)) {
            // Removing index 0 again and again strips cards from the front; with 3 cards plus the
            // add button the loop runs 3 times and leaves 1 child.
            mContainer.removeViewAt(0);
        }
        resetChangeState();
    }

    /**
     * Returns the card tags in display order, excluding the add button of an editable widget. With
     * no cards the result is a zero-length array.
     */
    @Override
    public Object getValue() {
        // With the add button and 2 cards there are 3 children, so count is 2 and children 0 and 1
        // are read.
        int count = mContainer.getChildCount() - (mWeiget.canEdit() ? 1 : 0);
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            View view = mContainer.getChildAt(i);
            // Every card gets a tag in addImageCard, so each of the first count children has a
            // non-null tag.
            result[i] = view.getTag().toString();
        }
        return result;
    }

    @Override
    public boolean hasChange() {
        return mIsChange;
    }

    @Override
    public void resetChangeState() {
        // Also empties the pending-upload list along with the flag.
        mIsChange = false;
        mWaitUploads.clear();
    }

    /**
     * Carries upload outcomes from the worker threads back to the looper it was created on, where
     * cards and toasts are handled.
     */
    BusHandler mBusHandler = new BusHandler();
    File mCameraFile;
    Uri mCameraSave;
    /**
     * Starts with room for 4 entries; resetChangeState clears it.
     */
    ArrayList<FileInfo> mWaitUploads = new ArrayList<FileInfo>(4);

    /**
     * Handles the gallery result (1) and the camera result (3). Any result code other than
     * RESULT_CANCELED counts as a success, and other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode != Activity.RESULT_CANCELED) {
            // A null intent gives a null Uri; the lookup that follows then fails inside the try
            // and only its stack trace is printed.
            Uri uri = data == null ? null : data.getData();
            try {
                // The content Uri is mapped to a file path through the MediaStore DATA column of
                // the first row of the query.
                String[] proj = {MediaStore.Images.Media.DATA};
               @SuppressWarnings("deprecation")
                Cursor actualimagecursor = ((RecordActivity) this.getContext()).managedQuery(
                       uri, proj, null, null, null);
               int actual_image_column_index = actualimagecursor
                       .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
               actualimagecursor.moveToFirst();
               String img_path = actualimagecursor
                       .getString(actual_image_column_index);
               final File file = new File(img_path);
                // A path whose file is missing ends the flow silently, with no dialog and no
                // toast.
                if (file.exists()) {
                    // 显示进度对话框
                    final ProgressDialog dialog = new ProgressDialog(this.getContext());
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setTitle("相册");
                    dialog.setMessage("正在上传……");
                    dialog.setProgress(100);
                    dialog.setCancelable(false);

                    // Worker steps in order: build a local FileInfo, save it, submit it for the
                    // current child, and upload it only if that submission returns true. The
                    // result is then posted back, and the dialog is dismissed either way.
                    new Thread() {
                        @Override
                        public void run() {

                            final FileInfo lf = FileInfo.loadLocalFile(file,
                                    0, true);
                            // The total is kept as a double so that length / total divides as
                            // floating point; 512 bytes of 2048 gives 25 percent.
                            final double total = lf.getLength();
                            lf.insert();
                            // If submitFile returns false, no upload is tried and no toast is
                            // shown; only the dialog closes.
                            final FileUploader fu = new FileUploader();

                            //当前孩子统一处理成数组
                            ChildInfo []childs = new ChildInfo[]{((RecordActivity)getContext()).getCurrentChild()};
                            // 立刻提交到服务器，如果成功提交，再上传
                            if (FileRelat.submitFile(childs, new ArrayList<FileInfo>() {
                                {
                                    this.add(lf);
                                }
                            }) == true) {
                                fu.setUploadListner(new NetAPIQuery.HttpTransferListener() {

                                    @Override
                                    public void transferred(long length) {
                                        // Progress is the transferred byte count over the file
                                        // length, scaled to 0–100 for the horizontal dialog.
                                        dialog.setProgress((int) (length / total * 100.0));
                                    }
                                });

                                // On success the card is added, the status is set to 1 and the
                                // record is saved again, all on the handler's thread.
                                if (fu.upload(lf) == true) {
                                    mBusHandler.sendRun(1, new Runnable() {

                                        @Override
                                        public void run() {
                                            addImageCard(lf.getFid()
                                                    + lf.getExt());
                                            lf.setStus(1);
                                            lf.insert();
                                            Toast.makeText(getContext(),
                                                    "上传成功", Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    });
                                } else {
                                    mBusHandler.sendRun(1, new Runnable() {

                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(),
                                                    "上传失败", Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    });
                                }
                            }
                            // 关闭进度条对话框
                            dialog.dismiss();
                        }
                    }.start();
                    // The dialog is shown right after the worker starts; the worker closes it when
                    // done.
                    dialog.show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 3 && resultCode != Activity.RESULT_CANCELED) {
            // mCameraFile is the file named when the camera was started; this branch uses the same
            // submit-then-upload flow as the gallery branch.
            if (mCameraFile != null && mCameraFile.exists() == true) {
                // 显示进度对话框
                final ProgressDialog dialogCamera = new ProgressDialog(this.getContext());
                dialogCamera.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialogCamera.setTitle("请稍后");
                dialogCamera.setMessage("正在上传文件……");
                new Thread() {

                    @Override
                    public void run() {
                        // The photo is read from the file given to the camera as EXTRA_OUTPUT.
                        final FileInfo lf = FileInfo.loadLocalFile(mCameraFile,
                                0, true);
                        final double total = lf.getLength();
                        lf.insert();
                        final FileUploader fu = new FileUploader();
                        ChildInfo []childs = new ChildInfo[]{((RecordActivity)getContext()).getCurrentChild()};
                        // 立刻提交到服务器，如果成功提交，再上传
                        if (FileRelat.submitFile(childs, new ArrayList<FileInfo>() {
                            {
                                this.add(lf);
                            }
                        }) == true) {
                            fu.setUploadListner(new NetAPIQuery.HttpTransferListener() {

                                @Override
                                public void transferred(long length) {
                                    dialogCamera.setProgress((int) (length / total * 100.0));
                                }
                            });

                            if (fu.upload(lf) == true) {
                                mBusHandler.sendRun(1, new Runnable() {

                                    @Override
                                    public void run() {

                                        addImageCard(lf.getFid() + lf.getExt());
                                        lf.setStus(1);
                                        lf.insert();
                                        Toast.makeText(getContext(),
                                                "上传成功", Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                            } else {
                                mBusHandler.sendRun(1, new Runnable() {

                                    @Override
                                    public void run() {

                                        Toast.makeText(getContext(),
                                                "上传失败", Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                            }
                        }
                        // 关闭进度条对话框
                        dialogCamera.dismiss();
                    }
                }.start();
                // Shown after the worker starts, as in the gallery branch.
                dialogCamera.show();
                new Thread() {

                    @Override
                    public void run() {

                    }
                }.start();

            }
        }
    }
}

/*
 * Scans one folder on a background thread for picture files whose capture date is within a time
 * range, optionally requiring a GPS position, and fills parallel result lists with path, date,
 * position and altitude. The worker posts state codes to the handler, which opens, updates and
 * closes a progress dialog; the dialog's positive button clears isJobContinue to stop the loop.
 * When the scan ends, the handler calls afterGetList, which warns on an empty result and then
 * notifies the OnEndGetList listener, so the lists should be read only after that callback.
 */
package tw.fenvitia.balawu.toolbox;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mapsforge.core.model.LatLong;

public class PictureFile {
    private static final int HANDLE_SHOW_ERROR = -8;
    private static final int HANDLE_IMPORT_START = 0;
    private static final int HANDLE_IMPORT_ING = 1;
    private static final int HANDLE_IMPORT_END = 2;
    private static final int HANDLE_FINISH = 90;
    BalaTool tool;
    Context mContext;
    //----[取得之結果
    public List<String> lstPicPath = new ArrayList<String>();
    /**
     * Parallel to lstPicPath, index for index.
     */
    public List<String> lstPicDate = new ArrayList<String>();
    /**
     * Position and altitude get an entry only when a position was found, so with isNeedLatLong
     * false these two lists stay empty while path and date fill.
     */
    public List<LatLong> lstPicPos = new ArrayList<LatLong>();
    public List<Double> lstPicEle = new ArrayList<Double>();
    public boolean isNeedLatLong = true;
    //----[進度顯示機制
    DailogProgressBar dailogPb;
    /**
     * maxSize counts every folder entry including subfolders, okSize counts files examined and
     * yesSize counts accepted pictures; the worker writes them and the handler reads them.
     */
    int maxSize = 0;
    int okSize = 0;
    int yesSize = 0;
    String strHandleMessage = "";
    String strHandleDesc = "";
    boolean isJobContinue = true; //--檢查正在執行的 thread 是否要中止
    private OnEndGetList mListener;

    //------------------------[建構]-----------------------------------------------------//
    public PictureFile(Context context, BalaTool us) {
        mContext = context;
        tool = us;
        initivalValue();
    }

    //------------------------[外掛方法]--------------------------------------------------//
    public void initivalValue() {
        // New lists are assigned rather than cleared, so a list reference a caller kept from an
        // earlier scan keeps its old contents.
        lstPicPath = new ArrayList<String>();
        lstPicDate = new ArrayList<String>();
        lstPicPos = new ArrayList<LatLong>();
        lstPicEle = new ArrayList<Double>();
    }

    public void getListByDateRange(String folderName, final String inTitle, Date dateFrom, Date dateTo) {
        // A null bound returns without resetting the lists or calling the listener.
        if (dateFrom == null || dateTo == null)
            return;

        getListByDateRange(folderName, inTitle, dateFrom.getTime(), dateTo.getTime());
    }

    public void getListByDateRange(String folderName, final String inTitle, final long timeFrom, final long timeTo) {
        //----[初始值
        initivalValue();
        // With no folder the lists are emptied but no dialog, message or listener call follows.
        if (folderName == null)
            return;

        //----[讀取檔案清單
        final File[] curFolder = new File(folderName).listFiles();
        // listFiles gives null when the path is not a readable directory; an empty folder gives an
        // empty array, runs the thread and ends with the no-pictures warning.
        if (curFolder == null) {
            tool.showMessage("資料夾內沒有照片檔!!");
            return;
        }
        // Both bounds zero disables date filtering; otherwise the range is inclusive, e.g. a
        // picture taken exactly at timeTo is kept.
        final boolean isAll = (timeFrom == 0 && timeTo == 0);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                isJobContinue = true;
                //---[初始化進度機制
                strHandleDesc = inTitle;
                maxSize = curFolder.length;
                okSize = 0;
                yesSize = 0;
                sendMsg(HANDLE_IMPORT_START);

                //---[逐一取出
                LatLong tmpPos = null;
                // The stop flag is checked before each entry, and HANDLE_IMPORT_END is still sent
                // afterwards, so a cancelled scan reaches the listener with partial lists.
                for (int i = 0; i < maxSize && isJobContinue; i++) {
                    if (curFolder[i].isDirectory())
                        continue;
                    String tmpName = curFolder[i].getPath();
                    String lowerName = curFolder[i].getName().toLowerCase();
                    // Progress advances for every file, picture or not, while the description
                    // shows how many pictures were accepted so far.
                    okSize++;
                    strHandleDesc = String.format("找到%d張照片", yesSize);
                    sendMsg(HANDLE_IMPORT_ING);

                    //---[檢查是否為照片檔案，取出不含副檔名的檔案名稱
                    if (!tool.isPictureFile(lowerName)) continue;
                    String fileKey = "";
                    int point = lowerName.lastIndexOf(".");
                    if (point > 0) {
                        fileKey = lowerName.substring(0, point);
                    }

                    //---[照片的日期資訊
                    String saveDate = tool.getPictureDate(tmpName);
                    // Pictures with no date, or a date string under 16 characters, are skipped
                    // before string2Date is called.
                    if (saveDate == null || saveDate.length() < 16) {
                        continue;
                    }

                    //---[日期範圍檢查
                    long picTime = tool.string2Date(saveDate).getTime();
                    if (isAll || (picTime >= timeFrom && picTime <= timeTo)) {

                        //---[位置資訊
                        if (isNeedLatLong) {
                            // A picture without a position is dropped entirely when positions are
                            // required.
                            tmpPos = tool.getPictureLatLong(tmpName);
                            if (tmpPos == null)
                                continue;
                        }

                        //---[放入清單
                        yesSize++;
                        lstPicPath.add(curFolder[i].getAbsolutePath());
                        lstPicDate.add(saveDate);
                        if (tmpPos != null) {
                            double high = tool.getPictureAltitude(tmpName, tmpPos);
                            lstPicPos.add(tmpPos);
                            lstPicEle.add(high);
                        }
                    }
                }

                //---[結束狀態
                sendMsg(HANDLE_IMPORT_END);
            }
        });

        thread.start();
    }

    public void setIsNeedPos(boolean isNeed) {
        isNeedLatLong = isNeed;
    }

    private void sendMsg(int iState) {
        Message nowMsg = new Message();
        nowMsg.what = iState;
        handler.sendMessage(nowMsg);
    }

    private void startDailogProgressBar(String title, int count) {
        // Closing first keeps a second START from leaving an earlier dialog open.
        closeProgressBar();

        //---[開視窗
        dailogPb = new DailogProgressBar(mContext, "搜尋照片中", title, count);
        dailogPb.show();
        Button button = dailogPb.getButton(Dialog.BUTTON_POSITIVE);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the flag stops the worker; the dialog closes at once, and the later END
                    // message finds it no longer showing.
                    isJobContinue = false;
                    dailogPb.dismiss();
                }
            });
    }

    public void closeProgressBar() {
        try {
            if (dailogPb != null && dailogPb.isShowing()) {
                dailogPb.dismiss();
            }
        } catch (Exception e) {

        } finally {
            // The reference is cleared even if dismiss throws, so the next START always builds a
            // new dialog.
            dailogPb = null;
        }
    }

    //------------------------[訊息回應]-----------------------------------------------//
    public final Handler handler = new Handler() {    //---拿來做更新view之用
        @Override
        public void handleMessage(Message nowMsg) {
            if (!Thread.currentThread().isInterrupted()) {
                String strShow;
                switch (nowMsg.what) {
                    case HANDLE_SHOW_ERROR:
                        if (strHandleMessage != null && strHandleMessage.length() > 0) {
                            tool.showDialogMessage("照片檔讀取失敗!!", strHandleMessage);
                        }
                        break;
                    case -1:
                        strShow = nowMsg.getData().getString("error");
                        Toast.makeText(mContext, strShow, Toast.LENGTH_SHORT).show();
                        break;
                    case HANDLE_IMPORT_START:
                        closeProgressBar();
                        // maxSize becomes the bar's maximum, which the worker set before sending
                        // START.
                        startDailogProgressBar(strHandleDesc, maxSize);
                        break;
                    case HANDLE_IMPORT_ING:
                        // okSize is the bar's value, so a folder of 10 entries with 2 subfolders
                        // stops at 8 of 10.
                        dailogPb.setValueAndDesc(okSize, strHandleDesc);
                        break;
                    case HANDLE_IMPORT_END:
                        closeProgressBar();
                        afterGetList();
                        break;
                }
            }

            super.handleMessage(nowMsg);
        }
    };

    //----------[後續處理
    public void setmListener(OnEndGetList mListener) {
        this.mListener = mListener;
    }

    public interface OnEndGetList {
        public void endGetList();
    }

    public void afterGetList() {
        // The warning fires only when both the path and position lists are empty; the listener is
        // called either way.
        if ((lstPicPath == null || lstPicPath.size() < 1) && (lstPicPos == null || lstPicPos.size() < 1)) {
            tool.showMessage("沒有找到任何照片檔案!!");
        }

        if(mListener!=null) mListener.endGetList();

    }
}

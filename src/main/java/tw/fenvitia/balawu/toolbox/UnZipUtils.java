/*
 * Extracts zip archives into a folder, either on the calling thread or on a new worker thread, and
 * reports progress through a Handler that drives a progress dialog, error toasts and a completion
 * listener. unZipFileBatch streams the entries, writes them under the target folder and posts
 * HANDLE_* codes. The extraction code and the handler share the progress fields (curSize, maxSize,
 * strHandleMessage, pctFactor, nextFactor) and the cancel flag isJobContinue, which the dialog's
 * positive button clears. Static helpers extract only the entries whose names contain a filter,
 * list entry names, and check that a resolved path stays inside a base folder.
 */
package tw.fenvitia.balawu.toolbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnZipUtils {
	Context mContext;
	public UnZipUtils(Context mContext) {
		this.mContext = mContext;
	}
	static private Toast toast = null;
	/**
	 * Size of both the copy buffer and the output stream buffer (1 MiB); a new buffer is allocated
	 * for each extracted entry.
	 */
	private static final int BUFF_SIZE = 1024*1024;

	/**
	 * Message codes posted by sendMsg or handler.sendMessage and dispatched in handleMessage.
	 */
	private static final int HANDLE_SHOW_ERROR = -8;

	private static final int HANDLE_UNZIP_START = 110;
	private static final int HANDLE_UNZIP_ING =  111;
	private static final int HANDLE_FINISH = 190;

	String strHandleMessage = "";
	/**
	 * Cleared by the dialog's positive button and read by the extraction loops, hence volatile;
	 * each batch resets it to true before reading.
	 */
	volatile boolean isJobContinue = true;
	boolean isUseThread = false;
	/**
	 * Archive size in bytes while extracting; after the batch it is overwritten with the number of
	 * files written, so HANDLE_FINISH can pass that count to the listener.
	 */
	long maxSize = 0;
	long curSize = 0;
	/**
	 * Progress step, about 1% of the archive size, set when HANDLE_UNZIP_START is handled, and the
	 * curSize threshold that must be passed before the next progress message.
	 */
	long pctFactor = 1;
	long nextFactor = 1;
	String curZipFilename = "";
	String saveFilename = "";
	int idx = 0;
	boolean isContinue = true;
	public ZipUtils.OnZiping zipingListener;
	DailogProgressBar dailogPb;

	/**
	 * On the caller's thread it returns the extracted file count; in threaded mode it returns 0 at
	 * once and the count arrives later through zipingListener.ziping.
	 */
	public int unZipFile(final String zipFilename, final String folderPath, boolean isUseThread){
		this.isUseThread = isUseThread;
		if(isUseThread){
			new Thread(new Runnable() {
				@Override
				public void run() {
					unZipFileBatch(zipFilename,folderPath,UnZipUtils.this.isUseThread);
				}
			}).start();
			return 0;
		}else{
			return unZipFileBatch(zipFilename,folderPath,isUseThread);
		}
	}

	/**
	 * Writes each regular entry under folderPath, creating folders as needed, and returns how many
	 * files were written (0 if the archive can't be opened). It posts HANDLE_FINISH at the end,
	 * preceded by HANDLE_SHOW_ERROR if reading or writing failed; start and progress messages are
	 * posted only in threaded mode.
	 */
	public int unZipFileBatch(String zipFilename, String folderPath, boolean isUseThread) {
		this.isUseThread = isUseThread;
		// The trailing separator makes folderPath + entry name a path inside the folder.
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		File descFileDir = new File(folderPath);
		if(descFileDir.exists() == false){
			descFileDir.mkdirs();
		}
		File zipFile = new File(zipFilename);
		saveFilename = zipFile.getName();
		int cnt = 0;
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(zipFile);
			// Progress is measured against the compressed archive size read from the file channel,
			// not against the extracted bytes.
			maxSize = fis.getChannel().size();
			curSize = 0;
			isJobContinue = true;
			strHandleMessage = "解壓縮中...";
			if (this.isUseThread){
				handler.sendMessage(handler.obtainMessage(HANDLE_UNZIP_START, maxSize));
			}
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry;
			zis.closeEntry();
			BufferedOutputStream bos = null;
			try {
				// Cancellation is checked before each entry and inside the copy loop; a copy cut
				// short still closes its partly written file and counts it.
				while((entry = zis.getNextEntry()) != null && isJobContinue) {
					strHandleMessage = entry.getName();
					curZipFilename = folderPath + entry.getName();
					File file = new File(curZipFilename);
					// Skips any entry whose canonical path resolves outside the target folder,
					// such as a name starting with ../.
					if (!isInsideFolder(descFileDir, file)) {
						continue;
					}
					// entries ending with '/' or already existing folders are created as directories
					if (file.isDirectory() || curZipFilename.charAt(curZipFilename.length()-1) == '/') {
						file.mkdir();
						continue;
					}
					// Parent folders are created here, since a file entry can arrive without a
					// separate folder entry before it.
					File parent = file.getParentFile();
					if(!parent.exists()) {
						parent.mkdirs();
					}
					byte[] buffer = new byte[BUFF_SIZE];
					FileOutputStream fos = new FileOutputStream(file);
					bos = new BufferedOutputStream(fos, BUFF_SIZE);
					int readLen = 0;
					while ((readLen = zis.read(buffer, 0, BUFF_SIZE)) != -1 && isJobContinue) {
						bos.write(buffer, 0, readLen);
						curSize+= readLen;
						// Posts progress about once per pctFactor bytes: with a 5,000,000-byte
						// archive pctFactor is 50,000, so once curSize passes 50,000 the next post
						// waits until it passes curSize + 50,000.
						if (this.isUseThread && curSize > nextFactor){
							this.sendMsg(HANDLE_UNZIP_ING);
							nextFactor = curSize + pctFactor;
						}
					}
					bos.flush();
					bos.close();
					fos.close();
					cnt++;
					// Resets curSize from uncompressed bytes back to archive bytes read so far,
					// the same scale as maxSize.
					curSize = fis.getChannel().position();
					if (this.isUseThread) this.sendMsg(HANDLE_UNZIP_ING);
				}
				zis.close();
				fis.close();
			} catch (IllegalArgumentException |IOException e) {
				Log.e("unZipFileBatch", "IllegalArgumentException | IOException");
				e.printStackTrace();
				strHandleMessage = "解壓縮失敗: " + saveFilename;
				this.sendMsg(HANDLE_SHOW_ERROR);
			} finally {
				closeQuietly(bos);
				closeQuietly(zis);
			}
		} catch (IllegalArgumentException |IOException e) {
			Log.e("unZipFileBatch", "IllegalArgumentException | IOException");
			e.printStackTrace();
			strHandleMessage = "解壓縮失敗: " + saveFilename;
			this.sendMsg(HANDLE_SHOW_ERROR);
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			closeQuietly(fis);
		}
		// maxSize now carries the file count that HANDLE_FINISH hands to the listener.
		maxSize = cnt;
		this.sendMsg(HANDLE_FINISH);
		return cnt;
	}

	public boolean isZipFile(String filename){
		return isZipFile(new File(filename));
	}

	/**
	 * True when the file opens as a zip stream with at least one entry; a missing, unreadable,
	 * non-zip or empty file gives false.
	 */
	public boolean isZipFile(File file){
		if (file == null) return false;
		boolean fg = false;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			zis.closeEntry();
			fg = zis.getNextEntry() != null;
			zis.close();
			fis.close();
			return fg;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(fis);
		}
		return fg;
	}

	/**
	 * mContext must be an Activity because it is cast; while that Activity is finishing the text
	 * only goes to the log. The static toast is reused, so a new message replaces the one on
	 * screen instead of queuing.
	 */
	public void showMessage(String msg){
		if (mContext == null) return;
		if (msg == null || msg.length() < 1) return;
		if (((Activity) mContext).isFinishing()){
			Log.e("showMessage: ", msg);
		}else{
			if (toast == null){
				toast = Toast.makeText(mContext,msg,Toast.LENGTH_SHORT);
			}else{
				toast.setText(msg);
				toast.setDuration(Toast.LENGTH_SHORT);
			}
			toast.show();
		}
	}


	/**
	 * Extracts only the entries whose names contain filter into descDir and returns the regular
	 * files written, in archive order; folders are created but not returned. Errors reach the
	 * caller after the archive has been closed.
	 */
	public static ArrayList<File> upZipSelectedFile(File zipFile, String descDir, String filter) throws ZipException, IOException{
		ArrayList<File> files = new ArrayList<File>();
		File pathFile = new File(descDir);
		if(!pathFile.exists()){
			pathFile.mkdir();
		}

		ZipFile zip = new ZipFile(zipFile); 
		try {
		for(Enumeration<?> entries = zip.entries(); entries.hasMoreElements();){
			ZipEntry entry = (ZipEntry) entries.nextElement();
			if(entry.getName().contains(filter)){
				String zipEntryName = entry.getName(); 
				InputStream in = zip.getInputStream(entry);
				String outPath = descDir + File.separator + zipEntryName;
				outPath = new String(outPath.getBytes(),"utf-8");
				File file = new File(outPath); 
				if(!isInsideFolder(new File(descDir + File.separator), file)){
					in.close();
					continue;
				}
				if(entry.isDirectory()){
					in.close();
					file.mkdirs();
					continue;
				}
				// Missing parent folders are created before the empty file.
				if(!file.exists()){
					File parentFile = file.getParentFile();
					if(!parentFile.exists()){
						parentFile.mkdirs();
					}
					file.createNewFile();
				}
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buf1 = new byte[BUFF_SIZE];
					int len;
					while((len = in.read(buf1)) > 0){
						out.write(buf1,0,len);
					}
				} finally {
					in.close();
					out.close();
				}
				files.add(file);
			}

		}
		} finally {
			zip.close();
		}
		return files;
	}

	/**
	 * Canonical paths resolve .. segments and symbolic links; the separator added to the prefix
	 * keeps a sibling such as /data/outX from passing as inside /data/out. The base folder itself
	 * counts as inside.
	 */
	private static boolean isInsideFolder(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	public static ArrayList<String> getEntriesNames(File zipFile)  throws ZipException, IOException{
		ArrayList<String> entryNames = new ArrayList<String>(); 
		Enumeration<?> entries = getEntriesEnumeration(zipFile); 
		while(entries.hasMoreElements()){
			ZipEntry entry = (ZipEntry) entries.nextElement();
			entryNames.add(new String(getEntryName(entry).getBytes("utf-8"))); 
		}
		return entryNames; 
	}

	/**
	 * Copies the entries into a list before the ZipFile is closed, so the returned enumeration
	 * stays usable afterwards.
	 */
	public static Enumeration<?> getEntriesEnumeration(File zipFile) throws ZipException, IOException{
		ZipFile zip = new ZipFile(zipFile);
		try {
			return Collections.enumeration(Collections.list(zip.entries()));
		} finally {
			zip.close();
		}
	}  

	public static String getEntryComment(ZipEntry entry) throws UnsupportedEncodingException{ 
		String comment = entry.getComment();
		if (comment == null) return null;
		return new String(comment.getBytes("utf-8"));
	}  

	public static String getEntryName(ZipEntry entry) throws UnsupportedEncodingException{
		String zipEntryName =  entry.getName(); 
		return new String(zipEntryName.getBytes("utf-8"));
	}


	/**
	 * A null argument is ignored, and a failed close is only printed.
	 */
	public static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the code is sent; the handler reads the shared fields when it runs, so the text it
	 * shows may be newer than at posting time.
	 */
	private void sendMsg(int hanleType){
		Message msg=new Message();
		msg.what=hanleType;
		handler.sendMessage(msg);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that created this object, so
	 * dialog and toast work runs there while the extraction code only posts codes.
	 */
	private Handler handler = new Handler(){    
		public void handleMessage(Message msg) {
			if(!Thread.currentThread().isInterrupted()){
				switch(msg.what) {
					case HANDLE_UNZIP_START:
						long startMax = (Long) msg.obj;
						closeProgressBar();
						startDailogProgressBar(strHandleMessage,startMax);
						// Example: startMax 5,000,000 gives pctFactor 50,000; an archive under 100
						// bytes gives 0, and nextFactor 0 then lets every read post progress.
						pctFactor = startMax==0 ? 1 : startMax/100;
						if (pctFactor <= 0){
							nextFactor = 0;
						}else{
							nextFactor = pctFactor;
						}
						break;
					case HANDLE_UNZIP_ING:
						if(dailogPb != null) dailogPb.setValueAndDesc(curSize,strHandleMessage);
						break;

					case HANDLE_FINISH:
						closeProgressBar();
						// maxSize holds the written file count here, not a byte size.
						if (isUseThread && zipingListener != null) zipingListener.ziping((int)maxSize,"");
						break;

					case HANDLE_SHOW_ERROR:
						// The dialog is closed here, and a HANDLE_FINISH message still follows
						// from unZipFileBatch.
						if (strHandleMessage != null && strHandleMessage.length() > 0){
							closeProgressBar();
							showMessage(strHandleMessage);
						}
						break;

				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The positive button cancels: it clears isJobContinue so both extraction loops stop at their
	 * next check.
	 */
	private void startDailogProgressBar(String desc, long max){
		closeProgressBar();
		dailogPb = new DailogProgressBar(mContext,"檔案解壓縮中",desc,max);
		dailogPb.show();
		Button btn = dailogPb.getButton(DialogInterface.BUTTON_POSITIVE);
		if (btn != null)
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					isJobContinue = false;
					dailogPb.dismiss();
				}
			});
	}

	/**
	 * dailogPb is set to null even when dismissing throws.
	 */
	public void closeProgressBar() {
		try{
			if(dailogPb != null){
				if(dailogPb.isShowing()){dailogPb.dismiss();}
			}
		}catch(Exception ex){
		}finally{
			dailogPb = null;
		}
	}

	public void setZipingListener(ZipUtils.OnZiping listener) {
		zipingListener = listener;
	}

	public interface OnZiping {
		boolean getJobContinue();

		void ziping(int progress, String message);
	}
}

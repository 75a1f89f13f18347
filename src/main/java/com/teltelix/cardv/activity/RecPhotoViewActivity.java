/*
 * Shows one photo from a URL passed in the launching intent and lets the user save it to the local
 * album or delete it. init loads the image twice through ImageLoader: once to keep the bitmap and
 * its disk-cache file for saving and sharing, and once for display. Saving runs on a worker thread
 * that writes a JPEG, broadcasts the change and reports to the UI through dealHandler. Deleting
 * first tries a command URL built from fPath and may fall back to a "?del=1" request on the photo
 * URL, whose XML Status reply decides success. Results go back to the caller with code 1 after a
 * delete and code 2 after a save.
 */
package com.teltelix.cardv.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.jalrovia.sportdv.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.NetworkGet;
import com.teltelix.cardv.utils.XmlParserModel;
import com.teltelix.cardv.view.CustomerDialog;
import com.teltelix.cardv.view.touchImageView.TouchImageView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

public class RecPhotoViewActivity extends BaseActivity implements OnClickListener{
	private static final String TAG = "RecPhotoViewActivity";
	private ImageView ivDetail;
	private ImageView ivDown, ivShare, ivDel;
	private View mainView;
	/**
	 * Appended to Const.deleteFileCmd to delete by command; when the caller passes none,
	 * deleteFileByCmd goes straight to the web request.
	 */
	private String fImgPath;
	private String sImgPath;
	private String sImgName;
	private String imgCachePathString;
	/**
	 * Set only in the loader callback, so saving and the WeChat Moments share rely on the load
	 * having completed.
	 */
	private Bitmap mBitmap;
	/**
	 * Caller's index for this photo, returned unchanged with a delete result.
	 */
	private int position;
	/**
	 * Sent back to the caller under "collect" with both save and delete results.
	 */
	private boolean bCollect;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mSaveDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The layout is inflated into mainView before init runs, because init finds every view
	    // through mainView.
	    mainView = LayoutInflater.from(this).inflate(R.layout.activity_onlinepicview, null);
	    setContentView(mainView);
	    init();
		setTitleBarBack();
		setTitleBarTitle(getResources().getString(R.string.tupian));
    }
	
	public void init() {
		 // The extras must hold "imgPath"; without it sImgPath is null and lastIndexOf throws.
		 Bundle bundle = getIntent().getExtras();
		 sImgPath = bundle.getString("imgPath");
		 position = bundle.getInt("imgPos");
		 fImgPath = bundle.getString("fPath");
		 // The name is the text after the last '/', e.g. "cam/pics/a.jpg" gives "a.jpg"; with no
		 // '/' the index is 0 and the whole path is kept.
		 int start = sImgPath.lastIndexOf('/') + 1;
		 sImgName = sImgPath.substring(start);
		 ivDetail = (TouchImageView) mainView.findViewById(R.id.chakantu);
		 ivDown = (ImageView) mainView.findViewById(R.id.iv_imgdown);
		 ivDel = (ImageView) mainView.findViewById(R.id.iv_imgdel);
		 ivDown.setOnClickListener(this);
		 ivDel.setOnClickListener(this);
		 
		 DisplayImageOptions options = new DisplayImageOptions.Builder()
	     .showImageOnLoading(R.drawable.default_photo)
	     .showImageOnFail(R.drawable.default_photo)
	     .cacheInMemory(true).cacheOnDisk(true)
	     .bitmapConfig(Bitmap.Config.RGB_565)
	     .build();
		 // This load displays nothing; it captures the decoded bitmap and the disk-cache file for
		 // later save and share.
		 ImageLoader.getInstance().loadImage(sImgPath, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				mBitmap = loadedImage;
				// The share's image path is this cached file, valid because the options enable
				// disk caching.
				imgCachePathString = ImageLoader.getInstance().getDiskCache().get(sImgPath).getPath();
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
		 // A second request with placeholder options shows the image; caching lets both requests
		 // reuse one download.
		 ImageLoader.getInstance().displayImage(sImgPath, ivDetail, options);
		 Log.i(TAG, " FImagePath : " + fImgPath);
	}
	/**
	 * Builds a silent one-key share of the cached image file; for WeChat Moments the callback
	 * supplies the bitmap itself instead.
	 */
	private void showShare() {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		oks.setSilent(true);
		oks.setImagePath(imgCachePathString);
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			
			@Override
			public void onShare(Platform platform, ShareParams paramsToShare) {
				if(WechatMoments.NAME.equals(platform.getName())) {
					paramsToShare.setImageData(mBitmap);
				}
			}
		});
		oks.show(this);
	}
		/**
		 * Copies the stream into memory in 1024-byte chunks until read returns -1, closing both
		 * streams before returning the bytes.
		 */
		public static byte[] readStream(InputStream inStream) throws Exception {  
		        ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
		        byte[] buffer = new byte[1024];  
		        int len = -1;  
		        while((len = inStream.read(buffer)) != -1){  
		            outStream.write(buffer, 0, len);  
		        }  
		        outStream.close();  
		        inStream.close();  
		        return outStream.toByteArray();  
		    }  
		/**
		 * Issues a GET with a five-second connect timeout and returns the body stream only for
		 * HTTP 200, otherwise null.
		 */
		public InputStream getImageStream(String path) throws Exception{  
		        URL url = new URL(path);  
		        HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
		        conn.setConnectTimeout(5 * 1000);  
		        conn.setRequestMethod("GET");  
		        if(conn.getResponseCode() == 200){  
		            return conn.getInputStream();  
		        }  
		        return null;  
		   }
		private  boolean saveFile(Bitmap bm, String bitName) throws IOException {  
		    // The album folder is created on first use; mkdirs' result is not checked.
		    File tmpDir = new File(Const.ALBUM_PATH);
		    if (!tmpDir.exists()) {  
		        tmpDir.mkdirs();  
		    } 		    
		    // The path is plain concatenation, so Const.ALBUM_PATH needs a trailing separator; a
		    // file of the same name is overwritten.
		    File file = new File(Const.ALBUM_PATH + sImgName);  
		    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));  
		    // The image is re-encoded as JPEG at quality 80 whatever format it was loaded in. The
		    // stream is closed on every path, and a file that was not fully written is deleted.
		    boolean result = false;
		    try {
		        result = bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);  
		        bos.flush();  
		    } finally {
		        bos.close();  
		        if (!result) {
		            file.delete();
		        }
		    }
		    return result;
		}  
		/**
		 * Runs on a worker thread started from onClick, so it only posts to dealHandler and never
		 * touches views directly.
		 */
		private Runnable saveFileRunnable = new Runnable(){
	        @Override
	        public void run() {
	        	boolean storePicSuccess;
	            try{
	            	storePicSuccess = saveFile(mBitmap, sImgName);
	            	if(storePicSuccess) {
	            		// Other screens learn of the new album file through this "pictureChange"
	            		// broadcast, sent only when the write succeeded.
	            		Intent intent = new Intent("pictureChange");
						intent.putExtra("pictureChange", true);
						RecPhotoViewActivity.this.sendBroadcast(intent);
	            	}
	            	// A message is sent on success and on failure (also from the catches below), and
	            	// the handler shows a toast for each.
	            	Message msg = dealHandler.obtainMessage();
	            	Bundle data = new Bundle();
	            	data.putBoolean("storePicSuccess", storePicSuccess);
	            	msg.setData(data);
	            	dealHandler.sendMessage(msg);
		    		Intent intent = new Intent();
					Bundle data2 = new Bundle();
					data2.putBoolean("collect", bCollect);
					intent.putExtras(data2);
					// Result code 2 is set whenever no exception occurred, even if compress
					// returned false.
					RecPhotoViewActivity.this.setResult(2, intent);
	            }
	            catch(IOException e){
	                   e.printStackTrace();
	                   // An empty message carries no "storePicSuccess" key, which the handler
	                   // reads as false and shows the failure toast.
	                   dealHandler.sendEmptyMessage(0);
	            }
	            catch (Exception e) {
	                   e.printStackTrace();
	                   dealHandler.sendEmptyMessage(0);
	            }
	            finally{
	                   // The progress dialog is dismissed on every path, including after
	                   // exceptions.
	                   mSaveDialog.dismiss();
	            }          
	        }       
	    };
	    /**
	     * Created with the activity on the main thread, so handleMessage runs there and can show
	     * toasts.
	     */
	    private Handler dealHandler = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            Bundle data = msg.getData();
	            // getBoolean returns false for a missing key, so every message without data counts
	            // as a failure.
	            Boolean result = data.getBoolean("storePicSuccess");
	            if(result){
	                Toast.makeText(RecPhotoViewActivity.this, RecPhotoViewActivity.this.getResources().getString(R.string.store_success), Toast.LENGTH_SHORT).show();
	            } else {
	                Toast.makeText(RecPhotoViewActivity.this, R.string.store_failed, Toast.LENGTH_SHORT).show();
	            }       
	        }       
	    };
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_imgdown:{
			// The indeterminate dialog stays up until the worker's finally block.
			mSaveDialog= ProgressDialog.show(RecPhotoViewActivity.this, getResources().getString(R.string.store_pic), getResources().getString(R.string.store_pic_ing), true);
			new Thread(saveFileRunnable).start();
		}
		break;
		case R.id.iv_imgdel: {
			// Nothing is deleted until the user confirms; cancel only closes the dialog.
			new CustomerDialog(RecPhotoViewActivity.this).builder()
				.setTitle(getResources().getString(R.string.delete_pic_title))
				.setMsg(getResources().getString(R.string.delete_pic_content))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.conform), new OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteFileByCmd();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				}).show();
		}
		break;
		case R.id.ibtn_return:{
			finish();
		}
		break;
		default:
			break;
		}
	}
	/**
	 * The progress dialog opened here is dismissed by whichever callback finishes the delete,
	 * including deletePicWeb's.
	 */
	private void deleteFileByCmd() {
		mProgressDialog = ProgressDialog.show(RecPhotoViewActivity.this, null, getResources().getString(R.string.photo_deleteing));
		if(fImgPath != null) {
			// The "" between the two parts turns the concatenation into a String even if either
			// part is null.
			String url = Const.deleteFileCmd + "" + fImgPath;
			Log.i(TAG, "Delete url : " + url);
			NetworkGet.netword(context, url, new Success() {

				@Override
				public void run(String json) {
					// An empty reply to the command URL falls back to the web delete. Only a
					// Status of 0 counts as deleted.
					if (TextUtils.isEmpty(json)) {
						deletePicWeb();
					} else if (!new XmlParserModel(json).isResult()) {
						mProgressDialog.dismiss();
						Toast.makeText(RecPhotoViewActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
					} else {
						mProgressDialog.dismiss();
						Toast.makeText(RecPhotoViewActivity.this, R.string.delete_sucess, Toast.LENGTH_SHORT).show();
			    		Intent intent = new Intent();
						Bundle data = new Bundle();
						data.putInt("position", position);
						data.putBoolean("collect", bCollect);
						intent.putExtras(data);
						RecPhotoViewActivity.this.setResult(1, intent);
						// finish follows setResult so the caller receives code 1 with position.
						finish();
					}
				}
			});
		} else {
			// With no fPath the web delete is the only route.
			deletePicWeb();
		}
	}
	
	private void deletePicWeb() {
		// Rebuild the device URL from the part after the last ':' and ask it to delete the file
		String[] seperateStrings = sImgPath.split("\\:");
		String deletePicUrl = "http:/" + seperateStrings[seperateStrings.length - 1].replaceAll("\\//", "/") + "?del=1";
		NetworkGet.netword(context, deletePicUrl, new Success() {
			
			@Override
			public void run(String json) {
				if (TextUtils.isEmpty(json)) {
					mProgressDialog.dismiss();
					Toast.makeText(RecPhotoViewActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
				} else {
					ByteArrayInputStream bais = new ByteArrayInputStream(json.getBytes());
					XmlPullParser parser = Xml.newPullParser();
					String stautsString = "";
					try {
						parser.setInput(bais, "UTF-8");
						int event = parser.getEventType();
						// Every event is visited; nextText moves the parser to the Status end tag,
						// and parser.next continues from there.
						while (event != XmlPullParser.END_DOCUMENT) {
							switch (event) {
							case XmlPullParser.START_TAG: {
								if ("Status".equals(parser.getName())) {
									// If several Status elements occur, the last one read wins.
									stautsString = parser.nextText();
								}
							}
								break;
							default:
								break;
							}
							event = parser.next();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The dialog is dismissed before the outcome is shown, so it closes on both
					// success and failure.
					mProgressDialog.dismiss();
					if("0".equals(stautsString)) {
						Toast.makeText(RecPhotoViewActivity.this, R.string.delete_sucess, Toast.LENGTH_SHORT).show();
			    		Intent intent = new Intent();
						Bundle data = new Bundle();
						data.putInt("position", position);
						data.putBoolean("collect", bCollect);
						intent.putExtras(data);
						RecPhotoViewActivity.this.setResult(1, intent);
						finish();
					} else {
						Toast.makeText(RecPhotoViewActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
					}
				}
				// The raw reply is logged on every path, including an empty one.
				Log.i(TAG, " Delete pic response : " + json);
			}
		});
	}
}

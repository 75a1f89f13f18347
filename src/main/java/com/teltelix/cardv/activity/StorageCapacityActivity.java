/*
 * Shows a camera's storage state and offers to format its card. On opening it stops recording and,
 * once that call answers, asks for the file list after a short delay. Alongside, it asks for free
 * space, the most photos that still fit and the longest recording time left; each reply is XML
 * with Cmd, Status and Value inside a Function element. The free-space reply and the file list
 * both add into totalSpace, and each redraws the total label and usage bars with whatever has
 * arrived so far. Formatting asks for confirmation, stops recording and sends the format command.
 */
package com.teltelix.cardv.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.utils.NetworkGet;
import com.teltelix.cardv.utils.Utils;
import com.teltelix.cardv.utils.XmlParserModel;
import com.teltelix.cardv.view.CustomerDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;

import org.xmlpull.v1.XmlPullParser;

public class StorageCapacityActivity extends BaseActivity{

	private final static String TAG = "StorageCapacityActivity";
	
	private Button formatButton;
	private TextView tv_des;//Current photo
	private TextView tv_desAll;//Photo allowed at most
	private TextView tv_desp;//Current video
	private TextView tv_despAll;//Video allowed at most
	private TextView tv_size;//Availabke space...
	private TextView tv_sizeAll;//Total space
	private ImageView pictureBiliView;
	private ImageView videoBiliView;
	/**
	 * Sum of the device's reported free space and the SIZE of every listed file; both bars divide
	 * by it.
	 */
	private double totalSpace;
	/**
	 * Sum of SIZE values of file-list entries whose NAME contains .jpg.
	 */
	private double pictureTotalSize;
	/**
	 * Sum of SIZE values of every other file-list entry, including videos that mVideoNum leaves
	 * out.
	 */
	private double videoTotalSize;
	/**
	 * These counts are rebuilt from zero in init and raised once per matching NAME in the file
	 * list.
	 */
	private int mPhototNum;
	private int mVideoNum;
	/**
	 * Non-cancelable wait dialog, shown while recording is stopped and the file list or format
	 * reply is pending.
	 */
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_storage_capacity);
		mPhototNum = getIntent().getExtras().getInt("photo_num");
		mVideoNum = getIntent().getExtras().getInt("video_num");
		init();
		setTitleBarBack();
		setTitleBarTitle(getResources().getString(R.string.storage_title));
	}


	public void init(){
		tv_size = (TextView) findViewById(R.id.tv_size);
		tv_desAll = (TextView) findViewById(R.id.tv_desAll);
		tv_despAll = (TextView) findViewById(R.id.tv_despAll);
		tv_des = (TextView) findViewById(R.id.tv_des);
		tv_desp = (TextView) findViewById(R.id.tv_desp);
		tv_sizeAll = (TextView) findViewById(R.id.tv_sizeAll);
		pictureBiliView = (ImageView) findViewById(R.id.ig_chucunkongjian);
		videoBiliView = (ImageView)findViewById(R.id.ig_shipingkongjian);
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.wait_along));
		mProgressDialog.setCancelable(false);
		
		formatButton = (Button)findViewById(R.id.formatt_button);
		formatButton.setClickable(false);
		formatButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				formatBtnClick();
			}
		});
		// The counts restart at zero because requestFileList increments them per listed file, so
		// the labels below show zeros until the list arrives.
		mVideoNum = 0;
		mPhototNum = 0;
		mProgressDialog.show();
		// The file list is requested only after this stop-recording call answers, through
		// loadResSize.
		NetworkGet.stopRecording( new Success() {
			@Override
			public void run(String xml) {
				loadResSize();
			}
		});
		tv_des.setText(getResources().getString(R.string.current_photo)+mPhototNum+getResources().getString(R.string.photo_unit));
		tv_desp.setText(getResources().getString(R.string.current_video)+mVideoNum+getResources().getString(R.string.video_unit));
		
		// Free space: the Value text is kept in len and, when Function closes, parsed as a double,
		// added to totalSpace and shown in the available label.
		NetworkGet.netword(this, Const.getDiskFree, new Success() {

			@Override
			public void run(String xml) {
				// 固定获取协议内容，解析磁盘容量  
				InputStream is = null;

				if(xml != null && !xml.trim().equals("")){
					is = new ByteArrayInputStream(xml.getBytes());
				}
				XmlPullParser parser = Xml.newPullParser();
				String len = null;  //存放容量写到这
				try {
					parser.setInput(is, "UTF-8");
					int type = parser.getEventType();
					while (type != XmlPullParser.END_DOCUMENT) {
						switch (type) {
						case XmlPullParser.START_TAG:
							String name = parser.getName();
							if ("Function".equals(name)) {
								new StringBuffer();
							} else if ("Cmd".equals(name)) {
								String cmd = parser.nextText();
							} else if ("Status".equals(name)) {
								String status = parser.nextText();
							} else if ("Value".equals(name)) {
								len = parser.nextText();
							}

							break;
						case XmlPullParser.END_TAG:
							if ("Function".equals(parser.getName())) {
								
								// A Function without a Value counts as zero free space.
								if(len == null ) {
									len = "0";
								}
								// A non-numeric Value throws here, and the catch below skips the
								// label update.
								double item = Double.parseDouble(len);
								totalSpace = totalSpace + item;
								String vale = formatSpace(item);
								if(vale == null){
									vale = "0kb";
								}
								tv_size.setText(getResources().getString(R.string.available)+vale);
								
								// Draws the total and bars from what is known so far; the
								// file-list reply calls this again after adding file sizes.
								showSDCardTotalSize();
							}
							break;
						default:
							break;
						}
						type = parser.next();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		// Most photos that fit: every Value inside Function is appended, padded with spaces, and
		// the joined text is shown when Function closes.
		NetworkGet.netword(this, Const.captureNumber, new Success() {
			
			@Override
			public void run(String xml) {
				//最多可以拍摄的张数，返回
				InputStream is = null;

				if(xml != null && !xml.trim().equals("")){
					 is = new ByteArrayInputStream(xml.getBytes());
				}

				XmlPullParser parser = Xml.newPullParser();

				StringBuffer value = null;
				try {
					parser.setInput(is, "UTF-8");
					int type = parser.getEventType();
					while (type != XmlPullParser.END_DOCUMENT) {

						switch (type) {

						case XmlPullParser.START_TAG:
							String name = parser.getName();
							if ("Function".equals(name)) {
								value = new StringBuffer();
							} else if ("Cmd".equals(name)) {
								String cmd = parser.nextText();
							} else if ("Status".equals(name)) {
								String status = parser.nextText();
							} else if ("Value".equals(name)) {
								String val = parser.nextText();
								value.append(" " + val + " ");
							}

							break;
						case XmlPullParser.END_TAG:
							if ("Function".equals(parser.getName())) {
								tv_desAll.setText(getResources().getString(R.string.most_storage) + value.toString()+getResources().getString(R.string.photo_unit));
							}
							break;
						default:
							break;
						}
						type = parser.next();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Longest recording time: Value is read as seconds and shown in whole minutes, so 3599
		// gives 59, 61 gives 1, and 60 or less gives 0.
		NetworkGet.netword(this, Const.Movie_max_record_time, new Success() {
			
			@Override
			public void run(String xml) {
				//最多可以拍摄的时长，返回
				InputStream is = null;

				if(xml != null && !xml.trim().equals("")){
					is = new ByteArrayInputStream(xml.getBytes());
				}

				XmlPullParser parser = Xml.newPullParser();

				StringBuffer value = null;
				try {
					parser.setInput(is, "UTF-8");
					int type = parser.getEventType();
					while (type != XmlPullParser.END_DOCUMENT) {
						switch (type) {
						case XmlPullParser.START_TAG:
							String name = parser.getName();
							if ("Function".equals(name)) {
								value = new StringBuffer();
							} else if ("Cmd".equals(name)) {
								String cmd = parser.nextText();
							} else if ("Status".equals(name)) {
								String status = parser.nextText();
							} else if ("Value".equals(name)) {
								int time = Integer.parseInt(parser.nextText());
								int min = 0;
								if(time > 60){
									min = time / 60;
								}
								
								value.append(" " + min + " ");
							}

							break;
						case XmlPullParser.END_TAG:
							if ("Function".equals(parser.getName())) {
								tv_despAll.setText(getResources().getString(R.string.most_storage) + value.toString()+getResources().getString(R.string.minite));
								formatButton.setClickable(true);
							}
							break;
						default:
							break;
						}
						type = parser.next();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	//get file list
	private void loadResSize(){
		// When the device supports playback mode, a playBackChange command is sent first and its
		// reply ignored.
		if(Utils.supportPlayBack){
			NetworkGet.netword(CarDvApplication.instance, Const.playBackChange, new Success() {
				@Override
				public void run(String xml) {
									
				}
			});
		}
		// The file list is requested 300 ms later whether or not playBackChange has answered.
		toogleNetHandler.postDelayed(new Runnable() { 
			@Override
			public void run() {
				requestFileList();
			} 
		}, 300);
	}
	
	private void requestFileList(){
		NetworkGet.netword(this, Const.fileList, new Success() {
			
			@Override
			public void run(String xml) {
				// Recording is restarted and the wait dialog closed before the reply is read; if
				// the device still reports recording, the screen closes without counting anything.
				CarDvApplication.getInstance().autoStartRecording.startAutoRecord();
				mProgressDialog.dismiss();
				if(DeviceSingleton.getSingleton().isRecording){
					Toast.makeText(StorageCapacityActivity.this, getResources().getString(R.string.operation_sep), Toast.LENGTH_SHORT).show();
					StorageCapacityActivity.this.finish();
					return;
				}
				
				// An empty reply leaves the counts, labels and bars as they were.
				if(xml != null && !xml.trim().equals("")){
					InputStream is = new ByteArrayInputStream(xml.getBytes());
					XmlPullParser parser = Xml.newPullParser();
					boolean isPhoto = false;
					try {
						parser.setInput(is, "UTF-8");
						int type = parser.getEventType();
						while (type != XmlPullParser.END_DOCUMENT) {
							String name = null;
							switch (type) {
							case XmlPullParser.START_TAG:
								name = parser.getName();
								if ("NAME".equals(name)) {
									String nameValue = parser.nextText();
									if(nameValue == null) break;
									// isPhoto stays set until the next NAME, so it decides which
									// total the following SIZE joins.
									isPhoto = nameValue.toLowerCase().contains(".jpg");
									// The video and photo extensions are checked with contains on
									// a lowercased name, so "a.jpg" is counted as a photo too.
									if (nameValue.toLowerCase().contains(".mov") 
											|| nameValue.toLowerCase().contains(".mp4") || nameValue.toLowerCase().contains(".ts")) {
										// The text before the first dot is checked for a trailing
										// uppercase V: CLIP0001V.MP4 gives CLIP0001V, which is not
										// added to mVideoNum, while CLIP0001.MP4 is.
										nameValue = nameValue.split("\\.")[0];
										String flagV = nameValue.substring(nameValue.length() - 1);
										if(!flagV.equals("V"))
										mVideoNum++;
									} else if(isPhoto) {
										mPhototNum++;
									}
								} else if ("SIZE".equals(name)) {
									String nameValue = parser.nextText();
									// A SIZE goes to the total of the file type its entry's NAME
									// gave: photos to pictureTotalSize, the rest to videoTotalSize.
									double value = Double.parseDouble(nameValue);
									if (isPhoto) pictureTotalSize = pictureTotalSize + value;
									else videoTotalSize = videoTotalSize + value ;

								}
								break;
							case XmlPullParser.END_TAG:

								break;
							default:
								break;
							}
							type = parser.next();
						}
						
					tv_des.setText(getResources().getString(R.string.current_photo)+mPhototNum+getResources().getString(R.string.photo_unit));
					tv_desp.setText(getResources().getString(R.string.current_video)+mVideoNum+getResources().getString(R.string.video_unit));
					
					// File sizes join the free space already added by the disk-free reply, so
					// totalSpace becomes used plus free.
					totalSpace = totalSpace + videoTotalSize + pictureTotalSize;
					showSDCardTotalSize();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Each bar gets its share of the screen width: a 1080 px screen with 1 GB of photos in a 4 GB
	 * totalSpace gives a 270 px photo bar.
	 */
	private void showSDCardTotalSize(){
		tv_sizeAll.setText(getResources().getString(R.string.total)+formatSpace(totalSpace));
		
		float ww = getResources().getDisplayMetrics().widthPixels;
		RelativeLayout.LayoutParams vp = (RelativeLayout.LayoutParams)pictureBiliView.getLayoutParams();
		int width = (int)(ww * pictureTotalSize / totalSpace);
		// A bar that has files but a share under one pixel is kept at 1 px so it stays visible.
		if(width == 0 && mPhototNum > 0){
			width = 1;
		}
		vp.width = width;
		
		RelativeLayout.LayoutParams vpp = (RelativeLayout.LayoutParams)videoBiliView.getLayoutParams();
		int widthp = (int)(ww * videoTotalSize / totalSpace);
		if(widthp == 0 && mVideoNum > 0){
			widthp = 1;
		}
		vpp.width = widthp;
		
		pictureBiliView.setLayoutParams(vp);
		videoBiliView.setLayoutParams(vpp);
		
	}
	
	/**
	 * Scales a byte count by 1024 steps: 2048 gives 2.0kb, 5000000 gives 4M since megabytes are
	 * cut to an int, 3221225472 gives 3.0G with one decimal, and zero or less gives 0kb.
	 */
	private String formatSpace(double space) {

		String formatSpace = null;
		if (space > 0) {
			double sizeKb = space / 1024;
			if (sizeKb > 1024) {
				double sizeM = space / (1024 * 1024);
				if (sizeM > 1024) {
					double sizeG = space / (1024 * 1024 * 1024);
					DecimalFormat decimalFormat = new DecimalFormat("#.0");
			        formatSpace = decimalFormat.format(sizeG) + "G";
				} else {
					formatSpace = (int) sizeM + "M";
				}
			} else {
				formatSpace = sizeKb + "kb";
			}
		} else {
			formatSpace = "0kb";
		}

		return formatSpace;
	}
	/**
	 * Only the confirm button starts formatting; cancel sends nothing.
	 */
	private void formatBtnClick(){
		CustomerDialog dialog = new CustomerDialog(this);
		dialog.builder().setTitle(getResources().getString(R.string.tip))
		.setMsg(getResources().getString(R.string.confrim_format))
		.setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {//取消
			@Override
			public void onClick(View v) {
			}
		})
		.setPositiveButton(getResources().getString(R.string.conform), new View.OnClickListener() {//确定
			@Override
			public void onClick(View v) {
				formatRequest();
			}
		})
		.show();
	}
	/**
	 * The format command is sent right after the stop request, without waiting for its reply.
	 */
	private void formatRequest(){
		mProgressDialog.show();
		NetworkGet.stopRecording(new Success() {

			@Override
			public void run(String xml) {
				
			}
		});
		NetworkGet.netword(this, Const.format, new Success() {
			
			@Override
			public void run(String xml) {
				mProgressDialog.dismiss();
				// While the device still reports recording, only the toast is shown; recording is
				// not restarted and the screen stays open.
				if(DeviceSingleton.getSingleton().isRecording){
					Toast.makeText(StorageCapacityActivity.this, getResources().getString(R.string.operation_sep), Toast.LENGTH_SHORT).show();
					return;
				}
				
				XmlParserModel xmlModel = new XmlParserModel(xml);
				// Recording is restarted whatever the result. Only a successful result closes the
				// screen; on failure it stays open.
				CarDvApplication.getInstance().autoStartRecording.startAutoRecord();
				if(xmlModel.isResult()){
					Toast.makeText(StorageCapacityActivity.this, getResources().getString(R.string.format_success), Toast.LENGTH_SHORT).show();
					DeviceSingleton.getSingleton().isAfterFormat = true;
					StorageCapacityActivity.this.finish();
				}
			}
		});
	}
}

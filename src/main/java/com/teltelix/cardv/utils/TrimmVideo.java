/*
 * Cuts a time range out of a local video file on a background thread and writes the result into
 * Const.CLIP_PATH. The AsyncTask lifecycle shows a blocking progress dialog in onPreExecute, runs
 * the mp4parser-based trimVideo in doInBackground, then dismisses the dialog and reports the
 * outcome through the optional callback. trimVideo first moves startTime forward to a sync sample,
 * then maps the start and end times to sample indices for every track and rebuilds the movie from
 * cropped tracks. The output name and callback must be set before execute(), since later steps
 * read them.
 */
package com.teltelix.cardv.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.jalrovia.sportdv.R;
import com.solnenia.sffmpegandroidtranscoder.MainActivity;
import com.teltelix.cardv.application.CarDvApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

public class TrimmVideo extends AsyncTask<Void, Void, Void> {

	/**
	 * Cut bounds in seconds, compared against sample times computed as delta divided by the track
	 * timescale; trimVideo overwrites startTime with the corrected sync-sample time.
	 */
	private double startTime;
	private double endTime;
	/**
	 * Span in seconds taken from the caller's original bounds, so it does not follow startTime
	 * when trimVideo moves it; only the FFmpeg path reads it.
	 */
	private int length;
	private Context context;
	private String outPutNameString;
	private String mediaPath;
	private TrimmVideoCallBack callBackTrimmVideo;
	private ProgressDialog progressDialog;
	private static final String TAG = "TrimmVideo";
	
	private MainActivity newVideoTrimmer;
	/**
	 * Set only after the output file has been fully written; onPostExecute turns it into status 1,
	 * otherwise 0.
	 */
	private boolean trimmed;
	
	public TrimmVideo(Context context, String mediaPath,int startTime, int endTime) {
		this.mediaPath = mediaPath;
		this.startTime = startTime;
		this.endTime = endTime;
		length=endTime-startTime;
		this.context = context;
		newVideoTrimmer=new MainActivity();
	}
	
	public String getOutPutNameString() {
		return outPutNameString;
	}

	public void setOutPutNameString(String outPutNameString) {
		this.outPutNameString = outPutNameString;
	}

	public TrimmVideoCallBack getCallBackTrimmVideo() {
		return callBackTrimmVideo;
	}

	public void setCallBackTrimmVideo(TrimmVideoCallBack callBackTrimmVideo) {
		this.callBackTrimmVideo = callBackTrimmVideo;
	}

	public interface TrimmVideoCallBack{
		void trimmCallBack(int status);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(context, CarDvApplication.instance.getResources().getString(
				R.string.wait_along), CarDvApplication.instance.getResources().getString(
						R.string.is_clip), true);
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		trimVideo();
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread after doInBackground, so the dialog created in onPreExecute is
		// always present here.
		progressDialog.dismiss();
		
		if(callBackTrimmVideo!=null){
			callBackTrimmVideo.trimmCallBack(trimmed ? 1 : 0);
		}
		
		super.onPostExecute(result);
	}
	
	/** 通过ffmpeg库裁剪视频
	 */
	private void trimVideoByFFmpeg(){
		String outPutName;
		
		if(outPutNameString==null){
			// Without an explicit name, the query part of mediaPath parsed as a URI becomes the
			// file name; trimVideo uses the same rule.
			outPutName= (Uri.parse(mediaPath).getQuery());
		}else{
			outPutName=outPutNameString;
		}
		
		new File(Const.CLIP_PATH).mkdirs();
		String outFileString=Const.CLIP_PATH+outPutName+Utils.fileSuffixString(mediaPath);
		long before=System.currentTimeMillis();
		try {
			Log.i(TAG, "startTime = " + startTime + "end time = " + endTime);
			// Passes the start truncated to whole seconds and the precomputed length; any
			// exception is swallowed and trimmed is left unchanged.
			newVideoTrimmer.trimVideo(mediaPath, outFileString, (int)startTime, length);
			long delta=System.currentTimeMillis()-before;
			Log.i(TAG, "duration = " + delta);
		} catch (Exception e) {
		}
	}
	
	/** 通过原生方式裁剪
	 */
	private void trimVideo(){
	FileInputStream fis = null;
	FileOutputStream fos = null;
	try {
		File videoPath = new File(mediaPath);
		fis = new FileInputStream(videoPath);
		FileChannel fc = fis.getChannel();
		Movie movie = MovieCreator.build(fc);

		// remove all tracks we will create new tracks from the old
		List<Track> tracks = movie.getTracks();
		// Tracks are cleared and re-added as CroppedTrack wrappers around the originals read from
		// the same channel, so fc must stay open until the box is written.
		movie.setTracks(new LinkedList<Track>());
		// Here we try to find a track that has sync samples. Since we can only
		// start decoding
		// at such a sample we SHOULD make sure that the start of the new
		// fragment is exactly
		// such a frame; only the first such track is used
		boolean timeCorrected = false;
		// Only the first track with a non-empty sync table moves startTime; every track is then
		// cut at that same corrected time.
		for (Track track : tracks) {
			if (track.getSyncSamples() != null
					&& track.getSyncSamples().length > 0 && !timeCorrected) {
				startTime = correctTimeToNextSyncSample(track, startTime);
				timeCorrected = true;
			}
		}
		
		
		
		 for (Track track : tracks) {
			long currentSample = 0;
			double currentTime = 0;
			long startSample = -1;
			long endSample = -1;

			// Walks every sample's start time: startSample ends as the last sample starting at or
			// before startTime, endSample as the last starting at or before endTime. E.g.
			// timescale 1000, delta 500, range 1.0 to 2.0: samples start at 0, 0.5, 1.0, 1.5, 2.0
			// and 2.5, giving startSample 2 and endSample 4, and the 2.5 sample breaks the inner
			// loop; later entries break at once as well.
			for (int i = 0; i < track.getDecodingTimeEntries().size(); i++) {
				TimeToSampleBox.Entry entry = track.getDecodingTimeEntries().get(i);
				for (int j = 0; j < entry.getCount(); j++) {
					// entry.getDelta() is the amount of time the current sample covers.

					if (currentTime <= startTime) {
						// current sample is still before the new starttime
						startSample = currentSample;
					} else if (currentTime <= endTime) {
						// current sample is after the new start time and still before the new endtime
						endSample = currentSample;
					} else {
						// current sample is after the end of the cropped video
						break;
					}
					currentTime += (double) entry.getDelta() / (double) track.getTrackMetaData().getTimescale();
					currentSample++;
				}
			}
			// Each track gets its own indices because its sample durations and timescale differ
			// from the others', while all share the same time bounds.
			movie.addTrack(new CroppedTrack(track, startSample, endSample));
		}
		 
		IsoFile out = new DefaultMp4Builder().build(movie);
		

			File f;
			File file1 = new File(Const.CLIP_PATH);
			file1.mkdirs();
			 
			 if (outPutNameString != null) {
				 f = new File(file1, outPutNameString + Utils.fileSuffixString(mediaPath));
			 }else{
				 f = new File(file1, (Uri.parse(mediaPath).getQuery()) + Utils.fileSuffixString(mediaPath));
			 }
			 
			 fos = new FileOutputStream(f);
			 FileChannel fco = fos.getChannel();
			 // Serializes the rebuilt movie into the output channel; trimmed is set only once this
			 // succeeds.
			 out.getBox(fco);
			 
			 fco.close();
			 fos.close();
			 fis.close();
			 fc.close();
			 trimmed = true;
		 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes what a failure left open; closing again after the normal path does nothing.
			try {
				if (fis != null) fis.close();
			} catch (Exception e) {
			}
			try {
				if (fos != null) fos.close();
			} catch (Exception e) {
			}
		}
	}
	private double correctTimeToNextSyncSample(Track track, double cutHere) {
		// Sync sample numbers are 1-based, so sample index n is looked up as n+1; binarySearch
		// needs the sync table in ascending order, and the found position indexes this parallel
		// time array.
		double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
		long currentSample = 0;
		double currentTime = 0;
		for (int i = 0; i < track.getDecodingTimeEntries().size(); i++) {
			TimeToSampleBox.Entry entry = track.getDecodingTimeEntries().get(
					i);
			for (int j = 0; j < entry.getCount(); j++) {
				if (java.util.Arrays.binarySearch(
						track.getSyncSamples(), currentSample + 1) >= 0) {
					// samples always start with 1 but we start with zero
					// therefore +1
					timeOfSyncSamples[java.util.Arrays.binarySearch(
							track.getSyncSamples(), currentSample + 1)] = currentTime;
				}
				currentTime += (double) entry.getDelta()
						/ (double) track.getTrackMetaData().getTimescale();
				currentSample++;

			}
		}
		// Returns the first sync time at or after cutHere, else the last sync time. E.g. sync
		// samples 1, 31, 61 at 30 samples per second give times 0, 1.0 and 2.0: a cut at 1.2
		// becomes 2.0, and a cut at 2.5 also falls back to 2.0.
		for (double timeOfSyncSample : timeOfSyncSamples) {
			if (timeOfSyncSample >= cutHere) {
				return timeOfSyncSample;
			}
		}
		return timeOfSyncSamples[timeOfSyncSamples.length - 1];
	}
}

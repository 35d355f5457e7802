package me.branelia.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.ImageView;

import java.io.IOException;

import me.branelia.R;
import me.branelia.core.model.TopicInfo;

/**
 * One shared player for the app. Starting a clip stops the current one. The ImageView tied to the
 * playing clip shows the stop icon, and its TopicInfo tag is flagged as playing.
 */
public class TBSoundPlayer implements MediaPlayer.OnCompletionListener{
	private static TBSoundPlayer instance;
	private  static ImageView view;
	public static MediaPlayer mediaPlayer;
	private TBSoundPlayer(){
		try{
			mediaPlayer=new MediaPlayer(); 
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(this);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static TBSoundPlayer getInstance(){
		if(instance==null){
			instance=new TBSoundPlayer();
		}
		return instance;
	}
	
	/**
	 * A null URL does nothing. Tapping the view that is already playing stops it, while tapping
	 * another view switches playback to it.
	 */
	public void playUrl(String videoUrl, ImageView v){
		if(videoUrl!=null){
			if(mediaPlayer.isPlaying()){
				view.setImageResource(R.drawable.recoder_play);
				if(view.getTag() instanceof TopicInfo)
				((TopicInfo)view.getTag()).setPlaying(false);
				if(v.equals(view)){
					stop();
				}else {
					view = v;
					view.setImageResource(R.drawable.recoder_stop);
					if(view.getTag() instanceof TopicInfo)
						((TopicInfo)view.getTag()).setPlaying(true);
					try {
						mediaPlayer.reset();
					
						mediaPlayer.setDataSource(videoUrl);
						mediaPlayer.prepare();
						mediaPlayer.start();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}else{
				view = v;
				view.setImageResource(R.drawable.recoder_stop);
				if(view.getTag() instanceof TopicInfo)
					((TopicInfo)view.getTag()).setPlaying(true);
				try {
					mediaPlayer.reset();
					TBLog.info("videourl:"+videoUrl);
					mediaPlayer.setDataSource(videoUrl);
					// Synchronous prepare blocks until the source is ready, so start can follow at
					// once. On any failure the view reverts to the play icon.
					mediaPlayer.prepare();
					mediaPlayer.start();
					
				} catch (IllegalArgumentException e) {
					view.setImageResource(R.drawable.recoder_play);
					if(view.getTag() instanceof TopicInfo)
						((TopicInfo)view.getTag()).setPlaying(false);
				} catch (IllegalStateException e) {
					view.setImageResource(R.drawable.recoder_play);
					if(view.getTag() instanceof TopicInfo)
						((TopicInfo)view.getTag()).setPlaying(false);
				} catch (IOException e) {
					view.setImageResource(R.drawable.recoder_play);
					if(view.getTag() instanceof TopicInfo)
						((TopicInfo)view.getTag()).setPlaying(false);
				}
			}
		}
	}
	public static void stop(){
		mediaPlayer.stop();
		mediaPlayer.reset();
	}
	/**
	 * Unlike stop, this also resets the icon and TopicInfo flag of the last view, and leaves the
	 * UI alone when nothing was ever played.
	 */
	public void stopPlaying(){
		mediaPlayer.reset();
		if(view!=null){
			view.setImageResource(R.drawable.recoder_play);
			if(view.getTag() instanceof TopicInfo)
				((TopicInfo)view.getTag()).setPlaying(false);
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Runs when a clip ends. Reset returns the player to idle so the next playUrl can set a
		// new source.
		mediaPlayer.reset();
		view.setImageResource(R.drawable.recoder_play);
		if(view.getTag() instanceof TopicInfo)
		((TopicInfo)view.getTag()).setPlaying(false);
	}
	
}

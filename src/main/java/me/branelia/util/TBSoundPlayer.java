package me.branelia.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.ImageView;

import java.io.IOException;

import me.branelia.R;
import me.branelia.core.model.TopicInfo;

/**
 * One shared player for the app. Starting a clip stops the current one. The ImageView tied to the
 * playing clip shows the stop icon, and its TopicInfo tag is flagged as playing. A clip is prepared
 * in the background and starts once it is ready.
 */
public class TBSoundPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener{
	private static TBSoundPlayer instance;
	private  static ImageView view;
	public static MediaPlayer mediaPlayer;
	private TBSoundPlayer(){
		try{
			mediaPlayer=new MediaPlayer(); 
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			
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
	public void playUrl(String soundUrl, ImageView v){
		if(soundUrl!=null){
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
					
						mediaPlayer.setDataSource(soundUrl);
						mediaPlayer.prepareAsync();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						stopPlaying();
					} catch (IllegalStateException e) {
						e.printStackTrace();
						stopPlaying();
					} catch (IOException e) {
						e.printStackTrace();
						stopPlaying();
					}
				}
				
			}else{
				// A clip still preparing is dropped, and its view shows the play icon again.
				stopPlaying();
				view = v;
				view.setImageResource(R.drawable.recoder_stop);
				if(view.getTag() instanceof TopicInfo)
					((TopicInfo)view.getTag()).setPlaying(true);
				try {
					mediaPlayer.reset();
					TBLog.info("videourl:"+soundUrl);
					mediaPlayer.setDataSource(soundUrl);
					// Prepared off the main thread; onPrepared starts it. On any failure the view
					// reverts to the play icon (an error while preparing ends in onCompletion).
					mediaPlayer.prepareAsync();
					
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
	public void onPrepared(MediaPlayer mp) {
		mp.start();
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

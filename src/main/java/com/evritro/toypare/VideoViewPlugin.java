/*
 * Plays a video from the app's assets on a TextureView laid over the Unity activity and reports
 * playback events back to a Unity game object. Unity calls Initialize with the object name and
 * asset path, and on the UI thread any earlier view is torn down and a new hierarchy is built: a
 * RelativeLayout holding a VideoFrame with the TextureView, plus an overlay row with a progress
 * label. When the TextureView's surface becomes available a MediaPlayer is made for it, prepared
 * asynchronously and started in onPrepared, and video size changes letterbox the texture inside
 * the frame. Touching the frame opens a skip dialog; completion, skip and errors reach Unity as
 * onVideoFinish, onVideoCancel and onVideoError. The public capitalised methods are the entry
 * points Unity calls, and each posts its view or player work to the UI thread.
 */
package com.evritro.toypare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class VideoViewPlugin implements TextureView.SurfaceTextureListener, MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener,MediaPlayer.OnErrorListener {

	private MediaPlayer mediaPlayer;
	private RelativeLayout layout;
	private VideoFrame	frame;
	/**
	 * Name of the Unity object that receives every UnitySendMessage from this plugin.
	 */
	private String gameObject = "";
	private String url;
	private TextView progressTextView;
	/**
	 * Set by Destroy so that onCompletion and onCancel stop messaging Unity; onError does not
	 * check it.
	 */
	private boolean isDestroyed;
	/**
	 * Kept so destroy can dismiss a skip dialog that is still open.
	 */
	private Dialog dialog;

	/**
	 * Black frame that tracks its own measured size and centres the TextureView at the largest
	 * size with the video's aspect ratio.
	 */
	class VideoFrame extends FrameLayout 
		implements MediaPlayer.OnVideoSizeChangedListener
	{
		
		private int videoWidth;
		private int videoHeight;
		private TextureView texture;
		private boolean fullScreen;
		private float top;
		private float left;
		private float bottom;
		private float right;
		private int screenWidth;
		private int screenHeight;

		public VideoFrame(Context context,float top,float left,float bottom,float right) {
			super(context);
			this.top = top;
			this.left = left;
			this.bottom = bottom;
			this.right = right;
			this.setBackgroundColor(Color.BLACK);
			
			this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
		            // Remember for later
		            if(screenWidth!=getWidth() || screenHeight!=getHeight()) {
				        screenWidth = getWidth();
				        screenHeight = getHeight();
				        onRotateChanged(getResources().getConfiguration());
				        changeTextureSize();
		            }
				}
			});
		}

		@Override
		public void addView(View child) {
			// Only a TextureView is remembered, and changeTextureSize relies on it, so the texture
			// must be added before the first layout pass.
			if( child instanceof TextureView ) {
				this.texture = (TextureView)child;
				
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, 
						FrameLayout.LayoutParams.FILL_PARENT);
				layoutParams.gravity = Gravity.CENTER;
				child.setLayoutParams(layoutParams);
			}
			super.addView(child);
		}

		public void setFullScreen( boolean fullScreen) {
			this.fullScreen = fullScreen;
			
			// The stored flag does not change the params: onRotateChanged always makes the frame
			// fill its RelativeLayout parent.
			onRotateChanged( this.getResources().getConfiguration() );
		}

        void onRotateChanged(Configuration configuration) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            		RelativeLayout.LayoutParams.FILL_PARENT, 
            		RelativeLayout.LayoutParams.FILL_PARENT);

            setLayoutParams(params);
            invalidate();
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
        	super.onConfigurationChanged(newConfig);
        	this.onRotateChanged( newConfig);
        }
        
		
		/**
		 * change texture size
		 */
		public void changeTextureSize() {
	        int dw = this.screenWidth;
	        int dh = this.screenHeight;
	        // Until the player reports a size, both are 0 and the texture fills the whole frame.
	        if (videoWidth > 0 && videoHeight > 0) {
	            double ar = (double) videoWidth / videoHeight;
	            double dar = (double) dw / dh;
	
	            // Example: frame 1920x1080 (dar 1.78) and video 640x480 (ar 1.33); dar is not
	            // below ar, so the width becomes (int)(1080 * 1.33) = 1440 and the video shows as
	            // 1440x1080 with bars left and right.
	            if (dar < ar)
	                dh = (int) (dw / ar);
	            else
	                dw = (int) (dh * ar);
	        }
	        
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dw, dh, Gravity.CENTER);
			texture.setLayoutParams( lp );
			texture.invalidate();
		}
		
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			this.videoWidth = width;
			this.videoHeight = height;

            onRotateChanged(getResources().getConfiguration());        // 横幅固定
			changeTextureSize();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Returning true for every action keeps the frame getting the gesture; each
			// ACTION_DOWN builds and shows a fresh dialog, replacing the one in the dialog field.
			switch( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
			{
				dialog = createDialog( getContext() );
				dialog.show();
				break;
			}
			default:
			{
				break;
			}
			}
			
			return true;
		}
		
		
	};

	void createView( final Activity activity, float top, float left, float bottom, float right ) {
		
		TextureView texture = new TextureView(activity);
		texture.setSurfaceTextureListener( this );

		// The four edge values are stored in the frame, but its layout params always fill the
		// parent.
		frame = new VideoFrame( activity, top, left, bottom, right );
		frame.addView(texture);


		layout = new RelativeLayout(activity);
		layout.addView(frame);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT 
				);
		// The layout is added on top of the activity's existing content, and destroy later removes
		// it from that parent.
		activity.addContentView(layout,params);

		frame.setFullScreen(false);
		
		// Overlay column drawn over the frame in the same RelativeLayout: an empty text row, and a
		// row holding the centred progress label.
		LinearLayout pn = new LinearLayout(activity);
		pn.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		
		layout.addView(pn,param);

		LinearLayout historyLayout = new LinearLayout( activity );
		historyLayout.setOrientation(LinearLayout.HORIZONTAL);
		param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		pn.addView(historyLayout, param);
		
		{
			TextView tv = new TextView(activity);
			historyLayout.addView( tv );
		}
		
		LinearLayout ll = new LinearLayout( activity );
		ll.setOrientation(LinearLayout.HORIZONTAL);
		param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 17 );
		pn.addView(ll,param);

		
		
		progressTextView = new TextView(activity);
		progressTextView.setTextColor(Color.WHITE); 
		progressTextView.setGravity(Gravity.CENTER);

		ll.addView( progressTextView );

	}

	void createMediaPlayer( Surface surface, String url ) {

		// A player from an earlier surface is stopped and released before a new one is made for
		// this surface.
		if( mediaPlayer != null ) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}

		try {
			mediaPlayer = new MediaPlayer();
			// url is an asset path. openFd works only on assets stored uncompressed. On failure
			// the player is released and Unity gets onVideoError, then onVideoFinish, as for a player error.
			AssetFileDescriptor afd = frame.getContext().getAssets().openFd(url);
			mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
			afd.close();
			mediaPlayer.setSurface(surface);
			mediaPlayer.prepareAsync();	// イベントピックアップしてスタート

			mediaPlayer.setOnVideoSizeChangedListener(frame);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
		}
		catch( Exception e ) {
			Log.d( " VVV ","ERROR = " + e.toString() );
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
			// These two calls send Unity the same two messages as a player error that returns
			// false from onError.
			onError( null, MediaPlayer.MEDIA_ERROR_IO, 0 );
			onCompletion( null );
		}
		surface.release();	// the player keeps its own reference to the surface
	}

	
	void destroy() {
		// Runs on the UI thread, both from Initialize before a rebuild and from Destroy; each part
		// is null-checked, so calling it with nothing built does nothing.
		if( dialog != null ) {
			dialog.dismiss();
			dialog = null;
		}
		if( mediaPlayer != null ) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if( layout != null ) {
			((ViewGroup)layout.getParent()).removeView(layout);
			layout = null;
		}
	}

	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// 再生終了した場合に送られる
		if( isDestroyed == false ) {
			UnityPlayer.UnitySendMessage( gameObject,"onVideoFinish","" );
		}
	}
	private void onCancel() {
		if( isDestroyed == false ) {
			UnityPlayer.UnitySendMessage( gameObject,"onVideoCancel","" );
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// エラーの場合に送られる
		UnityPlayer.UnitySendMessage( gameObject,"onVideoError","" );
		// Returning false makes MediaPlayer then call onCompletion, so an error is followed by
		// onVideoFinish unless Destroy has run.
		return false;
	}

	public void SetProgressPercent( final int percent ) {
		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread( new Runnable(){

			@Override
			public void run() {
				// Can be called before Initialize has built the view or after destroy, so a
				// missing label just skips the update; for 42 the text is "  Downloading ... 42%".
				if( progressTextView != null ) {
					progressTextView.setText( "  Downloading ... " + percent + "%");
				}
			}
		});
	}

	//-----------------------------------------------------------
	// Unity call function
	//
	public void Initialize( String gameObject, final String url,
			final int top, final int left, final int bottom, final int right
			) {
		// The name, the path and the flag are set on the caller's thread right away, while the
		// view rebuild is queued on the UI thread; the path is read later when the surface becomes
		// available.
		this.gameObject = gameObject;
		this.url = url;
		isDestroyed = false;

		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread( new Runnable(){

			@Override
			public void run() {
				destroy();
				createView( activity, top, left, bottom, right );
			}});
	}

	public void Destroy() {
	   	// The flag is set at once, before the queued teardown, so a completion or cancel that
	   	// arrives meanwhile is not sent to Unity.
	   	isDestroyed = true;
		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread( new Runnable(){
			@Override
			public void run() {
				destroy();
			}});
	}


	public void Play() {
		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread( new Runnable(){

			@Override
			public void run() {
				// Before the surface exists, or after destroy, there is no player and the call
				// does nothing.
				if( mediaPlayer != null ) {
					mediaPlayer.start();
				}
			}});
	}


	public void Pause() {
		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread( new Runnable(){

			@Override
			public void run() {
				if( mediaPlayer != null ) {
					mediaPlayer.pause();
				}
			}});
	}

	/** 
	 * Full screen mode (phone or pad)
	 * 
	 * @param fullScreen
	 */
	public void SetFullScreen( final boolean fullScreen ) {
		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread( new Runnable(){

			@Override
			public void run() {
				if( frame != null ) {
					frame.setFullScreen( fullScreen );
				}
			}});
	}
	
	
	
	//---------------------------------------------------------------------
	// TextureView SurfaceTextureListener
	//

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,int height) 
	{
		// Called once the TextureView is attached and has a surface; this is where playback
		// starts, not in Initialize.
		createMediaPlayer( new Surface(surface), url );
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

		// Pause is queued on the UI thread, and returning true lets the TextureView release the
		// SurfaceTexture itself.
		Pause();

		return true;
	}
	
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,int height) 
	{
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}	

	
	Dialog createDialog( Context context) {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(context);
		alertDlg.setTitle( "確認" );
		alertDlg.setMessage( "オープニングムービーには\nものがたりのヒントがかくれているよ。\nムービーを見ないでスキップしますか？");
		alertDlg.setPositiveButton( "スキップ",
		  new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) 
		    {
		    	// Skip only sends onVideoCancel; playback is not stopped here, so Unity has to
		    	// call Destroy.
		    	VideoViewPlugin.this.onCancel();
		    }
		  }
		);
		alertDlg.setNegativeButton("キャンセル",
		  new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		    	// Cancel closes the dialog and playback goes on.
		    	dialog.dismiss();
		    }
		  }
		);

		return alertDlg.create();
	}

}

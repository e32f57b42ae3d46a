/*
 * A download screen that runs full-screen in landscape and hosts a GLSurfaceView whose renderer,
 * once its surface exists, passes the GL handle to a DownloadActivity. That DownloadActivity is
 * built in onCreate with a title image picked from the display width and pointed at the data
 * folder. It is resumed on every onResume and on every gain of window focus. When it reports
 * through onResult, a success starts the bc2 activity, and in every case this activity finishes
 * and the process is killed.
 */
package com.quanonia.bc2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.renmelor.download.DownloadActivity;
import com.renmelor.download.IDownloadActivity;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EADownloader extends Activity implements IDownloadActivity
{
	private static final String DATA_FOLDER = "/sdcard/bc2";
    
    DownloadActivity activity;

    private GLSurfaceView glSurfaceView;
    private SampleRenderer renderer;
    
    private boolean bc2Started = false;
    
    Handler handler = new Handler();
    
    
    /**
     * Its only job is to start the download on the GL thread once the surface exists; onDrawFrame
     * draws nothing.
     */
    public class SampleRenderer implements GLSurfaceView.Renderer 
    {
        EADownloader mMainActivity;
        GL10 glContext;

        public SampleRenderer(Context context)
        {
            // The context must be an EADownloader, or this cast throws ClassCastException.
            this.mMainActivity = (EADownloader) context;
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            // This runs on the GL thread each time GLSurfaceView reports a new surface, so init
            // runs again with each new GL handle.
            mMainActivity.startDownloadActivity(gl);
            glContext = gl;
        }

        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
        }
        
        public void onDrawFrame(GL10 gl) {}        
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);           	
        
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    	// requestWindowFeature has to come before setContentView, which is why it is called here
    	// first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
    	glSurfaceView = new GLSurfaceView(this);
    	renderer = new SampleRenderer(this);
    	glSurfaceView.setRenderer(renderer);
    	setContentView(glSurfaceView);
    	
		Display display = this.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		Log.d("EADownloader", "@@@ width=" + width + " height=" + height);
		
		// Widths 400–479 use title_400.png and 480–799 use title_480.png; anything below 400 or
		// from 800 up gets the default title. For example, 480 gets title_480.png and 854 gets the
		// default.
		if(width >= 400 && width < 480)
			activity = new DownloadActivity(this, "title_400.png");			
		else if(width >= 480 && width < 800)
			activity = new DownloadActivity(this, "title_480.png");			
		else 
			activity = new DownloadActivity(this);			
		
        bc2Started = false;

        activity.setAssetPath(DATA_FOLDER, true);     	
    }

    @Override
    protected void onResume()
    {    	
        super.onResume();
        
        // Pairs with glSurfaceView.onPause in onPause, as GLSurfaceView requires of the activity
        // hosting it.
        glSurfaceView.onResume();
        Log.d("EADownloader", "onResume " + bc2Started);
        if(bc2Started)
        {
            Log.d("EADownloader", "EXITING************** " + bc2Started);
        }        
        // Exceptions from the download activity's onResume are printed and swallowed, so this
        // activity still finishes resuming.
        try
        {
            if( activity != null)
                activity.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onPause()
    {
    	Log.e(Constants.TAG, "onPause***********");
        super.onPause();
        glSurfaceView.onPause();     
        
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
    	return super.onTouchEvent(event);
    }
    
    @Override
    public void onBackPressed() 
	 {
	       Log.e(Constants.TAG, "onBackPressed***********");

	       // Calls the superclass onStop directly, outside the normal lifecycle order, and then
	       // finishes.
	       super.onStop();
	       forceQuit();
	 }
    
    public final void forceQuit()
    {
    	Log.e(Constants.TAG, "Quitting");
    	finish();
    }       
   
    public void onResult(String assetPath, int result) 
    {
                   TextView tv = new TextView(EADownloader.this);
                   // Only result -1 counts as success; any other value logs and exits without
                   // starting bc2.
                   if(result==-1)
                   {
                       tv.setText("The content has been downloaded successfully on the handset");

                       Runnable lRunnable = new Runnable() 
                       {
                    	   public void run() 
                    	   { 
                    		   setContentView(glSurfaceView);
                    		   setContentView(tv); 
                    	   }
                       };
                    
                       bc2Started = true;
                       // bc2 is started before finish and killProcess, because nothing after
                       // killProcess runs in this process.
                       startActivity(new Intent(EADownloader.this, bc2.class));
                       EADownloader.this.finish();
                       android.os.Process.killProcess(android.os.Process.myPid());
                   }
                   else
                   {
                    Log.d(Constants.TAG, "Ha fallado la descarga.");
                EADownloader.this.finish();
                       android.os.Process.killProcess(android.os.Process.myPid());
                   }                     
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);
        // Because gaining focus also resumes it, the download activity can see onResume twice in a
        // row.
        if(hasFocus && activity!=null)
        {
            activity.onResume();                      
        }
    }
        
	/**
	 * Passes this activity in three roles together with the GL handle. The activity field is
	 * assigned in onCreate, before the view's surface can be created.
	 */
	public void startDownloadActivity(GL10 gl) 
    {
    	activity.init(this, this, this, gl);            	
    }        
}

/*
 * A GL surface view that, when both the native side and an EGL probe of the default display report
 * support, installs its own context factory and, except on a fixed list of device models, a config
 * chooser asking for 5-6-5 colour, no alpha, 16-bit depth and 8-bit stencil. Its renderer sets
 * fixed GL state when a surface is created, skips the first frame and then hands every frame to
 * KarismaBridge.render. The mSoundPaused counter is shared between the view's pause hooks on the
 * UI thread and the renderer on the GL thread, and it decides when the audio thread's ResumeSound
 * runs after a pause. Small EGL helpers log and drain the EGL error queue around context creation.
 */
package com.quanonia.bc2;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class DemoGLSurfaceView extends GLSurfaceView 
{
	/**
	 * Counts surface changes since the last pause. onPause or SetPausedSound reset it to 0, each
	 * onSurfaceChanged raises it by one, and the first frame that sees 2 resumes sound and raises
	 * it to 3. Because it starts at 2, the first onSurfaceChanged lifts it to 3, so no resume
	 * happens at start-up.
	 */
	public int mSoundPaused = 2;    
    
    public DemoGLSurfaceView(Context aContext)
    {
        	super(aContext);
        	
            // GL 2.0 setup is used only when the native check and then the EGL probe both agree;
            // the probe is skipped when the native check already fails.
            boolean support20 = KarismaBridge.checkGL20Support();
            if (support20)
            {
                support20 = checkGL20Support(aContext);
            }

            if(support20)
            {
                // ContextFactory builds the context with an attribute list holding only EGL_NONE,
                // and it terminates the display when the context is destroyed.
                setEGLContextFactory(new ContextFactory());
                
                Log.v(Constants.TAG, Build.MODEL);
                Log.v(Constants.TAG, "MODEL:");
                // The listed models keep GLSurfaceView's default config choice; every other model
                // gets ConfigChooser.
                if (!Build.MODEL.equalsIgnoreCase("GT-P7510") &&
                    !Build.MODEL.equalsIgnoreCase("GT-I9100") && 
                	!Build.MODEL.equalsIgnoreCase("HTC Glacier") &&
                	!Build.MODEL.equalsIgnoreCase("MZ600") && 
                	!Build.MODEL.equalsIgnoreCase("MZ601") && 
                	!Build.MODEL.equalsIgnoreCase("MZ602") && 
                	!Build.MODEL.equalsIgnoreCase("MZ603") && 
                	!Build.MODEL.equalsIgnoreCase("MZ604") && 
                	!Build.MODEL.equalsIgnoreCase("MZ605") && 
                	!Build.MODEL.equalsIgnoreCase("MZ606") &&
                	!Build.MODEL.equalsIgnoreCase("A500") &&
                	!Build.MODEL.equalsIgnoreCase("harmony") &&
                	!Build.MODEL.equalsIgnoreCase("MB860"))
		{
					  // Red 5, green 6, blue 5 and alpha 0 must match exactly, while depth 16 and
					  // stencil 8 are minimums; ConfigChooser falls back when nothing matches
					  // exactly.
					  setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 16, 8));
				}
            }

            // The renderer is installed whether or not the GL 2.0 checks passed, so without them
            // the view keeps its default context and config handling.
            setRenderer(new Renderer()
            {
            // Frames to skip before native rendering starts. At 1, the first onDrawFrame only
            // decrements it and every later frame calls KarismaBridge.render.
            private int delay=1;
            
                 public void onSurfaceCreated(GL10 aGL, EGLConfig aConfig)
                 {
                       /* Depth bits */
                       int[] glIntegerv = new int[1];
                       // The bit sizes queried here and below are only logged; none of them feed
                       // into the GL state set at the end of this method.
                       aGL.glGetIntegerv(GL10.GL_DEPTH_BITS, glIntegerv, 0);

                       /* Pixel channel bits */
                       int[] redBits = new int[1];
            int[] greenBits = new int[1];
            int[] blueBits = new int[1];
            int[] alphaBits = new int[1];
            int[] depthBits = new int[1];
            int[] stencilBits = new int[1];

            aGL.glGetIntegerv(GL10.GL_RED_BITS, redBits, 0);
            aGL.glGetIntegerv(GL10.GL_GREEN_BITS, greenBits, 0);
            aGL.glGetIntegerv(GL10.GL_BLUE_BITS, blueBits, 0);
            aGL.glGetIntegerv(GL10.GL_ALPHA_BITS, alphaBits, 0);
            aGL.glGetIntegerv(GL10.GL_STENCIL_BITS, stencilBits, 0);
            aGL.glGetIntegerv(GL10.GL_DEPTH_BITS, depthBits, 0);

                       Log.d(Constants.TAG, "Depth Bits: " + glIntegerv[0]);
            Log.d(Constants.TAG, "Depth Bits: " + redBits[0]);
            Log.d(Constants.TAG, "Depth Bits: " + greenBits[0]);
            Log.d(Constants.TAG, "Depth Bits: " + blueBits[0]);
            Log.d(Constants.TAG, "Depth Bits: " + alphaBits[0]);
            Log.d(Constants.TAG, "Depth Bits: " + stencilBits[0]);
            Log.d(Constants.TAG, "Depth Bits: " + depthBits[0]);

                 // Fixed state for every new surface: no dithering, the fastest perspective hint,
                 // a white clear colour, clear depth 1, face culling, smooth shading and depth
                 // testing.
                 aGL.glDisable(GL10.GL_DITHER);                 
                 aGL.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
                 aGL.glClearColor(1f, 1f, 1f, 1f);
                 aGL.glClearDepthf(1f);
                 aGL.glEnable(GL10.GL_CULL_FACE);
                 aGL.glShadeModel(GL10.GL_SMOOTH);
                 aGL.glEnable(GL10.GL_DEPTH_TEST);
                 }
                 
                 public void onSurfaceChanged(GL10 aGL, int aWidth, int aHeight)
                 {
                       Log.d(Constants.TAG, "OnPause setRenderer");
                       // Resizes from the stored KarismaBridge.mWidth and mHeight rather than from
                       // aWidth and aHeight.
                       KarismaBridge.resize(KarismaBridge.mWidth, KarismaBridge.mHeight);
            // Trace after a pause: this change lifts the counter from 0 to 1, a second surface
            // change makes it 2, and the next frame then resumes sound.
            mSoundPaused++;
                 }
                 
                 public void onDrawFrame(GL10 aGL)
                 {
            // delay is nonzero only on the first frame, so native rendering begins on the second
            // frame.
            if (delay==0)
                KarismaBridge.render();
            else
                delay--;

            // This runs on the GL thread, so ResumeSound flushes and refills the audio track from
            // here. Raising the counter to 3 stops it from running again until a pause resets the
            // counter.
            if(mSoundPaused == 2)
            {
                KarismaBridge.mOwnerActivity.mAudioThread.ResumeSound();
                mSoundPaused++;
            }
                 }
            });
    }

	/**
	 * Restarts the resume count in the same way onPause does, but without pausing the GL thread.
	 */
	public void SetPausedSound()
	{
		mSoundPaused = 0;		
	}
		
	@Override
    public void onPause()
    {
    	super.onPause();
		// The reset comes after the GL thread has paused, so sound resumes only after surface
		// changes are counted again.
		mSoundPaused = 0;
    	Log.d(Constants.TAG, "OnPause DemoGLSurfaceView");
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    }
    
    /**
     * Logs each pending EGL error in hex and loops until eglGetError reports success, which leaves
     * the error queue empty.
     */
    private static void checkEglError(String aPrompt, EGL10 aEGL)
    {
            int error;
            while ((error = aEGL.eglGetError()) != EGL10.EGL_SUCCESS)
                  Log.e(Constants.TAG, String.format("%s: EGL error: 0x%x", aPrompt, error));
    }

    private static class ContextFactory implements GLSurfaceView.EGLContextFactory
    {
            private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
            public EGLContext createContext(EGL10 aEGL, EGLDisplay aDisplay, EGLConfig aEglConfig)
            {
                  // Draining earlier errors first means the check after creation reports only
                  // errors raised by eglCreateContext.
                  checkEglError("Before eglCreateContext", aEGL);
                  int[] lAttribList = {EGL10.EGL_NONE};

      EGLContext lContext = aEGL.eglCreateContext(aDisplay, aEglConfig, EGL10.EGL_NO_CONTEXT, lAttribList);

      checkEglError("After eglCreateContext", aEGL);

      return lContext;
           }

           public void destroyContext(EGL10 aEGL, EGLDisplay aDisplay, EGLContext aContext)
           {
                 // Unbinds all current surfaces and the context before destroying it, then
                 // terminates the whole display connection.
                 aEGL.eglMakeCurrent(aDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                 aEGL.eglDestroyContext(aDisplay, aContext);
                 aEGL.eglTerminate(aDisplay);
           }
    }
    
    /**
     * Probes the default display on the calling thread. It initializes the display, asks for up to
     * 10 configs with at least 4 bits each of red, green and blue, terminates the display, and
     * returns true when at least one config matched. The version EGL writes into lVersion is not
     * checked.
     */
    private final boolean checkGL20Support(Context context)
    {
        EGL10 lEGL = (EGL10) EGLContext.getEGL();
        EGLDisplay lDisplay = lEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] lVersion = new int[2];
        lEGL.eglInitialize(lDisplay, lVersion);

        int[] lConfigAttribs =
        {
                EGL10.EGL_RED_SIZE, 4,
                      EGL10.EGL_GREEN_SIZE, 4,
                      EGL10.EGL_BLUE_SIZE, 4,
                      EGL10.EGL_NONE
            };

            EGLConfig[] lConfigs = new EGLConfig[10];
            int[] lNumConfig = new int[1];

            lEGL.eglChooseConfig(lDisplay, lConfigAttribs, lConfigs, lConfigs.length, lNumConfig);

            lEGL.eglTerminate(lDisplay);

            return lNumConfig[0] > 0;
    }

    /**
     * Picks a config with at least the requested depth and stencil sizes and, where one has them,
     * exactly the requested colour and alpha sizes.
     */
    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser
    {
        private static int EGL_OPENGL_ES2_BIT = 4;
        /**
         * This is only a coarse filter of at least 4 bits per colour channel; depth, stencil and
         * the exact sizes are judged later in chooseConfig.
         */
        private static int[] sConfigAttribs2 =
        {
            EGL10.EGL_RED_SIZE, 4,
            EGL10.EGL_GREEN_SIZE, 4,
            EGL10.EGL_BLUE_SIZE, 4,
            EGL10.EGL_NONE
        };

        /**
         * One scratch array is reused by every findConfigAttrib call, so those calls must not
         * overlap.
         */
        private int[] mValue = new int[1];

        // Subclasses can adjust these values:
        protected int mRedSize;
        protected int mGreenSize;
        protected int mBlueSize;
        protected int mAlphaSize;
        protected int mDepthSize;
        protected int mStencilSize;
        /**
         * The colour and alpha sizes given here must match exactly, while depth and stencil are
         * treated as minimums.
         */
        public ConfigChooser(int aRed, int aGreen, int aBlue, int aAlpha, int aDepth, int aStencil)
        {
            mRedSize = aRed;
            mGreenSize = aGreen;
            mBlueSize = aBlue;
            mAlphaSize = aAlpha;
            mDepthSize = aDepth;
            mStencilSize = aStencil;
        }

        /**
         * Calls eglChooseConfig twice: first with a null array only to learn how many configs
         * match, then with an array of exactly that size. When nothing matches it throws
         * IllegalArgumentException instead of returning null.
         */
        public EGLConfig chooseConfig(EGL10 aEGL, EGLDisplay aDisplay)
        {
        int[] lNumConfig = new int[1];
        aEGL.eglChooseConfig(aDisplay, sConfigAttribs2, null, 0, lNumConfig);
        int lNumConfigs = lNumConfig[0];

        if (lNumConfigs <= 0)
        {
            throw new IllegalArgumentException("No configs match configSpec");
        }

        EGLConfig[] lConfigs = new EGLConfig[lNumConfigs];
        aEGL.eglChooseConfig(aDisplay, sConfigAttribs2, lConfigs, lNumConfigs, lNumConfig);

        printConfigs(aEGL, aDisplay, lConfigs);

        return chooseConfig(aEGL, aDisplay, lConfigs);
    }

    /**
     * Scans the configs in the order EGL returned them. Example with the request 5,6,5,0,16,8: an
     * 8,8,8,8 config with depth 24 and stencil 8 passes the depth and stencil test and becomes the
     * fallback. A later 5,6,5,0 config with depth 16 and stencil 8 is returned as the exact match.
     */
    public EGLConfig chooseConfig(EGL10 aEGL, EGLDisplay aDisplay, EGLConfig[] aConfigs)
    {                     
        EGLConfig lFallback = null;
        for (EGLConfig lConfig : aConfigs)
                {
                      int lDepth = findConfigAttrib(aEGL, aDisplay, lConfig, EGL10.EGL_DEPTH_SIZE, 0);
                      int lStencil = findConfigAttrib(aEGL, aDisplay, lConfig, EGL10.EGL_STENCIL_SIZE, 0);

                            // A config with more depth or stencil bits than requested still
                            // qualifies.
                            if ((lDepth >= mDepthSize) && (lStencil >= mStencilSize))
                            {
                                 // The fallback is the first config that meets depth and stencil,
                                 // whatever its colour sizes.
                                 if (lFallback == null)
                                       lFallback = lConfig;
                                 int lRed = findConfigAttrib(aEGL, aDisplay, lConfig, EGL10.EGL_RED_SIZE, 0);
                                 int lGreen = findConfigAttrib(aEGL, aDisplay, lConfig, EGL10.EGL_GREEN_SIZE, 0);
                                 int lBlue = findConfigAttrib(aEGL, aDisplay, lConfig, EGL10.EGL_BLUE_SIZE, 0);
                                 int lAlpha = findConfigAttrib(aEGL, aDisplay, lConfig, EGL10.EGL_ALPHA_SIZE, 0);

                                       // The first exact colour and alpha match ends the scan.
                                       if (lRed == mRedSize && lGreen == mGreenSize && lBlue == mBlueSize && lAlpha == mAlphaSize)
                                             return lConfig;
                            }
                }

                // This is reached only when no config matched exactly.
                Log.e(Constants.TAG, "[krm/Java] chooseConfig no ha encontrado una configuracion");
                // Without an exact match, the first config with enough depth and stencil is
                // returned, else the first config of all.
                return (lFallback != null) ? lFallback : aConfigs[0];
        }

        /**
         * Every call here passes 0 as aDefaultValue, so a failed query counts the attribute as 0
         * bits.
         */
        private int findConfigAttrib(EGL10 aEGL, EGLDisplay aDisplay, EGLConfig aConfig, int aAttribute, int aDefaultValue)
        {
            return (aEGL.eglGetConfigAttrib(aDisplay, aConfig, aAttribute, mValue)) ? mValue[0] : aDefaultValue;
        }

        private void printConfigs(EGL10 aEGL, EGLDisplay aDisplay, EGLConfig[] aConfigs)
        {
                int lNumConfigs = aConfigs.length;
                for(int i = 0; i < lNumConfigs; i++)
                {
                     printConfig(aEGL, aDisplay, aConfigs[i]);
                }
        }

        /**
         * lAttributes and lNames pair up by index, so both must keep the same length and the same
         * order.
         */
        private void printConfig(EGL10 aEGL, EGLDisplay aDisplay, EGLConfig aConfig)
        {
            int[] lAttributes =
            {
                  EGL10.EGL_BUFFER_SIZE,
                      EGL10.EGL_ALPHA_SIZE,
                      EGL10.EGL_BLUE_SIZE,
                      EGL10.EGL_GREEN_SIZE,
                      EGL10.EGL_RED_SIZE,
                      EGL10.EGL_DEPTH_SIZE,
                      EGL10.EGL_STENCIL_SIZE,
                      EGL10.EGL_CONFIG_CAVEAT,
                      EGL10.EGL_CONFIG_ID,
                      EGL10.EGL_LEVEL,
                      EGL10.EGL_MAX_PBUFFER_HEIGHT,
                      EGL10.EGL_MAX_PBUFFER_PIXELS,
                      EGL10.EGL_MAX_PBUFFER_WIDTH,
                      EGL10.EGL_NATIVE_RENDERABLE,
                      EGL10.EGL_NATIVE_VISUAL_ID,
                      EGL10.EGL_NATIVE_VISUAL_TYPE,
                      0x3030, // EGL_PRESERVED_RESOURCES
                      EGL10.EGL_SAMPLES,
                      EGL10.EGL_SAMPLE_BUFFERS,
                      EGL10.EGL_SURFACE_TYPE,
                      EGL10.EGL_TRANSPARENT_TYPE,
                      EGL10.EGL_TRANSPARENT_RED_VALUE,
                      EGL10.EGL_TRANSPARENT_GREEN_VALUE,
                      EGL10.EGL_TRANSPARENT_BLUE_VALUE,
                      0x3039, // EGL_BIND_TO_TEXTURE_RGB
                      0x303A, // EGL_BIND_TO_TEXTURE_RGBA
                      0x303B, // EGL_MIN_SWAP_INTERVAL
                      0x303C, // EGL_MAX_SWAP_INTERVAL
                      EGL10.EGL_LUMINANCE_SIZE,
                      EGL10.EGL_ALPHA_MASK_SIZE,
                      EGL10.EGL_COLOR_BUFFER_TYPE,
                      EGL10.EGL_RENDERABLE_TYPE,
                      0x3042 // EGL_CONFORMANT
                };

                String[] lNames =
                {
                      "EGL_BUFFER_SIZE",
                      "EGL_ALPHA_SIZE",
                      "EGL_BLUE_SIZE",
                      "EGL_GREEN_SIZE",
                      "EGL_RED_SIZE",
                      "EGL_DEPTH_SIZE",
                      "EGL_STENCIL_SIZE",
                      "EGL_CONFIG_CAVEAT",
                      "EGL_CONFIG_ID",
                      "EGL_LEVEL",
                      "EGL_MAX_PBUFFER_HEIGHT",
                      "EGL_MAX_PBUFFER_PIXELS",
                      "EGL_MAX_PBUFFER_WIDTH",
                      "EGL_NATIVE_RENDERABLE",
                      "EGL_NATIVE_VISUAL_ID",
                      "EGL_NATIVE_VISUAL_TYPE",
                      "EGL_PRESERVED_RESOURCES",
                      "EGL_SAMPLES",
                      "EGL_SAMPLE_BUFFERS",
                      "EGL_SURFACE_TYPE",
                      "EGL_TRANSPARENT_TYPE",
                      "EGL_TRANSPARENT_RED_VALUE",
                      "EGL_TRANSPARENT_GREEN_VALUE",
                      "EGL_TRANSPARENT_BLUE_VALUE",
                      "EGL_BIND_TO_TEXTURE_RGB",
                      "EGL_BIND_TO_TEXTURE_RGBA",
                      "EGL_MIN_SWAP_INTERVAL",
                      "EGL_MAX_SWAP_INTERVAL",
                      "EGL_LUMINANCE_SIZE",
                      "EGL_ALPHA_MASK_SIZE",
                      "EGL_COLOR_BUFFER_TYPE",
                      "EGL_RENDERABLE_TYPE",
                      "EGL_CONFORMANT"
                };

                int[] lValue = new int[1];

            for (int i = 0; i < lAttributes.length; i++)
            {
                  int lAttribute = lAttributes[i];
                  String lName = lNames[i];

                // A failed query leaves errors queued in EGL; draining them means the next query
                // and later error checks start from an empty queue.
                if (!aEGL.eglGetConfigAttrib(aDisplay, aConfig, lAttribute, lValue))
                {
                    // drain the EGL error queue
                    while (aEGL.eglGetError() != EGL10.EGL_SUCCESS);
                }
            }
      }
}
}

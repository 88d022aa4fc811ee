/*
 * Wraps an MMAPI capture Player whose video is drawn directly onto a PreviewCanvas. Callers open
 * the camera with openCamera, then start, stop and take snapshots while the player exists. close
 * releases the player and resets state. The running flag records a successful start, so start
 * rejects a second call and stop does nothing unless started; both are synchronized on the
 * instance.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraPreview
{
    private PreviewCanvas mICaptureCanvas;
    private Player mIPlayer;
    private VideoControl mIVideoControl;
    private boolean running;
    private byte[] mSnapshot;
    private String locator;
    
    public CameraPreview(PreviewCanvas canvas) throws ChainedException
    {
        mICaptureCanvas = canvas;
        running = false;
    }
    
    public final int openCamera(String deviceName) throws ChainedException
    {
        int mode = 0;
        boolean success = false;
        if (deviceName != null)
        {
            try
            {
                mIPlayer = Manager.createPlayer("capture://" + deviceName);
                success = true;
                mode = 0;
            }
            catch (Exception ex)
            {
                success = false;
            }
        }
        if (!success)
        {
            try
            {
                mIPlayer = Manager.createPlayer("capture://video");
                mode = 1;
            }
            catch (Exception ex)
            {
                try
                {
                    mIPlayer = Manager.createPlayer("capture://image");
                    mode = 2;
                }
                catch (Exception ex1)
                {
                    throw new ChainedException("Could not access camera [1].", ex1);
                }
            }
        }
        // With no device name, the fallback player is reported as mode 0 rather than 1 or 2.
        if (deviceName == null && mIPlayer != null)
        {
            mode = 0;
        }
        try
        {
            // The player must be realized before getControl can return its VideoControl.
            mIPlayer.realize();
            mIVideoControl = (VideoControl)mIPlayer.getControl(
                "VideoControl");
            if (mIVideoControl == null)
            {
                // The IOException is caught just below, which calls close again. That is harmless
                // because close nulls mIPlayer.
                close();
                throw new IOException("Could not access video control");
            }
            mIVideoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
                                           mICaptureCanvas);
        }
        catch (IOException ex)
        {
            close();
            throw new ChainedException("Could not create control [1]", ex);
        }
        catch (MediaException ex)
        {
            close();
            throw new ChainedException("Could not create control [2]", ex);
        }
        catch (SecurityException ex)
        {
            close();
            throw new ChainedException("Could not create control [3]", ex);
        }
        return mode;
    }
    
    private void setPreviewVisible(boolean visible)
    {
        if (mIVideoControl != null)
        {
            mIVideoControl.setVisible(visible);
        }
    }
    
    public final void close()
    {
        if (mIPlayer != null)
        {
            mIPlayer.close();
            mIPlayer = null;
        }
        mIVideoControl = null;
        running = false;
    }
    
    /**
     * Requests the given encoding, and on a MediaException retries with null, which asks for the
     * default snapshot format.
     */
    public final byte[] takeSnapshot(String encoding) throws ChainedException
    {
        if (mIPlayer != null)
        {
            try
            {
                mSnapshot = mIVideoControl.getSnapshot(encoding);
            }
            catch (MediaException e)
            {
                try
                {
                    mSnapshot = mIVideoControl.getSnapshot(null);
                    // The " *" suffix on the canvas title marks a photo taken with the default
                    // encoding instead of the requested one.
                    mICaptureCanvas.setTitle(mICaptureCanvas.getTitle() + " *");
                }
                catch (MediaException ex1)
                {
                    throw new ChainedException("Unable to take photo : " + ex1);
                }
            }
            catch (SecurityException se)
            {
                throw new ChainedException("Insufficient privileges");
            }
            catch (Exception ex)
            {
                throw new ChainedException("Encoding invalid. Change in settings.");
            }
            return mSnapshot;
        }
        throw new ChainedException("Player was null");
    }

    public final void showFullScreen()
    {
        try
        {
            // Errors are ignored, so the preview keeps its current size when full screen is
            // unsupported.
            mIVideoControl.setDisplayFullScreen(true);
        }
        catch (Exception e)
        {}
    }
    
    /**
     * Throws when there is no player or the preview is already running. running becomes true only
     * after start and display setup succeed.
     */
    public final synchronized void start() throws ChainedException
    {
        if (mIPlayer != null && !running)
        {
            try
            {
                mIPlayer.start();
                showFullScreen();
                setPreviewVisible(true);
            }
            catch (MediaException ex)
            {
                throw new ChainedException("Could not start camera", ex);
            }
            catch (SecurityException ex)
            {
                throw new ChainedException("Could not start camera", ex);
            }
            running = true;
        }
        else
        {
            throw new ChainedException("Player was null or active");
        }
    }
    
    /**
     * Hides the video before stopping the player. If not running, the call does nothing.
     */
    public final synchronized void stop() throws ChainedException
    {
        if (mIPlayer != null && running)
        {
            try
            {
                mIVideoControl.setVisible(false);
                mIPlayer.stop();
            }
            catch (MediaException ex)
            {
                throw new ChainedException("Unable to stop camera", ex);
            }
            running = false;
        }
    }
}

package com.lorletro.rtspplayer;

import android.view.View;
import android.widget.MediaController;

/**
 * Controller contract modelled on android.widget.MediaController, which supplies the player
 * interface.
 */
public interface IMediaController {


    /**
     * Set the view that acts as the anchor for the control view.
     * This can for example be a VideoView, or your Activity's main view.
     *
     * @param view The view to which to anchor the controller when it is visible.
     */
    void setAnchorView(View view);

    /**
     * Enable or disable the controller's controls.
     */
    void setEnabled(boolean enabled);

    void showOnce(View view);

    /**
     * Show the controller on screen.
     */
    void show();

    /**
     * Remove the controller from the screen.
     */
    void hide();

    /**
     * Show the controller on screen.
     *
     * @param timeout The timeout in milliseconds.
     */
    void show(int timeout);

    /**
     * Check whether the controller view's visibility is View.VISIBLE
     *
     * @return whether the controller view's visibility is View.VISIBLE
     */
    boolean isShowing();

    /**
     * Set the media player to be controlled by this controller.
     *
     * @param player the media player for the controller to interact with
     */
    void setMediaPlayer(MediaController.MediaPlayerControl player);
}

package com.ixvovio.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * This is a very simplified version of the Sprite.  It draws one
 * frame of a horizontal strip image.
 */
public class Sprite {

    // Sprite image, position and frame data.
    private Image image;
    private int x = 0, y = 0, frame = 0,
	frameWidth, frameHeight, frameCount;

    /**
     * A new sprite is not drawn until setVisible( true ) is called.
     */
    private boolean visible;

    /*
     * Create a sprite for the single frame image already loaded.
     */
    public Sprite( Image image )
    {
	this.image = image;

	// With a null image the sizes stay 0 and paint draws nothing.
	if ( image != null ) {
	    frameWidth = image.getWidth();
	    frameHeight = image.getHeight();
	}

	frameCount = 1;
    }

    /*
     * Create a sprite for the multiple frame image already loaded.
     */
    public Sprite( Image image, int frameWidth, int frameHeight )
    {
	this( image );

	if ( image != null && frameWidth > 0 ) {
            this.frameWidth = frameWidth;
	    this.frameHeight = image.getHeight();
	    // Integer division drops any leftover columns, for example 100 / 32 gives 3 frames.
	    frameCount = image.getWidth() / frameWidth;
        }
    }

    /*
     * Moves the sprite to the given frame in a multiframe sprite.
     */
    public void setFrame( int frame ) { this.frame = frame; }

    /**
     * Gets the number of frames in this animated sprite.
     * @return the number of frames
     */
    public int getFrameCount() { return frameCount; }

    /*
     * Moves the sprite to the specified location.
     */
    public void setPosition( int x, int y ) { this.x = x; this.y = y; }

    /**
     * Gets the x coordinate of the Sprite.
     * @return the x coordinate of the sprite
     */
    public int getX() { return x; }

    /**
     * Gets the y coordinate of the sprite.
     * @return the y coordinate of the sprite
     */
    public int getY() { return y; }

    /**
     * Gets the width of the sprite's current frame in pixels.
     * @return the current width of the frame in pixels
     */
    public int getFrameWidth() { return frameWidth; }

    /**
     * Gets the height of the sprite's frames in pixels.
     * @return the frame height in pixels
     */
    public int getFrameHeight() { return frameHeight; }

    public void setVisible( boolean enable ) { visible = enable; }
    public boolean isVisible() { return visible; }

    /*
     * Draws the sprite at its current position.
     */
    public void paint( Graphics g )
    {
	if ( visible && image != null ) {
	    int clipX = g.getClipX();
	    int clipY = g.getClipY();
	    int clipWidth = g.getClipWidth();
	    int clipHeight = g.getClipHeight();
	    int offsetX, offsetY;
	
	    offsetX = x;
	    offsetY = y;

	    if ( frameCount > 1 ) {
		// Set the clip to the size/shape of the sprite when drawn at
		// the correct coordinate.
		g.clipRect( offsetX, offsetY, frameWidth, frameHeight );
	    }

	    if ( clipWidth > 0 && clipHeight > 0 ) {
		// The strip is shifted left by frame widths so the chosen frame lands at x; the clip hides
		// the other frames. frame is not checked against frameCount.
		g.drawImage( image, offsetX - frame * frameWidth, offsetY,
			     Graphics.LEFT | Graphics.TOP );
	    }

	    if ( frameCount > 1 ) {
		// Restores the caller's clip, which clipRect only narrowed.
		g.setClip( clipX, clipY, clipWidth, clipHeight );
	    }
	}
    }
}

/*
 * Represents one sprite frame: an image chosen from an array shared with the caller, an origin,
 * and a pivot scaled by percentage factors. read picks the image by index, so the array given to
 * the constructor must already hold it. draw and hitTest both offset the position by the pivot
 * times the scale over 100.
 */
package com.torbefen.scallop.hhh.sprite;

import com.torbefen.kit.geometry.Collision;
import com.torbefen.kit.layout.Positioned;
import com.torbefen.render.common.AdLifecycle;
import com.torbefen.scallop.game.ui.widget.Widget;
import com.torbefen.squid.media.Graphics;

import java.io.DataInputStream;

public final class SpriteFrame extends Widget implements Positioned, AdLifecycle {

    private short pivotScaleX;
    private short pivotScaleY;
    private short originY;
    private short originX;
    private SpriteImage image;
    private short width;
    /**
     * Public and starts at -1.
     */
    public int index;
    private short[] clipRect;
    private SpriteImage[] images;

    public SpriteFrame(SpriteImage[] images) {
        super();
        this.index = -1;
        // Two shorts that the image's prepareClip fills before each draw.
        this.clipRect = new short[2];
        this.images = images;
    }

    @Override
    public final void release() {
        this.clipRect = null;
        this.image = null;
        this.images = null;
    }

    @Override
    public final short getOriginX() {
        return this.originX;
    }

    public final void draw(Graphics graphics, int scaleX, int scaleY) {
        this.image.prepareClip(this.clipRect);
        // For example, originX 10, pivotScaleX 40 and scaleX 150 give 10 - 40 * 150 / 100 = -50;
        // the integer division truncates toward zero.
        this.image.draw(graphics, this.originX - this.pivotScaleX * scaleX / 100, this.originY - this.pivotScaleY * scaleY / 100, this.clipRect);
    }

    @Override
    public final void read(DataInputStream input) throws Exception {
        // Stream order is image index, origin x, origin y, width, pivot x, pivot y.
        short imageIndex = input.readShort();
        this.originX = input.readShort();
        this.originY = input.readShort();
        this.width = input.readShort();
        this.pivotScaleX = input.readShort();
        this.pivotScaleY = input.readShort();
        this.image = this.images[imageIndex];
    }

    /**
     * Uses the image's own width and height rather than the stored width, and adds the image
     * offsets to the origin.
     */
    public final boolean hitTest(int scaleX, int scaleY, int x, int y) {
        short imageWidth = this.image.getWidth();
        short imageHeight = this.image.getHeight();
        return Collision.hitTest(this.originX + this.image.getOffsetX(), this.originY + this.image.getOffsetY(), imageWidth, imageHeight, this.pivotScaleX * scaleX / 100, this.pivotScaleY * scaleY / 100, x, y);
    }

    public final short getWidth() {
        return this.width;
    }

    @Override
    public final short getOriginY() {
        return this.originY;
    }
}

/*
 * Draws and steps a screen transition chosen by the type set in configure. Types 1 and 2 start a
 * superclass effect in reset and finish when it reaches its limit. Types 3 to 6 move a single
 * counter by stepSize on each advance until durationFrames or a bound is reached. configure must
 * run before reset, and reset before the first advance. advance returns false on the call where
 * the type's end condition is met; type 0 returns false at once.
 */
package com.torbefen.scallop.hhh.render;

import com.torbefen.squid.graphics.Graphics;
import com.torbefen.scallop.engine.sprite.Display;

/**
 * Screen transition whose type controls what gets drawn.
 * Types 3 and 4 grow and shrink black bars at the top and bottom edges;
 * types 5 and 6 raise and lower the alpha of a full-screen overlay.
 */
public final class FadeTransition extends Transition {
    private int frameCount;
    private byte type;
    private short stepSize, durationFrames;
    /**
     * For types 3 and 4 this is the bar height in pixels; for 5 and 6 it is the overlay alpha from
     * 0 to 255.
     */
    private int alpha;

    public FadeTransition(RenderView renderView, AnimSprite animSprite) {
        super(renderView, animSprite);
    }

    public final void reset() {
        frameCount = 0;
        switch (this.type) {
            case 0: break;
            case 1: this.startEffect(1, stepSize, durationFrames, (byte)1); break;
            case 2: this.startEffect(1, stepSize, durationFrames, (byte)1); break;
            case 3: alpha = 0; break;
            // Type 4 starts from half the screen height only when the value is not already
            // positive, so it can shrink bars from the height a type 3 run left.
            case 4: { if (alpha <= 0) alpha = Display.deviceHeight() >> 1; break; }
            case 5: alpha = 0; break;
            case 6: alpha = 255; break;
        }
    }

    /** Configures the transition parameters. */
    public final void configure(byte type, short step, short duration) {
        this.type = type; this.stepSize = step; this.durationFrames = duration;
    }

    @Override
    public final void draw(Graphics g) {
        // Type 0 clears with -1 and falls through to the default superclass draw.
        switch (this.type) {
            case 0: {
                g.clear(-1);
            }
            default: {
                super.draw(g);
                break;
            }
            case 1: {
                super.draw(g);
                break;
            }
            case 2: {
                super.draw(g);
                break;
            }
            case 3: {
                super.draw(g);
                g.setColor(-16777216);
                int w = Display.deviceWidth();
                int h = Display.deviceHeight();
                // Both bars are alpha pixels tall: one starts at the top edge and the other ends
                // at the bottom edge.
                g.fillRect(0, 0, w, alpha);
                g.fillRect(0, h - alpha, w, alpha);
                break;
            }
            case 4: {
                super.draw(g);
                g.setColor(-16777216);
                int w = Display.deviceWidth();
                int h = Display.deviceHeight();
                g.fillRect(0, 0, w, alpha);
                g.fillRect(0, h - alpha, w, alpha);
                break;
            }
            case 5:
            case 6: {
                super.draw(g);
                int w = Display.deviceWidth();
                int h = Display.deviceHeight();
                g.setAlpha(alpha);
                g.fillRect(0, 0, w, h);
                break;
            }
        }
    }

    public final boolean advance() {
        // Once the superclass reports completion, advance returns true without ticking or counting
        // a frame.
        if (this.isComplete()) return true;
        this.onTick();
        this.updateState();
        ++frameCount;
        switch (this.type) {
            case 0: return false;
            case 1: {
                if (!this.hasReachedLimit()) break;
                return false;
            }
            case 2: {
                if (!this.hasReachedLimit()) break;
                return false;
            }
            case 3: {
                int halfH = Display.deviceHeight() >> 1;
                alpha += stepSize;
                // Example on a 480-pixel-high screen with step 20 and 30 frames: halfH is 240, so
                // the bars reach 240 on the 12th call and false is returned before the frame
                // limit.
                if (frameCount >= durationFrames || alpha >= halfH) {
                    if (alpha > halfH) alpha = halfH;
                    return false;
                }
                break;
            }
            case 4: {
                alpha -= stepSize;
                // Stops at the frame limit or when the height reaches 0, clamping any overshoot
                // below 0.
                if (frameCount >= durationFrames || alpha <= 0) {
                    if (alpha < 0) alpha = 0;
                    return false;
                }
                break;
            }
            case 5: {
                alpha += stepSize;
                // Example: with step 40 from 0, the value reaches 280 on the 7th call, is clamped
                // to 255, and false is returned.
                if (frameCount >= durationFrames || alpha >= 255) {
                    if (alpha > 255) alpha = 255;
                    return false;
                }
                break;
            }
            case 6: {
                alpha -= stepSize;
                if (frameCount >= durationFrames || alpha <= 0) {
                    if (alpha < 0) alpha = 0;
                    return false;
                }
                break;
            }
        }
        // True means this call did not meet the end condition.
        return true;
    }
}

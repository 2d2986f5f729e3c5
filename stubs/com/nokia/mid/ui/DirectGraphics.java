/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. Only the
 * members the game calls, built on MIDP's own Graphics and Image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** MIDP has no alpha fill: the colour's RGB part is set on the Graphics. */
    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
    }

    /** Manipulation: 8192 flips horizontally, 16384 vertically, 90/180/270 rotate counter-clockwise. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & 8192) != 0;
        boolean flipV = (manipulation & 16384) != 0;
        int rot = (manipulation & 0x1FFF) % 360;
        if (flipH && flipV) {
            flipH = flipV = false;
            rot = (rot + 180) % 360;
        }
        int transform;
        if (flipV) {
            transform = rot == 90 ? Sprite.TRANS_MIRROR_ROT90 : rot == 180 ? Sprite.TRANS_MIRROR : rot == 270 ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_MIRROR_ROT180;
        } else if (flipH) {
            transform = rot == 90 ? Sprite.TRANS_MIRROR_ROT270 : rot == 180 ? Sprite.TRANS_MIRROR_ROT180 : rot == 270 ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_MIRROR;
        } else {
            transform = rot == 90 ? Sprite.TRANS_ROT270 : rot == 180 ? Sprite.TRANS_ROT180 : rot == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}

/*
 * Models a frame-animated sprite: an image array, a current frame, a position, a rectangular hit
 * area offset from that position, and a draw level. update draws the current frame centred on the
 * position and, while playing, steps to the next frame, so the animation advances once per draw.
 * gotoAndPlay and gotoAndStop set the frame and whether it advances, and hitTest compares the hit
 * areas of two visible clips.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MovieClip {
	private Image[] frm;
	private int frmnum;
	public int _curfrm = 0;
	private boolean play = true;
	public boolean _visible = true;
	public int _x, _y, _xofshs, _yofshs, _widthhs, _heighths, _level;
	/**
	 * Shared counter for the short constructor; each clip built with it takes the current value as
	 * its level and increments it.
	 */
	public static int _rootlevel;

	public MovieClip(Image[] frm, int frmnum, boolean visible, int x, int y, int xofshs, int yofshs, int widthhs,
			int heighths, int level) {
		this.frm = frm;
		this.frmnum = frmnum;
		this._visible = visible;
		this._x = x;
		this._y = y;
		this._xofshs = xofshs;
		this._yofshs = yofshs;
		this._widthhs = widthhs;
		this._heighths = heighths;
		this._level = level;
	}

	public MovieClip(Image[] frm, int frmnum) {
		this.frm = frm;
		this.frmnum = frmnum;
		this._visible = true;
		this._x = 50;
		this._y = 50;
		this._xofshs = 0;
		this._yofshs = 0;
		// The hit area defaults to the first frame's size, so frm[0] must be a loaded image.
		this._widthhs = this.frm[0].getWidth();
		this._heighths = this.frm[0].getHeight();
		this._level = _rootlevel++;
	}

	public void removeMovieClip() {
		this.frm = null;
		this._visible = false;
	}

	public void gotoAndPlay(int frame) {
		this.play = true;
		this._curfrm = frame;
	}

	public void gotoAndStop(int frame) {
		this.play = false;
		this._curfrm = frame;
	}

	// Box overlap test on the hit areas, both centred on the clip position plus offset
	public boolean hitTest(MovieClip other) {
		if (this._visible && other._visible) {
			// Half the summed sizes uses integer division: widths 30 and 40 give 35, so centres 34
			// apart overlap and 35 apart do not.
			if (Math.abs((this._x + this._xofshs) - (other._x + other._xofshs)) < (this._widthhs + other._widthhs) / 2
					&& Math.abs((this._y + this._yofshs) - (other._y + other._yofshs)) < (this._heighths + other._heighths)
							/ 2) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public void swapDepths(MovieClip other) {
		int lev = this._level;
		this._level = other._level;
		other._level = lev;
	}

	public void update(Graphics g) {
		if (this._visible) {
			// Wrapping here lets callers set a frame past the end, for example frame 5 of 5 frames
			// draws frame 0.
			this._curfrm %= this.frmnum;
			g.drawImage(this.frm[this._curfrm], this._x, this._y, Graphics.VCENTER | Graphics.HCENTER);
			if (this.play) {
				// Advanced after drawing, so the new frame first shows on the next update.
				this._curfrm++;
			}
		}
	}
}

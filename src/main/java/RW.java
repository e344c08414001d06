/*
 * Runs a side-scrolling plane game with three canvases: a title screen, the game screen and a
 * result screen. The constructor seeds the random source, builds the screens and loads the high
 * score from a record store, which destroyApp writes back as four bytes. A thread in GameBody
 * moves the plane from the held keys every 100 ms, steers a rocket toward it, scrolls two
 * background tiles and requests a repaint; a crash or rocket hit shows an explosion, then switches
 * to GameTail. One command listener, shared by all screens, switches screens and toggles the pause
 * flag the thread polls.
 */
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RW extends MIDlet {
	Calendar cald;
	Random rand;
	Display display;
	GameHead gamehead;
	GameBody gamebody;
	GameTail gametail;
	Command exitcmd = new Command("exit", Command.EXIT, 1);
	Command entercmd = new Command("enter", Command.SCREEN, 1);
	Command pausecmd = new Command("pause+play", Command.STOP, 1);
	Command rpcmd = new Command("replay", Command.SCREEN, 1);
	CmdLsn mycmdlsn = new CmdLsn();
	int score;
	int highscore;

	public RW() {
		cald = Calendar.getInstance();
		// Calendar.SECOND is 0 to 59, so the seed takes one of only 60 values.
		rand = new Random(cald.get(Calendar.SECOND));
		cald = null;
		display = Display.getDisplay(this);
		gamehead = new GameHead(this);
		gamebody = new GameBody(this);
		gametail = new GameTail(this);

		RecordStore rs = null;
		try {
			// The store is created if absent; record 1 holds the high score, highest byte first.
			rs = RecordStore.openRecordStore("\u6700\u9ad8\u5f97\u5206", true);
		} catch (RecordStoreException e) {
		}
		try {
			if (rs.getNumRecords() == 0) {
				this.highscore = 0;
			} else {
				byte[] bb = rs.getRecord(1);
				for (int i = 0; i < bb.length; i++) {
					// The score starts at the field default 0 and each byte is shifted in, so the
					// bytes 0, 0, 1, 44 give 300.
					this.highscore = (this.highscore << 8) | (bb[i] & 0xFF);
				}
			}
		} catch (RecordStoreException e) {
		}
		try {
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	public void startApp() {
		// The game thread idles while the title screen is shown until enter calls iniGame.
		this.gamebody.pause = true;
		this.display.setCurrent(this.gamehead);
	}

	public void pauseApp() {
		this.gamebody.pause = true;
	}

	public void destroyApp(boolean unconditional) {
		// Ends the game thread's outer loop after its current pass, also when it waits paused.
		this.gamebody.playing = false;
		this.gamebody.pause = false;
		System.gc();
		RecordStore rs = null;
		byte[] bb = new byte[4];
		for (int i = 0; i < bb.length; i++) {
			// Shifts of 24, 16, 8 and 0 split the score back into the layout the constructor
			// reads, so 300 becomes 0, 0, 1, 44.
			bb[i] = (byte) (this.highscore >> (24 - 8 * i));
		}
		try {
			rs = RecordStore.openRecordStore("\u6700\u9ad8\u5f97\u5206", true);
		} catch (RecordStoreException e) {
		}
		try {
			// The first save adds record 1; later saves overwrite it.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(bb, 0, bb.length);
			} else {
				rs.setRecord(1, bb, 0, bb.length);
			}
		} catch (RecordStoreException e) {
		}
		try {
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	// Changes a speed by the given step while it stays within +/- limit
	public int stepSpeed(int speed, int step, int limit) {
		// The limit is checked before the step is added, so 8 plus 3 with limit 9 gives 11, and
		// the next call sets 9. A zero step returns the speed unchanged.
		if (step > 0) {
			if (speed < limit) {
				speed += step;
			} else {
				speed = limit;
			}
		} else if (step < 0) {
			if (speed > -limit) {
				speed += step;
			} else {
				speed = -limit;
			}
		}
		return speed;
	}

	/**
	 * Commands are told apart by reference, since every screen adds the same Command objects.
	 */
	class CmdLsn implements CommandListener {
		public void commandAction(Command cmd, Displayable d) {
			if (cmd == entercmd) {
				gamebody.iniGame();
				display.setCurrent(gamebody);
			} else if (cmd == exitcmd) {
				destroyApp(false);
				notifyDestroyed();
			} else if (cmd == pausecmd) {
				gamebody.pause = !gamebody.pause;
			} else if (cmd == rpcmd) {
				// The thread idles here; pressing enter on the title screen resets the game
				// through iniGame.
				gamebody.pause = true;
				System.gc();
				display.setCurrent(gamehead);
			}
		}
	}

	static class GameHead extends Canvas {
		int _WIDTH, _HEIGHT;
		Image poster_img;
		private final RW rw;

		public GameHead(RW mother) {
			rw = mother;
			this._WIDTH = getWidth();
			this._HEIGHT = getHeight();
			poster_img = null;
			try {
				poster_img = Image.createImage("/poster.png");
			} catch (Exception e) {
			}
			addCommand(mother.entercmd);
			addCommand(mother.exitcmd);
			setCommandListener(mother.mycmdlsn);
		}

		public void paint(Graphics g) {
			g.setColor(0x000000);
			g.fillRect(0, 0, this._WIDTH, this._HEIGHT);
			g.drawImage(poster_img, this._WIDTH / 2, this._HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	static class GameTail extends Canvas {
		int _WIDTH, _HEIGHT;
		Image win_img, lost_img;
		public boolean win;
		private final RW rw;

		public GameTail(RW mother) {
			rw = mother;
			this._WIDTH = getWidth();
			this._HEIGHT = getHeight();
			win_img = null;
			lost_img = null;
			try {
				win_img = Image.createImage("/win.png");
			} catch (Exception e) {
			}
			try {
				lost_img = Image.createImage("/lost.png");
			} catch (Exception e) {
			}
			addCommand(mother.rpcmd);
			addCommand(mother.exitcmd);
			setCommandListener(mother.mycmdlsn);
		}

		public void paint(Graphics g) {
			// The high score is raised when the result screen paints, so destroyApp saves it only
			// after that screen has been drawn.
			if (rw.score > rw.highscore) {
				rw.highscore = rw.score;
			}
			g.setColor(0x000000);
			g.fillRect(0, 0, this._WIDTH, this._HEIGHT);
			if (this.win) {
				g.drawImage(win_img, this._WIDTH / 2, this._HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
				g.setColor(0xFF0000);
				g.drawString("\u606d\u559c\u8fc7\u5173!!", this._WIDTH / 2, this._HEIGHT / 2 - 16,
						Graphics.BASELINE | Graphics.HCENTER);
				g.setColor(0x00FF00);
				g.drawString("\u672c\u6b21\u5f97\u5206\uff1a" + rw.score, this._WIDTH / 2, this._HEIGHT / 2 + 4,
						Graphics.BASELINE | Graphics.HCENTER);
				g.setColor(0xFFFFFF);
				g.drawString("\u6700\u9ad8\u5f97\u5206\uff1a" + rw.highscore, this._WIDTH / 2, this._HEIGHT / 2 + 24,
						Graphics.BASELINE | Graphics.HCENTER);
			} else {
				g.drawImage(lost_img, this._WIDTH / 2, this._HEIGHT / 2 - 14, Graphics.VCENTER | Graphics.HCENTER);
				g.setColor(0xFFFFFF);
				g.drawString("\u672c\u6b21\u5f97\u5206\uff1a" + rw.score, this._WIDTH / 2, this._HEIGHT / 2 + 20,
						Graphics.BASELINE | Graphics.HCENTER);
				g.setColor(0x00FF00);
				g.drawString("\u6700\u9ad8\u5f97\u5206\uff1a" + rw.highscore, this._WIDTH / 2, this._HEIGHT / 2 + 40,
						Graphics.BASELINE | Graphics.HCENTER);
			}
		}
	}

	static class GameBody extends Canvas implements Runnable {
		/**
		 * LR, RR and UR are the left, right and top limits of the plane's position.
		 */
		int _WIDTH, _HEIGHT, LR, RR, UR, DR, level, index;
		Thread t;
		boolean playing;
		/**
		 * Written by the UI thread through commands and read in the game thread's loops.
		 */
		volatile boolean pause;
		boolean isDown_Up;
		boolean isDown_Down;
		boolean isDown_Left;
		boolean isDown_Right;
		int ga;
		boolean NDB;
		Image offScreen;
		Graphics g_os, g_prev;
		int MCNUM;
		MovieClip[] mymc;
		/**
		 * hs and vs are the plane's speed in pixels per tick; BGHS is the per-tick background
		 * shift, negative for leftward; AC, UM and DF are the speed step, limit and per-tick
		 * slowdown; WIDTH2 and WIDTH23 are half and one and a half screen widths.
		 */
		int hs, vs, BGHS, AC, UM, DF, WIDTH2, WIDTH23;
		private final RW rw;

		public GameBody(RW mother) {
			rw = mother;
			this._WIDTH = getWidth();
			this._HEIGHT = getHeight();
			this.LR = 40;
			this.RR = this._WIDTH - 24;
			this.UR = 24;
			this.DR = this._HEIGHT - 24;
			this.t = null;
			this.playing = true;
			this.pause = true;
			// Without platform double buffering, paint draws into offScreen and then copies it to
			// the screen.
			this.NDB = !isDoubleBuffered();
			this.offScreen = null;
			this.g_os = null;
			this.g_prev = null;
			this.MCNUM = 5;
			this.mymc = new MovieClip[MCNUM];
			this.BGHS = -9;
			this.AC = 3;
			this.UM = 9;
			this.DF = 1;
			this.WIDTH2 = this._WIDTH / 2;
			this.WIDTH23 = this.WIDTH2 * 3;
			addCommand(mother.pausecmd);
			addCommand(mother.exitcmd);
			setCommandListener(mother.mycmdlsn);
			// The thread starts before the clips exist, but it spins on pause, which stays true
			// until iniGame at the end of this constructor.
			t = new Thread(this);
			t.start();
			if (NDB) {
				offScreen = Image.createImage(this._WIDTH, this._HEIGHT);
				g_os = offScreen.getGraphics();
			}

			Image[] blast_img = new Image[5];
			try {
				blast_img[0] = Image.createImage("/blust0.png");
				blast_img[1] = Image.createImage("/blust1.png");
				blast_img[2] = Image.createImage("/blust2.png");
				blast_img[3] = Image.createImage("/blust3.png");
				blast_img[4] = Image.createImage("/blust0.png");
			} catch (Exception e) {
			}

			// The explosion has five frames, the last reusing the first image, and a 60 by 60 hit
			// box at level 0.
			mymc[0] = new MovieClip(blast_img, 5, true, 100, 70, 0, 0, 60, 60, 0);
			Image[] plane_img = new Image[3];
			try {
				plane_img[0] = Image.createImage("/myplane_f3213.png");
				plane_img[1] = Image.createImage("/myplane_u3114.png");
				plane_img[2] = Image.createImage("/myplane_d3215.png");
			} catch (Exception e) {
			}

			// Frame 0 is level flight, 1 climbing and 2 diving, as chosen by the key handlers.
			mymc[1] = new MovieClip(plane_img, 3, true, 30, 40, 0, 0, 30, 10, 1);

			Image[] rocket_img = new Image[2];
			try {
				rocket_img[0] = Image.createImage("/rocket0.png");
				rocket_img[1] = Image.createImage("/rocket1.png");
			} catch (Exception e) {
			}

			// The rocket's hit box is centred 10 px to the right of where its image is drawn.
			mymc[2] = new MovieClip(rocket_img, 2, true, this._WIDTH, 70, 10, 0, 40, 10, 2);

			Image[] bg_img = new Image[1];
			try {
				bg_img[0] = Image.createImage("/bg.png");
			} catch (Exception e) {
			}

			mymc[3] = new MovieClip(bg_img, 1, true, 100, 150, 0, 0, 46, 36, 3);
			// Both background tiles share one image; iniGame places them a screen width apart.
			mymc[4] = new MovieClip(bg_img, 1, true, 100, 150, 0, 0, 46, 36, 4);
			iniGame();
		}

		public void iniGame() {
			this.playing = true;
			this.isDown_Right = false;
			this.isDown_Left = false;
			this.isDown_Down = false;
			this.isDown_Up = false;
			this.mymc[0]._visible = false;
			this.mymc[1]._visible = true;
			this.mymc[2]._visible = true;
			this.mymc[3]._visible = true;
			this.mymc[4]._visible = true;
			this.mymc[1]._x = this._WIDTH - 50;
			this.mymc[1]._y = 40;
			this.hs = 0;
			this.vs = 0;
			// Shows the level-flight frame and holds it.
			this.mymc[1].gotoAndStop(0);
			this.mymc[2]._x = 0;
			this.mymc[2]._y = this._HEIGHT - 30;
			this.mymc[3]._x = this.WIDTH2;
			this.mymc[3]._y = this._HEIGHT - 10;
			this.mymc[4]._x = this.WIDTH23;
			this.mymc[4]._y = this._HEIGHT - 10;
			rw.score = 0;
			// Unpaused last, so the game thread starts from the reset positions.
			this.pause = false;
		}

		public void run() {
			while (playing) {
				// Spins without sleeping while paused.
				while (pause) {
				}
				// explosion drifts with the background; after its last frame the result screen is shown
				if (mymc[0]._visible) {
					mymc[0]._x += BGHS;
					mymc[0]._y -= 6;
					// The explosion's frame advances only in update, so it reaches frame 4 after
					// four draws; it is then hidden and rewound for the next crash.
					if (mymc[0]._curfrm == 4) {
						mymc[0]._visible = false;
						mymc[0]._curfrm = 0;
						rw.display.setCurrent(rw.gametail);
					}
				}
				if (mymc[1]._visible) {
					// The score counts the ticks the plane stays visible.
					rw.score++;
					if (isDown_Left) {
						if (mymc[1]._x > LR) {
							hs = rw.stepSpeed(hs, -AC, UM);
						} else {
							// At the left limit the speed is set to 3, so the plane bounces back
							// inward instead of stopping.
							hs = 3;
							mymc[1]._x = LR;
						}
					} else if (isDown_Right) {
						if (mymc[1]._x < RR) {
							hs = rw.stepSpeed(hs, AC, UM);
						} else {
							hs = -3;
							mymc[1]._x = RR;
						}
					} else {
						// With no horizontal key held the speed moves 1 toward 0 each tick; a
						// speed of 7 stops after 7 ticks.
						if (hs > 0) {
							hs = hs - DF;
						} else if (hs < 0) {
							hs = hs + DF;
						}
					}
					if (isDown_Up) {
						if (mymc[1]._y > UR) {
							vs = rw.stepSpeed(vs, -AC, UM);
						} else {
							vs = 3;
							mymc[1]._y = UR;
						}
					} else if (isDown_Down) {
						// Downward motion has no limit here; the ground check below ends it.
						vs = rw.stepSpeed(vs, AC, UM);
					} else {
						if (vs > 0) {
							vs = vs - DF;
						} else if (vs < 0) {
							vs = vs + DF;
						}
					}
					mymc[1]._x += hs;
					mymc[1]._y += vs;
					// the plane crashes when it gets too close to the ground
					if (mymc[1]._y > _HEIGHT - 20) {
						mymc[0]._visible = true;
						mymc[0]._x = mymc[1]._x;
						mymc[0]._y = mymc[1]._y;
						mymc[1]._visible = false;
					}
				}
				if (mymc[2]._visible) {
					if (mymc[2]._x < _WIDTH) {
						// With BGHS at -9 the rocket moves 15 px right per tick.
						mymc[2]._x += (6 - BGHS);
						// the rocket homes in on the plane's height
						if (mymc[2]._y > mymc[1]._y) {
							mymc[2]._y -= 2;
						} else if (mymc[2]._y < mymc[1]._y) {
							mymc[2]._y += 2;
						}
						if (mymc[2].hitTest(mymc[1])) {
							mymc[0]._visible = true;
							mymc[0]._x = mymc[1]._x;
							mymc[0]._y = mymc[1]._y;
							mymc[1]._visible = false;
							mymc[2]._x = 0;
							// The rocket restarts at the left edge at a random height below
							// _HEIGHT - 40.
							mymc[2]._y = Math.abs(rw.rand.nextInt()) % (_HEIGHT - 40);
						}
					} else {
						mymc[2]._x = 0;
						mymc[2]._y = Math.abs(rw.rand.nextInt()) % (_HEIGHT - 40);
					}
				}
				// scroll the two background tiles and wrap them around
				for (level = 3; level <= 4; level++) {
					// Each tile moves 9 px left per tick until it is half a screen off the left
					// edge, then jumps to one and a half widths; on a 176 px screen it runs from
					// 264 down to -88.
					if (mymc[level]._x > -WIDTH2) {
						mymc[level]._x += BGHS;
					} else {
						mymc[level]._x = WIDTH23;
					}
				}
				// Only queues a paint; drawing happens on the UI thread.
				repaint();
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}

		public void paint(Graphics g) {
			if (NDB) {
				g_prev = g;
				g = g_os;
			}
			g.setColor(0x0066FF);
			g.fillRect(0, 0, this._WIDTH, this._HEIGHT);
			// draw visible clips from the highest level down
			for (level = MCNUM - 1; level >= 0; level--) {
				for (index = MCNUM - 1; index >= 0; index--) {
					if (mymc[index]._visible && mymc[index]._level == level) {
						// update also steps the clip's frame, so animation speed follows the paint
						// rate.
						mymc[index].update(g);
						break;
					}
				}
			}
			if (NDB) {
				g_prev.drawImage(offScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}

		public void keyPressed(int keyCode) {
			ga = getGameAction(keyCode);
			switch (ga) {
			case Canvas.UP:
				isDown_Up = true;
				// The climbing frame is held while the key stays down.
				mymc[1].gotoAndStop(1);
				break;
			case Canvas.DOWN:
				isDown_Down = true;
				mymc[1].gotoAndStop(2);
				break;
			case Canvas.LEFT:
				isDown_Left = true;
				break;
			case Canvas.RIGHT:
				isDown_Right = true;
				break;
			}
		}

		public void keyReleased(int keyCode) {
			ga = getGameAction(keyCode);
			switch (ga) {
			case Canvas.UP:
				isDown_Up = false;
				// Releasing up or down returns the plane to the level-flight frame.
				mymc[1].gotoAndStop(0);
				break;
			case Canvas.DOWN:
				isDown_Down = false;
				mymc[1].gotoAndStop(0);
				break;
			case Canvas.LEFT:
				isDown_Left = false;
				break;
			case Canvas.RIGHT:
				isDown_Right = false;
				break;
			}
		}
	}

}

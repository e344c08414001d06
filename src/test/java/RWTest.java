/*
 * Runs the game MIDlet headless in MicroEmulator and drives it from the test thread, calling its
 * command listener and canvas key handlers directly. It then polls fields the game thread changes,
 * such as score, high score, clip positions and the current screen. Each test gets a freshly
 * started MIDlet in the setup method, which the teardown method exits, joining the game thread.
 * The speed step, hit test and frame update are also checked directly with hand-built inputs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a window and drives it through its own command
 * listener and key handlers.
 */
public class RWTest {
	/**
	 * Reassigned by restart, so the helpers always act on the MIDlet now running.
	 */
	RW rw;

	@Before
	public void start() {
		// A context left on this thread by an earlier test would stand for the new MIDlet.
		MIDletBridge.setThreadMIDletContext(null);
		// The in-memory record store is why a fresh start reads a high score of 0. The system
		// class loader lets the cast below match the test's own RW class.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "RW" });
		rw = (RW) MIDletBridge.getCurrentMIDlet();
	}

	/** Exits, so that the next start does not destroy this MIDlet into its fresh record store. */
	@After
	public void exit() throws InterruptedException {
		command(rw.exitcmd);
		// Waits at most five seconds and does not fail if the thread is still alive.
		rw.gamebody.t.join(5000);
	}

	static void waitFor(String what, BooleanSupplier state) throws InterruptedException {
		// Polls every 10 ms and fails the assertion once ten seconds pass with the state still
		// false.
		long end = System.currentTimeMillis() + 10000;
		while (!state.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	void waitForScreen(Displayable screen) throws InterruptedException {
		// Compares by identity, and the class name only labels the timeout message.
		waitFor(screen.getClass().getName(), () -> rw.display.getCurrent() == screen);
	}

	void command(Command cmd) {
		// Runs on the test thread with the current screen as the source, not through the
		// emulator's event queue.
		rw.mycmdlsn.commandAction(cmd, rw.display.getCurrent());
	}

	int key(int gameAction) {
		// Asks the canvas for its own key code, so tests do not depend on a device key layout.
		return rw.gamebody.getKeyCode(gameAction);
	}

	/**
	 * Holds DOWN until the result screen appears, then releases it.
	 */
	void crash() throws InterruptedException {
		rw.gamebody.keyPressed(key(Canvas.DOWN));
		waitForScreen(rw.gametail);
		rw.gamebody.keyReleased(key(Canvas.DOWN));
	}

	@Test
	public void startShowsTitleWithStoredHighScoreAndLoopWaits() throws InterruptedException {
		waitForScreen(rw.gamehead);
		assertEquals(0, rw.highscore);
		int score = rw.score;
		// An unchanged score after 300 ms shows the loop is not counting on the title screen.
		Thread.sleep(300);
		assertEquals(score, rw.score);
	}

	@Test
	public void enterStartsRoundThatMoves() throws InterruptedException {
		command(rw.entercmd);
		waitForScreen(rw.gamebody);
		int tileX = rw.gamebody.mymc[3]._x;
		waitFor("the score to count", () -> rw.score > 3);
		assertTrue(rw.gamebody.mymc[3]._x < tileX);
		// The plane starts 50 pixels from the right edge at a height of 40.
		assertEquals(rw.gamebody._WIDTH - 50, rw.gamebody.mymc[1]._x);
		assertEquals(40, rw.gamebody.mymc[1]._y);
	}

	@Test
	public void arrowKeysFlyThePlane() throws InterruptedException {
		command(rw.entercmd);
		MovieClip plane = rw.gamebody.mymc[1];
		rw.gamebody.keyPressed(key(Canvas.UP));
		assertEquals(1, plane._curfrm);
		waitFor("climbing", () -> rw.gamebody.vs < 0);
		rw.gamebody.keyReleased(key(Canvas.UP));
		assertEquals(0, plane._curfrm);
		rw.gamebody.keyPressed(key(Canvas.LEFT));
		waitFor("flying left", () -> rw.gamebody.hs < 0);
		rw.gamebody.keyReleased(key(Canvas.LEFT));
		rw.gamebody.keyPressed(key(Canvas.DOWN));
		assertEquals(2, plane._curfrm);
		waitFor("the plane to hit the ground", () -> !plane._visible);
		// The plane is hidden once it is more than 20 pixels below the top of the bottom edge, and
		// clip 0 shows the explosion.
		assertTrue(plane._y > rw.gamebody._HEIGHT - 20);
		assertTrue(rw.gamebody.mymc[0]._visible);
	}

	@Test
	public void crashExplodesThenShowsResultWithRaisedHighScore() throws InterruptedException {
		command(rw.entercmd);
		rw.gamebody.keyPressed(key(Canvas.DOWN));
		waitFor("the explosion", () -> rw.gamebody.mymc[0]._visible);
		waitForScreen(rw.gametail);
		assertFalse(rw.gamebody.mymc[0]._visible);
		waitFor("the high score", () -> rw.highscore == rw.score);
		assertTrue(rw.score > 0);
	}

	@Test
	public void pausePlayStopsAndResumesTheLoop() throws InterruptedException {
		command(rw.entercmd);
		waitFor("the score to count", () -> rw.score > 0);
		command(rw.pausecmd);
		// The 200 ms lets the loop finish any step already under way before the score is sampled.
		Thread.sleep(200);
		int score = rw.score;
		Thread.sleep(300);
		assertEquals(score, rw.score);
		command(rw.pausecmd);
		waitFor("the score to go on", () -> rw.score > score);
	}

	@Test
	public void replayGoesToTitleAndEnterStartsFromZero() throws InterruptedException {
		command(rw.entercmd);
		crash();
		command(rw.rpcmd);
		waitForScreen(rw.gamehead);
		command(rw.entercmd);
		waitForScreen(rw.gamebody);
		assertTrue(rw.gamebody.mymc[1]._visible);
		// Allows for a few ticks counted since enter, while ruling out a score carried over from
		// the last round.
		assertTrue(rw.score < 5);
		assertEquals(40, rw.gamebody.mymc[1]._y);
	}

	/** Starts the MIDlet again in the same emulator, as its launcher does. */
	void restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		rw = (RW) MIDletBridge.getCurrentMIDlet();
	}

	@Test
	public void exitSavesHighScoreAndNewStartReadsIt() throws InterruptedException {
		command(rw.entercmd);
		crash();
		waitFor("the high score", () -> rw.highscore > 0);
		int highscore = rw.highscore;
		command(rw.exitcmd);
		rw.gamebody.t.join(5000);
		// The game thread must have ended before the same emulator starts the MIDlet again.
		assertFalse(rw.gamebody.t.isAlive());
		restart();
		assertEquals(highscore, rw.highscore);
		// A later save overwrites the first.
		rw.highscore = highscore + 1;
		command(rw.exitcmd);
		restart();
		assertEquals(highscore + 1, rw.highscore);
		// A high score past one byte comes back whole.
		rw.highscore = 300;
		command(rw.exitcmd);
		restart();
		assertEquals(300, rw.highscore);
	}

	@Test
	public void speedStepStopsAtLimit() {
		// A step from below the limit is added whole, so 8 plus 3 gives 11, past 9. A speed
		// already past the limit is set back to it with its sign, so 11 gives 9 and -11 gives -9.
		assertEquals(11, rw.stepSpeed(8, 3, 9));
		assertEquals(9, rw.stepSpeed(11, 3, 9));
		assertEquals(-11, rw.stepSpeed(-8, -3, 9));
		assertEquals(-9, rw.stepSpeed(-11, -3, 9));
		assertEquals(5, rw.stepSpeed(5, 0, 9));
	}

	@Test
	public void hitTestOverlapsBoxesOfVisibleClips() {
		MovieClip rocket = new MovieClip(null, 0, true, 0, 0, 10, 0, 40, 10, 2);
		MovieClip plane = new MovieClip(null, 0, true, 44, 9, 0, 0, 30, 10, 1);
		assertTrue(rocket.hitTest(plane));
		plane._x = 45;
		// Moving the plane one pixel, from 44 to 45, separates the boxes, so this pins the edge
		// exactly.
		assertFalse(rocket.hitTest(plane));
		plane._x = 10;
		plane._visible = false;
		// Hiding only the plane makes hitTest false from either side.
		assertFalse(rocket.hitTest(plane));
		assertFalse(plane.hitTest(rocket));
	}

	@Test
	public void updateWrapsAndAdvancesFramesAfterDrawing() {
		Image[] frames = new Image[5];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = Image.createImage(1, 1);
		}
		Graphics g = Image.createImage(10, 10).getGraphics();
		MovieClip clip = new MovieClip(frames, 5, true, 0, 0, 0, 0, 1, 1, 0);
		clip._curfrm = 7;
		clip.update(g);
		// After one update, frame 7 of five frames comes out as 3.
		assertEquals(3, clip._curfrm);
		clip.gotoAndStop(1);
		clip.update(g);
		// A stopped clip keeps frame 1 through an update, while a clip playing from 4 moves on to
		// 5.
		assertEquals(1, clip._curfrm);
		clip.gotoAndPlay(4);
		clip.update(g);
		assertEquals(5, clip._curfrm);
		// A removed clip is neither drawn nor hit.
		clip.removeMovieClip();
		clip.update(g);
		// A removed clip fails even a hit test against itself.
		assertFalse(clip.hitTest(clip));
	}
}

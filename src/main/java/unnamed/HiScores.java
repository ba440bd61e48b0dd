/*
 * Keeps the best race time and the best lap time for each track and car in two flat arrays indexed
 * track * columns + car; 0 means no record. The arrays are read from the record "HiRa" through
 * GameUtil when the object is built. saveRecords writes them back, so callers must call it after
 * submitTime changes an entry. The screen shows one track and car at a time, and the cursor
 * chooses whether left and right change the car or the track.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class HiScores {
	public RaceCanvas game;
	public int selectedTrack;
	public int selectedCar;

	public int[] bestTimes;
	public int[] bestLaps;

	public int cursor;
	/**
	 * Three cars per track; rows is the track count taken from the game.
	 */
	public int columns;
	public int rows;

	public HiScores(RaceCanvas root) {
		game = root;
		columns = 3;
		rows = game.trackCount;
		loadRecords();
	}

	private void loadRecords() {
		bestTimes = new int[rows * columns];
		bestLaps = new int[rows * columns];
		byte[] data = GameUtil.readRecord("HiRa");
		// A missing or empty record starts with every entry cleared.
		if (data == null || data.length == 0) {
			clearRecords();
			return;
		}
		try {
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(data));
			int len = rows * columns;
			// Each entry is a pair of ints; a shorter record, such as after the track count grows,
			// throws and clears every entry.
			for (int i = 0; i < len; i++) {
				bestTimes[i] = dis.readInt();
				bestLaps[i] = dis.readInt();
			}
			dis.close();
		} catch (Exception e) {
			clearRecords();
		}
	}

	public final void saveRecords() {
		byte[] data;
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bao);
			int len = rows * columns;
			// Writes 8 bytes per entry, 72 for 3 tracks of 3 cars, in the order loadRecords reads
			// them.
			for (int i = 0; i < len; i++) {
				dos.writeInt(bestTimes[i]);
				dos.writeInt(bestLaps[i]);
			}
			data = bao.toByteArray();
			dos.close();
		} catch (Exception e) {
			// On failure the records in memory are cleared and nothing is written.
			clearRecords();
			return;
		}
		GameUtil.writeRecord("HiRa", data);
	}

	/**
	 * Returns the entry's index when time beats it or the entry holds 0 or less, and -1 otherwise;
	 * track 2, car 1 is index 7.
	 */
	public final int submitTime(int track, int car, int time, boolean lap) {
		int idx = track * columns + car;
		if (lap) {
			if (bestLaps[idx] <= 0 || time < bestLaps[idx]) {
				bestLaps[idx] = time;
				return idx;
			}
		} else if (bestTimes[idx] <= 0 || time < bestTimes[idx]) {
			bestTimes[idx] = time;
			return idx;
		}
		return -1;
	}

	public final int getTime(int track, int car, boolean lap) {
		int idx = track * columns + car;
		if (lap) return bestLaps[idx];
		return bestTimes[idx];
	}

	public final void clearRecords() {
		int len = rows * columns;
		for (int i = 0; i < len; i++) {
			bestTimes[i] = 0;
			bestLaps[i] = 0;
		}
	}

	public final void reset() {
		selectEntry(0, 0);
	}

	private void selectEntry(int car, int track) {
		cursor = 0;
		selectedCar = car;
		selectedTrack = track;
		game.setScreen(12);
	}

	public final void draw(Graphics g) {
		GameImages.drawBackground(g);
		g.setColor(0xffffff);
		g.drawString("HI SCORES", RaceCanvas.centerX, 6, 17);
		// The arrows mark the row chosen by cursor: 0 is the car name and 1 the track name.
		g.drawImage(GameImages.leftArrow, 40, Fonts.defaultBounds[cursor] + 4, 17);
		g.drawImage(GameImages.rightArrow, 200, Fonts.defaultBounds[cursor] + 4, 17);
		g.setColor(0);
		g.drawString(Strings.names[selectedCar], RaceCanvas.centerX, Fonts.defaultBounds[0], 17);
		g.drawString(game.trackNames[selectedTrack], RaceCanvas.centerX, Fonts.defaultBounds[1], 17);
		g.drawString("BEST TIME:", RaceCanvas.centerX, Fonts.defaultBounds[2], 17);
		// Sign -2 leaves out the sign cell, so an empty record draws as filler cells.
		GameImages.drawTime(g, getTime(selectedTrack, selectedCar, false), -2,
				RaceCanvas.centerX, Fonts.defaultBounds[3], 17);
		g.drawString("BEST LAP:", RaceCanvas.centerX, Fonts.defaultBounds[4], 17);
		GameImages.drawTime(g, getTime(selectedTrack, selectedCar, true), -2,
				RaceCanvas.centerX, Fonts.defaultBounds[5], 17);
		MenuScreen.drawSoftKeys(g, -1, 1);
	}

	public final void handleKey(int keyCode) {
		int step = 1;
		switch (keyCode) {
			case Canvas.KEY_NUM8:
			case -2:
			case Canvas.KEY_NUM2:
			case -1:
				// Up and down toggle the cursor between 0 and 1, since (cursor + 1) & 1
				// alternates.
				cursor = cursor + 1 & 1;
				break;
		}
		switch (keyCode) {
			case Canvas.KEY_NUM4:
			case -3:
				step = -1;
				// falls through
			case Canvas.KEY_NUM6:
			case -4:
				if (cursor == 0) {
					// Wraps around: stepping left from car 0 gives -1 % 3 = -1, corrected to 2.
					selectedCar = (selectedCar + step) % columns;
					if (selectedCar < 0) selectedCar += columns;
				}
				if (cursor == 1) {
					selectedTrack = (selectedTrack + step) % rows;
					if (selectedTrack < 0) selectedTrack += rows;
				}
				break;
		}
		if (keyCode == -7) {
			game.openMenu(0, 2);
		}
		// Clears pending input after every key, whether it was handled or not.
		game.resetInput();
	}
}

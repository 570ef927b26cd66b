/*
 * Holds the state of a golf round and draws it on a full-screen canvas: loadAssets reads stat
 * tables, buffers and images through the midlet, loadHole unpacks a hole's outlines, waypoints and
 * height map, and drawMinimaps paints both map images and then calls drawView for the perspective
 * snapshot. Each frame, update turns midlet.keysPressed into aim, club and spin changes and
 * re-renders the snapshot once the aim drifts more than 23 degrees from aimRef, and drawScreen
 * composites snapshot, snow, minimap and panel. A shot runs chooseClub, then takeShot, then
 * advanceBall once per tick until it returns false. Per-player arrays are indexed by gameMode. Key
 * events land in keyUp and keyDown and reach midlet.keysPressed only in updateSoftKeys.
 */
import com.hellomoto.fullscreen.FullCn;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game and render state sits in public fields, and CommandListener is implemented only so the
 * two soft-key commands can raise leftPressed and rightPressed.
 */
public class GolfCanvas extends FullCn implements CommandListener
{
	/**
	 * Only the key latches are built here; buffers and images stay null until loadAssets, and hole
	 * geometry until loadHole, so both must run before any drawing.
	 */
	public GolfCanvas(JavaGolfMIDlet midlet)
	{		
		this.midlet = midlet;
		setCommandListener(this);
		// Twelve key slots: digits 0-9 use their own value, '#' uses 10 and '*' 11, and handleKey
		// maps the directional game actions onto 2, 4, 6, 8 and fire onto 5.
		keyUp = new boolean[12];
		keyDown = new boolean[12];
	}

	// Phone functions

	public final void loadAssets()
	{
		// Stat tables
		ballStats = midlet.readShorts(21392, 66);
		// Ball and accessory tables hold three shorts per type, read as type * 3 + column: column
		// 0 of both adds launch power in setLaunchVelocity, column 1 of the ball table feeds
		// successChance, and column 1 of the accessory table feeds spin decay, topspin and wind
		// drift.
		accessoryStats = midlet.readShorts(21458, 66);
		// Five bytes per lie kind, indexed lieType * 5: column 0 is roll damping out of 256,
		// columns 1 and 2 bound the next control value, and column 3 divides vertical speed on
		// rolls. roundedDistance reads entries 5 and 8 directly, which are columns 0 and 3 of the
		// row for kind 1.
		lieTable = midlet.readBytes(21524, 50);
		System.gc();

		// Render buffers
		pixelKinds = new byte[102896];
		// One byte per pixel of a 236 by 436 grid: drawView scan-fills each projected outline's
		// kind here, and the terrain pass samples row z << 2 for depth step z, so 436 = 4 * 109
		// gives four kind rows per depth step.
		horizon = new int[236];
		// Slot 0 is the panoramic map, up to 236 pixels wide, and slot 1 the 80 by 80 close-up
		// scaled by mapScale.
		minimaps = new Image[2];
		minimaps[0] = midlet.createBlankImage(236, 80);
		minimaps[1] = midlet.createBlankImage(80, 80);
		viewImage = midlet.createBlankImage(236, 179);
		System.gc();
		// edgeBuffer holds the doubled, offset outline coordinates used by both scanline fills,
		// and crossings the intersection positions found on one scan row.
		edgeBuffer = new int[4096];
		crossings = new int[128];

		// Interface images
		backdropImages = new Image[2];
		backdropImages[0] = midlet.createImageAt(9654, 3700);
		// The second backdrop is the same image data recoloured by a palette from resources;
		// drawView picks it while weather is positive.
		backdropImages[1] = midlet.createRecoloredImage(9654, 3700, midlet.readInts(20962, 124));
		int[] offsets = midlet.readInts(22009, 48);
		// offsets holds argument pairs for createImageAt, so each pair yields one icon and the
		// icon count is half the entry count.
		lieIcons = new Image[offsets.length >> 1];
		for (int i = 0; i < lieIcons.length; ++i)
			lieIcons[i] = midlet.createImageAt(offsets[i << 1], offsets[(i << 1) + 1]);
		offsets = midlet.readInts(22057, 24);
		clubTypeIcons = new Image[offsets.length >> 1];
		for (int i = 0; i < clubTypeIcons.length; ++i)
			clubTypeIcons[i] = midlet.createImageAt(offsets[i << 1], offsets[(i << 1) + 1]);
		holeNumberIcons = midlet.createImageAt(1118, 747);
		swingIcons = midlet.createImageAt(4065, 195);
		spinIcon = midlet.createImageAt(4260, 696);
	}

	/**
	 * Builds the current player's hole from its routing and height-map records. newHole also
	 * puts the ball on the tee and rolls new wind and weather.
	 */
	public final void loadHole(boolean newHole)
	{
		// Read routing data
		byte[] a = midlet.readBytes(midlet.layoutInts[holeIndex[gameMode] << 2],
			 midlet.layoutInts[(holeIndex[gameMode] << 2) + 1]);
		// p is the read cursor through the routing record and has to advance in exactly the order
		// the fields are stored.
		int p = 0;

		// Read outlines
		final int l = a.length;
		int s = 0;
		pointCount = 0;
		// The record's last byte is the outline count, and the waypoint loop below stops when p
		// reaches it. Before the outlines come four 16-bit little-endian values, the course bounds
		// minX, minY, maxX, maxY in raw units.
		outlines = new short[a[l - 1]][];
		minX = (a[p++] & 255) + ((a[p++] & 255) << 8);
		minY = (a[p++] & 255) + ((a[p++] & 255) << 8);
		maxX = (a[p++] & 255) + ((a[p++] & 255) << 8);
		maxY = (a[p++] & 255) + ((a[p++] & 255) << 8);
		// Each outline becomes [kind, minX, minY, maxX, maxY, firstX, firstY, further points...,
		// firstX, firstY]. A count byte c gives a length of 7 + 2c whose last two shorts copy the
		// first point to close the polygon, so c - 1 stored points follow it.
		for (int i = 0; i < outlines.length; ++i)
		{
			// Read hole outline
			outlines[i] = new short[7 + ((a[p++] & 255) << 1)];
			// s tracks the longest raw outline so projected, sized once below, still fits that
			// outline after smoothing.
			if (outlines[i].length > s) s = outlines[i].length;
			outlines[i][0] = (short)(a[p++] & 255);
			for (int j = 5; j < 7; ++j)
				outlines[i][j] = (short)(((a[p++] & 255) + ((a[p++] & 255) << 8)) << 4);
			for (int j = 7; j < outlines[i].length - 2; j += 2)
			{
				// 136 marks an absolute point, anything else is a packed delta
				int d = a[p++] & 255;
				// A delta byte splits into two nibbles, each biased by 8: 0x9A moves x by (9 - 8)
				// * 16 = 16 and y by (10 - 8) * 16 = 32. Both nibbles of 136 are 8, a zero move,
				// so that value is free to flag a 4-byte absolute point.
				if (d == 136)
				{
					outlines[i][j] = (short)(((a[p++] & 255) + ((a[p++] & 255) << 8)) << 4);
					outlines[i][j + 1] = (short)(((a[p++] & 255) + ((a[p++] & 255) << 8)) << 4);
				}
				else
				{
					outlines[i][j] = (short)(outlines[i][j - 2] + (((d >> 4) - 8) << 4));
					outlines[i][j + 1] = (short)(outlines[i][j - 1] + (((d & 15) - 8) << 4));
				}
			}
			outlines[i][outlines[i].length - 2] = outlines[i][5];
			outlines[i][outlines[i].length - 1] = outlines[i][6];
		}
		// Sized for the longest outline after smoothing: each of its (s - 7) / 2 edges becomes
		// four points, eight shorts, after the 7 header slots, matching the length of the smoothed
		// array built below.
		projected = new int[7 + ((s - 7 >> 1) << 3)];

		// Read other points
		while (p != l - 1)
		{
			// Each remaining 4-byte record is a waypoint x, y in raw units, which chooseClub
			// shifts by 8 into ball units; pointPairs has room for two such pairs.
			pointPairs[pointCount << 1] = (short)((a[p++] & 255) + ((a[p++] & 255) << 8));
			pointPairs[(pointCount << 1) + 1] = (short)((a[p++] & 255) + ((a[p++] & 255) << 8));
			++pointCount;
		}

		// Create minimap
		mapOffX = teeX = -1000;
		mapScale = 256;
		for (int i = 0; i < outlines.length; ++i)
		{
			// Increase mesh density (smooth)
			int l2 = outlines[i].length - 2;
			// Outlines with more than one edge are rebuilt as curves: each edge from 'from' to
			// 'to' becomes a cubic whose control points lie a quarter of a neighbouring chord
			// away, the chord from the point before 'from' to 'to' and the one from the point
			// after 'to' to 'from'.
			if (l2 > 7)
			{
				short[] b = new short[7 + ((l2 - 5 >> 1) << 3)];
				for (int j = 0; j < 7; ++j)
					b[j] = outlines[i][j];
				for (int j = 7; j <= l2; j += 2)
				{
					int from = j - 2, to = j;
					// The indices wrap around the closed polygon: for j = 7, 'before' becomes l2 -
					// 2, the last point ahead of the closing copy, and for j = l2, 'after' becomes
					// 7.
					int before = 7 + (j + l2 - 16) % (l2 - 5);
					int after = 7 + (j - 5) % (l2 - 5);
					short x0 = outlines[i][from];
					short x1 = outlines[i][to];
					int ctrlX1 = x0 + (x1 - outlines[i][before] >> 2);
					int ctrlX2 = x1 + (x0 - outlines[i][after] >> 2);
					int coefBX = 3 * (ctrlX1 - x0);
					int coefCX = 3 * (ctrlX2 - ctrlX1) - coefBX;
					int coefDX = x1 - x0 - coefBX - coefCX;
					short y0 = outlines[i][from + 1];
					short y1 = outlines[i][to + 1];
					int ctrlY1 = y0 + (y1 - outlines[i][before + 1] >> 2);
					int ctrlY2 = y1 + (y0 - outlines[i][after + 1] >> 2);
					int coefBY = 3 * (ctrlY1 - y0);
					int coefCY = 3 * (ctrlY2 - ctrlY1) - coefBY;
					int coefDY = y1 - y0 - coefBY - coefCY;
					// k walks quarter steps t = k / 4 of x0 + t(B + t(C + tD)). At k = 4 each
					// shift undoes a multiply by 4, giving x0 + B + C + D, exactly x1, so
					// consecutive edges meet and the last sample lands on the first point again.
					for (int k = 1; k < 5; ++k)
					{
						b[((j - 7) >> 1 << 3) + (k << 1) + 5]
							= (short)(x0 + (k * (coefBX + (k * (coefCX + (k * coefDX >> 2)) >> 2)) >> 2));
						b[((j - 7) >> 1 << 3) + (k << 1) + 6]
							= (short)(y0 + (k * (coefBY + (k * (coefCY + (k * coefDY >> 2)) >> 2)) >> 2));
					}
				}
				// Slots 5 and 6 still hold the original first point, and every edge now has four
				// samples, so l2 is recomputed for the box scan.
				outlines[i] = b;
				l2 = outlines[i].length - 2;
			}

			// Find bounding box of outline
			outlines[i][1] = outlines[i][3] = outlines[i][5];
			outlines[i][2] = outlines[i][4] = outlines[i][6];
			for (int j = 7; j < l2; j += 2)
			{
				if (outlines[i][j] < outlines[i][1]) outlines[i][1] = outlines[i][j]; else
					if (outlines[i][j] > outlines[i][3]) outlines[i][3] = outlines[i][j];
				if (outlines[i][j + 1] < outlines[i][2]) outlines[i][2] = outlines[i][j + 1]; else
					if (outlines[i][j + 1] > outlines[i][4]) outlines[i][4] = outlines[i][j + 1];
			}

			// Get important parts of hole
			if (outlines[i][0] == 8)
			{
				// Get scale
				if (outlines[i][3] - outlines[i][1] + 128
					 > outlines[i][4] - outlines[i][2] + 128)
					mapScale = 327680 / (outlines[i][3] - outlines[i][1] + 128);
				else
					mapScale = 327680 / (outlines[i][4] - outlines[i][2] + 128);

				// Get offset
				mapOffX = (outlines[i][3] + outlines[i][1] << 3) - (2621440 / mapScale) >> 8;
				// mapScale = 327680 / (longer side + 128) maps that side plus 64 units of margin
				// each way onto 80 pixels at the >> 12 drawMinimaps uses, since 80 * 4096 =
				// 327680. The offsets are a square of that size centred on the outline, divided by
				// 16: centre 5000 and side 1000 give mapScale 290 and mapOffX 277, and 277 << 4 =
				// 4432 sits near 5000 - 564.
				mapOffY = ((outlines[i][4] + outlines[i][2] << 3) - (2621440 / mapScale)
					+ 256) >> 8;
			}
			else if (outlines[i][0] == 7)
			{
				// Tee position
				teeX = outlines[i][3] << 4;
				// Tee and hole positions take the maximum corner of their outline's box, shifted
				// by 4 into ball units.
				teeY = outlines[i][4] << 4;
			}
			else if (outlines[i][0] == 6)
			{
				// Get hole position
				holeX = outlines[i][3] << 4;
				holeY = outlines[i][4] << 4;
			}
		}
		// drawMinimaps turns a raw course unit into n / 256 pixels, so at 1024 one unit is four
		// pixels and the limits 59 and 20 fill the 236 by 80 panoramic image; larger courses lower
		// viewScale until both extents fit.
		viewScale = 1024;
		if ((maxX - minX) * viewScale > 59 * 1024) viewScale = 59 * 1024 / (maxX - minX);
		if ((maxY - minY) * viewScale > 20 * 1024) viewScale = 20 * 1024 / (maxY - minY);

		// Read height map
		a = midlet.readBytes(midlet.layoutInts[(holeIndex[gameMode] << 2) + 2],
			 midlet.layoutInts[(holeIndex[gameMode] << 2) + 3]);

		// Create shading
		mapWidth = a[0];
		mapHeight = a[1];
		heightMap = new byte[mapWidth * mapHeight];
		shadeMap = new byte[mapWidth * mapHeight];
		// The height record starts with width and height bytes, then width * height heights row by
		// row, read as y * mapWidth + x by heightAt and the terrain pass.
		System.arraycopy(a, 2, heightMap, 0, heightMap.length);
		// Interior cells get 32 plus 3/8 of the three heights in the row above minus the three in
		// the row below, border cells a flat 32. After clamping to 0..64 the value is bent by 64 -
		// (64 - s)^2 / 64: 0 stays 0, 32 becomes 48 and 64 stays 64.
		for (int j = 0, k = 0; j < mapHeight; ++j)
			for (int i = 0; i < mapWidth; ++i, ++k)
			{
				// Compare surrounding area
				if (j == 0 || i == 0 || j == mapHeight - 1 || i == mapWidth - 1) shadeMap[k] = 32;
				else
				shadeMap[k] = (byte)(32 + (((heightMap[k - mapWidth - 1]
				  + heightMap[k - mapWidth] + heightMap[k - mapWidth + 1]
				  - heightMap[k + mapWidth - 1] - heightMap[k + mapWidth]
				  - heightMap[k + mapWidth + 1]) * 3 >> 3)));

				// Put within range
				if (shadeMap[k] < 0) shadeMap[k] = 0; else
				if (shadeMap[k] > 64) shadeMap[k] = 64;

				// Scale into a curve
				shadeMap[k] = (byte)(64 - ((64 - shadeMap[k]) * (64 - shadeMap[k]) >> 6));
			}

		// Set initial position
		if (newHole)
		{
			// Set position at tee
			ballX[gameMode] = teeX;
			ballY[gameMode] = teeY;
			// A control of 100 makes successChance return 100 for any club, so tee shots carry no
			// mishit risk from the lie.
			control[gameMode] = 100;
			// Match play (mode 3) also puts the waiting player's ball, slot 4, on the tee.
			if (gameMode == 3)
			{
				ballX[4] = teeX;
				ballY[4] = teeY;
				control[4] = 100;
			}

			// Choose some random stuff
			chooseClub();
			// Wind speed is 1 to 16 and the direction is stored in 4-degree steps, 0 to 89, which
			// every reader shifts left by 2 to get degrees.
			windVector[gameMode << 1] = (byte)(randomInt(16) + 1);
			windVector[(gameMode << 1) + 1] = (byte)(randomInt(360 >> 2));
			// weather counts down toward zero each hole. Positive values mean snow (palette,
			// particles, less roll) and negative values mean clear weather.
			if (weather[gameMode] > 0) --weather[gameMode]; else
				if (weather[gameMode] < 0) ++weather[gameMode]; 
			// A new spell starts when the count reaches zero: one chance in three of snow for 2 or
			// 3 holes, else clear for 1 to 8. The count is stepped before this test, so a 2 covers
			// the hole it is drawn on and the next.
			if (weather[gameMode] == 0) weather[gameMode]
				= randomInt(3) == 2 ? (byte)(2 + randomInt(2)) : (byte)-(1 + randomInt(8));
			// Snow raises a wind below 12 by 0 to 3.
			if (weather[gameMode] > 0 && windVector[gameMode << 1] < 12)
				windVector[gameMode << 1] += randomInt(4);
		}
		updateLie();
		// -100000 marks that no snapshot matches the position: drawScreen then skips the ball in
		// the view, and update sees the aim as outside the 23-degree window and asks for a redraw.
		aimRef = -100000;
	}

	/**
	 * Drops the outline arrays; loadHole must run again before any drawing or lie check, since
	 * those all read outlines.
	 */
	public final void clearCourse()
	{
		if (outlines != null)
		{
			// Clear arrays
			for (int i = 0; i < outlines.length; ++i)
				outlines[i] = null;
			outlines = null;
			projected = null;
		}
	}

	/**
	 * Paints both minimaps from the current outlines and ends by calling drawView, so it must
	 * follow loadHole and also refreshes the perspective snapshot.
	 */
	public final void drawMinimaps()
	{
		for (int u = 0; u < 2; ++u)
		{
			// Reset minimap
			Graphics c = minimaps[u].getGraphics();
			// The panoramic map uses only the width the course needs at viewScale; drawScreen
			// centres that width in the 236-pixel panel.
			int w = u == 0 ? ((maxX - minX) * viewScale) >> 8 : 80;
			c.setColor(6719573);
			c.fillRect(0, 0, w, 80);

			// Draw border
			for (int i = 0; i < 4; ++i)
			{
				c.setColor(395269 * i * 4);
				c.drawRect(i, i, w - 1 - i * 2, 79 - i * 2);
			}

			// Get scale and offset
			int n, sx, sy;
			// Both maps turn outline units into pixels as (coordinate - origin) * n >> 12: the
			// close-up uses mapScale and the square from loadHole, the panoramic map viewScale and
			// the course minimum.
			if (u == 1)
			{
				n = mapScale;
				sx = mapOffX << 4;
				sy = mapOffY << 4;
			}
			else
			{
				n = viewScale;
				sx = minX << 4;
				sy = minY << 4;
			}

			// Draw all outlines
			for (int i = 0; i < outlines.length; ++i)
			{
				// Read bounding box
				int x = (((outlines[i][1] - sx) * n) >> 12);
				int y = (((outlines[i][2] - sy) * n) >> 12);
				int m = (((outlines[i][3] - sx) * n) >> 12);
				int h = (((outlines[i][4] - sy) * n) >> 12);

				// Draw flagpole and flag
				if (outlines[i][0] == 6 && x < 236 && m >= 0)
				{
					// The flag sits at the hole box's minimum corner with a pole of n * 3 >> 8
					// pixels, never under 8, and a pennant of pole / 4 rows that widens by 2.5
					// pixels a row to its middle and then narrows: at n = 1024 that is 12 and 3.
					int pole = n * 3 >> 8;
					if (pole < 8) pole = 8;
					c.setColor(8421504);
					c.drawLine(x, y, x, y - pole);
					int flag = pole >> 2;
					c.setColor(13631488);
					for (int j = 0; j < flag; ++j)
						if (j <= (flag >> 1)) c.drawLine(x, y - pole + j, x + (j * 5 >> 1) + 1, y - pole + j); else
							c.drawLine(x, y - pole + j, x + ((flag - 1 - j) * 5 >> 1) + 1, y - pole + j);
					// m = -1 fails the fill test below, so the hole outline itself is never
					// filled.
					m = -1;
				}

				// Draw outline bitmap
				if (x < (u == 0 ? 236 : 80) && y < 80 && m >= 0 && h >= 0)
				{
					// Clamp values
					if (x < 0) x = 0;
					if (y < 0) y = 0;
					if (m >= (u == 0 ? 236 : 80)) m = (u == 0 ? 236 : 80) - 1;
					if (h >= 80) h = 79;

					// Scan horizontal
					final int l = outlines[i].length - 2;
					// Each point is stored relative to the box corner, doubled, with x lowered by
					// 1 and y raised by 1, from slot 2 on. Every value is odd, so no vertex lies
					// exactly on a scan row or the left edge and the sign tests need no equality
					// case.
					for (int j = 3; j < l; j += 2)
					{
						// Get outline points
						edgeBuffer[j - 1] = ((((((outlines[i][j + 2] - sx) * n) >> 12) - x) << 1) - 1);
						edgeBuffer[j] = ((((((outlines[i][j + 3] - sy) * n) >> 12) - y) << 1) + 1);
					}
					for (int j = y; j <= h; ++j)
					{
						// Reset
						int nearest = 999, hits = 0;

						// Get ray/line intersections
						edgeBuffer[3] -= 2;
						// Each y drops by 2 per row before testing, so on row j it holds 2 *
						// (pointY - j) - 1; slot 3, the first point, is lowered before the loop
						// because the loop starts at its successor.
						for (int k = 5; k < l; k += 2)
						{
							edgeBuffer[k] -= 2;
							// An edge counts only if its ends lie on opposite sides of the row and
							// at least one is right of the box's left edge.
							if (edgeBuffer[k - 2] * edgeBuffer[k] >= 0) continue;
							if (!(edgeBuffer[k - 3] > 0 || edgeBuffer[k - 1] > 0)) continue;

							// cross is where the edge meets the row, in the same doubled units, by
							// linear interpolation; only crossings right of the left edge are
							// kept, and nearest holds the closest.
							int cross = edgeBuffer[k - 3] - (edgeBuffer[k - 1] - edgeBuffer[k - 3])
								* edgeBuffer[k - 2] / (edgeBuffer[k] - edgeBuffer[k - 2]);
							if (cross > 0)
							{
								// Record intersection
								crossings[hits++] = cross;
								if (cross < nearest) nearest = cross;
							}
						}

						// Any hits?
						if (hits == 0) continue;

						// Draw all segments
						int total = hits;
						// Even-odd fill: hits counts crossings still right of p, so an odd count
						// means p is inside. Each pass handles one span up to the nearest
						// crossing, whose doubled distance is nearest, then jumps p past it.
						for (int p = x; p <= m; ++p)
						{
							int mm = nearest, pp = p;
							if ((hits & 1) == 1)
							{
								switch (outlines[i][0])
								{
								case 0:
									c.setColor(6719573);
									break;
								case 1:
									// Kind 1 alternates two colours in bands: 65536 / n grows as
									// the map zooms out, so at n = 1024 each row adds 64 and a
									// band is 8 rows tall.
									c.setColor(((j * (65536 / n)) & 1023) < 512 ? 11202150 : 8965188);
									break;
								case 2:
									c.setColor(16777215);
									break;
								case 3:
									// Kinds 3, 4, 5 and 9 draw their own texture, moving p along
									// the span (random 0-7 steps for 3 and 4, one pixel for 5, two
									// for 9) while spending nearest at 2 per pixel; whatever of
									// nearest is left gets the plain draw below. Kind 3 first
									// backs up a pixel and widens its span by two.
									--p;
									nearest += 4;
									c.setColor(2722303);
									c.drawLine(p, j, p + (nearest >> 1), j);
									while (nearest >= 0 && p < 236 && p <= m)
									{
										// One random byte r sets each speck: red 41 to 127, green
										// 137 to 191, blue full.
										int r = randomInt(256);
										c.setColor(41 + (87 * r >> 8) << 16
											| 137 + (55 * r >> 8) << 8
											| 0xff);
										c.drawLine(p, j, p, j);
										p += r & 7;
										nearest -= (r & 7) << 1;
									}
									break;
								case 4:
								{
									c.setColor(8947848);
									c.drawLine(p, j, p + (nearest >> 1), j);
									int skip = randomInt(256);
									p += skip & 7;
									nearest -= (skip & 7) << 1;
									while (nearest >= 0 && p < 236 && p <= m)
									{
										int r = randomInt(256);
										c.setColor(4473924 + 1118481 * ((r >> 3) & 3));
										c.drawLine(p, j, p, j);
										p += r & 7;
										nearest -= (r & 7) << 1;
									}
									break;
								}
								case 5:
									while (nearest >= 0 && p < 236 && p <= m)
									{
										int r = randomInt(256);
										c.setColor(29 + (50 * r >> 8) << 16
											| 51 + (39 * r >> 8) << 8
											| 20 + (37 * r >> 8));
										c.drawLine(p, j, p, j);
										++p;
										nearest -= 2;
									}
									break;
								case 8:
									c.setColor(12320546);
									break;
								case 9:
									c.setColor(2249984);
									c.drawLine(p, j, p + (nearest >> 1), j);
									// Kind 9 dots every second pixel, offset by the parity of j +
									// p, over a base line, giving a checkerboard.
									if (((j + p) & 1) == 1)
									{
										++p;
										nearest -= 2;
									}
									c.setColor(6706483);
									while (nearest >= 0 && p < 236 && p <= m)
									{
										c.drawLine(p, j, p, j);
										p += 2;
										nearest -= 4;
									}
									break;
								default:
									break;
								}

								// Draw segment
								if (nearest > 0) c.drawLine(p, j, p + (nearest >> 1), j);
							}
							// nearest is doubled, so the span just handled is (nearest + 1) >> 1
							// pixels wide.
							p += nearest + 1 >> 1;

							// Get next nearest segment
							if (hits != 1)
							{
								// Crossings now at or behind p but not behind the start of the
								// span just consumed were passed in this step; each lowers hits,
								// so its parity keeps tracking inside versus outside. With one hit
								// left, the span drawn was the last and p jumps to m.
								nearest = 999;
								for (int k = 0; k < total; ++k)
								{
									int d = crossings[k] - ((p + 1 - x) << 1);
									if (d > 0 && d < nearest) nearest = d; else
										if (d <= 0 && d >= mm + ((pp - p - 1) << 1)) --hits;
								}
							}
							else p = m;
						}
					}

					// Draw outline of fairway, bunker and water
					int stroke = -1;
					// Kind 1 falls through to the stroke only on the panoramic map; kinds 2 and 3
					// are outlined on both.
					switch (outlines[i][0])
					{
					case 1:
						if (u == 1) break;
					case 2:
					case 3:
						stroke = Graphics.SOLID;
						c.setColor(2250001);
						break;
					default:
						break;
					}
					if (stroke != -1)
					{
						c.setStrokeStyle(stroke);
						final int l3 = outlines[i].length - 2;
						for (int j = 5; j < l3; j += 2)
						{
							c.drawLine((((outlines[i][j] - sx) * n) >> 12)
								, (((outlines[i][j + 1] - sy) * n) >> 12)
								, (((outlines[i][j + 2] - sx) * n) >> 12)
								, (((outlines[i][j + 3] - sy) * n) >> 12));
						}
						c.setStrokeStyle(Graphics.SOLID);
					}
				}
			}
		}
		drawView();
	}

	/**
	 * Renders the perspective snapshot into viewImage from a camera 5120 units behind the ball
	 * along aimAngle. Outlines are projected and scan-filled into pixelKinds, then 109 depth steps
	 * from far (z = 0) to near (z = 108) draw terrain whose colour comes from the kind beneath,
	 * with trees, rocks and the flag on top. The ball position, height and angle used are stored
	 * so drawScreen and update can compare against them.
	 */
	public final void drawView()
	{
		// Reset image
		golferFrame = 0;
		// dir is a per-hole value read by hole index and added to the view angle when placing the
		// backdrop.
		short dir = midlet.readShorts(50749, 36)[holeIndex[gameMode]];
		Graphics c = viewImage.getGraphics();
		int sin = sinDeg(aimAngle[gameMode]);
		int cos = -cosDeg(aimAngle[gameMode]);
		// The same two sky colours reappear as baseColors[3] and in the panel circle.
		if (weather[gameMode] > 0) c.setColor(7833753);
		else c.setColor(7846894);
		c.fillRect(0, 0, 236, 74);
		// Clearing to 0 makes ground no outline covers draw as kind 0.
		for (int i = 0; i < 102896; ++i)
			pixelKinds[i] = 0;

		// Draw backdrop
		int backdropOffset = (atan2Deg(sin, cos) + 675 + dir << 5) / 45;
		// (angle + 675 + dir) * 32 / 45 turns 360 degrees into 256 steps, so backdropOffset & 255
		// is the position within one turn; three copies one image width apart cover the panel as
		// it scrolls.
		for (int i = -1; i < 2; ++i)
			c.drawImage(backdropImages[weather[gameMode] <= 0 ? 0 : 1], 130
				- (((backdropOffset & 255) + (i << 8)) * backdropImages[0].getWidth() >> 8)
				, 72 - backdropImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);

		// Take screenshot datum
		ballHeight = heightAt(ballX[gameMode], ballY[gameMode]) << 1;
		// ballRefHeight, refX and refY record where the camera stood; drawScreen projects the ball
		// and target marker against them.
		ballRefHeight = ballHeight >> 1;
		refX = ballX[gameMode];
		refY = ballY[gameMode];

		// Draw outline meshes
		for (int q = 0; q < outlines.length; ++q)
		{
			// Transform points from world space
			projected[0] = outlines[q][0];
			int l = outlines[q].length;
			for (int i = 5; i < l; i += 2)
			{
				// Points are rotated into camera space: z is distance ahead plus the 5120 camera
				// offset and n the sideways offset. A z at or behind the camera is forced to 64 so
				// the divisions below never use zero or a negative.
				int x = (outlines[q][i] << 4) - refX;
				int y = (outlines[q][i + 1] << 4) - refY;
				int z = (x * sin + y * cos >> 8) + 5120;
				int n = -x * cos + y * sin >> 8;
				if (z <= 0) z = 64;
				// Projected y = 2129920 / z is four times 532480 / z, the depth-step index the
				// terrain pass gives this distance, so kinds land on row z << 2 where it reads
				// them.
				projected[i] = 130 + (n >> 16) + n * 260 / z;
				projected[i + 1] = 2129920 / z;
			}
			l -= 2;

			// Get bounding box
			int miX = projected[5], maX = miX, miY = projected[6], maY = miY;
			for (int i = 7; i < l; i += 2)
			{
				if (projected[i] < miX) miX = projected[i]; else
					if (projected[i] > maX) maX = projected[i];
				if (projected[i + 1] < miY) miY = projected[i + 1]; else
					if (projected[i + 1] > maY) maY = projected[i + 1];
			}

			// The hole marks one pixel at its box's minimum corner, on a row rounded down to a
			// multiple of 4, the only row the vegetation check reads per depth step.
			if (projected[0] == 6)
			{
				// Mark hole position
				if (miX >= 0 && miX < 236 && miY < 436)
					pixelKinds[(miY & ~3) * 236 + miX] = 6;
				continue;
			}

			// Off screen?
			if (miX >= 236 || miY >= 436 || maX < 0) continue;
			// Tee outlines are never filled.
			if (projected[0] == 7) continue;
			if (miX < 0) miX = 0;
			if (maX >= 236) maX = 235;
			if (maY >= 436) maY = 435;
			// As in drawMinimaps, edges go in as odd doubled coordinates relative to the clipped
			// box.
			for (int i = 3; i < l; i += 2)
			{
				// Get outline points
				edgeBuffer[i - 1] = ((projected[i + 2] - miX) << 1) - 1;
				edgeBuffer[i] = ((projected[i + 3] - miY) << 1) + 1;
			}

			// Scanline render
			for (int i = miY, pm = miY * 236; i <= maY; ++i, pm += 236)
			{
				// Reset
				int n = 999, hits = 0, p = pm + miX;

				// Get ray/line intersections
				edgeBuffer[3] -= 2;
				for (int k = 5; k < l; k += 2)
				{
					edgeBuffer[k] -= 2;
					if (!((edgeBuffer[k - 2] < 0 && edgeBuffer[k] > 0) || (edgeBuffer[k - 2]
						 > 0 && edgeBuffer[k] < 0))) continue;
					if (!(edgeBuffer[k - 3] > 0 || edgeBuffer[k - 1] > 0)) continue;

					// Get ray-section intersection
					int dx = edgeBuffer[k - 1] - edgeBuffer[k - 3], y = edgeBuffer[k - 2];
					int dy = edgeBuffer[k] - edgeBuffer[k - 2];

					// Overflow control
					while ((dx > 1024 || dx < -1024) && dy > 1)
					{
						dx >>= 1;
						dy >>= 1;
					}
					while ((y > 1024 || y < -1024) && dy > 1)
					{
						y >>= 1;
						dy >>= 1;
					}
					// The halving loops scale numerator and denominator together while dy stays
					// above 1, so dx * y / dy keeps about the same value without the product
					// leaving int range; h is the crossing's doubled offset from miX.
					int h = edgeBuffer[k - 3] - dx * y / dy;

					// Record intersection
					if (h > 0)
					{
						crossings[hits++] = h;
						if (h < n) n = h;
					}
				}

				// Any hits?
				if (hits == 0) continue;

				// Fill in segments
				int total = hits;
				for (int x = miX; x <= maX; ++x, ++p)
				{
					int mm = n, pp = x;
					if ((hits & 1) == 1)
					{
						// Fill pixels
						int h = 236 - x < (n + 1 >> 1) ? 236 - x : n + 1 >> 1;
						if (h > 0)
						{
							// Hazard dither
							int w = 0;
							if (projected[0] == 5 || projected[0] == 1 || projected[0] == 9
								 || projected[0] == 4) w = 3;
							else
							if (projected[0] == 2) w = 2;
							if (w != 0)
							{
								// Kinds 1, 2, 4, 5 and 9 jitter their span ends by up to 2-3
								// pixels, so their borders look ragged.
								int f = randomInt(w);
								if (f > x) f = x;
								x -= f;
								p -= f;
								h += f;
								f = randomInt(w);
								if (f > 236 - x - h) f = 236 - x - h;
								h += f;
							}

							// Fill pixels with hazard type
							for (; h > 0; --h)
							{
								// Later outlines overwrite earlier ones where they overlap.
								pixelKinds[p++] = (byte)projected[0];
								++x;
							}
						}
					}
					else
					{
						// Spans outside the polygon are skipped without writing.
						x += n + 1 >> 1;
						p += n + 1 >> 1;
					}

					// Get next nearest segment
					if (hits != 1)
					{
						n = 999;
						for (int k = 0; k < total; ++k)
						{
							int w = crossings[k] - ((x + 1 - miX) << 1);
							if (w > 0 && w < n) n = w; else
								if (w <= 0 && w >= mm + ((pp - x - 1) << 1)) --hits;
						}
					}
					else x = maX;
				}
			}
		}

		// Move to bottom
		c.translate(0, 70);

		// Precalculate colors
		int bits = 0;
		// bits and bitCount share one rng.nextInt among eight draws: each draw shifts to the next
		// 4-bit nibble, and every eighth takes a fresh integer.
		int bitCount = 7;
		int[] baseColors =
		{
			3364096, 16711935, 13412966, weather[gameMode] > 0 ? 7833753 : 7846894
				, 4473924, 2241280, 8965137, 16711935, 8965137, 2241280, 5605376, 4482560
		};
		int[] colorSteps =
		{
			6719539, 16711935, 16772795
				, 3315966 + (baseColors[3] & 16711422) >> 1, 8947848, 4478225, 12320546, 16711935
				, 12320546, 4478225, 8965171, 6728226
		};
		// Turns each far colour into a per-channel step of (far-base)/16, so base + step*tint
		// with tint 0..16 blends from the base colour toward the far one with distance.
		for (int i = 0; i < colorSteps.length; ++i)
			colorSteps[i] = ((colorSteps[i] & 16711680) - (baseColors[i] & 16711680) >> 20 << 16)
				+ ((colorSteps[i] & 65280) - (baseColors[i] & 65280) >> 12 << 8)
				+ ((colorSteps[i] & 255) - (baseColors[i] & 255) >> 4);
		// dark is subtracted from the shade and also masks the random nibble, so a larger value
		// adds both darkness and grain to that kind.
		int[] dark = { 7, 1, 3, 7, 7, 7, 0, 0, 1, 7, 0, 3 };

		// Reset horizon
		for (int i = 0; i < 236; ++i)
			horizon[i] = 0;

		// Draw terrain
		final byte[][] plnt =
		{
			midlet.readBytes(50294, 195),
			midlet.readBytes(50489, 175),
			midlet.readBytes(50664, 85)
		};
		final int[][] plntColors =
		{
			{ 4465152, 5583633, 6702114, 13056, 1131520, 1135872, 1140224 },
			{ 4465152, 5583650, 7816243, 2241280, 3359744, 4478208, 5596672 },
			{ 0, 0, 0, 17408, 21760, 26112, 1144576 }
		};
		// Depth steps run far to near. horizon holds, per column, the screen row reached by the
		// previous step; a step paints the rows between that and its own projected row, and
		// nothing when its row lies above.
		for (int z = 0; z < 109; ++z)
		{
			// depth = 532480 / z: z = 1 is 532480 units ahead of the camera and z = 108 about
			// 4930, just behind the ball; z = 0 reuses the z = 1 distance. lateral is the world
			// half-width at that depth and step the per-column advance, so sx, sy start at the
			// left column.
			int depth = 532480 / (z == 0 ? 1 : z);
			int lateral = -130 * (65536 / (1 + 17039360 / depth));
			int sx = ((depth - 5120) * sin - lateral * cos >> 8) + (refX << 4);
			int sy = ((depth - 5120) * cos + lateral * sin >> 8) + (refY << 4);
			int step = lateral / -130;
			int sinv = -step * cos >> 8;
			int cosv = step * sin >> 8;
			int scaleY = 2129920 / depth;
			// tintBase climbs from 0 at z = 0 to 254 at z = 108; with a random nibble added and a
			// shift by 4 the tint runs 0 to 16.
			int tintBase = z * 257 / 109;
			for (int x = 0; x < 236; ++x)
			{
				// Bilinear interpolation
				int gx = sx >> 7;
				// sx and sy carry 4 more bits than ball units, so >> 7 gives the same 256-per-cell
				// grid position as heightAt's >> 3; the clamp keeps the +1 neighbours inside the
				// map.
				if (gx < 0) gx = 0; else if (gx > (mapWidth << 8) - 257)
					gx = (mapWidth << 8) - 257;
				int gy = sy >> 7;
				if (gy < 0) gy = 0; else if (gy > (mapHeight << 8) - 257)
					gy = (mapHeight << 8) - 257;
				int f = (gy >> 8) * mapWidth + (gx >> 8);
				int u = (heightMap[f] << 4) + (((heightMap[f + 1] - heightMap[f]) * (gx & 255)) >> 4);
				int uv = (((((heightMap[f + mapWidth] << 4) + (((heightMap[f + mapWidth + 1]
					- heightMap[f + mapWidth]) * (gx & 255)) >> 4) - u) * (gy & 255)) >> 4)
					+ (u << 4) - (ballRefHeight << 8)) * scaleY >> 15;
				// uv is the terrain height above the ball projected by scaleY; the clamp keeps z -
				// uv at most 108, the bottom row.
				if (uv < z - 108) uv = z - 108;

				// Draw column
				if (z == 0 || z - uv > horizon[x])
				{
					// Get shade
					int shade = shadeMap[f] + (((shadeMap[f + 1] - shadeMap[f]) * (gx
						& 255)) >> 8);
					shade = shade + (((shadeMap[f + mapWidth] + (((shadeMap[f + mapWidth + 1]
						- shadeMap[f + mapWidth]) * (gx & 255)) >> 8) - shade) * (gy
						& 255)) >> 8) + 7;
					if ((bitCount = bitCount + 1 & 7) == 0) bits = rng.nextInt();
					else bits >>= 4;
					int tint = tintBase + (bits & 15) >> 4;

					// es spreads 255 over the rows being painted, so f2 >> 6 walks 0 to 3 and each
					// row reads its kind from the matching one of the step's four buffer rows; at
					// z = 0 es is 0 and every row reads the first.
					int f2 = 0, es = z == 0 ? 0 : 255 / (z - uv - horizon[x]);
					for (int w = horizon[x] + 1; w <= z - uv; ++w)
					{
						// Draw dithered pixels
						byte kind = pixelKinds[((z << 2) + (f2 >> 6)) * 236 + x];
						byte colorKind = kind;
						// Kind 1 switches between colour rows 10 and 11 as bit 12 of sy flips,
						// striping it across depth.
						if (colorKind == 1) colorKind = (byte)(10 + (sy >> 12 & 1));
						int color = baseColors[colorKind] + colorSteps[colorKind] * tint;
						if (colorKind == 3)
						{
							// Kind 3 moves 0 to 3 sixteenths of the way toward white at random and
							// ignores the terrain shade.
							color += ((16777215 - color & ~0xf0f0f) >> 4) * ((bits & 15) >> 2);
							shade = 64;
						}
						else if (colorKind == 8 && ((sy & 3584) == 2048 || (sx & 3584) == 2048))
							color = 16711422 + (color & 16711422) >> 1;
						if ((bitCount = bitCount + 1 & 7) == 0) bits = rng.nextInt();
						else bits >>= 4;
						// The top four bits of each channel, moved down a nibble, are multiplied
						// by 8 plus an eighth of the darkened shade, at most 16, so one multiply
						// scales all three channels with no carry between them; shade 71 with dark
						// 0 gives 16, the colour's own brightness.
						c.setColor(((color & 15790320) >> 4)
							* (8 + (shade - dark[kind] - (bits & dark[kind]) >> 3)));
						c.drawLine(x, w, x, w);
						f2 += es;
					}
				}

				// Draw vegetation
				byte kind = pixelKinds[(z << 2) * 236 + x];
				// The flag is drawn where the hole marker was written, with pole width m and
				// height h growing with z: at z = 108, m is 3 and h is 51.
				if (kind == 6)
				{
					// Draw flagpole and flag
					int m = 1 + z * 5 / 218;
					int h = 2 + z * 100 / 218;
					if (h < 8) h = 8;
					for (int n = 0; n < m; ++n)
					{
						c.setColor(1052688 * (((m - 1 - n << 1) + 1 << 1) / m + 12));
						c.drawLine(x - (m >> 1) + n, z - uv, x - (m >> 1) + n, z - uv - h);
					}
					if (m > 1)
					{
						c.setColor(6316128);
						c.drawLine(x - (m >> 1) - 1, z - uv, x - (m >> 1) + m, z - uv);
					}
					int flag = (h + 2) / 5;
					c.setColor(13631488);
					for (int i = 0; i < flag; ++i)
						if (i <= flag >> 1)
							c.drawLine(x, z - uv - h + i, x + ((i * 5) >> 1) + 1, z - uv - h + i);
						else
							c.drawLine(x, z - uv - h + i, x + (((flag - 1 - i) * 5) >> 1) + 1
								, z - uv - h + i);
				}
				else
				// Draw tree / rock
				if ((kind == 5 || kind == 9) && z < 103 && randomInt(scaleY + 4) < 2)
				{
					// The chance of a tree or rock is 2 in scaleY + 4, and scaleY is about 4 * z,
					// so at z = 50 about one column in 102 gets one.
					switch (kind)
					{
					case 5:
					case 9:
					{
						// size grows from 128 at z = 0 to about 4186 at z = 108; shape coordinates
						// are unsigned bytes centred on 128, scaled by size >> 13.
						int size = 128 + (z << 12) / 109;
						// Kind 5 picks one of two tree shapes at random, kind 9 the rock shape.
						int w = kind == 5 ? randomInt(255) >> 7 : 2;

						// Plot trees / rocks
						for (int p = 0; p < plnt[w].length; p += 5)
						{
							c.setColor(((plntColors[w][plnt[w][p]] & 15790320) >> 4)
								* (9 + (scaleY >> 5)));
							int pX, pY, pW, pH;
							// Shape records are five bytes: type, x, y, width, height. Type 2 gets
							// a random offset of up to 4 and 75% to just under 100% size; types
							// below 3 draw as rectangles, the rest as ellipses.
							if (plnt[w][p] == 2)
							{
								pX = plnt[w][p + 1] + randomInt(9) - 4;
								pY = plnt[w][p + 2] + randomInt(9) - 4;
								pW = plnt[w][p + 3] * (192 + randomInt(64)) >> 8;
								pH = plnt[w][p + 4] * (192 + randomInt(64)) >> 8;
							}
							else
							{
								pX = plnt[w][p + 1];
								pY = plnt[w][p + 2];
								pW = plnt[w][p + 3];
								pH = plnt[w][p + 4];
							}

							// Rectangles below shape 3, ellipses from it
					 		if (plnt[w][p] < 3)
								c.fillRect(x + (((pX & 255) - 128) * size >> 13)
								, z - uv - ((256 - (pY & 255)) * size >> 13)
								, (pW & 255) * size >> 13
								, (pH & 255) * size >> 13);
							else
								c.fillArc(x + (((pX & 255) - 128) * size >> 13)
								, z - uv - ((256 - (pY & 255)) * size >> 13)
								, (pW & 255) * size >> 13
								, (pH & 255) * size >> 13
								, 0, 360);
						}

						// Tree leaves
						if (kind == 5)
						for (int p = 0; p < plnt[w].length; p += 5)
						{
							// Leaves go only on type 4 records once size reaches 512; each gets
							// fewer than size >> 9 random blobs inside the middle half of its
							// shape, each a rim in colour 4 around a fill in colour 6.
							if (plnt[w][p] != 4 || size >> 9 == 0) continue;
							for (int count = randomInt(size >> 9); count > 0; --count)
							{
								int spanX = plnt[w][p + 3] & 255;
								int spanY = plnt[w][p + 4] & 255;
								int pX = x + (((plnt[w][p + 1] & 255) + randomInt(spanX >> 1)
									 + (spanX >> 2) - 128) * size >> 13) - 1;
								int pY = z - uv - ((256 - ((plnt[w][p + 2] & 255)
									 + randomInt(spanY >> 1) + (spanY >> 2))) * size >> 13) - 1;
								int leafW = randomInt(scaleY >> 5);
								int leafH = randomInt(scaleY >> 5);

								// Plot leaves
								c.setColor(((plntColors[w][4]
									& 15790320) >> 4) * (9 + (scaleY >> 5)));
								c.fillArc(pX - 1, pY - 1, leafW + 2, leafH + 2, 0, 360);
								c.setColor(((plntColors[w][6]
									& 15790320) >> 4) * (9 + (scaleY >> 5)));
								c.fillArc(pX, pY, leafW, leafH, 0, 360);
							}
						}
						break;
					}
					default:
						break;
					}
				}

				// Set next datum
				horizon[x] = z - uv;
				sx += sinv;
				sy += cosv;
			}
		}

		// Draw the remainder of the terrain (black)
		c.setColor(0);
		// Below the nearest step's row each column is filled black down to row 108.
		for (int i = 0; i < 236; ++i)
			if (horizon[i] < 108) c.drawLine(i, horizon[i] + 1, i, 108);

		// aimRef below records the angle just rendered, and each particle height becomes -64,
		// which drawScreen reads as a request to respawn that flake at a random height.
		c.translate(0, -70);

		// Store angle we just used in screenshot
		aimRef = aimAngle[gameMode];

		// Reset snow
		for (int i = 0; i < 128; ++i)
			particles[i * 3 + 1] = -64;
	}

	/**
	 * Bilinear height at a ball position: >> 3 gives a grid position with 256 steps per cell, the
	 * four surrounding heights are blended in two passes, and the result returns in height-map
	 * units with the fraction dropped. Neighbours 10 and 20 with x halfway give 240, fifteen times
	 * 16, after the first pass.
	 */
	public final int heightAt(int x, int y)
	{
		// Get height of point in game world
		int gx = x >> 3;
		// The clamp stops one step short of the last cell so f + 1 and f + mapWidth + 1 stay
		// inside the array.
		if (gx < 0) gx = 0;
		else if (gx > (mapWidth << 8) - 256 - 1)
			gx = (mapWidth << 8) - 256 - 1;
		int gy = y >> 3;
		if (gy < 0) gy = 0;
		else if (gy > (mapHeight << 8) - 256 - 1)
			gy = (mapHeight << 8) - 256 - 1;
		int f = (gy >> 8) * mapWidth + (gx >> 8);
		int u = (heightMap[f] << 4) + (((heightMap[f + 1] - heightMap[f]) * (gx & 255))
			 >> 4);
		return (((((heightMap[f + mapWidth] << 4) + (((heightMap[f + mapWidth + 1]
			 - heightMap[f + mapWidth]) * (gx & 255)) >> 4) - u) * (gy & 255)) >> 4)
			 + (u << 4)) >> 8;
	}

	/**
	 * Sets the aim and club for the player in gameMode. It aims at the waypoint farthest from the
	 * hole among those more than 50 << 8 distance units nearer the hole than the ball, or at the
	 * hole when none qualifies.
	 */
	public final void chooseClub()
	{
		// Aim at a waypoint when one lies well before the hole
		int holeXX = holeX, holeYY = holeY, m = 0;
		int v = midlet.distanceOf(holeXX - ballX[gameMode], holeYY - ballY[gameMode]);
		for (int i = 0; i < pointCount; ++i)
		{
			int vv = midlet.distanceOf((pointPairs[i << 1] << 8) - holeX, (pointPairs[(i << 1) + 1]
				 << 8) - holeY);
			if (vv < v - (50 << 8) && vv > m)
			{
				holeXX = pointPairs[i << 1] << 8;
				holeYY = pointPairs[(i << 1) + 1] << 8;
				m = vv;
			}
		}
		// v stays the distance to the hole, not the waypoint, brought down by the same >> 8
		// drawScreen uses when showing that distance.
		v >>= 8;

		// Find direction to the target
		aimAngle[gameMode] = (short)atan2Deg(holeXX - ballX[gameMode]
			, holeYY - ballY[gameMode]);
		updateLie();
		swingStyle[gameMode] = 0;

		// Get ball datum
		ballHeight = heightAt(ballX[gameMode], ballY[gameMode]) << 1;
		m = 0;
		if (lieType != 8)
		{
			// Brute force suitable club
			int w = -1000000;
			// Each club but 1, 3 and 5 is tried by storing it in club and predicting carry and
			// chance, so club holds the last tried club until the winner is written at the end.
			for (int i = 0; i < 17; ++i)
			{
				if (i == 1 || i == 3 || i == 5) continue;

				// Try this club
				club[gameMode] = (byte)i;
				int n = roundedDistance();
				int chance = successChance();
				// The carry is shrunk by chance * (200 - chance) / 10000 and lowered by 16 per
				// missing percent: 200 at 80% becomes 192 - 320 = -128.
				n = n * chance * (200 - chance) / 10000 - (100 - chance << 4);
				// Overshooting costs half as much as falling short: with v = 150, a carry of 160
				// scores -5 and one of 140 scores -10.
				if (n > v) n = v - n >> 1; else
					n = n - v;

				// Modifiers
				if (ballX[gameMode] != teeX || ballY[gameMode] != teeY)
					if (i <= 3) n -= 128;
				// Off the tee, clubs 0 to 3 lose 128; club 14 gains 128 when the chance is below
				// 100 on any lie but kind 2; the putter loses 24.
				if (chance < 100 && i == 14 && lieType != 2) n += 128;
				if (lieType != 8)
					if (i == 16) n -= 24;

				// Is this the best?
				if (n > w)
				{
					w = n;
					m = i;
				}
			}
		}
		else m = 16;
		// Lie kind 8 skips the search and takes club 16.
		club[gameMode] = (byte)m;
	}

	// Update stuff

	public final void update()
	{
		// State 12: while the ball has not landed, up and down nudge topspin within -3..+3. Each
		// press counts once.
		if (midlet.state == 12)
		{
			// Topspin
			if (!landed)
				if (topspin < +3 && midlet.keysPressed[2])
				{
					++topspin;
					midlet.keysPressed[2] = false;
				}
				else if (topspin > -3 && midlet.keysPressed[8])
				{
					--topspin;
					midlet.keysPressed[8] = false;
				}
		}
		else
		{
			// New snapshot needed?
			if ((aimAngle[gameMode] < aimRef - 23 || aimAngle[gameMode]
				 > aimRef + 23) && lieType != -2 && (ballX[gameMode] != holeX || ballY[gameMode]
				 != holeY) && (gameMode != 3 || midlet.state != 15) && lieType != 3
				 && midlet.state != 25)
			{
				// The snapshot is re-rendered once the aim leaves the 23-degree window around
				// aimRef, except out of bounds, holed, on lie kind 3, in state 25, or in state 15
				// during match play; drawView runs with the midlet in state 20, then
				// midlet.prevState is set again.
				midlet.setState(20);
				drawView();
				midlet.setState(midlet.prevState);
			}

			// Accept input if awaiting shot direction
			if (midlet.state == 10)
			{
				// Rotate ball and choose clubs
				if (midlet.keysPressed[4]) --aimAngle[gameMode];
				// Left and right are not cleared, so aiming turns 1 degree per update while a key
				// stays latched; style and club presses are cleared so they count once.
				if (midlet.keysPressed[6]) ++aimAngle[gameMode];
				if (midlet.keysPressed[0])
				{
					// swingStyle cycles 0, 1, 2. Non-zero values trade power for accuracy.
					swingStyle[gameMode] = (byte)((swingStyle[gameMode] + 1) % 3);
					midlet.keysPressed[0] = false;
				}
				if (lieType != 8)
				{
					int n = (midlet.keysPressed[8] ? +1 : 0) - (midlet.keysPressed[2] ? +1 : 0);
					if (n != 0)
					{
						// Skip the unused club slots
						midlet.keysPressed[8] = midlet.keysPressed[2] = false;
						// Adding 17 keeps the modulus non-negative, so up from club 0 wraps to 16,
						// and the loop steps over 1, 3 and 5: down from 0 lands on 2.
						do club[gameMode] = (byte)((club[gameMode] + 17 + n) % 17);
						while (club[gameMode] == 1 || club[gameMode] == 3
							 || club[gameMode] == 5);
					}
				}
			}
		}
	}

	// Draw

	public final void drawScreen(Graphics g)
	{
		// frameTick drives the wind-arrow animation.
		++frameTick;

		// Draw screenshot
		g.drawImage(viewImage, 2, 85, Graphics.TOP | Graphics.LEFT);

		// Draw target marker in view
		if (midlet.state == 10 || midlet.state == 24)
		{
			// The marker sits at the predicted carry along the aim, projected with the snapshot's
			// camera but relative to aimRef, the angle it was rendered at.
			int h = (roundedDistance() << 1) / 5;
			int sx = h * sinDeg(aimAngle[gameMode] - aimRef);
			int z = h * cosDeg(aimAngle[gameMode] - aimRef) + 5120;
			int px = (sx >> 16) + sx * 260 / z + 130 + 2;
			// 155 is the image's top 85 plus the 70-row terrain offset, and px adds 2 for the
			// image's left edge to the snapshot's centre column 130.
			int py = 155 + 532480 / z;
			int p = heightAt(refX + (h * sinDeg(aimAngle[gameMode])
				 >> 2), refY - (h * cosDeg(aimAngle[gameMode]) >> 2));
			int scale = 2129920 / z;
			int sy = py - ((p - ballRefHeight) * scale >> 7);
			g.setColor(10066176);
			g.drawLine(px, sy, px, sy - (30 * scale >> 8) - 4);
			g.setColor(13421568);
			g.drawLine(px + 1, sy, px + 1, sy - (30 * scale >> 8) - 4);
		}

		// Draw snow
		if (weather[gameMode] > 0)
		{
			// Get velocity
			int n = windVector[gameMode << 1] * sinDeg((windVector[(gameMode << 1)
				 + 1] << 2) - aimRef) >> 10;
			int h = -(windVector[gameMode << 1] * cosDeg((windVector[(gameMode << 1)
				 + 1] << 2) - aimRef)) >> 10;
			g.setColor(8947848);
			g.setClip(2, 85, 236, 179);

			// Update and plot particles
			for (int i = 0; i < 128 * 3; i += 3)
			{
				// Move
				if (particles[i + 1] > 0 && particles[i + 2] > 0)
				{
					// Live flakes drift with the view-relative wind and fall 16 plus a quarter of
					// the wind speed per frame; a flake with height or depth at or below zero
					// respawns.
					particles[i] += n >> 1;
					particles[i + 1] -= 16 + (windVector[gameMode << 1] >> 2);
					particles[i + 2] += h >> 1;
				}
				else
				{
					particles[i] = (short)(randomInt(384) - 192);
					// A height of -64 respawns anywhere from 0 to 255 so the view fills at once;
					// other dead flakes start near the top at 240 to 255.
					particles[i + 1] = particles[i + 1] == -64 ? (short)randomInt(256)
						 : (short)(240 + randomInt(16));
					// Depth is 1 to at most 512, the nested random picks favouring near flakes.
					particles[i + 2] = (short)(randomInt(randomInt(512) + 1) + 1);
				}

				// Plot
				if (particles[i + 1] > 0 && particles[i + 2] > 0)
				{
					// Calculate position
					int scale = 65536 / (256 + (particles[i + 2] << 3)) + 16;
					int sx = 120 + (particles[i] * scale * 236 >> 12);
					int sy = 113 + (163 * scale >> 8) - (particles[i + 1] * scale * 179 >> 14);

					// Plot flake
					g.drawLine(sx, sy, sx + (n * scale * 236 >> 14), sy + (scale * 179 >> 11));

					// Set to dead?
					if (sx < 0 && n < 0 || sx > 236 && n > 0) particles[i + 1] = 0;
				}
			}

			g.setClip(0, 0, 240, 266);
		}

		// Clear top panel
		g.setColor(0);
		g.fillRect(2, 2, 240, 80);

		// Draw minimap
		int sx;
		int sy;
		int n;
		// The close-up is used while the ball is at least 1024 ball units inside the green square;
		// 5 * 1024 * 1024 / mapScale is that square's side in ball units, equal to (longer side +
		// 128) * 16.
		if (ballX[gameMode] > (mapOffX + 4) << 8 && ballX[gameMode] < ((mapOffX - 4)
			 << 8) + 5 * 1024 * 1024 / mapScale && ballY[gameMode] > (mapOffY
			 + 4) << 8 && ballY[gameMode] < ((mapOffY - 4) << 8) + 5 * 1024 * 1024
			 / mapScale)
		{
			// Use greens view
			n = mapScale;
			// Ball units are outline units times 16, so (ball * n) >> 16 matches the map's
			// (outline * n) >> 12, and mapOffX * n >> 8 is the origin on that scale.
			sx = mapOffX * n >> 8;
			sy = mapOffY * n >> 8;
			g.drawImage(minimaps[1], 80, 2, Graphics.TOP | Graphics.LEFT);
			sx = ((ballX[gameMode] * n) >> 16) - sx + 80;
		}
		else
		{
			// Use panoramic view
			int m = ((maxX - minX) * viewScale) >> 8;
			n = viewScale;
			sx = minX * n >> 8;
			sy = minY * n >> 8;
			// The panoramic image is centred: a 200-pixel map starts at column 20.
			g.setClip(240 - m >> 1, 2, m, 80);
			g.drawImage(minimaps[0], 240 - m >> 1, 2, Graphics.TOP | Graphics.LEFT);
			sx = ((ballX[gameMode] * n) >> 16) - sx + 2 + (236 - m >> 1);
		}
		sy = ((ballY[gameMode] * n) >> 16) - sy + 2;
		g.setClip(2, 2, 236, 80);

		// Draw aim line?
		if (midlet.state == 10 || midlet.state == 24 || midlet.state == 11)
		{
			// The aim line ends at the predicted carry, scaled onto the map in use.
			int m = ((roundedDistance() * n) >> 7) / 5;
			int ax = m * sinDeg(aimAngle[gameMode]);
			int ay = m * cosDeg(aimAngle[gameMode]);
			int px = sx + (ax >> 10);
			int py = sy - (ay >> 10);
			g.setColor(16711680);
			g.drawLine(sx, sy, px, py);
			g.setColor(16776960);
			g.drawLine(px, py, px, py);
			g.drawArc(px - 3, py - 3, 6, 6, 0, 360);
		}

		// Draw ball
		int v = heightAt(ballX[gameMode], ballY[gameMode]);
		// The ball is hidden out of bounds, in the hole, or resting at ground level on lie kind 3.
		if (lieType != -2 && (lieType != 3 || ballHeight >> 1 != v)
			 && (ballX[gameMode] != holeX || ballY[gameMode] != holeY))
		{
			// Shadow on the ground
			g.setColor(0);
			g.drawLine(sx - 1, sy - 3, sx, sy - 3);
			g.drawLine(sx - 2, sy - 2, sx + 1, sy - 2);
			g.drawLine(sx - 1, sy - 1, sx, sy - 1);

			// Ball at its height
			int by = sy - (((ballHeight - (v << 1)) * n) >> 14);
			g.drawLine(sx - 1, by - 3, sx, by - 3);
			g.drawLine(sx - 2, by - 2, sx - 2, by - 1);
			g.drawLine(sx + 1, by - 2, sx + 1, by - 1);
			g.drawLine(sx - 1, by, sx, by);
			g.setColor(16777215);
			g.drawLine(sx - 1, by - 2, sx, by - 2);
			g.drawLine(sx - 1, by - 1, sx, by - 1);
		}

		// Draw borders
		g.setClip(0, 0, 240, 266);
		g.setColor(10048785);
		g.drawRect(0, 0, 239, 265);
		g.drawLine(0, 83, 240, 83);
		g.setColor(7816192);
		g.drawLine(1, 1, 238, 1);
		g.drawLine(1, 1, 1, 81);
		g.drawLine(1, 84, 238, 84);
		g.drawLine(1, 84, 1, 263);
		g.setColor(12281378);
		g.drawLine(1, 82, 238, 82);
		g.drawLine(238, 2, 238, 82);
		g.drawLine(1, 264, 238, 264);
		g.drawLine(238, 85, 238, 264);

		// Draw ball in view
		g.setClip(2, 85, 236, 179);
		if ((ballX[gameMode] != holeX || ballY[gameMode] != holeY) && aimRef
			 != -100000)
		{
			int dx = ballX[gameMode] - refX, dy = ballY[gameMode] - refY;
			// size shrinks with distance from the snapshot point: 20000 / 5120 gives 3 pixels when
			// the ball has not moved, and past 14880 units it is 0 and the ball is not drawn.
			int size = 20000 / (isqrt(dx * dx + dy * dy) + 5120);
			if (size > 0)
			{
				int sin = sinDeg(aimRef);
				int cos = -cosDeg(aimRef);
				// Same projection as drawView, using aimRef instead of the current aim.
				int z = ((dx * sin + dy * cos) >> 8) + 5120;
				int t = (-dx * cos + dy * sin) >> 8;
				if (z <= 0) z = 64;
				int px = 130 + (t >> 16) + t * 260 / z + 2;
				int py = 155 + 532480 / z;
				int scale = 2129920 / z;

				// Shadow at real ground height, then the ball
				g.setColor(0);
				g.fillRect(px - (size >> 1), py - ((heightAt(ballX[gameMode],
					 ballY[gameMode]) - ballRefHeight) * scale >> 7), size, size - 1);
				g.setColor(16777215);
				g.fillRect(px - (size >> 1), py - (((ballHeight >> 1) - ballRefHeight) * scale >> 7) - 1,
					 size, size);
			}
		}

		// Does golfer need reload?
		byte p = gameMode == 3 ? playerOnTurn : 0;
		// Only one golfer's frames are kept: loading one player's set drops the other's, and
		// player 1 reuses player 0's images recoloured by a palette.
		if (midlet.frameImages[p] == null)
		{
			// Free other golfer
			midlet.frameImages[1 - p] = null;

			// Load golfer
			midlet.frameImages[p] = new Image[3];
			System.gc();
			if (p == 0)
			{
				midlet.frameImages[0][0] = midlet.createImageAt(30378, 1447);
				midlet.frameImages[0][1] = midlet.createImageAt(31825, 1597);
				midlet.frameImages[0][2] = midlet.createImageAt(33422, 1535);
			}
			else
			{
				midlet.frameImages[1][0] = midlet.createRecoloredImage(30378, 1447, midlet.readInts(29369, 68));
				midlet.frameImages[1][1] = midlet.createRecoloredImage(31825, 1597, midlet.readInts(29369, 68));
				midlet.frameImages[1][2] = midlet.createRecoloredImage(33422, 1535, midlet.readInts(29369, 68));
			}
		}

		// Paint golfer
		v = midlet.frameImages[p][golferFrame >> 2].getHeight();
		g.setClip(87, 261 - v, 58, v);
		// golferFrame >> 2 chooses one of the three images and golferFrame & 3 one of four
		// 58-pixel cells in it, shown through a 58-pixel clip.
		g.drawImage(midlet.frameImages[p][golferFrame >> 2], 87 - 58
			 * (golferFrame & 3), 261 - v, Graphics.TOP | Graphics.LEFT);
		g.setClip(2, 85, 236, 179);

		// Draw swing meter (in view)
		if (midlet.state == 11) midlet.sprites[0][0].paint(g, 116, 141, 2);

		// Draw interface
		if (midlet.state == 10 || midlet.state == 24 || midlet.state == 11)
		{
			// Draw current hole
			byte holeNumber = holeIndex[gameMode];
			g.setColor(6684672);
			g.drawRect(4, 87, 2, 22);
			g.drawLine(4, 87, 32, 87);
			g.setColor(13369361);
			g.drawLine(5, 88, 5, 108);
			g.fillRect(7, 88, 26, 19);
			// Hole numbers from 10 up draw a leading "1" glyph plus the digit, taken from
			// holeNumberIcons' 5-wide grid.
			if (holeNumber > 8)
			{
				g.setClip(4, 89, 16, 16);
				g.drawImage(holeNumberIcons, -12, 89, Graphics.TOP | Graphics.LEFT);
				g.setClip(17, 89, 16, 16);
				// Index 13 shows hole 14, taking digit 4 from column 4, row 0.
				g.drawImage(holeNumberIcons, 17 - (holeNumber + 1) % 5 * 16, 89 - (holeNumber + 1) % 10 / 5 * 16, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.setClip(12, 89, 16, 16);
				// Index 6 shows hole 7, taken from column 2, row 1.
				g.drawImage(holeNumberIcons, 12 - (holeNumber + 1) % 5 * 16, 89 - (holeNumber + 1) / 5 * 16, Graphics.TOP | Graphics.LEFT);
			}

			// Distance to hole
			int m = midlet.distanceOf(holeX - ballX[gameMode], holeY - ballY[gameMode]);
			// Bit 0 of settings rescales distances by 117 / 128.
			if ((midlet.settings & 1) != 0) m = m * 117 >> 7;
			g.setColor(16772778);
			g.setClip(0, 0, 240, 266);
			// Scores are kept 18 per row; in match play the row is 3 plus the player on turn. The
			// stroke shown is the stored score plus one, followed by the par in brackets.
			g.drawString(midlet.holeScores[(gameMode + (gameMode == 3
			 ? playerOnTurn : 0)) * 18 + holeIndex[gameMode]]
			 + 1 + "(" + midlet.holePars[holeIndex[gameMode]] + ")", 35, 86, Graphics.TOP | Graphics.LEFT);
			g.drawString(String.valueOf(m >> 8), 17, 109, Graphics.TOP | Graphics.HCENTER);

			// Wind
			g.setColor(16777215);
			g.drawRect(199, 87, 36, 24);
			g.setClip(200, 88, 35, 23);
			int angle = (windVector[(gameMode << 1) + 1] << 2) - aimRef;
			int wx = sinDeg(angle) >> 2;
			int wy = cosDeg(angle) >> 2;
			// phase loops through 256 steps at a rate proportional to wind speed, sliding five
			// chevrons along the wind direction relative to the view.
			int phase = (frameTick * 3 * windVector[gameMode << 1] << 1 & 255) - 128;
			g.setColor(((weather[gameMode] > 0 ? 7833753
				 : 7846894) & 16711422) + 16711422 >> 1);
			for (int i = -2; i < 3; ++i)
			{
				int px = wx * (i * 256 + phase) >> 8;
				int py = (wy * (i * 256 + phase) >> 8) + 512;
				int row = 30 - (36 * py >> 10);
				int col = 18 + ((36 + row + 6) * px >> 10);
				g.drawLine(200 + col, 88 + row, 218 + ((36 + row + 6) * (px - wx - wy) >> 10),
					 118 - (36 * (py - wy + wx) >> 10));
				g.drawLine(200 + col, 88 + row, 218 + ((36 + row + 6) * (px - wx + wy) >> 10),
					 118 - (36 * (py - wy - wx) >> 10));
			}
			g.setClip(0, 0, 240, 266);

			// Draw club icon
			byte h = club[gameMode];
			// Icon 0 covers clubs 0 to 4, 2 the putter and 1 the rest; the label numbers clubs 0-4
			// as 1-5 and clubs 5-13 as 1-9.
			if (h <= 4) v = 0; else
				if (h != 16) v = 1; else
					v = 2;
			g.drawImage(clubTypeIcons[v], 5, 239, Graphics.TOP | Graphics.LEFT);
			String n2;
			if (h <= 4)
				n2 = midlet.replaceMarker(midlet.getString(18), String.valueOf(club[gameMode]
				+ 1 - 0));
			else if (h <= 13)
				n2 = midlet.replaceMarker(midlet.getString(19), String.valueOf(club[gameMode]
				+ 1 - 5));
			else if (h == 14)
				n2 = midlet.getString(20);
			else if (h == 15)
				n2 = midlet.getString(21);
			else
				n2 = midlet.getString(22);
			n = roundedDistance();
			if ((midlet.settings & 1) != 0) n = n * 117 >> 7;
			g.setColor(11197951);
			g.drawString(String.valueOf(n), 16, 238, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawString(n2, 30, 264, Graphics.BOTTOM | Graphics.LEFT);

			// Swing style icons
			g.setClip(4, 163, 13, 11);
			g.drawImage(swingIcons, 4 - (swingStyle[gameMode] == 1 ? 13 : 0), 163, Graphics.TOP | Graphics.LEFT);
			g.setClip(4, 174, 13, 11);
			g.drawImage(swingIcons, 4 - (swingStyle[gameMode] == 2 ? 13 : 0), 163, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 240, 266);

			// Draw lie icon
			int chance = successChance();
			if (weather[gameMode] > 0) g.setColor(7833753);
			else g.setColor(7846894);
			g.fillArc(211, 239, 22, 22, 0, 360);
			// On the tee two fixed icons are shown; elsewhere the ball icon sinks a pixel per 35
			// points of lost chance (45 on kind 4), and kinds 1 and 8 keep it level.
			if (ballX[gameMode] == teeX && ballY[gameMode] == teeY)
			{
				g.drawImage(lieIcons[0], 217, 241, Graphics.TOP | Graphics.LEFT);
				g.drawImage(lieIcons[5], 218, 250, Graphics.TOP | Graphics.LEFT);
				v = 4;
			}
			else
			{
				if (lieType == 2)
				{
					// For these lies the ball icon drops lower as the success chance falls.
					n = (100 - chance) / 35;
					v = 3;
				}
				else if (lieType == 4)
				{
					n = (100 - chance) / 45;
					v = 1;
				}
				else if (lieType != 1 && lieType != 8)
				{
					n = (100 - chance) / 35;
					v = 2;
				}
				else
				{
					n = 0;
					v = 4;
				}
				g.drawImage(lieIcons[0], 217, 245 + n, Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(lieIcons[v], 211, 239, Graphics.TOP | Graphics.LEFT);

			// Success chance
			if (chance < 100)
			{
				g.setColor(11206587);
				g.drawString(chance + "%", 224, 239, Graphics.BOTTOM | Graphics.HCENTER);
			}

			// Draw the label of the match player on turn
			if (gameMode == 3)
			{
				g.setColor(16777215);
				g.drawString("P" + String.valueOf(playerOnTurn + 1), 198, 87, Graphics.TOP | Graphics.RIGHT);
			}
		}

		// Topspin arrows
		if (!landed && midlet.state == 12 && club[gameMode] != 16)
		{
			// Draw spin icon
			int pX = 203;
			int pY = 217;
			g.drawImage(spinIcon, pX, pY, Graphics.TOP | Graphics.LEFT);
			g.setColor(16777215);
			if (topspin > 0)
			{
				// Blinks the arrows: one frame in topspin+1 is left out.
				n = midlet.stateTicks % (topspin + 1);
				if (n == topspin) return;
				// n stays within 0 to topspin - 1, at most 2, so three entries suffice: at topspin
				// 2, n cycles 0, 1, 2 and the frame with 2 draws nothing.
				final byte[] sp = { 14, 9, 5 };
				for (int i = 0; i < 4; ++i)
				{
					g.drawLine(pX + 13 + i, pY + sp[n] - i, pX + 13 + i, pY + sp[n] - i - 3 + n);
					g.drawLine(pX + 19 - i, pY + sp[n] - i, pX + 19 - i, pY + sp[n] - i - 3 + n);
				}
			}
			else if (topspin < 0)
			{
				n = midlet.stateTicks % (-topspin + 1);
				if (n == -topspin) return;
				final byte[] sp = { 30, 35, 39 };
				for (int i = 0; i < 4; ++i)
				{
					g.drawLine(pX + 13 + i, pY + sp[n] + i, pX + 13 + i, pY + sp[n] + i + 3 - n);
					g.drawLine(pX + 19 - i, pY + sp[n] + i, pX + 19 - i, pY + sp[n] + i + 3 - n);
				}
			}
		}
	}

	// Game machinery

	public final int roundedDistance()
	{
		// Simulate the shot without randomness
		int f = 0, n2 = 0;
		// Predicts carry and roll with setLaunchVelocity(false): 5 units of gravity per step,
		// 250/256 drag on steps that do not bounce, and bounces damped by lieTable's kind 1 row.
		// The result rounds to the nearest 5, so 147 gives 145 and 148 gives 150. It overwrites
		// velX, velY and velZ, so it belongs between shots.
		setLaunchVelocity(false);
		while (velY > 4096 || f > 0)
		{
			// Update motion
			n2 += velY >> 8;
			velZ -= 5;
			f += velZ;
			if (f < 0)
			{
				// Bounce
				f = 0;
				velY = velY * (lieTable[5] & 255) >> 8;
				velZ = -velZ / lieTable[8];
				continue;
			}
			velY = velY * 250 >> 8;
		}

		// Round off
		return ((n2 >> 8) + 2) / 5 * 5;
	}

	public final int successChance()
	{
		// The chance blends lie control h with a club base v as (h^2 + (100 - h) * v^2 / 100) /
		// 100, so control 100 returns 100, and h = 60 with v = 50 returns 46.
		int h = control[gameMode];
		int v = club[gameMode];
		// Base accuracy: 11 to 15 for clubs 0-4, 28 to 52 in steps of 3 for clubs 5-13, 60 and 70
		// for clubs 14 and 15, 5 for the putter.
		if (v <= 4) v = 10 + (v + 1 - 0); else
			if (v <= 13) v = 25 + (v + 1 - 5) * 3; else
				if (v == 14) v = 60; else
					if (v == 15) v = 70; else
						v = 5;
		// A non-zero swing style halves the gap to 100: 40 becomes 70.
		if (swingStyle[gameMode] != 0)
			v = 100 - (100 - v >> 1);
		// Player stats 2 and 3 and the ball's column 1 raise v by 6, 2 and 3 parts in 256 per
		// point.
		v = (v * (256 + midlet.playerStats[2] * 6
			 + midlet.playerStats[3] * 2 + ballStats[ballType[gameMode
			 ] * 3 + 1] * 3)) >> 8;

		// Calculate probability
		return (h * h + (100 - h) * (v * v) / 100) / 100;
	}

	public final void updateLie()
	{
		// Out of bounds?
		int x = ballX[gameMode] >> 4, y = ballY[gameMode] >> 4;
		// Ball coordinates >> 4 are outline units, as are the raw bounds << 4; anything outside
		// gets lie -2.
		if (x < minX << 4 || y < minY << 4 || x >= maxX << 4 || y >= maxY << 4)
		{
			lieType = -2;
			return;
		}

		// Get polygon on
		for (int i = outlines.length - 1; i >= 0; --i)
		{
			// Outlines are tested last to first, so a later outline wins where they overlap; the
			// box test rules out most before the polygon test.
			if (x < outlines[i][1] || y < outlines[i][2] || x > outlines[i][3]
				 || y > outlines[i][4]) continue;

			// Scan to the right
			final int l = outlines[i].length - 2;
			// Even-odd test on a ray right of the ball, with y doubled and lowered by 1 so no
			// vertex lies on the ray. n carries the previous point's offset, and each edge
			// straddling the ray toggles hits when a cross-product sign puts the crossing right of
			// the ball; the two branches orient the edge the same way first.
			int hits = 0, n = (outlines[i][6] - y << 1) - 1;
			for (int j = 5; j < l; j += 2)
			{
				int hr = (outlines[i][j + 3] - y << 1) - 1;
				if (n * hr < 0)
				{
					if (n > 0)
					{
						if ((((outlines[i][j] - x) << 1) - 1) * (n - hr) - n * (((outlines[i][j]
							 - outlines[i][j + 2]) << 1)) > 0) hits = (hits == 0 ? 1 : 0);
					}
					else
					{
						if ((((outlines[i][j + 2] - x) << 1) - 1) * (hr - n) - hr
							 * (((outlines[i][j + 2] - outlines[i][j]) << 1)) > 0)
							 hits = (hits == 0 ? 1 : 0);
					}
				}
				n = hr;
			}
			if (hits != 0)
			{
				lieType = outlines[i][0];
				return;
			}
		}
		// A ball inside no outline lies on kind 0.
		lieType = 0;
	}

	// Player actions

	public final void takeShot()
	{
		// Update datum
		startX[gameMode] = ballX[gameMode];
		// startX, startY keep the shot's origin, while advanceBall moves lastX, lastY with the
		// ball except on lie kind 3.
		startY[gameMode] = ballY[gameMode];
		lastX[gameMode] = ballX[gameMode];
		lastY[gameMode] = ballY[gameMode];
		prevLieType = lieType;
		landed = false;
		// The hook turns the aim by spin * (10 - stat 1) * a random 0-23 (0-71 for the putter) >>
		// 10: spin 16, stat 4 and a roll of 23 give 2208 >> 10 = 2 degrees. Afterwards spin keeps
		// about 70% scaled by stats for the next shot.
		topspin = 0;

		// Hook or slice?	
		aimAngle[gameMode] += spin * (10 - midlet.playerStats[1])
			 * randomInt(club[gameMode] == 16 ? 72 : 24) >> 10;

		// Fire the projectile
		setLaunchVelocity(true);

		// Reduce spin
		spin = spin * (70 * (256 + midlet.playerStats[1] * 2
			 + midlet.playerStats[2] * 7 + accessoryStats[accessoryType[gameMode]
			 * 3 + 1] * 2) >> 8) / 100;
	}

	/**
	 * Sets velX, velY and velZ for the current club. With realShot it adds the real power,
	 * mishit and hook; otherwise it applies only the swingStyle power cut, for prediction.
	 */
	public final void setLaunchVelocity(boolean realShot)
	{
		// Do initial velocity
		int m, n;
		// Base power is 1300 plus 12 per point of player stat 0, 10 per ball power point and 8 per
		// accessory power point.
		int power = 1300 + (midlet.playerStats[0] * 12 + ballStats[ballType[gameMode]
			 * 3 + 0] * 10 + accessoryStats[accessoryType[gameMode] * 3 + 0] * 8);

		// Is it a shot?
		if (realShot)
		{
			// Above 256, swingPower scales power linearly; at or below, the loss grows with the
			// square of the shortfall: 128 gives 256 - 64 = 192, three quarters power. Predictions
			// apply only the swing-style cuts of 244/256 and 228/256.
			if (swingPower > 256) power = (power * swingPower) >> 8; else
				power = (power * (256 - ((256 - swingPower) * (256 - swingPower) >> 8))) >> 8;
		}
		else
			if (swingStyle[gameMode] == 1) power = (power * 244) >> 8; else
			if (swingStyle[gameMode] == 2) power = (power * 228) >> 8;

		// Calculate initial drive
		if (club[gameMode] != 16)
		{
			// Clubs 0-4 get loft 11 to 23 and speed from cos(2 * loft - 5); clubs 5-13 loft 15 to
			// 47 and 14-15 loft 52 and 58, with speed from cos(loft + 5). m, the launch angle,
			// lies halfway between the loft and 15 or 25.
			if (club[gameMode] <= 4)
			{
				int loft = 11 + club[gameMode] * 3;
				n = power * 350 * cosDeg(loft * 2 - 5) >> 18;
				m = 15 + (loft - 15 >> 1);
			}
			else
			{
				int loft;
				if (club[gameMode] <= 13) loft = club[gameMode] * 4 - 5; else
					loft = club[gameMode] * 6 - 32;
				n = power * 280 * cosDeg(loft + 5) >> 18;
				m = 25 + (loft - 25 >> 1);
			}
		}
		else
		{
			// Putter stays on the ground
			m = 0;
			// The putter launches flat at 200/256 of power.
			n = (power * 200) >> 8;
		}

		// Modify for lie
		if (swingStyle[gameMode] == 1) m >>= 1; else
			if (swingStyle[gameMode] == 2) m = 50 - (((50 - m) * 7) >> 3);
		// Prediction uses heading 180, which puts all horizontal speed into velY; roundedDistance
		// counts only velY.
		int heading = realShot ? aimAngle[gameMode] : 180;
		if (realShot)
		{
			// Chance of a mishit
			int chance = successChance();
			// A mishit happens when a roll of 0-100, lowered by twice stat 3, reaches the chance;
			// overswing first cuts the chance by (512 - swingPower) / 256. Heading and spin then
			// take a random hook of up to 16 - (2 * stat 2 - stat 3) / 2 degrees either way.
			if (chance != 100)
			{
				if (swingPower > 256) chance = chance * (512 - swingPower) >> 8;
				int w = randomInt(101) - midlet.playerStats[3] * 2;
				if (w >= chance)
				{
					// At chance 60 and roll 90, speed keeps (120 - 90) / (120 - 60), a half, and
					// the launch angle (150 - 90) / (150 - 60), two thirds.
					n = n * (120 - w) / (120 - chance);
					m = m * (150 - w) / (150 - chance);
					int n2 = 16 - (midlet.playerStats[2] * 2 - midlet.playerStats[3] >> 1);
					int hookn = randomInt(n2 * 2 + 1) - n2;
					heading += hookn;
					spin += hookn >> 1;
				}
			}
		}

		// Calculate actual drive
		velX = (n * sinDeg(heading) >> 2) * cosDeg(m) >> 10;
		velY = (n * -cosDeg(heading) >> 2) * cosDeg(m) >> 10;
		velZ = (n * sinDeg(m) >> 10) / 3;

		if (realShot)
		{
			// Real shots keep 2/5 of horizontal and 1/5 of vertical speed, and velZ gains the rise
			// of the ground one step ahead.
			velX = (velX << 1) / 5;
			velY = (velY << 1) / 5;
			velZ = (velZ << 1) / 10;
			velZ += heightAt(ballX[gameMode] + (velX >> 8), ballY[gameMode]
				 + (velY >> 8)) - heightAt(ballX[gameMode], ballY[gameMode]);
		}
	}

	public final boolean advanceBall()
	{
		// Update motion
		boolean finished = false;
		// Two sub-steps per tick, one for the putter. Positions gain velocity >> 8, gravity takes
		// 1 from velZ per sub-step, and ballHeight is kept at twice ground units, hence the >> 1
		// when comparing.
		int dt = club[gameMode] == 16 ? 1 : 2;
		while (dt-- != 0 && !finished)
		{
			// Tick motion
			ballX[gameMode] += velX >> 8;
			ballY[gameMode] += velY >> 8;
			--velZ;
			ballHeight += velZ;

			// Out of bounds?
			updateLie();
			// updateLie runs after every move, so lieType always matches the current position; out
			// of bounds ends the shot at once.
			if (lieType != -2)
			{
				// Check ground height
				int groundHeight = heightAt(ballX[gameMode], ballY[gameMode]);
				int dx = holeX - ballX[gameMode] >> 4;
				int dy = holeY - ballY[gameMode] >> 4;
				int n = dx * dx + dy * dy;

				if (ballHeight >> 1 <= groundHeight)
				{
					// Landed
					ballHeight = groundHeight << 1;
					if (!landed)
					{
						int m;
						// m runs 0-20 for clubs 0-4, 10-50 for clubs 5-13, 65 and 70 for 14 and
						// 15: topspin 2 with club 10 (m = 35) and zero stats becomes (16 * 35) /
						// 100 = 5.
						int club = this.club[gameMode];
						if (club <= 4) m = (club - 0) * 5; else
							if (club <= 13) m = 10 + (club - 5) * 5; else
								if (club == 14) m = 65; else
									if (club == 15) m = 70; else
										m = 0;
						// The first touchdown converts topspin into an extra-roll factor scaled
						// by club loft; the putter gets 0.
						topspin = ((topspin << 3) * m * (256 + midlet.playerStats[1] * 2
							 + midlet.playerStats[2] * 7
							 + accessoryStats[accessoryType[gameMode] * 3 + 1] * 2) >> 8) / 100;
						landed = true;
						if (lieType == 2 || lieType == 0 || lieType == 5 || lieType == 9)
							midlet.playSound(3); else
							if (lieType == 8 || lieType == 1) midlet.playSound(8);
					}
					// n is the squared distance to the hole in steps of 16 ball units, so n < 24
					// means within about 4.9 steps; a ball slower than 128 (velocity >> 8) drops
					// in, a faster one lips out with half its speed bent toward the hole and a
					// small hop.
					if (n < 24)
					{
						if ((velX >> 8) * (velX >> 8) + (velY >> 8) * (velY >> 8) < 16384)
						{
							// Goal!
							finished = true;
							ballX[gameMode] = holeX;
							ballY[gameMode] = holeY;
							midlet.playSound(2);
						}
						else
						{
							// Lip out
							velX = (velX >> 1) + ((holeX - ballX[gameMode]) << 7);
							velY = (velY >> 1) + ((holeY - ballY[gameMode]) << 7);
							velZ += randomInt(2) + 1;
						}
					}
					else if (lieType == 3)
					{
						// Stop in water
						finished = true;
						midlet.playSound(4);
					}
					else
					{
						// Roll on (less on snow)
						int residual = lieTable[lieType * 5 + 0] & 255;
						if (weather[gameMode] > 0 && residual > 16) residual -= 16;
						velX = (velX * residual) >> 8;
						velY = (velY * residual) >> 8;

						// Account for terrain ahead
						int riseAhead = heightAt(ballX[gameMode] + (velX >> 8),
							 ballY[gameMode] + (velY >> 8)) - heightAt(ballX[gameMode],
							 ballY[gameMode]);
						velZ = riseAhead + (riseAhead - velZ) / lieTable[lieType * 5 + 3];

						// Get approx. slope gradient
						velX -= heightAt(ballX[gameMode] + 128, ballY[gameMode])
							 - heightAt(ballX[gameMode] - 128, ballY[gameMode]) << 7;
						velY -= heightAt(ballX[gameMode], ballY[gameMode] + 128)
							 - heightAt(ballX[gameMode], ballY[gameMode] - 128) << 7;

						// Extra roll from topspin
						if (topspin != 0)
						{
							// Topspin adds velocity * topspin / 4096 to the position each rolling
							// sub-step without changing velocity.
							ballX[gameMode] += velX * topspin >> 12;
							ballY[gameMode] += velY * topspin >> 12;
						}
					}
					// The ball stops once both components are under 4096, under 16 units per
					// sub-step.
					if (velX > -4096 && velX < 4096 && velY > -4096 && velY < 4096) finished = true;
				}
				else
				{
					// Airborne - drag and wind
					velX = (velX * 250) >> 8;
					velY = (velY * 250) >> 8;
					int drift = windVector[gameMode << 1] * (((ballHeight >> 6) + 128) * (256
						- accessoryStats[accessoryType[gameMode] * 3 + 1] * 32) >> 8);
					velX += sinDeg(windVector[(gameMode << 1) + 1] << 2) * drift >> 13;
					velY -= cosDeg(windVector[(gameMode << 1) + 1] << 2) * drift >> 13;
					if (spin != 0)
					{
						// Spin rotates the velocity by about 3 * spin / 8192 radians per sub-step:
						// spin 10 bends it about 0.2 degrees.
						final int a = velX - (3 * spin * velY >> 13);
						final int b = velY + (3 * spin * velX >> 13);
						velX = a;
						velY = b;
					}

					// Drop into hole
					int dd = (ballHeight >> 1) - groundHeight;
					// Near and low over the hole, the velocity gains the whole offset to the hole
					// << 8, so the next move is pulled the full distance onto it.
					if (n < 5 && dd < 50)
					{
						velX += (holeX - ballX[gameMode]) << 8;
						velY += (holeY - ballY[gameMode]) << 8;
						velZ -= randomInt(8);
						midlet.playSound(0);
					}
					else if (lieType == 5 && dd < 160)
					{
						// Deflect off trees
						if (randomInt(32 + midlet.playerStats[3]) == 16)
						{
							// On lie kind 5 below 160, one roll in 32 + stat 3 sends the ball off
							// at half speed in a random direction; otherwise, above 32, it is
							// slowed and jittered.
							int speed = isqrt((velX >> 8) * (velX >> 8) + (velY >> 8) * (velY >> 8)) >> 1;
							int dir = randomInt(360);
							velX = (speed * cosDeg(dir)) >> 2;
							velY = (speed * sinDeg(dir)) >> 2;
							velZ -= 8 + randomInt(16);
							midlet.playSound(1);
						}
						else if (dd > 32)
						{
							// Small bounce off
							velX = (velX * 240 >> 8) + ((randomInt(9) - 4) << 8);
							velY = (velY * 240 >> 8) + ((randomInt(9) - 4) << 8);
							velZ -= randomInt(2);
						}
					}
					else if (lieType == 9 && dd < 40)
					{
						// Deflect off rocks
						velX = (velX * 240 >> 8) + ((randomInt(33) - 16) << 8);
						velY = (velY * 240 >> 8) + ((randomInt(33) - 16) << 8);
						velZ -= randomInt(4);
					}
				}
				if (lieType != 3)
				{
					// lastX, lastY track the ball except on lie kind 3.
					lastX[gameMode] = ballX[gameMode];
					lastY[gameMode] = ballY[gameMode];
				}
			}
			else finished = true;
		}

		// Record control level (if landed)
		if (finished && lieType != -2)
		{
			aimRef = -100000;
			if (lieType != 3)
			{
				// The new control is a random point between lieTable columns 1 and 2 for the
				// resting lie; snow lowers it to 224/256 unless it is 100.
				control[gameMode] = (byte)(lieTable[lieType * 5 + 1] + ((lieTable[lieType * 5
					 + 2] - lieTable[lieType * 5 + 1]) * randomInt(256) >> 8));

				// Snow is trickier
				if (weather[gameMode] > 0 && control[gameMode] != 100)
					control[gameMode] = (byte)(control[gameMode] * 224 >> 8);
			}
		}
		return !finished;
	}

	// Math functions

	public static int isqrt(int n)
	{
		// Newton's method from q = n, stopping once the estimate stops falling: 100 goes 50, 26,
		// 14, 10, 10 and returns 10. Zero and negative inputs return unchanged.
		int q = n;
		if (n > 0)
		{
			int p;
			do
			{
				p = q;
				q = p + n / p >> 1;
			}
			while (q < p && q > 0);
		}
		return q;
	}

	public final int atan2Deg(int x, int y)
	{
		// Degrees turning from negative y toward positive x: (0, -1) gives 0, (1, 0) gives 90 and
		// (0, 1) gives 180, the convention sinDeg and cosDeg use for aimAngle.
		if (x == 0 && y == 0) return 0;
	
		// Bring components into working range
		while (x < 2048 && y < 2048 && x > -2048 && y > -2048)
		{
			x <<= 1;
			y <<= 1;
		}
		// Components are scaled to magnitudes between 2048 and 4096 so the squares stay inside int
		// while isqrt keeps precision.
		while (x > 4096 || y > 4096 || x < -4096 || y < -4096)
		{
			x >>= 1;
			y >>= 1;
		}

		// Quadrant based
		final int a = x > 0 ? x : -x, b = y > 0 ? y : -y;
		int result = b > a ? 0 : -90;
		// n is the sine of the angle from the nearer axis on the 1024 scale; taking the smaller
		// component keeps that angle within 45 degrees.
		int n = ((b > a ? x : y) << 10) / isqrt(x * x + y * y);
		if (b > a)
		{
			if (y > 0) result += 180; else
				n = -n;
		}
		else
		{
			if (x > 0) result += 180; else
				n = -n;
		}
		// arcsin by n + n^3 / 6, with 171 / 4096 carrying the sixth and the scale, then radians at
		// 1024 scale to degrees by * 8 / 143, since 1024 * pi / 180 is about 143 / 8.
		return result + (b > a ? -1 : 1) * (n + ((n * (n * n >> 8) >> 10) * 171 >> 12) << 3) / 143;
	}

	public final int sinDeg(int v)
	{
		// Push down to range -180 - 180
		while (v > 180) v -= 360;
		while (v < -180) v += 360;

		// Mirror values
		if (v > 135) return sinDeg(180 - v);
		// Angles are reduced to -45..45 by symmetry, where the series below converges fast.
		if (v > 45) return cosDeg(v - 90);
		if (v < -135) return -sinDeg(v + 180);
		if (v < -45) return -cosDeg(v + 90);

		// Taylor series, 1024 = 1.0
		int s = v * 143 >> 3;
		// s is the angle in radians on the 1024 scale (143 / 8 per degree) and the series runs to
		// the seventh power: sinDeg(30) gives s = 536, minus 24, exactly 512.
		int r = s;
		int t3 = (s * s >> 11) * s / 3 >> 10;
		r -= t3;
		int t5 = (t3 * s >> 12) * s / 5 >> 10;
		return r + t5 - ((t5 * s / 6 >> 10) * s / 7 >> 10);
	}

	public final int cosDeg(int v)
	{
		// Push down to range -180 - 180
		while (v > 180) v -= 360;
		while (v < -180) v += 360;

		// Mirror values
		if (v > 135) return -cosDeg(180 - v);
		if (v > 45) return sinDeg(90 - v);
		if (v < -135) return -cosDeg(v + 180);
		if (v < -45) return sinDeg(90 + v);

		// Taylor series, 1024 = 1.0
		int s = v * 143 >> 3;
		// Same reduction and scale; cosDeg(0) is exactly 1024.
		int t2 = s * s >> 11;
		int r = 1024 - t2;
		int t4 = (t2 * s / 3 >> 10) * s >> 12;
		return r + t4 - ((t4 * s / 5 >> 10) * s / 6 >> 10);
	}

	public final int randomInt(final int max)
	{
		// Keeps the low 24 bits, always non-negative, and reduces them modulo max, giving 0 to max
		// - 1; max must be positive, since % by zero throws ArithmeticException.
		return (rng.nextInt() & 16777215) % max;
	}

	// Phone specifics

	public final void paint(Graphics g)
	{
		midlet.paintScreen(g);
	}

	/**
	 * Copies latched keys into midlet.keysPressed, sets the soft-key labels for the midlet's state
	 * and asks for a repaint. A press is checked before its release, so a key pressed and released
	 * between two calls still reads as pressed for one call and clears on the next.
	 */
	public final void updateSoftKeys()
	{
		// Transcribe input data
		for (int i = 0; i < 12; ++i)
			if (keyDown[i])
			{
				// Key pressed
				keyDown[i] = false;
				midlet.keysPressed[i] = true;
			}
			else
				if (keyUp[i]) midlet.keysPressed[i] = false;

		// Update soft key labels
		switch (midlet.state)
		{
		case 0:
		case 9:
		case 12:
		case 20:
		case 25:
			setSoftKeys(-1, -1);
			break;
		case 1:
		case 2:
		case 15:
		case 24:
		case 26:
		case 27:
		case 36:
		case 38:
			setSoftKeys(-1, 95);
			break;
		case 3:
		case 10:
			setSoftKeys(96, 95);
			break;
		case 4:
			setSoftKeys(8, 155);
			break;
		case 14:
		case 21:
		case 28:
		case 34:
			setSoftKeys(8, -1);
			break;
		case 16:
			setSoftKeys(88, 89);
			break;
		case 17:
		case 18:
		case 23:
		case 29:
			setSoftKeys(64, 63);
			break;
		case 19:
			// State 19 offers its right key only after 7 ticks.
			setSoftKeys(-1, midlet.stateTicks > 7 ? 95 : -1);
			break;
		case 31:
		case 32:
			// In states 31 and 32 the right key appears only for an item other than the current
			// choice: action 120 when its bit in ballBits or accessoryBits is set, 119 when not.
			if (midlet.spriteLayouts[1] == null && midlet.spriteLayouts[0][21] == 0)
			{
				int item = midlet.spriteLayouts[0][22] >> 8;
				int rAction = -1;
				switch (midlet.state)
				{
				case 31:
					if (midlet.ballChoice != item)
						rAction = (midlet.ballBits & 1 << item) != 0 ? 120 : 119;
					break;
				case 32:
					if (midlet.accessoryChoice != item)
						rAction = (midlet.accessoryBits & 1 << item) != 0 ? 120 : 119;
					break;
				default:
					break;
				}
				setSoftKeys(8, rAction);
				break;
			}
			setSoftKeys(8, -1);
			break;
		case 33:
			// State 33 offers action 119 only for a club whose bit in clubBits is clear.
			if (midlet.spriteLayouts[1] == null && midlet.spriteLayouts[0][41] == 0
				 && (midlet.clubBits & 1 << (midlet.spriteLayouts[0][42] >> 8)) == 0)
			{
				setSoftKeys(8, 119);
				break;
			}
			setSoftKeys(8, -1);
			break;
		case 39:
			if (midlet.spriteLayouts[1] == null && midlet.spriteLayouts[0][21] == 0)
			{
				int lAction = -1;
				int rAction = -1;
				int stat = midlet.spriteLayouts[0][22] >> 8;
				// The left action appears once the stat differs from its value on entry; the right
				// one is 95 with no coins left, otherwise 133 unless the stat is 9.
				if (midlet.playerStats[stat] != midlet.statsAtEntry[stat]) lAction = 134;
				if (midlet.coinsLeft == 0) rAction = 95; else
					if (midlet.playerStats[stat] != 9) rAction = 133;
				setSoftKeys(lAction, rAction);
				break;
			}
			setSoftKeys(-1, -1);
			break;
		default:
			// All states from 43 up share one pair of labels.
			if (midlet.state >= 43)
			{
				setSoftKeys(8, 92);
				break;
			}
			setSoftKeys(8, 95);
			break;
		}

		// Redraw
		repaint();
	}

	public final void commandAction(Command c, Displayable dis)
	{
		// Nothing in this class clears these flags.
		if (c == leftCommand)
		{
			leftPressed = true;
		}
		else
		if (c == rightCommand)
		{
			rightPressed = true;
		}
	}

	public final void setSoftKeys(int lAction, int rAction)
	{
		// Unchanged labels skip the rebuild. An action of -1 leaves a blank placeholder that is
		// never added, so it shows nothing and cannot reach commandAction.
		if (lAction == leftAction && rAction == rightAction) return;
		if (leftCommand != null)
		{
			removeCommand(leftCommand);
			leftCommand = null;
			leftAction = -1;
		}
		if (rightCommand != null)
		{
			removeCommand(rightCommand);
			rightCommand = null;
			rightAction = -1;
		}
		if (lAction != -1)
		{
			leftCommand = new Command(midlet.getString(lAction), Command.EXIT, 1);
			addCommand(leftCommand);
		}
		else leftCommand = new Command(" ", Command.EXIT, 1);
		leftAction = lAction;
		if (rAction != -1)
		{
			rightCommand = new Command(midlet.getString(rAction), Command.OK, 1);
			addCommand(rightCommand);
		}
		else rightCommand = new Command(" ", Command.OK, 1);
		rightAction = rAction;
	}

	// Key management

	public final void handleKey(int keyCode, boolean pressed)
	{
		// Get key index
		int h = -1;
		// Digits map to 0-9, '#' to 10 and '*' to 11; other keys go through their game action, and
		// unmapped keys are ignored.
		if (keyCode >= '0' && keyCode <= '9') h = keyCode - '0'; else
		if (keyCode == '*') h = 11; else
		if (keyCode == '#') h = 10; else
		{
			int gameAction = getGameAction(keyCode);
			if (gameAction == UP) h = 2; else
			if (gameAction == LEFT) h = 4; else
			if (gameAction == RIGHT) h = 6; else
			if (gameAction == DOWN) h = 8; else
			if (gameAction == FIRE) h = 5; 
		}

		// Update state
		if (h != -1)
		{
			// keyUp follows the latest event, while keyDown latches a press until updateSoftKeys
			// consumes it.
			keyUp[h] = !pressed;
			if (pressed) keyDown[h] = true;
		}
	}

	/**
	 * KEYPRESSED and KEYRELEASED forward to handleKey with the pressed flag.
	 */
	public final void KEYPRESSED(int keyCode)
	{
		handleKey(keyCode, true);
	}

	public final void KEYRELEASED(int keyCode)
	{
		handleKey(keyCode, false);
	}

	public final void hideNotify()
	{
		// The game is saved whenever hideNotify is called.
		midlet.saveGame();
	}

	// Attributes
	public Random rng = new Random();
	public JavaGolfMIDlet midlet;
	public Image viewImage;
	public Image[] minimaps;
	public int[] projected;
	public byte[] pixelKinds;
	public int[] crossings;
	public int[] edgeBuffer;
	public int[] horizon;
	public Image[] backdropImages;
	/**
	 * One short array per outline, in the layout built by loadHole.
	 */
	public short[][] outlines;
	public byte pointCount;
	/**
	 * Room for two waypoints, x then y each.
	 */
	public short[] pointPairs = new short[2 << 1];
	public int mapWidth, mapHeight;
	public byte[] heightMap, shadeMap;
	public short[] ballStats, accessoryStats;
	public byte[] lieTable;
	public int holeX, holeY;
	public int teeX, teeY;
	/**
	 * ballHeight is twice height-map units.
	 */
	public int ballHeight;
	public int minX, minY, maxX, maxY;
	/**
	 * mapOffX and mapOffY are the close-up origin in outline units divided by 16; mapScale and
	 * viewScale are the pixel factors of the close-up and panoramic maps.
	 */
	public int mapOffX, mapOffY, mapScale, viewScale;
	public int frameTick;
	public Image holeNumberIcons, swingIcons, spinIcon;
	public Image[] lieIcons, clubTypeIcons;
	public byte gameMode;
	public int accuracyWindow, topspin;
	public int swingPower, spin, powerArcEnd;
	public int golferFrame;
	/**
	 * Snow flakes as triples: sideways position, height, depth.
	 */
	public short[] particles = new short[128 * 3];
	public byte playerOnTurn;
	public short[] aimAngle = new short[4];
	public byte[] club = new byte[4], accessoryType = new byte[4];
	public byte[] ballType = new byte[4], swingStyle = new byte[4];
	/**
	 * windVector holds two bytes per mode: speed, then direction in 4-degree steps.
	 */
	public byte[] windVector = new byte[4 << 1], weather = new byte[4];
	/**
	 * Position and control arrays have five slots against four elsewhere; the extra one is set by
	 * loadHole in match play.
	 */
	public byte[] control = new byte[5];
	public int[] ballX = new int[5], ballY = new int[5];
	public int[] lastX = new int[5], lastY = new int[5];
	public int[] startX = new int[5], startY = new int[5];
	public byte[] holeIndex = new byte[4];
	/**
	 * aimRef is the angle of the current snapshot, or -100000 when there is none; refX, refY and
	 * ballRefHeight are the camera datum; lieType is an outline kind, 0 inside none, or -2 out of
	 * bounds.
	 */
	public int aimRef, ballRefHeight, refX, refY, prevLieType, velX, velY, velZ, lieType;
	public boolean landed;
	public boolean[] keyUp, keyDown;
	public Command leftCommand, rightCommand;
	public int leftAction, rightAction;
	public boolean leftPressed, rightPressed;
}

/*
 * Holds one board of 10 columns by 9 rows as tile codes in cells, indexed row*10+col. It loads a
 * board from a packed resource, slides self-moving pieces and repaints only what changed.
 * loadLevel fills cells and builds the piece and teleporter lists, update animates teleporters and
 * steps the pieces, and beginMove, advanceTurn and endMove run a four-frame move animation at the
 * positions in BlockPuzzleCanvas.pairPositions. Changes go through markCell, so paint redraws just
 * the flagged cells and frame edges, clearing each flag it handles.
 */
package pack;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Level {

	SoundPlayer sound;
	/**
	 * Repaint flag per board cell, indexed like cells; set through markCell and markAllDirty,
	 * cleared by paint.
	 */
	protected boolean[] cellDirty = new boolean[10 * 9];
	/**
	 * Frame edge flags as markCell sets them: 0 top, 1 right, 2 bottom, 3 left.
	 */
	protected boolean[] edgeDirty = new boolean[4];
	public int[] cells = new int[10 * 9];
	public static final int BOARD_MAX = 10 * 9 - 48;
	protected int moveCount;
	/**
	 * frame is the teleporter animation frame, cycling 0 to 3, advanced in update on every
	 * frameDivisor-th tick.
	 */
	private int frame = 0, frameDivisor = 2;
	protected boolean active = false;
	private boolean doubleMode = false;
	/**
	 * Ticks between moveCount increments in advanceTurn; the four increments of one move take one
	 * every third tick.
	 */
	private int moveInterval = 3;
	/**
	 * Code of the tile under the first pair position when the move began, drawn beneath the moving
	 * sprite.
	 */
	private int vanishingTile;

	public static final int STEP = 5;
	/**
	 * Pixels a piece slides per movePieces call, so crossing a 16 px cell takes four calls.
	 */
	private int moveSpeed = STEP - 1;

	private int pieceCount = 0;
	/**
	 * Three ints per piece: column, row and direction code (162 to 168).
	 */
	private int[] pieceData;
	/**
	 * Two ints per piece: pixel x and y of its sprite, which trails the logical cell while it
	 * slides.
	 */
	private int[] pieceScreenPos;
	private int targetCount = 0;
	/**
	 * Two ints per teleporter: pixel x and y of its cell.
	 */
	private int[] targets;

	/**
	 * These direction codes are also tile values, so a piece's cell holds its current direction.
	 */
	private final int DIR_LEFT = 162;
	private final int DIR_RIGHT = 164;
	private final int DIR_UP = 166;
	private final int DIR_DOWN = 168;

	/**
	 * A coordinate off the board flags the neighbouring frame edge instead, e.g. (-1, 5) sets edge
	 * 3. A cell in the outer row or column also flags the edge beside it.
	 */
	protected void markCell(int x, int y) {
		if (x < 0) {
			edgeDirty[3] = true;
			return;
		}
		if (x >= 10) {
			edgeDirty[1] = true;
			return;
		}
		if (y < 0) {
			edgeDirty[0] = true;
			return;
		}
		if (y >= 9) {
			edgeDirty[2] = true;
			return;
		}
		cellDirty[y * 10 + x] = true;
		if (x == 9) {
			edgeDirty[1] = true;
		}
		if (y == 8) {
			edgeDirty[2] = true;
		}
		if (y == 0) {
			edgeDirty[0] = true;
		}
		if (x == 0) {
			edgeDirty[3] = true;
		}
	}

	/**
	 * Neighbours off the board only flag edges in markCell, so border cells need no bounds check
	 * here.
	 */
	protected void markAround(int x, int y) {
		for (int xx = x - 1; xx <= x + 1; xx++) {
			for (int yy = y - 1; yy <= y + 1; yy++) {
				markCell(xx, yy);
			}
		}
	}

	/**
	 * Leaves edgeDirty untouched.
	 */
	protected void clearDirty() {
		for (int i = 0; i < 10 * 9; i++) {
			cellDirty[i] = false;
		}
	}

	protected void markAllDirty() {
		for (int i = 0; i < 10 * 9; i++) {
			cellDirty[i] = true;
		}
		for (int i = 0; i < 4; i++) {
			edgeDirty[i] = true;
		}
	}

	public Level(SoundPlayer soundplayer) {
		sound = soundplayer;
	}

	public void loadLevel(int level) {
		pieceCount = 0;
		pieceData = null;
		pieceScreenPos = null;
		targetCount = 0;
		targets = null;

		InputStream is;
		int cellCount = 0;
		if ((is = getClass().getResourceAsStream("/levelsbin.png")) == null) {
			System.err.println("Leveldata in: 'levelsbin.png' could not be "
					+ "opened");
		}
		try {
			// Levels 1 to 55 are stored as full 90-byte boards, later ones as 40 bytes covering
			// the top four rows. Level 57 skips 90*55 + 40 = 4990 bytes.
			if (level <= 55) {
				is.skip((level - 1) * 10 * 9);
			} else {
				is.skip(10 * 9 * 55 + (level - 56) * 10 * 4);
			}
		} catch (IOException e1) {
		}

		if (level <= 55) {
			cellCount = 10 * 9;
		} else {
			cellCount = 10 * 4;
		}

		// Fill with floor first so rows a short level does not store stay floor.
		for (int i = 0; i < 10 * 9; i++) {
			cells[i] = BlockPuzzleCanvas.TILE_FLOOR;
		}

		for (int i = 0; i < cellCount; i++) {
			try {
				cells[i] = is.read();
			} catch (IOException e1) {
				System.err.println("levelsbin.png could not be read");
			}
		}

		try {
			is.close();
		} catch (IOException e1) {
			System.err.println("levelsbin.png could not be closed");
		}

		// Counting first sizes the piece and target arrays exactly.
		for (int i = 0; i < 10 * 9; i++) {
			if (cells[i] >= DIR_LEFT && cells[i] <= DIR_DOWN) {
				pieceCount++;
			}
			if (cells[i] == BlockPuzzleCanvas.TILE_TELEPORTER) {
				targetCount++;
			}
		}

		// With no pieces and no teleporters the arrays stay null; the loops over both counts then
		// do nothing.
		if (pieceCount > 0 || targetCount > 0) {
			int piecePos = 0;
			int targetPos = 0;
			pieceData = new int[pieceCount * 3];
			pieceScreenPos = new int[pieceCount * 2];
			targets = new int[targetCount * 2];

			// Column-major scan, so pieces are numbered column by column. Pixel position is
			// 8+x*16, 32+y*16: column 2, row 1 gives (40, 48).
			for (int x = 0; x < 10; x++) {
				for (int y = 0; y < 9; y++) {
					int val = cells[y * 10 + x];
					if (val >= DIR_LEFT && val <= DIR_DOWN) {
						//przedmiot
						pieceData[piecePos * 3] = x;
						pieceData[piecePos * 3 + 1] = y;
						pieceData[piecePos * 3 + 2] = val; //kierunek ruchu
						pieceScreenPos[piecePos * 2] = 8 + x * 16;
						pieceScreenPos[piecePos * 2 + 1] = 32 + y * 16;
						piecePos++;
					}
					if (val == BlockPuzzleCanvas.TILE_TELEPORTER) {
						//cel
						targets[targetPos * 2] = 8 + x * 16;
						targets[targetPos * 2 + 1] = 32 + y * 16;
						targetPos++;
					}
				}
			}
		}

		// A fresh board repaints every cell and all four frame edges.
		markAllDirty();
	}

	protected void paint(Graphics g, BlockPuzzleCanvas main) {
		DirectGraphics dg;
		int x, y;
		int dx;

		for (int edge = 0; edge < 4; edge++) {
			if (edgeDirty[edge]) {
				if (!main.scripted) {
					g.setClip(0, 0, main.screenWidth, main.screenHeight);
				} else {
					g.setClip(0, 0, main.screenWidth, 12 * 8);
				}

				edgeDirty[edge] = false;
				switch (edge) {
				case 0:
					g.setClip(0, 0, 22 * 8, 4 * 8);
					g.drawImage(main.frameImage, 0, 0, 0);
					break;

				// Each 8x8 clip at x 168 shows the frameImage area at (176, 8), repeated 19 times
				// down the right side.
				case 1:
					int edgeX = 22 * 8;
					int yy = 1 * 8;
					for (int j = 0; j < 19; j++) {
						g.setClip(21 * 8, j * 8 + 4 * 8, 8, 8);
						g.drawImage(main.frameImage, 21 * 8 - edgeX, j * 8 + 4
								* 8 - yy, 0);
					}
					break;

				// Bottom strip y 176 to 207 shows frameImage rows 32 to 63, then the menu is drawn
				// over it.
				case 2:
					g.setClip(0, 22 * 8, 22 * 8, 4 * 8);
					g.drawImage(main.frameImage, 0, 9 * 16, 0);

					main.menu.drawMenu(g);
					break;

				// Left edge repeats the frameImage area at (176, 0) in 18 clips.
				case 3:
					for (int j = 0; j < 18; j++) {
						edgeX = 22 * 8;
						yy = 0 * 8;
						g.setClip(0, j * 8 + 4 * 8, 1 * 8, 8);
						g.drawImage(main.frameImage, 0 - edgeX, j * 8 + 4 * 8
								- yy, 0);
					}
					break;
				}
			}
		}

		main.menuDirty = false;
		for (x = 0; x < 10; x++) {
			for (y = 0; y < 9; y++) {
				if (cellDirty[y * 10 + x]) {
					cellDirty[y * 10 + x] = false;
					// In scripted mode only rows 0 to 3 are drawn; the break leaves the lower
					// flags of this column set.
					if (main.scripted && y > 3) {
						break;
					}
					int val = cells[y * 10 + x];
					int offset;
					int xx = 8 + x * 16;
					int yy = 32 + y * 16;
					g.setClip(xx, yy, 16, 16);
					// Any odd code is drawn as the first warp sprite, 196.
					if (val % 2 == 1) {
						val = 196;
					}
					// Piece and teleporter cells are skipped here; both are drawn after this loop.
					if (val >= DIR_LEFT && val <= DIR_DOWN) {
						continue;
					}

					if (val == BlockPuzzleCanvas.TILE_TELEPORTER) {
						continue;
					}

					// Codes 80 to 118 draw like 0 to 38.
					if (val >= 80 && val <= 118) {
						val -= 80;
					}

					// Two codes per 16 px sheet column: dx = val*8, so code 4 draws the sheet from
					// x 32.
					if (val >= 0 && val <= 38) {
						//sprite normal
						dx = val * 16 / 2;

						g.drawImage(main.spriteSheet, xx - dx, yy, 0);
					} else if (val == BlockPuzzleCanvas.TILE_FLOOR) {
						//floor
						offset = main.floorOffset[0];
						dx = offset;
						offset = main.floorOffset[1];
						g.drawImage(main.spriteSheet, xx - dx, yy - offset, 0);
					} else if (val >= 170 && val <= 178) {
						//slide
						offset = main.slideOffset[0];
						// Same two-codes-per-column rule from slideOffset: code 174 gives 4*8 = 32
						// plus slideOffset[0].
						dx = (val - 170) * 16 / 2 + offset;
						offset = main.slideOffset[1];

						g.drawImage(main.spriteSheet, xx - dx, yy - offset, 0);
					} else if (val >= 182 && val <= 192) {
						//flip
						offset = main.flipOffset[0];
						dx = (val - 182) * 16 / 2 + offset;
						offset = main.flipOffset[1];

						g.drawImage(main.spriteSheet, xx - dx, yy - offset, 0);
					} else if (val == 194) {
						//ROTATE
						offset = main.rotateOffset[1];
						dx = offset;
						offset = main.spriteSheet.getWidth()
								- main.rotateOffset[0] - 16;

						dg = DirectUtils.getDirectGraphics(g);
						dg.drawImage(main.spriteSheet, xx - dx, yy - offset, 0, DirectGraphics.ROTATE_90);
					} else if (val >= 196 && val <= 198) {
						//warp
						offset = main.warpOffset[0];
						dx = (val - 196) * 16 / 2 + offset;
						offset = main.warpOffset[1];
						g.drawImage(main.spriteSheet, xx - dx, yy - offset, 0);
					}
				}
			}
		}

		// Teleporters are drawn every paint whatever the flags, each frame 16 px further along the
		// sheet.
		for (int t = 0; t < targetCount; t++) {
			int xx = targets[t * 2];
			int yy = targets[t * 2 + 1];
			g.setClip(xx, yy, 16, 16);
			g.drawImage(main.spriteSheet, xx - frame * 16 - main.scrollOffset[0], yy
					- main.scrollOffset[1], 0);
		}

		// Pieces are drawn every paint at their pixel positions; the sheet column is (dir-162)*8
		// plus pieceOffset[0]: left 0, right 16, up 32, down 48.
		for (int p = 0; p < pieceCount; p++) {
			int offset = (pieceData[p * 3 + 2] - DIR_LEFT) * 16 / 2
					+ main.pieceOffset[0];
			int xx = pieceScreenPos[p * 2];
			int yy = pieceScreenPos[p * 2 + 1];
			g.setClip(xx, yy, 16, 16);
			g.drawImage(main.spriteSheet, xx - offset, yy - main.pieceOffset[1], 0);
		}

		if (active) {
			//ruch przedmiotu.
			dg = DirectUtils.getDirectGraphics(g);

			x = 8 + main.pairPositions[0] * 16;
			y = 32 + main.pairPositions[1] * 16;
			int drot = 0;
			int yyy = main.ballOffset[1];
			// moveCount 0 to 3 picks a 16 px animation frame.
			int xxx = main.ballOffset[0] + moveCount * 16;
			// Up and left reuse frames flipped; the source offset is mirrored against the sheet
			// size because the flip applies to the whole sheet.
			if (main.player.direction == Canvas.UP) {
				drot = DirectGraphics.FLIP_VERTICAL;
				yyy = main.spriteSheet.getHeight() - yyy - 16;
			}
			if (main.player.direction == Canvas.LEFT) {
				drot = DirectGraphics.FLIP_HORIZONTAL;
				xxx = main.spriteSheet.getWidth() - xxx - 16;
			}
			g.setClip(x, y, 16, 16);

			// The remembered tile is drawn first so it shows under the sprite.
			if (vanishingTile >= 0 && vanishingTile <= 38) {
				//sprite normal
				dx = vanishingTile * 16 / 2;
				g.drawImage(main.spriteSheet, x - dx, y, 0);
			}

			if (vanishingTile == BlockPuzzleCanvas.TILE_CRUMBLE) {
				//flip
				int offset = main.flipOffset[0];
				dx = (vanishingTile - 182) * 16 / 2 + offset;
				offset = main.flipOffset[1];

				g.drawImage(main.spriteSheet, x - dx, y - offset, 0);
			}

			dg.drawImage(main.spriteSheet, x - xxx, y - yyy, 0, drot);

			// Second sprite at pairPositions[2] and [3], with the same frame and flip.
			if (doubleMode) {

				x = 8 + main.pairPositions[2] * 16;
				y = 32 + main.pairPositions[3] * 16;

				g.setClip(x, y, 16, 16);

				if (vanishingTile >= 0 && vanishingTile <= 38) {
					//sprite normal
					dx = vanishingTile * 16 / 2;
					g.drawImage(main.spriteSheet, x - dx, y, 0);
				}

				if (vanishingTile == BlockPuzzleCanvas.TILE_CRUMBLE) {
					//flip
					int offset = main.flipOffset[0];
					dx = (vanishingTile - 182) * 16 / 2 + offset;
					offset = main.flipOffset[1];

					g.drawImage(main.spriteSheet, x - dx, y - offset, 0);
				}
				dg.drawImage(main.spriteSheet, x - xxx, y - yyy, 0, drot);
			}
		}
	}

	/**
	 * Only a piece whose sprite sits exactly on its cell centre picks a new cell. It may then pass
	 * up to four cells coded 188 to 194 that reverse or turn it before the landing cell is tested.
	 * Between centres a piece keeps sliding, because its own cell already holds its direction.
	 */
	private void movePieces() {
		boolean turned = false;
		for (int p = 0; p < pieceCount; p++) {
			int x = pieceData[p * 3];
			int y = pieceData[p * 3 + 1];
			int dir = pieceData[p * 3 + 2];

			int xx = pieceScreenPos[p * 2];
			int yy = pieceScreenPos[p * 2 + 1];

			int ox = x; //old x
			int oy = y; //old y

			// Centred means the pixel position equals 8+x*16, 32+y*16.
			boolean middle = (xx == 8 + x * 16 && yy == 32 + y * 16);
			if (!middle) {
			} else {
				// 192 reverses horizontal movers and 194 vertical ones, stepping two cells back so
				// the piece ends one cell the other way. 188 and 190 turn it 90 degrees and shift
				// the sprite 16 px into the turning cell.
				for (int repeat = 0; repeat < 4; repeat++) {
					switch (dir) {
					case DIR_LEFT:
						if (x == 0) {
							break;
						}
						x--;

						int val = cells[y * 10 + x];
						if (val == 192) {
							x += 2;
							dir = DIR_RIGHT;
							turned = true;
						}
						if (val == 188) {
							dir = DIR_DOWN;
							xx -= 16;
							turned = true;
						}
						if (val == 190) {
							dir = DIR_UP;
							xx -= 16;
							turned = true;
						}
						break;

					case DIR_RIGHT:
						if (x == 9) {
							break;
						}
						x++;

						val = cells[y * 10 + x];
						if (val == 192) {
							x -= 2;
							dir = DIR_LEFT;
							turned = true;
						}
						if (val == 188) {
							dir = DIR_UP;
							xx += 16;
							turned = true;
						}
						if (val == 190) {
							dir = DIR_DOWN;
							xx += 16;
							turned = true;
						}
						break;

					case DIR_UP:
						if (y == 0) {
							break;
						}
						y--;

						val = cells[y * 10 + x];
						if (val == 194) {
							y += 2;
							dir = DIR_DOWN;
							turned = true;
						}
						if (val == 190) {
							dir = DIR_LEFT;
							yy -= 16;
							turned = true;
						}
						if (val == 188) {
							dir = DIR_RIGHT;
							yy -= 16;
							turned = true;
						}
						break;

					case DIR_DOWN:
						if (y == 9 - 1) {
							break;
						}
						y++;

						val = cells[y * 10 + x];
						if (val == 194) {
							y -= 2;
							dir = DIR_UP;
							turned = true;
						}
						if (val == 188) {
							dir = DIR_LEFT;
							yy += 16;
							turned = true;
						}
						if (val == 190) {
							dir = DIR_RIGHT;
							yy += 16;
							turned = true;
						}
						break;
					}

					// Chaining goes on only while the landing cell holds 188 to 194 and is not 194
					// for horizontal or 192 for vertical travel.
					int val = cells[y * 10 + x];
					if (val < 188 || val > 194) {
						break;
					}
					if ((dir == DIR_LEFT || dir == DIR_RIGHT)
							&& (val == 194)) {
						break;
					}
					if ((dir == DIR_UP || dir == DIR_DOWN)
							&& val == 192) {
						break;
					}
				}
			}

			// A piece stays put while its old or new cell is the player's cell.
			if (ox == BlockPuzzleCanvas.player.col && oy == BlockPuzzleCanvas.player.row) {
			} else if (x == BlockPuzzleCanvas.player.col && y == BlockPuzzleCanvas.player.row) {
			} else {
				int nval = cells[y * 10 + x];

				// Blocked only at a centre with a next cell that is neither floor nor direction
				// plus 8 (170 to 176).
				if (nval != BlockPuzzleCanvas.TILE_FLOOR && dir != nval - 8 && middle) {
				} else //pole wolne albo przedmiot w srodku sprawdzonego pola
				{
					// Flags the cell behind the new one, which the trailing sprite still covers.
					switch (dir) {
					case DIR_LEFT:
						markCell(x + 1, y);
						xx -= moveSpeed;
						break;

					case DIR_RIGHT:
						markCell(x - 1, y);
						xx += moveSpeed;
						break;

					case DIR_UP:
						markCell(x, y + 1);
						yy -= moveSpeed;
						break;

					case DIR_DOWN:
						markCell(x, y - 1);
						yy += moveSpeed;
						break;
					}
					pieceScreenPos[p * 2] = xx;
					pieceScreenPos[p * 2 + 1] = yy;

					markCell(ox, oy);

					// Reaching a cell coded direction plus 8, e.g. 170 for a left mover, starts
					// the copy animation there with the balloon sound; otherwise a turn plays the
					// mirror sound.
					if (dir == nval - 8) {
						BlockPuzzleCanvas.copy.col = x;
						BlockPuzzleCanvas.copy.row = y;
						BlockPuzzleCanvas.copy.posX = 8 + x * 16;
						BlockPuzzleCanvas.copy.posY = 32 + y * 16;
						BlockPuzzleCanvas.copy.phase = 0;
						BlockPuzzleCanvas.copy.moving = true;
						BlockPuzzleCanvas.copy.bigSprite = true;

						sound.requestSound(SoundPlayer.SOUND_BALLOON);
					} else if (turned) {

						sound.requestSound(SoundPlayer.SOUND_MIRROR);
					}

					// Floor is written before the direction, so mid-slide, when old and new cell
					// coincide, the cell keeps the direction.
					cells[oy * 10 + ox] = BlockPuzzleCanvas.TILE_FLOOR;
					cells[y * 10 + x] = dir;

					markCell(ox, oy);

					pieceData[p * 3] = x;
					pieceData[p * 3 + 1] = y;
					pieceData[p * 3 + 2] = dir;

					pieceScreenPos[p * 2] = xx;
					pieceScreenPos[p * 2 + 1] = yy;
				}
			}
		}
	}

	/**
	 * Three movePieces calls per tick move a piece up to 12 px per tick.
	 */
	public void update() {

		if (BlockPuzzleCanvas.tickCount % frameDivisor == 0) {
			frame = (frame < 3 ? frame + 1 : 0);
		}

		movePieces();
		movePieces();
		movePieces();
	}

	/**
	 * Clears the pair cells to floor, keeping the first one's code (80 to 118 reduced to 0 to 38)
	 * as vanishingTile; pairPositions[0] is the column, [1] the row.
	 */
	protected void beginMove(boolean doubleMove) {
		moveCount = 0;
		vanishingTile = cells[BlockPuzzleCanvas.pairPositions[0]
				+ (BlockPuzzleCanvas.pairPositions[1]) * 10];
		if (vanishingTile >= 80 && vanishingTile <= 118) {
			vanishingTile -= 80;
		}

		cells[BlockPuzzleCanvas.pairPositions[0]
				+ (BlockPuzzleCanvas.pairPositions[1]) * 10] = BlockPuzzleCanvas.TILE_FLOOR;

		doubleMode = doubleMove;
		if (doubleMove) {

			sound.requestSound(SoundPlayer.SOUND_SPLIT_C);

			cells[BlockPuzzleCanvas.pairPositions[2]
					+ (BlockPuzzleCanvas.pairPositions[3]) * 10] = BlockPuzzleCanvas.TILE_FLOOR;
		} else {

			sound.requestSound(SoundPlayer.SOUND_DISBAND);

		}
		active = true;
	}

	/**
	 * Flags both pair cells so the grid loop repaints them from their current codes.
	 */
	protected void endMove() {
		active = false;
		markCell(BlockPuzzleCanvas.pairPositions[0], BlockPuzzleCanvas.pairPositions[1]);
		markCell(BlockPuzzleCanvas.pairPositions[2], BlockPuzzleCanvas.pairPositions[3]);
	}

	/**
	 * While active, moveCount rises on every third tick; the fourth increment calls endMove.
	 */
	protected void advanceTurn() {
		if (active) {
			if (BlockPuzzleCanvas.tickCount % moveInterval == 0) {
				moveCount++;
				if (moveCount >= 4) {
					endMove();
				}
			}
		}
	}
}

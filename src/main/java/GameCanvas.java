/*
 * Runs a top-down racing game on a 240 x 400 Canvas. One worker thread in run repeats a frame: it
 * moves the player from the held-key flags set by the key and pointer handlers, moves three
 * computer cars in race mode, advances the race clock, then repaints. paint draws the terrain
 * layer, the cars, the object layer, the HUD and the countdown or end screens. showNotify rebuilds
 * the level through resetLevel; requestStop (from hideNotify or key -7) or a won level 4 or 5 sets
 * gameData.stopped, after which run saves progress, calls game.showMenu and waits for showNotify's
 * notify. The player's carX/carY are screen pixels, with scrollX/scrollY added to reach track
 * pixels, while computer cars keep track pixels.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
  implements Runnable, CommandListener
{
  /**
   * Owner that supplies the display, the sound players and playSound, the menu canvas, the
   * settings and showMenu used here.
   */
  DirtyBiker game;
  /**
   * Created once by startThread; run keeps looping only while it is the current thread.
   */
  Thread gameThread;
  /**
   * Shared race and progress state: level, mode, car positions and directions, laps, timers,
   * scroll and records.
   */
  GameData gameData;
  /**
   * Set by requestStop, or by run when a won level's end screen has run its course; after the
   * frame loop ends, run saves, shows the menu and clears it.
   */
  private boolean stopRequested = false;
  
  /**
   * Slots filled by the overridden addCommand: BACK, CANCEL and EXIT types go to backCommand, any
   * other type to selectCommand.
   */
  private Command selectCommand;
  private Command backCommand;
  /**
   * Given empty labels; the constructor hands both to addCommand, and commandAction turns
   * cancelCommand into keyPressed(-7).
   */
  private Command okCommand = new Command("", Command.OK, 2);
  private Command cancelCommand = new Command("", Command.CANCEL, 1);

  /**
   * Tile sheet for the current level; drawTile cuts 16 x 16 cells out of it for both map layers.
   */
  private Image trackImage;
  /**
   * Player sprite strip, loaded in showNotify; drawFrame picks one 31 px frame per direction.
   */
  private Image carImage;
  /**
   * Opponent sprites for cars 1..3, filled by loadImages so that the player's own model is left
   * out.
   */
  private Image[] carImages;
  private Image blockImage;
  private Image penalImage;
  private Image digitalImage;
  private Image leftImage;
  private Image rightImage;
  private Image downImage;
  private Image pauseImage;
  private Image numberImage;
  private Image speedBarImage;
  /**
   * Pause-screen frames, loaded by paint on first use while paused and set to null when a key
   * resumes the game.
   */
  private Image[] menuBackgrounds;
  private Image menuCarImage;
  /**
   * Pause animation counters: each paused frame, run cycles menuFrame through 0, 1, 2 and slides
   * menuX left 15 px from 240 until it is no longer above -177, then puts it back at 240.
   */
  private byte menuFrame = 0;
  private int menuX = 240;

  /**
   * Becomes true when drawFinishScreen draws a prompt; pointerPressed sends key 5 from the prompt
   * area only once it is set.
   */
  private boolean touchEnabled = false;
  /**
   * Map cells are 16 x 16 px; a track pixel divided by these gives its column or row.
   */
  private byte tileWidth = 16;
  private byte tileHeight = 16;

  /**
   * Direction frames per half turn, and half of that. showNotify recomputes both from the player
   * sprite width; the offset tables and computeStep are built for 16 and 8.
   */
  private int frameCount = 16;
  private int frameOffset = 8;
  
  /**
   * Scratch: the signed x step that computeStep and the move methods derive from a direction.
   */
  private int speed;
  /**
   * Size of one sprite frame; also a margin when the player moves near the track edge.
   */
  private int carWidth = 31;
  private int carHeight = 31;
  
  /**
   * Held-key state. leftHeld and rightHeld turn the player one frame per tick; brakeHeld makes run
   * call moveCarBackward instead of moveCarForward.
   */
  private boolean brakeHeld = false;
  private boolean leftHeld = false;
  private boolean rightHeld = false;
  /**
   * False while resetLevel reloads; paint then draws nothing and isSolidTile reports every tile as
   * solid.
   */
  private boolean mapReady = false;

  /**
   * Shared loop counters used by loadImages, drawMap, paint and overlapsBounds; they carry nothing
   * between calls.
   */
  private int rowIndex;
  private int colIndex;
  
  /**
   * 1 during play. paint raises it once per frame while a congratulation screen shows after a won
   * level 4 or 5; run ends the game at 30, and key 5 acts only while it is 1.
   */
  private int phase = 1;
  
  /**
   * 60 rows x 40 columns, indexed [row][column]. terrainMap is drawn under the cars and objectMap
   * over them; values are tile numbers starting at 1, and an objectMap value of 0 draws nothing.
   */
  private byte[][] terrainMap = new byte[60][40];
  private byte[][] objectMap = new byte[60][40];

  /**
   * Level 5 only: tile values that isSolidTile treats as solid on either layer, taken from the
   * download.
   */
  private byte[] solidTiles;
  /**
   * Level 5 only: its first six bytes set the three wall tiles and three extra tiles.
   */
  private byte[] levelParams;
  
  // countdown digits "1", "2" and "3" as 3x5 block patterns
  private byte[][] countdownOne = new byte[][] { { 1, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 } };
  private byte[][] countdownTwo = new byte[][] { { 1, 1, 1 }, { 0, 0, 1 }, { 1, 1, 1 }, { 1, 0, 0 }, { 1, 1, 1 } };
  private byte[][] countdownThree = new byte[][] { { 1, 1, 1 }, { 0, 0, 1 }, { 1, 1, 1 }, { 0, 0, 1 }, { 1, 1, 1 } };

  /**
   * Base of the race clock; run advances it by each frame's elapsed time, and it is reset when the
   * countdown ends or a pause ends.
   */
  private long lastTickTime;
  private long nowTime;
  private long elapsedTime;
  /**
   * Time of the last key press; run pauses the game after 60 s without one during a race.
   */
  private long lastInputTime;
  private long currentTime;
  private long idleTime;

  /**
   * Per-direction offsets, inside the 31 x 31 frame, of the car's corner points; each table has 17
   * entries. Directions 0..16 index the tables directly and directions 17..31 with direction - 16,
   * and for those the roles of A/B and C/D swap (see updateCorners). A and B give the points
   * moveCarForward tests ahead of the car.
   */
  private byte[] offsetXA = new byte[] { 0, 0, 0, 0, 0, 2, 3, 5, 7, 8, 11, 15, 18, 21, 25, 28, 29 };
  private byte[] offsetYA = new byte[] { 7, 11, 15, 18, 21, 25, 28, 30, 31, 28, 28, 29, 29, 26, 24, 22, 24 };
  
  private byte[] offsetXB = new byte[] { 0, 2, 5, 6, 8, 11, 14, 18, 24, 22, 24, 25, 26, 28, 29, 28, 29 };
  private byte[] offsetYB = new byte[] { 24, 22, 24, 26, 27, 28, 28, 30, 31, 28, 27, 23, 21, 17, 16, 11, 7 };
  
  private byte[] offsetXC = new byte[] { 30, 29, 27, 23, 21, 17, 16, 11, 7, 5, 3, 2, 0, 0, 0, 0, 0 };
  private byte[] offsetYC = new byte[] { 7, 6, 2, 1, 0, 0, 0, 0, 0, 2, 5, 6, 8, 11, 14, 19, 24 };
  
  private byte[] offsetXD = new byte[] { 30, 28, 28, 27, 26, 25, 24, 21, 24, 21, 17, 14, 10, 9, 8, 3, 0 };
  private byte[] offsetYD = new byte[] { 23, 18, 17, 14, 10, 9, 8, 2, 0, 0, 0, 0, 0, 2, 3, 5, 7 };

  /**
   * The track is 40 x 60 tiles, so 640 x 960 px; the screen is 240 x 400.
   */
  private int mapCols = 40;
  private int mapRows = 60;
  private int trackWidthPx = 40 * tileWidth;
  private int trackHeightPx = 60 * tileHeight;
  private int screenWidth = 240;
  private int screenHeight = 400;
  /**
   * Width of trackImage in pixels; divided by 16 it gives the tiles per row of the sheet.
   */
  private int imageWidth;

  private int tilesPerRow;
  private int tileRow;
  private int tileCol;
  /**
   * Per-car half width, in tiles, of the strip checkCollision scans. updateCars widens it by one
   * each frame a computer car finds no wall near it, and resets it to 2 when the car moves along
   * the near path.
   */
  private int[] stepCounts = new int[] { 2, 2, 2, 2 };
  /**
   * Multiplier applied to a step when updateCars projects a car's corners one move ahead.
   */
  private int stepScale = 1;
  /**
   * Results of the four scans in checkCollision; each call resets them first.
   */
  private int hitX = 0;
  private int hitY = 0;
  private int hitXAlt = 0;
  private int hitYAlt = 0;
  private int scanX = 0;
  private int scanY = 0;
  private int scanXAlt = 0;
  private int scanYAlt = 0;
  private boolean wallBelow = false;
  private boolean blockedBelow = false;
  private boolean wallAbove = false;
  private boolean blockedAbove = false;
  private boolean wallRight = false;
  private boolean blockedRight = false;
  private boolean wallLeft = false;
  private boolean blockedLeft = false;
  /**
   * Four corner points of each car in track pixels, refreshed by updateCorners; index 0 is the
   * player, with scroll added.
   */
  private int[] corner1X = new int[4];
  private int[] corner1Y = new int[4];
  private int[] corner2X = new int[4];
  private int[] corner2Y = new int[4];
  private int[] corner3X = new int[4];
  private int[] corner3Y = new int[4];
  private int[] corner4X = new int[4];
  private int[] corner4Y = new int[4];
  /**
   * Bounding-box scratch for hitsOtherCar and overlapsBounds.
   */
  private int boundMaxX = 0;
  private int boundMaxY = 0;
  private int boundMinX = 0;
  private int boundMinY = 0;
  private int otherMaxX = 0;
  private int otherMaxY = 0;
  /**
   * Per-frame step set by computeStep or the move methods.
   */
  private int stepX;
  private int stepY;
  /**
   * Scratch points: they first hold table offsets, then the move methods overwrite them with
   * projected track positions for overlapsBounds.
   */
  private int offX1;
  private int offX2;
  private int otherOffX1;
  private int otherOffX2;
  private int offY1;
  private int offY2;
  private int otherOffY1;
  private int otherOffY2;
  /**
   * Tile coordinates under the two tested points at the player's position before the move.
   */
  private int tileX1;
  private int tileY1;
  private int tileX2;
  private int tileY2;
  /**
   * Frame delay in ms: 20 in play, 150 while paused.
   */
  private int sleepMs = 20;
  /**
   * Set by run after 60 s without input during a race; any key clears it.
   */
  private boolean paused;
  /**
   * Visible map window computed by paint and reused by drawMap: first and past-last row and
   * column, and the pixel offset of the first cell.
   */
  private int viewRowStart;
  private int viewOffsetY;
  private int viewRowEnd;
  private int viewColStart;
  private int viewOffsetX;
  private int viewColEnd;
  private int tilesPerRowView;
  /**
   * Running draw position and cell value while a layer is drawn.
   */
  private int drawX;
  private int drawY;
  private int tileValue;
  
  //time digits
  private byte[] timeDigits = new byte[6];
  
  //SNOW
  private int[][] snowflakes = new int[][] { { 0, 0, 1 }, { 0, 0, 5 },{ 0, 0, 3 }, { 0, 0, 5 }, { 0, 0, 1 },{ 0, 0, 4 }, { 0, 0, 4 }, { 0, 0, 5 },{ 0, 0, 4 }, { 0, 0, 2 }, { 0, 0, 3 },{ 0, 0, 5 }, { 0, 0, 4 }, { 0, 0, 3 },{ 0, 0, 2 } };
  /**
   * One counter shared by all flakes: every seventh flake update shrinks that flake by 1.
   */
  private byte snowTick = 0;
  
  //random
  private RandomSource random = new RandomSource();
  
  // toggles every frame so the finish prompt blinks
  private boolean nextTrackPrompt = true;

  /**
   * Loads the level's tile sheet, then the HUD and control images and the three opponent sprites.
   * Levels 1..4 read a resource; level 5 builds the sheet, both maps, the solid tiles and the wall
   * tiles from downloaded data. Any exception not caught inside is printed and skips every load
   * after it.
   */
  private void loadImages()
  {
    try
    {
      switch (gameData.level)
      {
      case 1: 
        trackImage = Image.createImage("/forest.png");
        break;
      case 2: 
        trackImage = Image.createImage("/ice.png");
        break;
      case 3: 
        trackImage = Image.createImage("/desert.png");
        break;
      case 4: 
        trackImage = Image.createImage("/forestcity.png");
        break;
      // Level 5 reads gameData.downloadData token by token with '#' as the separator. The first
      // token is the track count, up to 4 x count following tokens are section lengths, and at the
      // end of input the lengths are applied in turn to downloadPayload.
      case 5: 
        {
          // downloaded track: a '#'-separated length header, then image, map, solid tiles and wall tiles
          terrainMap = new byte[mapRows][mapCols];
          objectMap = new byte[mapRows][mapCols];
          // loadDownload fills downloadData and downloadPayload, which the code below reads and
          // then sets to null.
          gameData.loadDownload();
          int headerRead = 0;
          int trackCount = 0;
          // Payload sections start after its first character.
          int dataPos = 1;
          int tokenCount = 0;
          int loadState = 0;
          int[] dataLengths = null;
          Vector lengthTokens = new Vector();
          TokenReader reader = new TokenReader(gameData.downloadData);
          // Runs until the reader reports the end or the count token is 0.
          while (true)
          {
            if (reader.atEnd)
            {
              String rawData = gameData.downloadPayload;
              // Sections cycle image, map, solid tiles, wall tiles, so with several tracks a later
              // one overwrites an earlier one. A zero length is skipped without advancing the
              // cycle.
              dataLengths = new int[lengthTokens.size()];
              for (int i = 0; i < dataLengths.length; i++) {
                dataLengths[i] = ((Integer) lengthTokens.elementAt(i)).intValue();
              }
              for (int partIndex = 0; partIndex < dataLengths.length; partIndex++)
              {
                // A negative length, or one past the rest of the payload, stops reading; sections
                // already read stay in place.
                if (dataLengths[partIndex] < 0 || dataLengths[partIndex] > rawData.length() - dataPos) {
                  break;
                }
                if (dataLengths[partIndex] != 0)
                {
                  if (loadState == 0)
                  {
                    // Substring bounds: with a first length of 500 the image is characters 1..500,
                    // and the next section starts at 501.
                    byte[] imageBytes = rawData.substring(dataPos, dataLengths[partIndex] + dataPos).getBytes();
                    try {
                      trackImage = Image.createImage(imageBytes, 0, imageBytes.length);
                    }
                    catch (Exception err)
                    {
                      // A sheet that does not decode leaves trackImage as it was, and the cycle
                      // still moves on to the map.
                      err.printStackTrace();
                    }
                    loadState = 1;
                  }
                  else if (loadState == 1)
                  {
                    byte[] mapBytes = rawData.substring(dataPos, dataLengths[partIndex] + dataPos).getBytes();
                    int byteIndex = 0;

                    // 2 x 60 x 40 = 4800 bytes are needed: terrain rows first, then object rows. A
                    // shorter section leaves both maps as the zero-filled arrays created above.
                    if (mapBytes.length >= 2 * mapRows * mapCols) {
                      for (int i = 0; i < mapRows; i++) {
                        for (int j = 0; j < mapCols; j++) {
                          terrainMap[i][j] = mapBytes[byteIndex];
                          byteIndex++;
                        }
                      }

                      for (int i = 0; i < mapRows; i++) {
                        for (int j = 0; j < mapCols; j++) {
                          objectMap[i][j] = mapBytes[byteIndex];
                          byteIndex++;
                        }
                      }
                    }
                    loadState = 2;
                  } else if (loadState == 2) {
                    solidTiles = rawData.substring(dataPos, dataLengths[partIndex] + dataPos).getBytes();
                    loadState = 3;
                  } else if (loadState == 3) {
                    levelParams = rawData.substring(dataPos, dataLengths[partIndex] + dataPos).getBytes();
                    // Fewer than six bytes keep the wall and extra tiles as they were.
                    if (levelParams != null && levelParams.length >= 6) {
                      gameData.wallTile1 = levelParams[0];
                      gameData.wallTile2 = levelParams[1];
                      gameData.wallTile3 = levelParams[2];
                      gameData.extraTile1 = levelParams[3];
                      gameData.extraTile2 = levelParams[4];
                      gameData.extraTile3 = levelParams[5];
                    }
                    loadState = 0;
                  }
                  dataPos += dataLengths[partIndex];
                }
              }
              break;
            }
            String token;
            // Empty tokens are skipped and are not counted.
            if ((token = reader.nextToken('#')).equals("") || token == null) {
              continue;
            }
            // The first token is the track count. parseInt throws on non-numeric text here or
            // below, which lands in the outer catch and skips the rest of loading. A count of 0
            // shows an error alert and ends parsing with no sections read.
            if (headerRead == 0 && (trackCount = Integer.parseInt(token)) == 0)
            {
              Alert alert = new Alert("Info");
              alert.setString("Connection Error! Try Again or check your GPRS settings.");
              game.display.setCurrent(alert);
              break;
            }
            // tokenCount includes the header, so lengths come from tokens 1 .. 4 x count; for one
            // track that is four lengths, and later tokens are read but ignored.
            if (tokenCount <= ((long) trackCount << 2)) {
              if (headerRead == 0) {
                headerRead = 1;
              }
              else
              {
                lengthTokens.addElement(new Integer(Integer.parseInt(token)));
              }
            }
            tokenCount++;
          }
          // Frees the download buffers; the next level-5 load calls loadDownload again.
          gameData.downloadData = null;
          gameData.downloadPayload = null;
          break;
        }
      default:
        break;
      }

      blockImage = Image.createImage("/block.png");
      penalImage = Image.createImage("/penal.png");
      digitalImage = Image.createImage("/digital.png");
      leftImage = Image.createImage("/left.png");
      rightImage = Image.createImage("/right.png");
      downImage = Image.createImage("/down.png");
      pauseImage = Image.createImage("/pause.png");
      numberImage = Image.createImage("/number.png");
      speedBarImage = Image.createImage("/speedbar.png");
      // If trackImage is null this throws, so the opponent sprites below are not loaded.
      imageWidth = trackImage.getWidth();

      // load the three opponent cars, skipping the player's own car
      carImages = new Image[3];
      // rowIndex is the slot and colIndex the car number from 1. On the player's car the slot is
      // held back, so with selectedCar 1 the slots get cars 1, 3 and 4.
      rowIndex = 0;
      colIndex = 1;
      while (rowIndex < 3)
      {
        if (colIndex != gameData.selectedCar + 1) {
          carImages[rowIndex] = Image.createImage("/car" + colIndex + ".png");
        }
        else
        {
          rowIndex--;
        }
        rowIndex++;
        colIndex++;
      }
    } catch (Exception err)
    {
      err.printStackTrace();
    }
  }

  /**
   * Draws cell tileIndex of the sheet with its top-left at (canvasW, canvasH): it clips to the
   * cell and draws the whole sheet shifted by the cell's position. With a 160 px sheet there are
   * 10 tiles per row, so index 23 is row 2, column 3, and the sheet is drawn 48 px left and 32 px
   * up. A sheet narrower than 16 px gives 0 tiles per row and an ArithmeticException, which the
   * callers catch.
   */
  private void drawTile(Graphics g, Image image, int cellSizeW, int cellSizeH, int canvasW, int canvasH, int tileIndex)
  {
    tilesPerRow = (imageWidth / tileWidth);
    tileRow = (tileIndex / tilesPerRow);
    tileCol = (tileIndex % tilesPerRow);
    
    g.setClip(canvasW, canvasH, cellSizeW, cellSizeH);
    g.drawImage(image, canvasW - tileCol * cellSizeW, canvasH - tileRow * cellSizeH, 0);
    // Restores the full-screen clip so later drawing is not cut to the cell.
    g.setClip(0, 0, 240, 400);
  }

  /**
   * Levels 1..4 read both map layers from a resource; level 5 maps were filled by loadImages,
   * which resetLevel calls first, and other levels load nothing here.
   */
  private void loadLevelData()
  {
    switch (gameData.level)
    {
    case 1:
      loadMapFile("/level1.data");
      break;
    case 2:
      loadMapFile("/level2.data");
      break;
    case 3:
      loadMapFile("/level3.data");
      break;
    case 4:
      loadMapFile("/level4.data");
    }

  }

  /**
   * Reloads images and maps for gameData.level. Unless the game is resuming after a stop, it also
   * resets speed, positions, laps, timers and the start grid. It always ends with resuming cleared
   * and mapReady set.
   */
  private void resetLevel()
  {
    // Keeps paint and isSolidTile off the maps while they are replaced.
    mapReady = false;
    loadImages();
    loadLevelData();
    if (!gameData.resuming)
    {
      // positions[0] is the player's finishing place: 0 here, raised by one for each computer car
      // that completes its laps before the player starts finishing, then by one when the player
      // does.
      gameData.speedLevel = 0;
      gameData.positions[0] = 0;
      gameData.positions[1] = 1;
      gameData.positions[2] = 2;
      gameData.positions[3] = 3;
      switch (gameData.level)
      {
      // Levels 1..4 set fixed wall tiles for checkCollision; apart from those, the five cases
      // repeat the same reset.
      case 1:
        gameData.raceStarted = false;
        gameData.wallTile1 = 15;
        gameData.wallTile2 = 15;
        gameData.wallTile3 = 15;
        gameData.extraTile1 = 13;
        gameData.extraTile2 = 13;
        gameData.extraTile3 = 13;
        gameData.raceTime[0] = 0;
        gameData.raceTime[1] = 0;
        gameData.raceTime[2] = 0;
        for (int i = 0; i < 6; i++) {
          timeDigits[i] = 0;
        }
        for (int i = 0; i < 4; i++)
        {
          gameData.finished[i] = false;
          gameData.checkpointPassed[i] = false;
          gameData.finishLineReached[i] = false;
          gameData.lapArmed[i] = false;
          gameData.finishTicks[i] = 0;
          gameData.laps[i] = 0;
        }
        gameData.computerControlled[0] = false;
        gameData.computerControlled[1] = true;
        gameData.computerControlled[2] = true;
        gameData.computerControlled[3] = true;

        // Race grid in pixels: car 1 at (64, 72), car 2 at (64, 112), car 3 at (32, 72) and the
        // player at (32, 112), all at direction 8, which steps (0, 8).
        if (gameData.raceMode)
        {
          gameData.carX[1] = (tileWidth << 2);
          gameData.carY[1] = ((tileHeight << 2) + tileHeight / 2);
          gameData.carDirection[1] = 8;

          gameData.carX[2] = (tileWidth << 2);
          gameData.carY[2] = (7 * tileHeight);
          gameData.carDirection[2] = 8;

          gameData.carX[3] = (tileWidth << 1);
          gameData.carY[3] = ((tileHeight << 2) + tileHeight / 2);
          gameData.carDirection[3] = 8;

          gameData.carX[0] = (tileWidth << 1);
          gameData.carY[0] = (7 * tileHeight);
          gameData.carDirection[0] = 8;

          gameData.scrollX = 0;
          gameData.scrollY = 0;
          gameData.viewX = 0;
          gameData.viewY = 0;
        }

        else
        {
          // Time trial places only the player, at (48, 112).
          gameData.viewX = 0;
          gameData.viewY = 0;
          gameData.carX[0] = (3 * tileWidth);
          gameData.carY[0] = (7 * tileHeight);
          gameData.carDirection[0] = 8;

          gameData.scrollX = 0;
          gameData.scrollY = 0;
        }
        break;

      case 2:
        gameData.raceStarted = false;
        gameData.wallTile1 = 26;
        gameData.wallTile2 = 26;
        gameData.wallTile3 = 26;
        gameData.extraTile1 = 25;
        gameData.extraTile2 = 25;
        gameData.extraTile3 = 25;
        gameData.speedLevel = 0;
        gameData.raceTime[0] = 0;
        gameData.raceTime[1] = 0;
        gameData.raceTime[2] = 0;
        for (int i = 0; i < 6; i++) {
          timeDigits[i] = 0;
        }
        for (int i = 0; i < 4; i++)
        {
          gameData.finished[i] = false;
          gameData.checkpointPassed[i] = false;
          gameData.finishLineReached[i] = false;
          gameData.lapArmed[i] = false;
          gameData.finishTicks[i] = 0;
          gameData.laps[i] = 0;
        }

        if (gameData.raceMode)
        {
          gameData.viewX = 0;
          gameData.viewY = 0;

          gameData.carX[1] = (tileWidth << 2);
          gameData.carY[1] = ((tileHeight << 2) + tileHeight / 2);
          gameData.carDirection[1] = 8;

          gameData.carX[2] = (tileWidth << 2);
          gameData.carY[2] = (7 * tileHeight);
          gameData.carDirection[2] = 8;

          gameData.carX[3] = (tileWidth << 1);
          gameData.carY[3] = ((tileHeight << 2) + tileHeight / 2);
          gameData.carDirection[3] = 8;

          gameData.carX[0] = (tileWidth << 1);
          gameData.carY[0] = (7 * tileHeight);
          gameData.carDirection[0] = 8;

          gameData.scrollX = 0;
          gameData.scrollY = 0;
        }

        else
        {
          gameData.viewX = 0;
          gameData.viewY = 0;
          gameData.carX[0] = (3 * tileWidth);
          gameData.carY[0] = (7 * tileHeight);
          gameData.carDirection[0] = 8;

          gameData.scrollX = 0;
          gameData.scrollY = 0;
        }
        break;
      case 3:
        gameData.raceStarted = false;
        gameData.wallTile1 = 15;
        gameData.wallTile2 = 15;
        gameData.wallTile3 = 15;
        gameData.extraTile1 = 14;
        gameData.extraTile2 = 14;
        gameData.extraTile3 = 14;
        gameData.raceTime[0] = 0;
        gameData.raceTime[1] = 0;
        gameData.raceTime[2] = 0;
        for (int i = 0; i < 6; i++) {
          timeDigits[i] = 0;
        }
        for (int i = 0; i < 4; i++)
        {
          gameData.finished[i] = false;
          gameData.checkpointPassed[i] = false;
          gameData.finishLineReached[i] = false;
          gameData.lapArmed[i] = false;
          gameData.finishTicks[i] = 0;
          gameData.laps[i] = 0;
        }
        if (gameData.raceMode)
        {
          gameData.viewX = 0;
          gameData.viewY = 0;

          gameData.carX[1] = (tileWidth << 2);
          gameData.carY[1] = ((tileHeight << 2) + tileHeight / 2);
          gameData.carDirection[1] = 8;

          gameData.carX[2] = (tileWidth << 2);
          gameData.carY[2] = (7 * tileHeight);
          gameData.carDirection[2] = 8;

          gameData.carX[3] = (tileWidth << 1);
          gameData.carY[3] = ((tileHeight << 2) + tileHeight / 2);
          gameData.carDirection[3] = 8;

          gameData.carX[0] = (tileWidth << 1);
          gameData.carY[0] = (7 * tileHeight);
          gameData.carDirection[0] = 8;

          gameData.scrollX = 0;
          gameData.scrollY = 0;
        }

        else
        {
          gameData.viewX = 0;
          gameData.viewY = 0;
          gameData.carX[0] = (3 * tileWidth);
          gameData.carY[0] = (7 * tileHeight);
          gameData.carDirection[0] = 8;

          gameData.scrollX = 0;
          gameData.scrollY = 0;
        }

        break;
      case 4:
        gameData.raceStarted = false;
        gameData.wallTile1 = 3;
        gameData.wallTile2 = 2;
        gameData.wallTile3 = 1;
        gameData.extraTile1 = 75;
        gameData.extraTile2 = 68;
        gameData.extraTile3 = 68;
        gameData.raceTime[0] = 0;
        gameData.raceTime[1] = 0;
        gameData.raceTime[2] = 0;
        for (int i = 0; i < 6; i++) {
          timeDigits[i] = 0;
        }
        for (int i = 0; i < 4; i++)
        {
          gameData.finished[i] = false;
          gameData.checkpointPassed[i] = false;
          gameData.finishLineReached[i] = false;
          gameData.lapArmed[i] = false;
          gameData.finishTicks[i] = 0;
          gameData.laps[i] = 0;
        }
        if (gameData.raceMode)
        {
          gameData.viewX = 0;
          gameData.viewY = 0;

          gameData.carX[1] = (tileWidth << 2);
          gameData.carY[1] = ((tileHeight << 2) + tileHeight / 2);
          gameData.carDirection[1] = 8;

          gameData.carX[2] = (tileWidth << 2);
          gameData.carY[2] = (7 * tileHeight);
          gameData.carDirection[2] = 8;

          gameData.carX[3] = (tileWidth << 1);
          gameData.carY[3] = ((tileHeight << 2) + tileHeight / 2);
          gameData.carDirection[3] = 8;

          gameData.carX[0] = (tileWidth << 1);
          gameData.carY[0] = (7 * tileHeight);
          gameData.carDirection[0] = 8;

          gameData.scrollX = 0;
          gameData.scrollY = 0;
        }

        else
        {
          gameData.viewX = 0;
          gameData.viewY = 0;
          gameData.carX[0] = (3 * tileWidth);
          gameData.carY[0] = (7 * tileHeight);
          gameData.carDirection[0] = 8;

          gameData.scrollX = 0;
          gameData.scrollY = 0;
        }

        break;
      // Level 5 keeps the wall and extra tiles that loadImages read from the download.
      case 5:
        gameData.raceStarted = false;

        gameData.raceTime[0] = 0;
        gameData.raceTime[1] = 0;
        gameData.raceTime[2] = 0;
        for (int i = 0; i < 6; i++) {
          timeDigits[i] = 0;
        }
        for (int i = 0; i < 4; i++)
        {
          gameData.finished[i] = false;
          gameData.checkpointPassed[i] = false;
          gameData.finishLineReached[i] = false;
          gameData.lapArmed[i] = false;
          gameData.finishTicks[i] = 0;
          gameData.laps[i] = 0;
        }
        if (gameData.raceMode)
        {
          gameData.viewX = 0;
          gameData.viewY = 0;

          gameData.carX[1] = (tileWidth << 2);
          gameData.carY[1] = ((tileHeight << 2) + tileHeight / 2);
          gameData.carDirection[1] = 8;

          gameData.carX[2] = (tileWidth << 2);
          gameData.carY[2] = (7 * tileHeight);
          gameData.carDirection[2] = 8;

          gameData.carX[3] = (tileWidth << 1);
          gameData.carY[3] = ((tileHeight << 2) + tileHeight / 2);
          gameData.carDirection[3] = 8;

          gameData.carX[0] = (tileWidth << 1);
          gameData.carY[0] = (7 * tileHeight);
          gameData.carDirection[0] = 8;

          gameData.scrollX = 0;
          gameData.scrollY = 0;
        }

        else
        {
          gameData.viewX = 0;
          gameData.viewY = 0;
          gameData.carX[0] = (3 * tileWidth);
          gameData.carY[0] = (7 * tileHeight);
          gameData.carDirection[0] = 8;

          gameData.scrollX = 0;
          gameData.scrollY = 0;
        }

        break;
      default:
      }

    }

    // Cleared even when nothing was reset, so only the first reset after a stop keeps progress.
    gameData.resuming = false;
    mapReady = true;
  }

  /**
   * Reads 4800 bytes from a resource into fresh maps: the first 2400 fill terrainMap row by row,
   * the next 2400 objectMap. A missing resource or short file prints a message and leaves the
   * unread part of both maps zero; errors on close are ignored.
   */
  private void loadMapFile(String path)
  {
    DataInputStream dataInputStream = null;
    try {
      terrainMap = new byte[mapRows][mapCols];
      objectMap = new byte[mapRows][mapCols];

      int totalBytes = 2 * (mapCols * mapRows);

      byte[] rawBytes = new byte[totalBytes];
      dataInputStream = new DataInputStream(getClass().getResourceAsStream(path));

      for (int i = 0; i < totalBytes; i++)
        rawBytes[i] = dataInputStream.readByte();

      int byteIndex = 0;

      for (int rowIdx = 0; rowIdx < mapRows; rowIdx++) {
        for (int colIdx = 0; colIdx < mapCols; colIdx++) {
          terrainMap[rowIdx][colIdx] = rawBytes[(byteIndex++)];
        }
      }

      for (int rowIdx = 0; rowIdx < mapRows; rowIdx++) {
        for (int colIdx = 0; colIdx < mapCols; colIdx++)
          objectMap[rowIdx][colIdx] = rawBytes[(byteIndex++)];
      }
    }
    catch (Exception e) {
      System.out.println("Error in readMap()" + e.getClass());
    }
    finally {
      try {
        dataInputStream.close();
      }
      catch (Exception closeError) {
      }
      System.gc();
    }
  }

  /**
   * Clears the player's lap flags, the countdown and the clock, and sets phase back to 1; run
   * calls it when it ends a won level 4 or 5 after the end screen.
   */
  public final void resetCarState()
  {
    gameData.checkpointPassed[0] = false;
    gameData.finishLineReached[0] = false;
    gameData.lapArmed[0] = false;
    gameData.countBlockSize = 1;
    gameData.countRow = 0;
    gameData.countCol = 0;
    gameData.countThreeShown = false;
    gameData.countTwoShown = false;
    gameData.raceStarted = false;
    gameData.raceTime[0] = 0;
    gameData.raceTime[1] = 0;
    gameData.raceTime[2] = 0;
    phase = 1;
  }

  /**
   * Moves computer cars 1..3 one step each. For each car it projects the corners one step ahead; a
   * car that would overlap another, or has finished, stays put. Otherwise checkCollision looks for
   * walls near its two leading points and may turn it one frame. The car moves when a wall was
   * seen near, or when a wider scan returns true, and lap progress is tracked only on the near
   * path.
   */
  private void updateCars()
  {
    offX1 = 0;
    offY1 = 0;
    offX2 = 0;
    offY2 = 0;
    int carIndex = 1;
    try {
      for (; carIndex < 4; carIndex++) {
        // offX1/offY1 and offX2/offY2 are the car's leading points: tables A and B for directions
        // 0..16, C and D at direction - 16 above that.
        if (gameData.carDirection[carIndex] <= frameCount) {
          offX1 = offsetXA[gameData.carDirection[carIndex]];
          offY1 = offsetYA[gameData.carDirection[carIndex]];
          offX2 = offsetXB[gameData.carDirection[carIndex]];
          offY2 = offsetYB[gameData.carDirection[carIndex]];
        } else {
          offX1 = offsetXC[(gameData.carDirection[carIndex] - frameCount)];
          offY1 = offsetYC[(gameData.carDirection[carIndex] - frameCount)];
          offX2 = offsetXD[(gameData.carDirection[carIndex] - frameCount)];
          offY2 = offsetYD[(gameData.carDirection[carIndex] - frameCount)];
        }
        // Refreshes every car's corners before this car's are projected, so the overlap test uses
        // the others' current positions.
        updateCorners();

        computeStep(carIndex);
        corner1X[carIndex] += stepScale * stepX;
        corner1Y[carIndex] += stepScale * stepY;
        corner2X[carIndex] += stepScale * stepX;
        corner2Y[carIndex] += stepScale * stepY;
        corner3X[carIndex] += stepScale * stepX;
        corner3Y[carIndex] += stepScale * stepY;
        corner4X[carIndex] += stepScale * stepX;
        corner4Y[carIndex] += stepScale * stepY;
        // Overlap or finish skips the car for this frame, and its stepCounts entry is left as it
        // is.
        if ((hitsOtherCar(carIndex)) || (gameData.finished[carIndex]))
          continue;
        // Near check with a half width of 2 tiles around each leading point's tile. It may change
        // the direction as a side effect, which is why the step is recomputed afterwards.
        if ((!checkCollision((gameData.carX[carIndex] + offX1) / tileWidth, (gameData.carY[carIndex] + offY1) / tileHeight, carIndex, 2)) &&
          (!checkCollision((gameData.carX[carIndex] + offX2) / tileWidth, (gameData.carY[carIndex] + offY2) / tileHeight, carIndex, 2))) {
          // no wall close by: look further ahead before steering
          int leadCol = (gameData.carX[carIndex] + offX1) / tileWidth;
          int leadRow = (gameData.carY[carIndex] + offY1) / tileHeight;
          int follCol = (gameData.carX[carIndex] + offX2) / tileWidth;
          int follRow = (gameData.carY[carIndex] + offY2) / tileHeight;
          // Each frame without a near wall widens the next scan by one tile: 3, 4, 5 and so on.
          stepCounts[carIndex]++;

          // Corners and step are recomputed from the direction the near checks left before the
          // second overlap test.
          updateCorners();
          computeStep(carIndex);

          corner1X[carIndex] += stepScale * stepX;
          corner1Y[carIndex] += stepScale * stepY;
          corner2X[carIndex] += stepScale * stepX;
          corner2Y[carIndex] += stepScale * stepY;
          corner3X[carIndex] += stepScale * stepX;
          corner3Y[carIndex] += stepScale * stepY;
          corner4X[carIndex] += stepScale * stepX;
          corner4Y[carIndex] += stepScale * stepY;

          if (!hitsOtherCar(carIndex))
          {
            // The car moves in this branch only when the wider scan returns true; otherwise it
            // stays and the scan widens again next frame.
            if ((checkCollision(leadCol, leadRow, carIndex, stepCounts[carIndex])) || 
              (checkCollision(follCol, follRow, carIndex, stepCounts[carIndex]))) {
              // Keeps the direction within 0..31 after a turn of one frame either way.
              if (gameData.carDirection[carIndex] < 0) {
                gameData.carDirection[carIndex] = 31;
              }
              if (gameData.carDirection[carIndex] > 31) {
                gameData.carDirection[carIndex] = 0;
              }
              computeStep(carIndex);
              gameData.carX[carIndex] = (gameData.carX[carIndex] + stepX);
              gameData.carY[carIndex] = (gameData.carY[carIndex] + stepY);
            }
          }
        }
        else {
          if (gameData.carDirection[carIndex] < 0) {
            gameData.carDirection[carIndex] = 31;
          }
          if (gameData.carDirection[carIndex] > 31) {
            gameData.carDirection[carIndex] = 0;
          }
          computeStep(carIndex);
          // Lap tracking uses the tile of the first leading point, in columns 1..6.
          int col = (gameData.carX[carIndex] + offX1) / tileWidth;
          int row = (gameData.carY[carIndex] + offY1) / tileHeight;

          // A lap needs row 15 (arms it and clears the other flags), then row 9 while armed, then
          // row 11. Reaching row 11 without row 9 disarms the lap.
          if ((col > 0) && (col <= 6) && (row == 9) && (gameData.lapArmed[carIndex]))
          {
            gameData.checkpointPassed[carIndex] = true;
          }

          if ((col > 0) && (col <= 6) && (row == 11))
          {
            gameData.finishLineReached[carIndex] = true;
            if (!gameData.checkpointPassed[carIndex])
              gameData.lapArmed[carIndex] = false;
          }
          if ((gameData.checkpointPassed[carIndex]) && (gameData.lapArmed[carIndex]) && (gameData.finishLineReached[carIndex])) {
            gameData.laps[carIndex] += 1;

            gameData.lapArmed[carIndex] = false;
            System.out.println(gameData.laps[carIndex] + " >= " + gameData.lapCount + " " + gameData.finishTicks[0]);
            // A computer car completing its last lap before the player has started finishing
            // pushes the player's place back by one.
            if ((gameData.laps[carIndex] >= gameData.lapCount) && (gameData.finishTicks[0] == 0)) {
              gameData.positions[0] += 1;
              System.out.println("level complete " + gameData.positions[0]);
            }
          }

          // After the last lap the car drives 13 more near-path frames, then counts as finished
          // and is skipped from then on.
          if (gameData.laps[carIndex] >= gameData.lapCount)
            gameData.finishTicks[carIndex] += 1;
          if (gameData.finishTicks[carIndex] > 12)
            gameData.finished[carIndex] = true;
          if ((col > 0) && (col <= 6) && (row == 15))
          {
            gameData.lapArmed[carIndex] = true;
            gameData.checkpointPassed[carIndex] = false;

            gameData.finishLineReached[carIndex] = false;
          }
          gameData.carX[carIndex] = (gameData.carX[carIndex] + stepX);
          gameData.carY[carIndex] = (gameData.carY[carIndex] + stepY);
          // Moving along the near path resets the scan width.
          stepCounts[carIndex] = 2;
        }
      }
    } catch (ArithmeticException e) {
    }
  }

  /**
   * Scans the tiles beside (tileX, tileY) for the three wall tiles, over tileX - step .. tileX +
   * step - 1, or the same range of rows. The car's direction picks the sides: the row below for
   * 0..16, the column to the right for 8..24, the row above for 17..31, the column to the left for
   * 24..31 and 0..8. A wall off to one side turns the car one frame and returns true at once; a
   * wall straight across marks that side blocked, which also gives true.
   */
  private boolean checkCollision(int tileX, int tileY, int carIndex, int step)
  {
    try {
      hitX = 0;
      scanX = 0;
      hitY = 0;
      scanY = 0;
      hitXAlt = 0;
      scanXAlt = 0;
      hitYAlt = 0;
      scanYAlt = 0;

      wallBelow = false;
      blockedBelow = false;
      wallAbove = false;
      blockedAbove = false;
      wallRight = false;
      blockedRight = false;
      wallLeft = false;
      blockedLeft = false;

      // Example: direction 8 at tile (5, 10) with step 2 scans row 11, columns 3..6. A wall at
      // column 3 gives direction 7 and true, one at column 6 gives direction 9, and one at column
      // 5 only marks the side blocked.
      if ((gameData.carDirection[carIndex] >= 0) && (gameData.carDirection[carIndex] <= 16))
      {
        // The scan start is clamped to 0 and the end to the map width; a row past the map throws,
        // and the catch below returns with whatever is blocked so far.
        scanX = tileX - step;
        if (scanX < 0) scanX = 0;
        while ((scanX < tileX + step) && (scanX < mapCols))
        {
          if ((terrainMap[(tileY + 1)][scanX] == gameData.wallTile1) || 
            (terrainMap[(tileY + 1)][scanX] == gameData.wallTile2) || 
            (terrainMap[(tileY + 1)][scanX] == gameData.wallTile3)) {
            wallBelow = true;
            hitX = scanX;
            break;
          }

          scanX++;
        }
        if ((hitX < tileX) && (wallBelow)) {
          gameData.carDirection[carIndex] -= 1;
          return true;
        }
        if ((hitX > tileX) && (wallBelow)) {
          gameData.carDirection[carIndex] += 1;
          return true;
        }
        if (wallBelow) {
          blockedBelow = true;
        }

      }

      if ((gameData.carDirection[carIndex] >= 8) && (gameData.carDirection[carIndex] <= 24))
      {
        scanY = tileY - step;
        if (scanY < 0) scanY = 0;
        while ((scanY < tileY + step) && (scanY < mapRows))
        {
          if ((terrainMap[scanY][(tileX + 1)] == gameData.wallTile1) || 
            (terrainMap[scanY][(tileX + 1)] == gameData.wallTile2) || 
            (terrainMap[scanY][(tileX + 1)] == gameData.wallTile3)) {
            wallRight = true;
            hitY = scanY;
            break;
          }

          scanY++;
        }
        // Later sides turn the car only if no earlier side saw a wall; otherwise a wall here just
        // marks the side blocked.
        if ((hitY < tileY) && (wallRight) && (!wallBelow)) {
          gameData.carDirection[carIndex] += 1;
          return true;
        }
        if ((hitY > tileY) && (wallRight) && (!wallBelow)) {
          gameData.carDirection[carIndex] -= 1;
          return true;
        }
        if (wallRight)
          blockedRight = true;
      }
      if ((gameData.carDirection[carIndex] > 16) && (gameData.carDirection[carIndex] < 32))
      {
        scanXAlt = tileX - step;
        if (scanXAlt < 0) scanXAlt = 0;
        // A tile in row 0 scans row 0 instead of row -1.
        if (tileY == 0) tileY = 1;
        while ((scanXAlt < tileX + step) && (scanXAlt < mapCols))
        {
          if ((terrainMap[(tileY - 1)][scanXAlt] == gameData.wallTile1) || 
            (terrainMap[(tileY - 1)][scanXAlt] == gameData.wallTile2) || 
            (terrainMap[(tileY - 1)][scanXAlt] == gameData.wallTile3)) {
            wallAbove = true;
            hitXAlt = scanXAlt;
            break;
          }

          scanXAlt++;
        }
        if ((hitXAlt < tileX) && (wallAbove) && (!wallBelow) && (!wallRight)) {
          gameData.carDirection[carIndex] += 1;
          return true;
        }
        if ((hitXAlt > tileX) && (wallAbove) && (!wallBelow) && (!wallRight)) {
          gameData.carDirection[carIndex] -= 1;
          return true;
        }
        if (wallAbove)
          blockedAbove = true;
      }
      if ((gameData.carDirection[carIndex] >= 24) || (gameData.carDirection[carIndex] <= 8)) {
        scanYAlt = tileY - step;
        if (scanYAlt < 0) scanYAlt = 0;
        while ((scanYAlt < tileY + step) && (scanYAlt < mapRows))
        {
          // tileX 0 makes this index -1; the exception is caught below, and the result comes from
          // the sides already checked.
          if ((terrainMap[scanYAlt][(tileX - 1)] == gameData.wallTile1) || 
            (terrainMap[scanYAlt][(tileX - 1)] == gameData.wallTile2) || 
            (terrainMap[scanYAlt][(tileX - 1)] == gameData.wallTile3)) {
            wallLeft = true;
            hitYAlt = scanYAlt;
            break;
          }

          scanYAlt++;
        }
        if ((hitYAlt < tileY) && (wallLeft) && (!wallBelow) && (!wallAbove) && (!wallRight)) {
          gameData.carDirection[carIndex] -= 1;
          return true;
        }
        if ((hitYAlt > tileY) && (wallLeft) && (!wallBelow) && (!wallAbove) && (!wallRight)) {
          gameData.carDirection[carIndex] += 1;
          return true;
        }
        if (wallLeft)
          blockedLeft = true;
      }
    }
    catch (Exception e) {
    }
    // Reached after scans without a sideways wall, or after an exception, with the blocked flags
    // set so far.
    if ((blockedBelow) || (blockedAbove) || (blockedRight) || (blockedLeft))
      return true;
    return false;
  }

  // derives the per-frame movement from one of the 32 direction frames
  private void computeStep(int carIndex) {
    // Directions run 0..31 and always move 8 px per frame, split between the axes (this needs
    // frameCount 16 and frameOffset 8). Direction 0 gives step (-8, 0), 8 gives (0, 8), 16 gives
    // (8, 0), 24 gives (0, -8) and 31 gives (-7, -1). AI cars add this step. For the player,
    // moveCarForward adds it and moveCarBackward subtracts it.
    if (gameData.carDirection[carIndex] <= frameCount)
    {
      speed = gameData.carDirection[carIndex] - frameOffset;
      stepX = speed;
      if (speed <= 0)
        stepY = (frameOffset + speed);
      else
        stepY = (frameOffset - speed);
    } else {
      // Example for the second half: direction 20 gives 8 - 20 % 16 = 4, so the step is (4, -4).
      speed = frameOffset - gameData.carDirection[carIndex] % frameCount;
      stepX = speed;
      if (speed >= 0)
        stepY = (speed - frameOffset);
      else
        stepY = (-frameOffset - speed);
    }
  }

  /**
   * Recomputes the four corners of every car from its position and direction, swapping tables
   * above direction 16 as for the leading points. An out-of-range direction throws and is
   * swallowed, leaving that car and later ones unchanged for this call.
   */
  private void updateCorners() { try {
      for (int carIndex = 0; carIndex < 4; carIndex++) {
        if (gameData.carDirection[carIndex] <= frameCount) {
          corner1X[carIndex] = (gameData.carX[carIndex] + offsetXA[gameData.carDirection[carIndex]]);
          corner1Y[carIndex] = (gameData.carY[carIndex] + offsetYA[gameData.carDirection[carIndex]]);
          corner2X[carIndex] = (gameData.carX[carIndex] + offsetXB[gameData.carDirection[carIndex]]);
          corner2Y[carIndex] = (gameData.carY[carIndex] + offsetYB[gameData.carDirection[carIndex]]);
          corner3X[carIndex] = (gameData.carX[carIndex] + offsetXC[gameData.carDirection[carIndex]]);
          corner3Y[carIndex] = (gameData.carY[carIndex] + offsetYC[gameData.carDirection[carIndex]]);
          corner4X[carIndex] = (gameData.carX[carIndex] + offsetXD[gameData.carDirection[carIndex]]);
          corner4Y[carIndex] = (gameData.carY[carIndex] + offsetYD[gameData.carDirection[carIndex]]);
        } else {
          corner1X[carIndex] = (gameData.carX[carIndex] + offsetXC[(gameData.carDirection[carIndex] - frameCount)]);
          corner1Y[carIndex] = (gameData.carY[carIndex] + offsetYC[(gameData.carDirection[carIndex] - frameCount)]);
          corner2X[carIndex] = (gameData.carX[carIndex] + offsetXD[(gameData.carDirection[carIndex] - frameCount)]);
          corner2Y[carIndex] = (gameData.carY[carIndex] + offsetYD[(gameData.carDirection[carIndex] - frameCount)]);
          corner3X[carIndex] = (gameData.carX[carIndex] + offsetXA[(gameData.carDirection[carIndex] - frameCount)]);
          corner3Y[carIndex] = (gameData.carY[carIndex] + offsetYA[(gameData.carDirection[carIndex] - frameCount)]);
          corner4X[carIndex] = (gameData.carX[carIndex] + offsetXB[(gameData.carDirection[carIndex] - frameCount)]);
          corner4Y[carIndex] = (gameData.carY[carIndex] + offsetYB[(gameData.carDirection[carIndex] - frameCount)]);
        }
        // Only the player's corners get the scroll added, turning its screen position into track
        // pixels like the others.
        if (carIndex != 0) continue;
        corner1X[carIndex] += gameData.scrollX;
        corner1Y[carIndex] += gameData.scrollY;
        corner2X[carIndex] += gameData.scrollX;
        corner2Y[carIndex] += gameData.scrollY;
        corner3X[carIndex] += gameData.scrollX;
        corner3Y[carIndex] += gameData.scrollY;
        corner4X[carIndex] += gameData.scrollX;
        corner4Y[carIndex] += gameData.scrollY;
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Point-in-rectangle test with all four edges inclusive.
   */
  private static boolean isInsideRect(int pointX, int pointY, int left, int top, int right, int bottom)
  {
    if ((pointX >= left) && (pointX <= right) && (pointY >= top) && (pointY <= bottom)) {
      return true;
    }
    return false;
  }

  /**
   * Tests whether corner 1 or 2 of car carIndex lies inside the axis-aligned box around any other
   * car's four corners, edges included. Each if/else chain picks the smallest or largest of four
   * values, the first on ties; for x values 10, 40, 25 and 12 the box spans 10..40.
   */
  private boolean hitsOtherCar(int carIndex) {
    boundMaxX = 0;
    boundMaxY = 0;
    boundMinX = 0;
    boundMinY = 0;
    otherMaxX = 0;
    otherMaxY = 0;
    if ((corner1X[carIndex] >= corner2X[carIndex]) && (corner1X[carIndex] >= corner3X[carIndex]) && (corner1X[carIndex] >= corner4X[carIndex]))
      boundMaxX = corner1X[carIndex];
    else if ((corner2X[carIndex] >= corner1X[carIndex]) && (corner2X[carIndex] >= corner3X[carIndex]) && (corner2X[carIndex] >= corner4X[carIndex]))
      boundMaxX = corner2X[carIndex];
    else if ((corner3X[carIndex] >= corner1X[carIndex]) && (corner3X[carIndex] >= corner2X[carIndex]) && (corner3X[carIndex] >= corner4X[carIndex]))
      boundMaxX = corner3X[carIndex];
    else if ((corner4X[carIndex] >= corner1X[carIndex]) && (corner4X[carIndex] >= corner2X[carIndex]) && (corner4X[carIndex] >= corner3X[carIndex])) {
      boundMaxX = corner4X[carIndex];
    }
    if ((corner1Y[carIndex] >= corner2Y[carIndex]) && (corner1Y[carIndex] >= corner3Y[carIndex]) && (corner1Y[carIndex] >= corner4Y[carIndex]))
      boundMaxY = corner1Y[carIndex];
    else if ((corner2Y[carIndex] >= corner1Y[carIndex]) && (corner2Y[carIndex] >= corner3Y[carIndex]) && (corner2Y[carIndex] >= corner4Y[carIndex]))
      boundMaxY = corner2Y[carIndex];
    else if ((corner3Y[carIndex] >= corner1Y[carIndex]) && (corner3Y[carIndex] >= corner2Y[carIndex]) && (corner3Y[carIndex] >= corner4Y[carIndex]))
      boundMaxY = corner3Y[carIndex];
    else if ((corner4Y[carIndex] >= corner1Y[carIndex]) && (corner4Y[carIndex] >= corner2Y[carIndex]) && (corner4Y[carIndex] >= corner3Y[carIndex])) {
      boundMaxY = corner4Y[carIndex];
    }
    // Other cars are tested in index order and the first overlap returns.
    for (int otherIndex = 0; otherIndex < 4; otherIndex++)
    {
      if (otherIndex != carIndex)
      {
        if ((corner1X[otherIndex] <= corner2X[otherIndex]) && (corner1X[otherIndex] <= corner3X[otherIndex]) && (corner1X[otherIndex] <= corner4X[otherIndex]))
          boundMinX = corner1X[otherIndex];
        else if ((corner2X[otherIndex] <= corner1X[otherIndex]) && (corner2X[otherIndex] <= corner3X[otherIndex]) && (corner2X[otherIndex] <= corner4X[otherIndex]))
          boundMinX = corner2X[otherIndex];
        else if ((corner3X[otherIndex] <= corner1X[otherIndex]) && (corner3X[otherIndex] <= corner2X[otherIndex]) && (corner3X[otherIndex] <= corner4X[otherIndex]))
          boundMinX = corner3X[otherIndex];
        else if ((corner4X[otherIndex] <= corner1X[otherIndex]) && (corner4X[otherIndex] <= corner2X[otherIndex]) && (corner4X[otherIndex] <= corner3X[otherIndex])) {
          boundMinX = corner4X[otherIndex];
        }
        if ((corner1Y[otherIndex] <= corner2Y[otherIndex]) && (corner1Y[otherIndex] <= corner3Y[otherIndex]) && (corner1Y[otherIndex] <= corner4Y[otherIndex]))
          boundMinY = corner1Y[otherIndex];
        else if ((corner2Y[otherIndex] <= corner1Y[otherIndex]) && (corner2Y[otherIndex] <= corner3Y[otherIndex]) && (corner2Y[otherIndex] <= corner4Y[otherIndex]))
          boundMinY = corner2Y[otherIndex];
        else if ((corner3Y[otherIndex] <= corner1Y[otherIndex]) && (corner3Y[otherIndex] <= corner2Y[otherIndex]) && (corner3Y[otherIndex] <= corner4Y[otherIndex]))
          boundMinY = corner3Y[otherIndex];
        else if ((corner4Y[otherIndex] <= corner1Y[otherIndex]) && (corner4Y[otherIndex] <= corner2Y[otherIndex]) && (corner4Y[otherIndex] <= corner3Y[otherIndex])) {
          boundMinY = corner4Y[otherIndex];
        }
        if ((corner1X[otherIndex] >= corner2X[otherIndex]) && (corner1X[otherIndex] >= corner3X[otherIndex]) && (corner1X[otherIndex] >= corner4X[otherIndex]))
          otherMaxX = corner1X[otherIndex];
        else if ((corner2X[otherIndex] >= corner1X[otherIndex]) && (corner2X[otherIndex] >= corner3X[otherIndex]) && (corner2X[otherIndex] >= corner4X[otherIndex]))
          otherMaxX = corner2X[otherIndex];
        else if ((corner3X[otherIndex] >= corner1X[otherIndex]) && (corner3X[otherIndex] >= corner2X[otherIndex]) && (corner3X[otherIndex] >= corner4X[otherIndex]))
          otherMaxX = corner3X[otherIndex];
        else if ((corner4X[otherIndex] >= corner1X[otherIndex]) && (corner4X[otherIndex] >= corner2X[otherIndex]) && (corner4X[otherIndex] >= corner3X[otherIndex])) {
          otherMaxX = corner4X[otherIndex];
        }
        if ((corner1Y[otherIndex] >= corner2Y[otherIndex]) && (corner1Y[otherIndex] >= corner3Y[otherIndex]) && (corner1Y[otherIndex] >= corner4Y[otherIndex]))
          otherMaxY = corner1Y[otherIndex];
        else if ((corner2Y[otherIndex] >= corner1Y[otherIndex]) && (corner2Y[otherIndex] >= corner3Y[otherIndex]) && (corner2Y[otherIndex] >= corner4Y[otherIndex]))
          otherMaxY = corner2Y[otherIndex];
        else if ((corner3Y[otherIndex] >= corner1Y[otherIndex]) && (corner3Y[otherIndex] >= corner2Y[otherIndex]) && (corner3Y[otherIndex] >= corner4Y[otherIndex]))
          otherMaxY = corner3Y[otherIndex];
        else if ((corner4Y[otherIndex] >= corner1Y[otherIndex]) && (corner4Y[otherIndex] >= corner2Y[otherIndex]) && (corner4Y[otherIndex] >= corner3Y[otherIndex])) {
          otherMaxY = corner4Y[otherIndex];
        }

        // Only corners 1 and 2 of this car are tested against the other car's box.
        if ((isInsideRect(corner1X[carIndex], corner1Y[carIndex], boundMinX, boundMinY, otherMaxX, otherMaxY)) || 
          (isInsideRect(corner2X[carIndex], corner2Y[carIndex], boundMinX, boundMinY, otherMaxX, otherMaxY)))
          return true;
      }
    }
    return false;
  }

  /**
   * Player version of hitsOtherCar: returns true when point A or B, already projected one step in
   * track pixels, lies inside the box around the four corners of car 1, 2 or 3. It uses the shared
   * colIndex as its loop counter.
   */
  private boolean overlapsBounds(int pointAx, int pointAy, int pointBx, int pointBy)
  {
    boundMaxX = 0;
    boundMaxY = 0;
    boundMinX = 0;
    boundMinY = 0;
    otherMaxX = 0;
    otherMaxY = 0;
    if ((pointAx >= pointBx) && (pointAx >= otherOffX1) && (pointAx >= otherOffX2))
      boundMaxX = pointAx;
    else if ((pointBx >= pointAx) && (pointBx >= otherOffX1) && (pointBx >= otherOffX2))
      boundMaxX = pointBx;
    else if ((otherOffX1 >= pointAx) && (otherOffX1 >= pointBx) && (otherOffX1 >= otherOffX2)) {
      boundMaxX = otherOffX1;
    }
    else if ((otherOffX2 >= pointAx) && (otherOffX2 >= pointBx) && (otherOffX2 >= otherOffX1)) {
      boundMaxX = otherOffX2;
    }

    if ((pointAy >= pointBy) && (pointAy >= otherOffY1) && (pointAy >= otherOffY2))
      boundMaxY = pointAy;
    else if ((pointBy >= pointAy) && (pointBy >= otherOffY1) && (pointBy >= otherOffY2))
      boundMaxY = pointBy;
    else if ((otherOffY1 >= pointAy) && (otherOffY1 >= pointBy) && (otherOffY1 >= otherOffY2)) {
      boundMaxY = otherOffY1;
    }
    else if ((otherOffY2 >= pointAy) && (otherOffY2 >= pointBy) && (otherOffY2 >= otherOffY1)) {
      boundMaxY = otherOffY2;
    }

    for (colIndex = 1; colIndex < 4; colIndex++) {
      if ((corner1X[colIndex] <= corner2X[colIndex]) && (corner1X[colIndex] <= corner3X[colIndex]) && (corner1X[colIndex] <= corner4X[colIndex]))
        boundMinX = corner1X[colIndex];
      else if ((corner2X[colIndex] <= corner1X[colIndex]) && (corner2X[colIndex] <= corner3X[colIndex]) && (corner2X[colIndex] <= corner4X[colIndex]))
        boundMinX = corner2X[colIndex];
      else if ((corner3X[colIndex] <= corner1X[colIndex]) && (corner3X[colIndex] <= corner2X[colIndex]) && (corner3X[colIndex] <= corner4X[colIndex]))
        boundMinX = corner3X[colIndex];
      else if ((corner4X[colIndex] <= corner1X[colIndex]) && (corner4X[colIndex] <= corner2X[colIndex]) && (corner4X[colIndex] <= corner3X[colIndex])) {
        boundMinX = corner4X[colIndex];
      }
      if ((corner1Y[colIndex] <= corner2Y[colIndex]) && (corner1Y[colIndex] <= corner3Y[colIndex]) && (corner1Y[colIndex] <= corner4Y[colIndex]))
        boundMinY = corner1Y[colIndex];
      else if ((corner2Y[colIndex] <= corner1Y[colIndex]) && (corner2Y[colIndex] <= corner3Y[colIndex]) && (corner2Y[colIndex] <= corner4Y[colIndex]))
        boundMinY = corner2Y[colIndex];
      else if ((corner3Y[colIndex] <= corner1Y[colIndex]) && (corner3Y[colIndex] <= corner2Y[colIndex]) && (corner3Y[colIndex] <= corner4Y[colIndex]))
        boundMinY = corner3Y[colIndex];
      else if ((corner4Y[colIndex] <= corner1Y[colIndex]) && (corner4Y[colIndex] <= corner2Y[colIndex]) && (corner4Y[colIndex] <= corner3Y[colIndex])) {
        boundMinY = corner4Y[colIndex];
      }
      if ((corner1X[colIndex] >= corner2X[colIndex]) && (corner1X[colIndex] >= corner3X[colIndex]) && (corner1X[colIndex] >= corner4X[colIndex]))
        otherMaxX = corner1X[colIndex];
      else if ((corner2X[colIndex] >= corner1X[colIndex]) && (corner2X[colIndex] >= corner3X[colIndex]) && (corner2X[colIndex] >= corner4X[colIndex]))
        otherMaxX = corner2X[colIndex];
      else if ((corner3X[colIndex] >= corner1X[colIndex]) && (corner3X[colIndex] >= corner2X[colIndex]) && (corner3X[colIndex] >= corner4X[colIndex]))
        otherMaxX = corner3X[colIndex];
      else if ((corner4X[colIndex] >= corner1X[colIndex]) && (corner4X[colIndex] >= corner2X[colIndex]) && (corner4X[colIndex] >= corner3X[colIndex])) {
        otherMaxX = corner4X[colIndex];
      }
      if ((corner1Y[colIndex] >= corner2Y[colIndex]) && (corner1Y[colIndex] >= corner3Y[colIndex]) && (corner1Y[colIndex] >= corner4Y[colIndex]))
        otherMaxY = corner1Y[colIndex];
      else if ((corner2Y[colIndex] >= corner1Y[colIndex]) && (corner2Y[colIndex] >= corner3Y[colIndex]) && (corner2Y[colIndex] >= corner4Y[colIndex]))
        otherMaxY = corner2Y[colIndex];
      else if ((corner3Y[colIndex] >= corner1Y[colIndex]) && (corner3Y[colIndex] >= corner2Y[colIndex]) && (corner3Y[colIndex] >= corner4Y[colIndex]))
        otherMaxY = corner3Y[colIndex];
      else if ((corner4Y[colIndex] >= corner1Y[colIndex]) && (corner4Y[colIndex] >= corner2Y[colIndex]) && (corner4Y[colIndex] >= corner3Y[colIndex])) {
        otherMaxY = corner4Y[colIndex];
      }

      if ((isInsideRect(pointAx, pointAy, boundMinX, boundMinY, otherMaxX, otherMaxY)) || 
        (isInsideRect(pointBx, pointBy, boundMinX, boundMinY, otherMaxX, otherMaxY)))
        return true;
    }
    return false;
  }

  /**
   * Handles one frame with the brake held: turns if a turn key is held, then moves the player
   * against the direction's step, testing the points from tables C and D for directions 0..16 (A
   * and B above). A solid tile under those points costs 8 speed and skips the move; in race mode a
   * projected overlap with a computer car also skips it. Otherwise speed rises, lap rows are
   * checked, and the car or the view moves.
   */
  private void moveCarBackward()
  {
    try
    {
      // Right turns down one frame and left up one, wrapping within 0..31; right wins if both are
      // held.
      if (rightHeld)
      {
        gameData.carDirection[0] -= 1;
        if (gameData.carDirection[0] < 0)
          gameData.carDirection[0] = 31;
      }
      else if (leftHeld)
      {
        gameData.carDirection[0] += 1;
        if (gameData.carDirection[0] > 31) {
          gameData.carDirection[0] = 0;
        }
      }

      if (gameData.carDirection[0] <= frameCount)
      {
        speed = gameData.carDirection[0] - frameOffset;
        stepX = speed;
        if (speed <= 0) {
          stepY = (frameOffset + speed);
        }
        else {
          stepY = (frameOffset - speed);
        }

        offX1 = offsetXA[gameData.carDirection[0]];
        offY1 = offsetYA[gameData.carDirection[0]];
        offX2 = offsetXB[gameData.carDirection[0]];
        offY2 = offsetYB[gameData.carDirection[0]];

        otherOffX1 = offsetXC[gameData.carDirection[0]];
        otherOffY1 = offsetYC[gameData.carDirection[0]];
        otherOffX2 = offsetXD[gameData.carDirection[0]];
        otherOffY2 = offsetYD[gameData.carDirection[0]];
      }
      else
      {
        speed = frameOffset - gameData.carDirection[0] % frameCount;
        stepX = speed;
        if (speed >= 0) {
          stepY = (speed - frameOffset);
        }
        else {
          stepY = (-frameOffset - speed);
        }

        offX1 = offsetXC[(gameData.carDirection[0] - frameCount)];
        offY1 = offsetYC[(gameData.carDirection[0] - frameCount)];
        offX2 = offsetXD[(gameData.carDirection[0] - frameCount)];
        offY2 = offsetYD[(gameData.carDirection[0] - frameCount)];

        otherOffX1 = offsetXA[(gameData.carDirection[0] - frameCount)];
        otherOffY1 = offsetYA[(gameData.carDirection[0] - frameCount)];
        otherOffX2 = offsetXB[(gameData.carDirection[0] - frameCount)];
        otherOffY2 = offsetYB[(gameData.carDirection[0] - frameCount)];
      }

      // Tiles under the two leading points (C/D tables for frames up to 16) at the current
      // position, in track coordinates.
      tileX1 = (gameData.carX[0] + gameData.scrollX + otherOffX1) / tileWidth;
      tileY1 = (gameData.carY[0] + gameData.scrollY + otherOffY1) / tileHeight;
      tileX2 = (gameData.carX[0] + gameData.scrollX + otherOffX2) / tileWidth;
      tileY2 = (gameData.carY[0] + gameData.scrollY + otherOffY2) / tileHeight;
      // Reuses the otherOff fields for the points one reverse step away, in track pixels, for
      // overlapsBounds.
      otherOffX1 = (gameData.carX[0] + gameData.scrollX + otherOffX1 - stepX);
      otherOffY1 = (gameData.carY[0] + gameData.scrollY + otherOffY1 - stepY);
      otherOffX2 = (gameData.carX[0] + gameData.scrollX + otherOffX2 - stepX);
      otherOffY2 = (gameData.carY[0] + gameData.scrollY + otherOffY2 - stepY);

      // Solid tiles are tested at the current position, not the projected one. Hitting one while
      // finishing marks the player finished at once.
      if ((isSolidTile(tileX1, tileY1)) || (isSolidTile(tileX2, tileY2)))
      {
        if (gameData.finishTicks[0] != 0) {
          gameData.finished[0] = true;
        }
        if (gameData.speedLevel <= 0)
          return;
        gameData.speedLevel -= 8;

        return;
      }

      // In race mode a computer car in the way stops the move but costs no speed.
      if ((gameData.raceMode) && (overlapsBounds(otherOffX1, otherOffY1, otherOffX2, otherOffY2))) {
        if (gameData.finishTicks[0] != 0) {
          gameData.finished[0] = true;
        }
        return;
      }
      // speedLevel climbs by 4 per free frame up to 44 and drives the HUD bar; the step size does
      // not depend on it.
      if (gameData.speedLevel < 43)
        gameData.speedLevel += 4;
      // Player laps use rows 10 (arm), 7 (checkpoint while armed) and 9 (finish line, which
      // disarms without the checkpoint), in columns 1..6, from the first tested point's tile.
      if ((tileX1 > 0) && (tileX1 <= 6) && (tileY1 == 7) && (gameData.lapArmed[0])) {
        gameData.checkpointPassed[0] = true;
      }
      if ((tileX1 > 0) && (tileX1 <= 6) && (tileY1 == 9))
      {
        gameData.finishLineReached[0] = true;
        if (!gameData.checkpointPassed[0])
          gameData.lapArmed[0] = false;
      }
      if ((gameData.checkpointPassed[0]) && (gameData.lapArmed[0]) && (gameData.finishLineReached[0]))
      {
        gameData.laps[0] += 1;
        gameData.lapArmed[0] = false;
        // Race mode counts the player's place only on the last lap; time trial raises positions[0]
        // on every lap.
        if ((gameData.raceMode) && (gameData.laps[0] >= gameData.lapCount)) {
          gameData.positions[0] += 1;
        }
        else if (!gameData.raceMode)
          gameData.positions[0] += 1;
      }
      // finishTicks counts frames after the last lap in race mode, or after the first lap in time
      // trial; past 14 the player is finished.
      if ((!gameData.raceMode) && (gameData.laps[0] > 0))
        gameData.finishTicks[0] += 1;
      else if ((gameData.raceMode) && (gameData.laps[0] >= gameData.lapCount)) {
        gameData.finishTicks[0] += 1;
      }
      if (gameData.finishTicks[0] > 14)
        gameData.finished[0] = true;
      if ((tileX1 > 0) && (tileX1 <= 6) && (tileY1 == 10))
      {
        gameData.lapArmed[0] = true;
        gameData.checkpointPassed[0] = false;

        gameData.finishLineReached[0] = false;
      }
      // Directions 17..30 move the reversing car down. While its track y (scrollY + carY) is past
      // 200, half a screen, the view scrolls with it; if the view is at its limit the car moves on
      // screen instead, but not within 46 px (1.5 car heights) of the track bottom.
      if ((trackHeightPx - (gameData.scrollY + gameData.carY[0]) < trackHeightPx - screenHeight / 2) && (gameData.carDirection[0] > 16) && (gameData.carDirection[0] < 31))
      {
        if (!shiftViewY(stepY))
        {
          if (trackHeightPx - (gameData.scrollY + gameData.carY[0]) > carHeight + carHeight / 2) {
            gameData.carY[0] -= stepY;
          }
        }
        else gameData.scrollY -= stepY;
      }
      else if ((trackHeightPx - (gameData.scrollY + gameData.carY[0]) > screenHeight / 2) && (gameData.carDirection[0] > 0) && (gameData.carDirection[0] < 16))
      {
        // Directions 1..15 move the reversing car up: the view scrolls back while the track y is
        // below 760, otherwise the car moves while its track y stays above 15 px.
        if (!shiftViewY(stepY))
        {
          if (trackHeightPx - (gameData.scrollY + gameData.carY[0]) < trackHeightPx - carHeight / 2) {
            gameData.carY[0] -= stepY;
          }
        }
        else gameData.scrollY -= stepY;
      }
      else if ((gameData.carY[0] > 0) || ((gameData.carDirection[0] > 0) && (gameData.carDirection[0] < 16)))
      {
        // Fallback when neither scroll case applies: the car moves on screen while carY is
        // positive or the direction is 1..15.
        gameData.carY[0] -= stepY;
      }
      // Horizontal reverse works the same way across the 640 px width: directions 25..31 and 0..7
      // move right and 9..23 left, with 120 px as half a screen and 46 px and 15 px as edge
      // margins.
      if ((trackWidthPx - (gameData.scrollX + gameData.carX[0]) < trackWidthPx - screenWidth / 2) && ((gameData.carDirection[0] > 24) || (gameData.carDirection[0] < 8)))
      {
        if (!shiftViewX(stepX))
        {
          if (trackWidthPx - (gameData.scrollX + gameData.carX[0]) > carWidth + carWidth / 2) {
            gameData.carX[0] -= stepX;
          }
        }
        else gameData.scrollX -= stepX;
      }
      else if ((trackWidthPx - (gameData.scrollX + gameData.carX[0]) > screenWidth / 2) && (gameData.carDirection[0] > 8) && (gameData.carDirection[0] < 24))
      {
        if (!shiftViewX(stepX))
        {
          if (trackWidthPx - (gameData.scrollX + gameData.carX[0]) < trackWidthPx - carWidth / 2) {
            gameData.carX[0] -= stepX;
          }
        }
        else gameData.scrollX -= stepX;
      }
      else if ((gameData.carX[0] > 0) || ((gameData.carDirection[0] > 0) && (gameData.carDirection[0] < 16)))
      {
        gameData.carX[0] -= stepX;
      }
    }
    catch (ArithmeticException e)
    {
    }
  }

  /**
   * Same frame logic as moveCarBackward, but along the direction's step: it tests tables A and B
   * for directions 0..16 (C and D above) and adds the step to the car or the scroll.
   */
  private void moveCarForward()
  {
    try
    {
      if (rightHeld)
      {
        gameData.carDirection[0] -= 1;
        if (gameData.carDirection[0] < 0)
          gameData.carDirection[0] = 31;
      }
      else if (leftHeld)
      {
        gameData.carDirection[0] += 1;
        if (gameData.carDirection[0] > 31) {
          gameData.carDirection[0] = 0;
        }
      }
      if (gameData.carDirection[0] <= frameCount)
      {
        speed = gameData.carDirection[0] - frameOffset;
        stepX = speed;
        if (speed <= 0) {
          stepY = (frameOffset + speed);
        }
        else {
          stepY = (frameOffset - speed);
        }

        offX1 = offsetXA[gameData.carDirection[0]];
        offY1 = offsetYA[gameData.carDirection[0]];
        offX2 = offsetXB[gameData.carDirection[0]];
        offY2 = offsetYB[gameData.carDirection[0]];

        otherOffX1 = offsetXC[gameData.carDirection[0]];
        otherOffY1 = offsetYC[gameData.carDirection[0]];
        otherOffX2 = offsetXD[gameData.carDirection[0]];
        otherOffY2 = offsetYD[gameData.carDirection[0]];
      }
      else
      {
        speed = frameOffset - gameData.carDirection[0] % frameCount;
        stepX = speed;
        if (speed >= 0) {
          stepY = (speed - frameOffset);
        }
        else {
          stepY = (-frameOffset - speed);
        }
        offX1 = offsetXC[(gameData.carDirection[0] - frameCount)];
        offY1 = offsetYC[(gameData.carDirection[0] - frameCount)];
        offX2 = offsetXD[(gameData.carDirection[0] - frameCount)];
        offY2 = offsetYD[(gameData.carDirection[0] - frameCount)];

        otherOffX1 = offsetXA[(gameData.carDirection[0] - frameCount)];
        otherOffY1 = offsetYA[(gameData.carDirection[0] - frameCount)];
        otherOffX2 = offsetXB[(gameData.carDirection[0] - frameCount)];
        otherOffY2 = offsetYB[(gameData.carDirection[0] - frameCount)];
      }

      // Tiles under the two tested points at the current position in track pixels; offX/offY are
      // then replaced by the same points one step ahead for overlapsBounds.
      tileX1 = (gameData.carX[0] + gameData.scrollX + offX1) / tileWidth;
      tileY1 = (gameData.carY[0] + gameData.scrollY + offY1) / tileHeight;
      tileX2 = (gameData.carX[0] + gameData.scrollX + offX2) / tileWidth;
      tileY2 = (gameData.carY[0] + gameData.scrollY + offY2) / tileHeight;
      offX1 = (gameData.carX[0] + gameData.scrollX + offX1 + stepX);
      offY1 = (gameData.carY[0] + gameData.scrollY + offY1 + stepY);
      offX2 = (gameData.carX[0] + gameData.scrollX + offX2 + stepX);
      offY2 = (gameData.carY[0] + gameData.scrollY + offY2 + stepY);

      if ((isSolidTile(tileX1, tileY1)) || (isSolidTile(tileX2, tileY2)))
      {
        if (gameData.finishTicks[0] != 0) {
          gameData.finished[0] = true;
        }
        if (gameData.speedLevel <= 0)
          return;
        gameData.speedLevel -= 8;
        return;
      }

      if ((gameData.raceMode) && (overlapsBounds(offX1, offY1, offX2, offY2))) {
        if (gameData.finishTicks[0] != 0) {
          gameData.finished[0] = true;
        }
        return;
      }
      if (gameData.speedLevel < 43)
        gameData.speedLevel += 4;
      if ((tileX1 > 0) && (tileX1 <= 6) && (tileY1 == 7) && (gameData.lapArmed[0])) {
        gameData.checkpointPassed[0] = true;
      }
      if ((tileX1 > 0) && (tileX1 <= 6) && (tileY1 == 9))
      {
        gameData.finishLineReached[0] = true;
        if (!gameData.checkpointPassed[0])
          gameData.lapArmed[0] = false;
      }
      if ((gameData.checkpointPassed[0]) && (gameData.lapArmed[0]) && (gameData.finishLineReached[0]))
      {
        gameData.laps[0] += 1;
        gameData.lapArmed[0] = false;

        if ((gameData.raceMode) && (gameData.laps[0] >= gameData.lapCount))
          gameData.positions[0] += 1;
        else if (!gameData.raceMode)
          gameData.positions[0] += 1;
      }
      if ((!gameData.raceMode) && (gameData.laps[0] > 0))
        gameData.finishTicks[0] += 1;
      else if ((gameData.raceMode) && (gameData.laps[0] >= gameData.lapCount)) {
        gameData.finishTicks[0] += 1;
      }
      if (gameData.finishTicks[0] > 14)
        gameData.finished[0] = true;
      if ((tileX1 > 0) && (tileX1 <= 6) && (tileY1 == 10))
      {
        gameData.lapArmed[0] = true;
        gameData.checkpointPassed[0] = false;

        gameData.finishLineReached[0] = false;
      }
      // Example: direction 8 steps (0, 8). With scroll 0 and carY 250 the track y is 250 > 200, so
      // shiftViewY(-8) moves viewY to -8 and scrollY to 8 while the car stays at screen y 250.
      // Once viewY reaches -560 the view stops, and the car moves down the screen until it is
      // within 46 px of the track bottom.
      if ((trackHeightPx - (gameData.scrollY + gameData.carY[0]) < trackHeightPx - screenHeight / 2) && (gameData.carDirection[0] > 0) && (gameData.carDirection[0] < 16))
      {
        if (!shiftViewY(-stepY))
        {
          if (trackHeightPx - (gameData.scrollY + gameData.carY[0]) > carHeight + carHeight / 2) {
            gameData.carY[0] += stepY;
          }
        }
        else gameData.scrollY += stepY;
      }
      else if ((trackHeightPx - (gameData.scrollY + gameData.carY[0]) > screenHeight / 2) && (gameData.carDirection[0] > 16) && (gameData.carDirection[0] < 31))
      {
        // Directions 17..30 move up: the view scrolls back while the track y is below 760,
        // otherwise the car moves while its track y stays above 15 px.
        if (!shiftViewY(-stepY))
        {
          if (trackHeightPx - (gameData.scrollY + gameData.carY[0]) < trackHeightPx - carHeight / 2) {
            gameData.carY[0] += stepY;
          }
        }
        else gameData.scrollY += stepY;
      }
      else if ((gameData.carY[0] > 0) || ((gameData.carDirection[0] > 0) && (gameData.carDirection[0] < 16)))
      {
        // Directions 0, 16 and 31, and positions where neither scroll case applies, move the car
        // on screen while carY is positive or the direction is 1..15.
        gameData.carY[0] += stepY;
      }
      // Horizontal: directions 9..23 step right, and 25..31 and 0..7 step left, handled the same
      // way across the 640 px width.
      if ((trackWidthPx - (gameData.scrollX + gameData.carX[0]) < trackWidthPx - screenWidth / 2) && (gameData.carDirection[0] > 8) && (gameData.carDirection[0] < 24))
      {
        if (!shiftViewX(-stepX))
        {
          if (trackWidthPx - (gameData.scrollX + gameData.carX[0]) > carWidth + carWidth / 2) {
            gameData.carX[0] += stepX;
          }
        }
        else gameData.scrollX += stepX;
      }
      else if ((trackWidthPx - (gameData.scrollX + gameData.carX[0]) > screenWidth / 2) && ((gameData.carDirection[0] > 24) || (gameData.carDirection[0] < 8)))
      {
        if (!shiftViewX(-stepX))
        {
          if (trackWidthPx - (gameData.scrollX + gameData.carX[0]) < trackWidthPx - carWidth / 2) {
            gameData.carX[0] += stepX;
          }
        }
        else gameData.scrollX += stepX;
      }
      else if ((gameData.carX[0] > 0) || ((gameData.carDirection[0] > 0) && (gameData.carDirection[0] < 16)))
      {
        gameData.carX[0] += stepX;
      }
    }
    catch (ArithmeticException e)
    {
    }
  }

  /**
   * Maps are indexed [row][column]. Returns true while mapReady is false and whenever the lookup
   * throws, so tiles off the map, or maps dropped by hideNotify, block movement. Levels 1..4 list
   * solid objectMap values, and level 4 also solid terrainMap values. Level 5 treats any value in
   * solidTiles, on either layer, as solid.
   */
  private boolean isSolidTile(int tileX, int tileY)
  {
    try
    {
      if (!mapReady) {
        return true;
      }
      switch (gameData.level)
      {
      case 1: 
        switch (objectMap[tileY][tileX])
        {
        case 31: 
        case 32: 
        case 33: 
        case 34: 
        case 36: 
        case 41: 
        case 42: 
        case 43: 
        case 44: 
        case 45: 
        case 46: 
        case 47: 
        case 48: 
        case 49: 
        case 50: 
          return true;
        }
        return false;
      case 2: 
        switch (objectMap[tileY][tileX]) {
        case 32: 
        case 41: 
        case 46: 
        case 47: 
        case 48: 
        case 49: 
        case 50: 
        case 51: 
        case 52: 
        case 53: 
        case 54: 
        case 55: 
        case 56: 
        case 59: 
        case 60: 
        case 61: 
        case 62: 
        case 63: 
        case 64: 
        case 65: 
        case 66: 
        case 67: 
        case 68: 
        case 69: 
        case 70: 
        case 71: 
        case 72: 
        case 73: 
        case 75: 
        case 76: 
        case 77: 
        case 78: 
        case 79: 
          return true;
        }
        return false;
      case 3: 
        switch (objectMap[tileY][tileX])
        {
        case 34: 
        case 35: 
        case 36: 
        case 37: 
        case 38: 
        case 39: 
        case 40: 
        case 41: 
        case 42: 
        case 43: 
        case 44: 
        case 47: 
        case 48: 
        case 49: 
        case 50: 
        case 51: 
        case 52: 
        case 53: 
        case 54: 
        case 55: 
        case 56: 
        case 57: 
        case 58: 
        case 59: 
        case 60: 
        case 61: 
        case 62: 
        case 63: 
        case 64: 
        case 65: 
        case 66: 
          return true;
        } return false;
      case 4: 
        switch (objectMap[tileY][tileX])
        {
        case 79: 
        case 80: 
        case 81: 
        case 82: 
        case 83: 
        case 84: 
        case 85: 
        case 86: 
        case 87: 
        case 88: 
        case 89: 
        case 90: 
        case 91: 
        case 92: 
        case 93: 
        case 94: 
        case 95: 
        case 97: 
        case 98: 
          return true;
        }
        // Level 4 checks terrain values only when the object cell is not solid.
        switch (terrainMap[tileY][tileX])
        {
        case 4: 
        case 5: 
        case 6: 
        case 7: 
        case 8: 
        case 71: 
        case 72: 
        case 73: 
        case 74: 
        case 75: 
        case 76: 
        case 77: 
          return true;
        }
        return false;
      case 5: 
          // If no solid-tile section was loaded, solidTiles is null. The throw then counts as
          // solid.
          for (int i = 0; i < solidTiles.length; i++)
            if ((objectMap[tileY][tileX] == solidTiles[i]) || 
              (terrainMap[tileY][tileX] == solidTiles[i]))
              return true;
        // Level 5 with no match falls through to false.
        break;
      default:
        return false;
      }

    }
    catch (Exception e)
    {
      return true;
    }
    return false;
  }

  /**
   * Sets stopped so run's frame loop ends, and stopRequested so run then saves and shows the menu;
   * resuming makes the next resetLevel keep the race as it was. A call while already stopped does
   * nothing.
   */
  public final void requestStop()
  {
    if (!gameData.stopped)
    {
      stopRequested = true;
      gameData.stopped = true;
      gameData.resuming = true;
    }
  }

  /**
   * Draws frame frameIndex of a horizontal strip at (x, y) by clipping to one frame, 2 px taller
   * than frameHeight, and shifting the strip left; direction 8 with 31 px frames shifts it 248 px.
   */
  private static void drawFrame(Graphics g, Image image, int frameWidth, int frameHeight, int x, int y, int frameIndex)
  {
    g.setClip(x, y, frameWidth, frameHeight + 2);
    g.drawImage(image, x - frameIndex * frameWidth, y, 0);
    g.setClip(0, 0, 240, 400);
  }

  /**
   * Clears stopped and starts the game thread on the first call only.
   */
  public final void startThread()
  {
    gameData.stopped = false;
    if (gameThread == null)
    {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  /**
   * Registers with the owner as the current canvas, keeps the shared data and sets the clock base.
   */
  public GameCanvas(DirtyBiker parent, GameData data)
  {
    game = parent;
    DirtyBiker.setCurrentCanvas(this);

    gameData = data;

    // The overridden setCommandListener does nothing, and the overridden addCommand only fills the
    // two fields.
    setCommandListener(this);

    addCommand(okCommand);
    addCommand(cancelCommand);
    lastTickTime = System.currentTimeMillis();
  }

  /**
   * Only cancelCommand is handled, as keyPressed(-7), which requests a stop.
   */
  public final void commandAction(Command c, Displayable d) {
    if (c == cancelCommand) {
      keyPressed(-7);
    }
  }

  /**
   * Clears whichever slot holds cmd; other commands are ignored, and Canvas is not told.
   */
  public final void removeCommand(Command cmd) {
    if (cmd == selectCommand) {
      selectCommand = null;
    } else if (cmd == backCommand)
      backCommand = null;
  }

  /**
   * BACK, CANCEL and EXIT commands become backCommand, all others selectCommand. Nothing is
   * passed on to Canvas, and setCommandListener is empty, so no command or listener is registered
   * with the platform.
   */
  public final void addCommand(Command cmd)
  {
    int type = cmd.getCommandType();
    if ((type != Command.BACK) && (type != Command.CANCEL) && (type != Command.EXIT))
    {
      selectCommand = cmd;
    }
    else
      backCommand = cmd;
  }

  /**
   * Ignores the listener.
   */
  public final void setCommandListener(CommandListener l)
  {
  }

  /**
   * The key code is ignored. Releasing any key while the brake and a turn are held lets go of the
   * turn only; otherwise every held flag is cleared. So with brake and left held, releasing left
   * keeps braking, and a later release clears the brake.
   */
  public final void keyReleased(int keyCode)
  {
    if ((brakeHeld) && (leftHeld || rightHeld))
    {
      leftHeld = false;
      rightHeld = false;
    }
    else
    {
      brakeHeld = false;
      leftHeld = false;
      rightHeld = false;
    }
  }

  public final void keyPressed(int keyCode)
  {
    // Postpones the idle pause that run applies after 60 s.
    lastInputTime = System.currentTimeMillis();
    // Any key while paused only resumes the game, with the timer counting on from now, and frees
    // the pause-screen images.
    if (paused)
    {
      paused = false;
      sleepMs = 20;
      menuBackgrounds = null;
      menuCarImage = null;
      lastTickTime = System.currentTimeMillis();
      return;
    }
    // keyCode -7 requests a stop and then passes through the switch, which has no case for it.
    if (keyCode == -7)
      requestStop();
    switch (keyCode)
    {
    // These codes are accepted but change nothing.
    case -1: case KEY_NUM2:
      break;
    case -2: case KEY_NUM8:
      brakeHeld = true;
      break;
    // leftHeld turns the player up one direction frame per tick and rightHeld turns it down one
    // (see moveCarForward).
    case -3: case KEY_NUM4:
      leftHeld = true;
      break;
    case -4: case KEY_NUM6:
      rightHeld = true;
      break;

    // On the finish screen, key 5 moves to the next level after a win (first place in race mode,
    // any finish in time trial) and raises that mode's unlock counter up to 7. Either way
    // resetLevel starts the level afresh, so a loss replays the same track.
    case KEY_NUM5:
      if ((gameData.finished[0]) && (phase == 1))
      {
        if (((gameData.raceMode) && (gameData.positions[0] == 1)) || (!gameData.raceMode))
        {
          gameData.level += 1;
          if (!gameData.raceMode)
          {
            if (gameData.unlockLevelTime < 7)
              gameData.unlockLevelTime += 1;
          }
          else if (gameData.unlockLevelRace < 7) {
            gameData.unlockLevelRace += 1;
          }
        }
        System.out.println("param.unlockLevelTime " + gameData.unlockLevelTime);
        System.out.println("param.unlockLevelRace " + gameData.unlockLevelRace);
        resetLevel();
      }
      break;
    }
  }

  /**
   * Stops the game, keeping progress for a resume, and drops images and maps. Only
   * sound players 1..3 that are playing get released. Failures are
   * ignored.
   */
  public final void hideNotify()
  {
    requestStop();
    carImage = null;
    blockImage = null;
    penalImage = null;
    digitalImage = null;
    numberImage = null;
    speedBarImage = null;
    carImages = null;
    trackImage = null;
    // With the maps null, isSolidTile throws and reports solid until showNotify reloads them.
    terrainMap = null;
    objectMap = null;
    try {
      if (game.players[1].getState() == Player.STARTED) {
        game.players[1].deallocate();
        game.players[1].stop();
      }
      if (game.players[2].getState() == Player.STARTED) {
        game.players[2].deallocate();
        game.players[2].stop();
      }
      if (game.players[3].getState() == Player.STARTED) {
        game.players[3].deallocate();
        game.players[3].stop();
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Reloads the level on every show, and resuming decides whether progress is kept. The profile's
   * car image is loaded when none is, and a downloaded car image replaces it when car 5 is selected
   * and one is present; one that cannot be decoded leaves the profile's car. The final notify wakes
   * run if it is parked after a stop.
   */
  public final void showNotify()
  {
    DirtyBiker.setCurrentCanvas(this);
    game.menuCanvas.hideNotify();
    lastInputTime = System.currentTimeMillis();
    lastTickTime = lastInputTime;

    screenWidth = 240;
    screenHeight = 400;
    // The reload comes first so trackImage and the maps exist before the sheet width is read
    // below.
    resetLevel();
    try {
      gameData.loadCarData();

      if (carImage == null) {
        carImage = Image.createImage("/car" + (gameData.selectedCar + 1) + ".png");
      }
      if ((gameData.downloadedCar != null) && (gameData.selectedCar + 1 == 5)) {
        byte[] carbytes = gameData.downloadedCarImage.getBytes();
        carImage = Image.createImage(carbytes, 0, carbytes.length);
      }
      imageWidth = trackImage.getWidth();
    }
    catch (Exception e)
    {
    }

    // A 992 px strip, 32 frames of 31 px, gives 992 / 62 = 16 frames per half turn and an offset
    // of 8, the values the tables and the step maths need.
    frameCount = (carImage.getWidth() / (2 * carWidth));
    frameOffset = (frameCount / 2);
    try
    {
      synchronized (this) {
        notify();
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Game thread body. The outer loop lasts while this thread is gameThread; the inner loop runs
   * one frame per pass while stopped is false. A frame picks a sound, advances the race once the
   * countdown has ended, checks for the idle pause, waits sleepMs, repaints and, after a won level
   * 4 or 5, stops. When the inner loop ends on a requested stop, run saves, returns to the menu
   * and waits for showNotify's notify.
   */
  public final void run() {
    for (Thread currentThread = Thread.currentThread(); currentThread == gameThread; currentThread = Thread.currentThread())
    {
      while (!gameData.stopped)
      {
        try
        {
          if (!paused)
          {
            System.out.println("in game000000000000000");
            // Sound 4 while the finish screen is due, 3 once phase has moved on, 2 during play.
            if ((gameData.finished[0]) && (phase == 1)) {
              System.out.println("in gameaaaaaaaaaaa");
              System.out.println("in game1111111111");
              game.playSound(4);
            }
            else if ((gameData.finished[0]) && (phase > 1)) {
              System.out.println("in game2222222222");
              game.playSound(3);
            }
            else {
              System.out.println("in game333333333333");
              game.playSound(2);
            }

            // Nothing moves until drawCountdown sets raceStarted.
            if (gameData.raceStarted)
            {
              System.out.println("in game5555555555");
              if (gameData.finished[0]) {
                updateTimeDigits();
                System.out.println("in game77777777777777");
                // Record check, field by field: a lower raceTime[0], or an equal one with a lower
                // [1], or equal [0] and [1] with a lower [2], replaces slot 0 and its name. It
                // runs on every frame after the finish, but after one replacement the times are
                // equal and nothing more changes.
                if (gameData.raceMode)
                {
                  // Race records are kept per level and lap count: level 2 with 3 laps uses index
                  // 1 + 15 = 16. Time trial uses level - 1.
                  int index = gameData.level - 1 + 5 * gameData.lapCount;
                  if (gameData.recordTimes[index][0][0] > gameData.raceTime[0])
                  {
                    gameData.recordNames[index] = gameData.playerName;
                    gameData.recordTimes[index][0][0] = gameData.raceTime[0];
                    gameData.recordTimes[index][0][1] = gameData.raceTime[1];
                    gameData.recordTimes[index][0][2] = gameData.raceTime[2];
                  }
                  else if (gameData.recordTimes[index][0][0] == gameData.raceTime[0])
                  {
                    if (gameData.recordTimes[index][0][1] > gameData.raceTime[1])
                    {
                      gameData.recordNames[index] = gameData.playerName;
                      gameData.recordTimes[index][0][0] = gameData.raceTime[0];
                      gameData.recordTimes[index][0][1] = gameData.raceTime[1];
                      gameData.recordTimes[index][0][2] = gameData.raceTime[2];
                    }
                    else if ((gameData.recordTimes[index][0][1] == gameData.raceTime[1]) && (gameData.recordTimes[index][0][2] > gameData.raceTime[2]))
                    {
                      gameData.recordNames[index] = gameData.playerName;
                      gameData.recordTimes[index][0][0] = gameData.raceTime[0];
                      gameData.recordTimes[index][0][1] = gameData.raceTime[1];
                      gameData.recordTimes[index][0][2] = gameData.raceTime[2];
                    }
                  }
                }
                else if (gameData.recordTimes[(gameData.level - 1)][0][0] > gameData.raceTime[0])
                {
                  gameData.recordNames[(gameData.level - 1)] = gameData.playerName;
                  gameData.recordTimes[(gameData.level - 1)][0][0] = gameData.raceTime[0];
                  gameData.recordTimes[(gameData.level - 1)][0][1] = gameData.raceTime[1];
                  gameData.recordTimes[(gameData.level - 1)][0][2] = gameData.raceTime[2];
                }
                else if (gameData.recordTimes[(gameData.level - 1)][0][0] == gameData.raceTime[0])
                {
                  if (gameData.recordTimes[(gameData.level - 1)][0][1] > gameData.raceTime[1])
                  {
                    gameData.recordNames[(gameData.level - 1)] = gameData.playerName;
                    gameData.recordTimes[(gameData.level - 1)][0][0] = gameData.raceTime[0];
                    gameData.recordTimes[(gameData.level - 1)][0][1] = gameData.raceTime[1];
                    gameData.recordTimes[(gameData.level - 1)][0][2] = gameData.raceTime[2];
                  }
                  else if ((gameData.recordTimes[(gameData.level - 1)][0][1] == gameData.raceTime[1]) && (gameData.recordTimes[(gameData.level - 1)][0][2] > gameData.raceTime[2]))
                  {
                    gameData.recordNames[(gameData.level - 1)] = gameData.playerName;
                    gameData.recordTimes[(gameData.level - 1)][0][0] = gameData.raceTime[0];
                    gameData.recordTimes[(gameData.level - 1)][0][1] = gameData.raceTime[1];
                    gameData.recordTimes[(gameData.level - 1)][0][2] = gameData.raceTime[2];
                  }
                }
              } else {
                System.out.println("in game666666666666");
                // Without the brake key the player moves through moveCarForward every frame.
                // Holding the brake switches to moveCarBackward, which steps the opposite way.
                if (!brakeHeld)
                  moveCarForward();
                else if (brakeHeld)
                  moveCarBackward();
                // The clock stops as soon as the player's finish count starts.
                if (gameData.finishTicks[0] == 0) {
                  nowTime = System.currentTimeMillis();
                  elapsedTime = nowTime - lastTickTime;
                  if (elapsedTime >= 1L) {
                    // Each 9 ms adds one unit to raceTime[2]; at 90 it rolls into raceTime[1],
                    // which rolls into raceTime[0] at 60. A 27 ms frame adds 3; the remainder of
                    // the division is not carried, because lastTickTime moves by the full elapsed
                    // time.
                    gameData.raceTime[2] += elapsedTime / 9L;
                    if (gameData.raceTime[2] >= 90)
                    {
                      gameData.raceTime[1] += 1;
                      if (gameData.raceTime[1] >= 60)
                      {
                        gameData.raceTime[0] += 1;
                        gameData.raceTime[1] = 0;
                      }
                      gameData.raceTime[2] = 0;
                    }
                    lastTickTime += elapsedTime;
                    updateTimeDigits();
                  } }
              }

              // Computer cars move only in race mode; the corners are then refreshed for the next
              // frame's overlap tests.
              if (gameData.raceMode) {
                updateCars();
              }
              updateCorners();
              System.out.println("in game88888888888");
              // After the finish, the HUD speed bar drains by 8 per frame.
              if ((gameData.speedLevel > 0) && (gameData.finished[0])) {
                gameData.speedLevel -= 8;
              }

              // Level 2 snow: a flake of size 0 respawns at a random point with size 5; the others
              // drift 1 px left and 1 px down each frame.
              if (gameData.level == 2) {
                for (int i = 0; i < 15; i++) {
                  if (snowflakes[i][2] == 0) {
                    snowflakes[i][0] = random.nextInt(0, 240);
                    snowflakes[i][1] = random.nextInt(0, 300);
                    snowflakes[i][2] = 5;
                  }
                  else {
                    snowflakes[i][0] -= 1;
                    snowflakes[i][1] += 1;
                    if (snowTick > 5) {
                      snowflakes[i][2] -= 1;
                      snowTick = 0;
                    }
                    else
                    {
                      snowTick++;
                    }
                  }
                }
              }
            }
          }
          currentTime = System.currentTimeMillis();
          idleTime = (currentTime - lastInputTime);
          // 60 s without a key during a race pauses the game and slows the loop to 150 ms;
          // lastInputTime moves up to now.
          if ((idleTime >= 60000L) && (!paused) && (gameData.raceStarted))
          {
            lastInputTime += idleTime;
            paused = true;
            sleepMs = 150;
          }
          if (paused)
          {
            if (menuX > -177)
              menuX -= 15;
            else
              menuX = 240;
            if (menuFrame < 2)
              menuFrame = ((byte)(menuFrame + 1));
            else
              menuFrame = 0;
          }
          // Timed wait on this object's monitor; a notify cuts it short.
          sleep(sleepMs);
          repaint();
          serviceRepaints();
          // phase reaches 30 only on a won level 4 or 5, so this ends the game after the
          // congratulation screen without keeping progress.
          if ((gameData.finished[0]) && (phase >= 30) && (
            (!gameData.stopped)))
          {
            gameData.resuming = false;
            stopRequested = true;
            gameData.stopped = true;
            resetCarState();
          }
        }
        catch (Exception e)
        {
          System.out.println("error in gamecanvas run");
          e.printStackTrace();
        }
      }
      // Only requested stops save and return to the menu; the thread then waits in sleep(0) until
      // showNotify notifies it.
      if (stopRequested)
      {
        gameData.saveState(false);
        gameData.saveRecords(gameData.raceMode);
        // Restores the sound flag from the settings before the menu shows.
        if (game.settings.soundEnabled)
          game.soundOn = true;
        else if (!game.settings.soundEnabled)
          game.soundOn = false;
        game.showMenu(game.menuIndex / 10);
        stopRequested = false;
        sleep(0);
      }
    }
  }

  /**
   * 0 waits until notified, -1 notifies a waiting thread, and any other value waits up to that
   * many ms. All use this object's monitor, which showNotify also notifies.
   */
  private void sleep(int time)
  {
    try {
      synchronized (this)
      {
        if (time == 0) {
          wait();
        } else if (time == -1)
          notify();
        else
          wait(time);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Draws the object layer over the cars across the window paint computed; cells of 0 stay empty
   * and others draw sheet index value - 1.
   */
  private void drawMap(Graphics g) { try {
      drawX = viewOffsetX;
      drawY = viewOffsetY;
      tileValue = 0;
      for (rowIndex = viewRowStart; rowIndex < viewRowEnd; rowIndex++) {
        for (colIndex = viewColStart; colIndex < viewColEnd; colIndex++)
        {
          tileValue = objectMap[rowIndex][colIndex];

          if (tileValue > 0) {
            tileValue -= 1;
            drawTile(g, trackImage, tileWidth, tileWidth, drawX, drawY, tileValue);
          }

          drawX += tileWidth;
        }
        drawY += tileHeight;
        drawX = viewOffsetX;
      }
    }
    catch (ArithmeticException e) {
    }
  }

  /**
   * Driven by paint. Each call draws the current digit with blocks one pixel larger, from 1 up to
   * 12, then moves on: 3, then 2, then 1. After the last one raceStarted is set and
   * cars and timer start. Blocks are centred on the screen; at size 12 the 3 x 5 digit covers x
   * 108..144 and y 176..236. The row and column counters live in gameData and are reset to 0 after
   * each pass because the loops have no initialiser.
   */
  private void drawCountdown(Graphics g) {
    g.setColor(23, 222, 18);

    if (!gameData.countThreeShown) {
      for (; gameData.countRow < 5; gameData.countRow += 1) {
        for (; gameData.countCol < 3; gameData.countCol += 1)
          if (countdownThree[gameData.countRow][gameData.countCol] == 1)
          {
            g.fillRect(screenWidth / 2 - 1 * gameData.countBlockSize + gameData.countCol * gameData.countBlockSize, screenHeight / 2 - 2 * gameData.countBlockSize + gameData.countRow * gameData.countBlockSize, gameData.countBlockSize, gameData.countBlockSize);
          }
        gameData.countCol = 0;
      }

      if (gameData.countBlockSize >= 12) {
        gameData.countThreeShown = true;
        gameData.countBlockSize = 1;
      }
      gameData.countRow = 0;
      gameData.countCol = 0;
    }
    if ((gameData.countThreeShown) && (!gameData.countTwoShown)) {
      for (; gameData.countRow < 5; gameData.countRow += 1) {
        for (; gameData.countCol < 3; gameData.countCol += 1)
          if (countdownTwo[gameData.countRow][gameData.countCol] == 1)
          {
            g.fillRect(screenWidth / 2 - 1 * gameData.countBlockSize + gameData.countCol * gameData.countBlockSize, screenHeight / 2 - 2 * gameData.countBlockSize + gameData.countRow * gameData.countBlockSize, gameData.countBlockSize, gameData.countBlockSize);
          }
        gameData.countCol = 0;
      }

      if (gameData.countBlockSize >= 12) {
        gameData.countTwoShown = true;
        gameData.countBlockSize = 1;
      }
      gameData.countRow = 0;
      gameData.countCol = 0;
    }
    if ((gameData.countThreeShown) && (gameData.countTwoShown) && (!gameData.raceStarted)) {
      for (; gameData.countRow < 5; gameData.countRow += 1) {
        for (; gameData.countCol < 3; gameData.countCol += 1)
          if (countdownOne[gameData.countRow][gameData.countCol] == 1)
          {
            g.fillRect(screenWidth / 2 - 1 * gameData.countBlockSize + gameData.countCol * gameData.countBlockSize, screenHeight / 2 - 2 * gameData.countBlockSize + gameData.countRow * gameData.countBlockSize, gameData.countBlockSize, gameData.countBlockSize);
          }
        gameData.countCol = 0;
      }

      if (gameData.countBlockSize >= 12) {
        gameData.raceStarted = true;
        lastTickTime = System.currentTimeMillis();
        gameData.countThreeShown = false;
        gameData.countTwoShown = false;
        gameData.countBlockSize = 1;
      }
      gameData.countRow = 0;
      gameData.countCol = 0;
    }
    // The size grows by one per paint, so each digit lasts about 12 paints.
    gameData.countBlockSize += 1;
  }

  /**
   * Splits each raceTime field into tens and units for the HUD and the end screens: {1, 7, 42}
   * becomes 0, 1, 0, 7, 4, 2.
   */
  private void updateTimeDigits()
  {
    if (gameData.raceTime[0] < 10) {
      timeDigits[0] = 0;
      timeDigits[1] = gameData.raceTime[0];
    }
    else {
      timeDigits[0] = ((byte)(gameData.raceTime[0] / 10));
      timeDigits[1] = ((byte)(gameData.raceTime[0] % 10));
    }

    if (gameData.raceTime[1] < 10) {
      timeDigits[2] = 0;
      timeDigits[3] = gameData.raceTime[1];
    }
    else {
      timeDigits[2] = ((byte)(gameData.raceTime[1] / 10));
      timeDigits[3] = ((byte)(gameData.raceTime[1] % 10));
    }

    if (gameData.raceTime[2] < 10) {
      timeDigits[4] = 0;
      timeDigits[5] = gameData.raceTime[2];
    }
    else
    {
      timeDigits[4] = ((byte)(gameData.raceTime[2] / 10));
      timeDigits[5] = ((byte)(gameData.raceTime[2] % 10));
    }
  }

  /**
   * Draws each live flake as a filled circle of diameter size, placed up and to the left of its
   * point by that size.
   */
  private static void drawSnow(int[][] snowflakes, Graphics g)
  {
    for (int i = 0; i < 15; i++)
      if (snowflakes[i][2] != 0) {
        int size = snowflakes[i][2];
        g.fillArc(snowflakes[i][0] - size, snowflakes[i][1] - size, size, size, 0, 360);
      }
  }

  /**
   * Draw order: terrain, computer cars, player, object layer, snow, countdown, HUD, touch buttons
   * and pause icon, then any end screen on top. While paused, only the animated pause screen is
   * drawn. Any exception is printed and ends the frame.
   */
  public final void paint(Graphics g)
  {
    try
    {
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      if (!paused)
      {
        if (!mapReady)
          return;

        try
        {
          // Visible window. With viewY -100 the first row is 6, drawn at y -4, and rows stop at 33
          // or the map end. With viewX -50 the first column is 3, backed up to 2 and drawn at x
          // -18, and columns stop at 20.
          viewRowStart = (gameData.viewY < 0 ? -gameData.viewY / tileHeight : 0);

          viewOffsetY = (gameData.viewY + viewRowStart * tileHeight);
          viewRowEnd = (viewRowStart + screenHeight / tileHeight + 2);
          viewRowEnd = (viewRowEnd <= mapRows ? viewRowEnd : mapRows);
          viewColStart = (gameData.viewX < 0 ? -gameData.viewX / tileWidth : 0);

          viewColStart = (viewColStart - (viewColStart > 0 ? 1 : 0));
          viewOffsetX = (gameData.viewX + viewColStart * tileWidth);
          viewColEnd = (viewColStart + screenWidth / tileWidth + 3);
          viewColEnd = (viewColEnd <= mapCols ? viewColEnd : mapCols);
          tilesPerRowView = (imageWidth / tileWidth);

          drawX = viewOffsetX;
          drawY = viewOffsetY;
          tileValue = 0;

          for (rowIndex = viewRowStart; rowIndex < viewRowEnd; rowIndex += 1) {
            for (colIndex = viewColStart; colIndex < viewColEnd; colIndex += 1) {
              // Every terrain cell is drawn, as sheet index value - 1.
              tileValue = terrainMap[rowIndex][colIndex];

              tileValue -= 1;
              drawTile(g, trackImage, tileWidth, tileWidth, drawX, drawY, tileValue);

              drawX += tileWidth;
            }
            drawY += tileHeight;
            drawX = viewOffsetX;
          }
          // White strip across columns 1..6 of row 9, the finish row in the player's lap tracking,
          // shifted by the scroll into screen space.
          g.setColor(255, 255, 255);
          g.fillRect(tileWidth - gameData.scrollX, 9 * tileHeight - gameData.scrollY, 6 * tileWidth, 4);
        }
        catch (ArithmeticException e)
        {
          System.out.println("11111 " + tileValue + " " + tilesPerRowView);
        }

        g.setColor(255, 0, 0);

        if (gameData.raceMode) {
          for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            // Computer cars go from track to screen pixels by subtracting the scroll; the player
            // is already in screen pixels.
            drawFrame(g, carImages[rowIndex], carWidth, carHeight, gameData.carX[(rowIndex + 1)] - gameData.scrollX, gameData.carY[(rowIndex + 1)] - gameData.scrollY, gameData.carDirection[(rowIndex + 1)]);
          }
        }
        drawFrame(g, carImage, carWidth, carHeight, gameData.carX[0], gameData.carY[0], gameData.carDirection[0]);
        // The object layer goes after the cars so they pass under it.
        drawMap(g);

        if (gameData.level == 2) {
          g.setColor(255, 255, 255);
          drawSnow(snowflakes, g);
        }
        if (!gameData.raceStarted) {
          drawCountdown(g);
        }
        drawHud(g);
        g.drawImage(leftImage, 0, 350, 0);
        g.drawImage(rightImage, 212, 350, 0);
        g.drawImage(downImage, 110, 350, 0);
        g.drawImage(pauseImage, 210, 0, 0);
        // A level-4 win shows the congratulation screen only when loadDownload leaves no download
        // data; with data present, phase stays 1 and the ordinary finish screen shows instead.
        if ((gameData.finished[0]) && (gameData.positions[0] == 1) && (gameData.level == 4) && (phase < 30)) {
          gameData.loadDownload();
          if (gameData.downloadData == null) {
            drawCongratsScreen(g);
            phase += 1;
          }

        }

        // A level-5 win always ends on the congratulation screen; each shown frame raises phase
        // until run stops the game at 30.
        if ((gameData.finished[0]) && (gameData.positions[0] == 1) && (gameData.level == 5) && (phase < 30)) {
          drawCongratsScreen(g);
          phase += 1;
          return;
        }
        if ((gameData.finished[0]) && (phase == 1))
        {
          drawFinishScreen(g);
          return;
        }
      }
      else
      {
        // Pause images load on first use and are freed by keyPressed on resume.
        if (menuBackgrounds == null) {
          menuBackgrounds = new Image[3];
          for (int i = 0; i < 3; i++) {
            menuBackgrounds[i] = Image.createImage("/" + (i + 1) + ".jpg");
          }
        }
        if (menuCarImage == null) {
          menuCarImage = Image.createImage("/menucar.png");
        }
        g.drawImage(menuBackgrounds[menuFrame], 0, 0, 0);
        drawFrame(g, menuCarImage, 177, 40, menuX, 279, menuFrame);
      }
    }
    catch (Exception e)
    {
      System.out.println("error in gamecanvas paint");
      e.printStackTrace();
    }
  }

  /**
   * Lifting the pointer in any of the three control zones releases keys as keyReleased does; other
   * areas do nothing.
   */
  protected final void pointerReleased(int x, int y)
  {
    if ((x >= 100) && (x <= 150) && (y >= 320) && (y <= 375))
    {
      keyReleased(1);
    }

    if ((x >= 0) && (x <= 50) && (y >= 324) && (y <= 400))
    {
      keyReleased(1);
    }

    if ((x >= 190) && (x <= 240) && (y >= 320) && (y <= 400))
    {
      keyReleased(1);
    }
  }

  /**
   * Touch zones along the bottom: the left 50 px send the left key, x 100..150 the brake, and
   * x 190..240 the right key. The top-right 40 px square stops the game. The finish prompt
   * area sends key 5 once drawFinishScreen has set touchEnabled.
   */
  protected final void pointerPressed(int x, int y)
  {
    if ((x >= 100) && (x <= 150) && (y >= 320) && (y <= 375))
    {
      keyPressed(-2);
    }

    if ((x >= 0) && (x <= 50) && (y >= 324) && (y <= 400))
    {
      keyPressed(-3);
    }

    if ((x >= 190) && (x <= 240) && (y >= 320) && (y <= 400))
    {
      keyPressed(-4);
    }

    if ((x >= 200) && (x <= 240) && (y >= 0) && (y <= 40))
    {
      keyPressed(-7);
    }

    // This area covers the prompt line, which is drawn at y 172.
    if ((x >= 37) && (x <= 212) && (y >= 150) && (y <= 200) && (touchEnabled))
    {
      keyPressed(KEY_NUM5);
    }
  }

  /**
   * The box is 11 x 5 tiles from tile (2, 7), i.e. 176 x 80 px at (32, 112), filled with
   * blockImage at 16 px steps. The prompt toggles every frame, so
   * it blinks, and its first appearance enables the touch area that sends key 5.
   */
  private void drawFinishScreen(Graphics g)
  {
    g.setColor(38, 142, 1);
    g.drawRoundRect(2 * tileWidth - 1, 7 * tileHeight - 1, 11 * tileWidth + 2, 5 * tileHeight + 2, 20, 20);

    g.setColor(18, 64, 1);
    g.drawRoundRect(2 * tileWidth, 7 * tileHeight, 11 * tileWidth, 5 * tileHeight, 2, 2);

    g.setColor(45, 217, 1);
    g.drawRoundRect(2 * tileWidth + 1, 7 * tileHeight + 1, 11 * tileWidth - 2, 5 * tileHeight - 2, 15, 15);

    boundMinY += 1;
    for (int row = 7; row < 12; row++) {
      for (int col = 2; col < 13; col++) {
        g.drawImage(blockImage, col << 4, row << 4, 0);
      }
    }

    // Text lines sit at tile rows 7, 8, 9 and 10 of the box, centred at x 120.
    TextRenderer.drawString(g, gameData.playerName + "   Time taken", 120, 7 * tileHeight + 8, Graphics.HCENTER | Graphics.TOP);
    TextRenderer.drawString(g, "" + timeDigits[0] + timeDigits[1] + " : " + timeDigits[2] + timeDigits[3] + " : " + timeDigits[4] + timeDigits[5], 120, 8 * tileHeight + 8, Graphics.HCENTER | Graphics.TOP);
    if (gameData.raceMode)
      TextRenderer.drawString(g, "Position : " + gameData.positions[0], 120, 9 * tileHeight + 8, Graphics.HCENTER | Graphics.TOP);
    // Winners get the next-track prompt and others the retry prompt.
    if (((gameData.raceMode) && (gameData.positions[0] == 1)) || (!gameData.raceMode)) {
      if (nextTrackPrompt) {
        TextRenderer.drawString(g, "Touch for next track", 120, 10 * tileHeight + 12, Graphics.HCENTER | Graphics.TOP);
        touchEnabled = true;
        nextTrackPrompt = false;
      }
      else {
        nextTrackPrompt = true;
      } } else {
        if (nextTrackPrompt) {
          TextRenderer.drawString(g, "Touch to try again", 120, 10 * tileHeight + 12, Graphics.HCENTER | Graphics.TOP);
          nextTrackPrompt = false;
          touchEnabled = true;
        } else
          nextTrackPrompt = true;
      }
  }

  /**
   * Draws the congratulation background and banner, then the player's name and time at y 264 and
   * 280. Both images are created on each call; if either fails to load, the rest is skipped.
   */
  private void drawCongratsScreen(Graphics g) {
    try {
      g.drawImage(Image.createImage("/1.jpg"), 0, 0, 0);
      g.drawImage(Image.createImage("/cong.png"), 0, 200, 0);
      TextRenderer.drawString(g, gameData.playerName + "   Time taken", 120, 17 * tileHeight - 8, Graphics.HCENTER | Graphics.TOP);

      TextRenderer.drawString(g, "" + timeDigits[0] + timeDigits[1] + " : " + timeDigits[2] + timeDigits[3] + " : " + timeDigits[4] + timeDigits[5], 120, 18 * tileHeight - 8, Graphics.HCENTER | Graphics.TOP);

    }
    catch (IOException e) {
    }
  }

  /**
   * The speed bar draws speedLevel images 2 px apart from x 40, so the
   * 44th lands at x 126, inside the 90 px box at 38. The lap counter shows frame laps[0], held at
   * lapCount - 1 once all laps are done, over frame lapCount - 1. Time trial shows frame 0 on both
   * sides.
   */
  private void drawHud(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(38, 383, 90, 17);
    for (int i = 0; i < gameData.speedLevel; i++) {
      g.drawImage(speedBarImage, 40 + (i << 1), 398, Graphics.BOTTOM | Graphics.LEFT);
    }
    g.drawImage(penalImage, 0, 399, Graphics.BOTTOM | Graphics.LEFT);
    if (gameData.raceMode) {
      if (gameData.laps[0] < gameData.lapCount) {
        drawFrame(g, numberImage, 7, 7, 20, 388, gameData.laps[0]);
      }
      else {
        drawFrame(g, numberImage, 7, 7, 20, 388, gameData.lapCount - 1);
      }
      g.setColor(0, 0, 0);
      g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawString("/", 24, 398, Graphics.BOTTOM | Graphics.LEFT);
      drawFrame(g, numberImage, 7, 7, 31, 388, gameData.lapCount - 1);
    }
    else {
      drawFrame(g, numberImage, 7, 7, 20, 388, 0);
      g.setColor(0, 0, 0);
      g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawString("/", 24, 398, Graphics.BOTTOM | Graphics.LEFT);
      drawFrame(g, numberImage, 7, 7, 31, 388, 0);
    }
    // Six time digits in pairs at x 139/155, 173/189 and 207/223, each a 14 px frame of
    // digitalImage.
    drawFrame(g, digitalImage, 14, 14, 139, 382, timeDigits[0]);
    drawFrame(g, digitalImage, 14, 14, 155, 382, timeDigits[1]);
    drawFrame(g, digitalImage, 14, 14, 173, 382, timeDigits[2]);
    drawFrame(g, digitalImage, 14, 14, 189, 382, timeDigits[3]);
    drawFrame(g, digitalImage, 14, 14, 207, 382, timeDigits[4]);
    drawFrame(g, digitalImage, 14, 14, 223, 382, timeDigits[5]);
  }

  /**
   * Moves the view by delta only if it stays between screenWidth - trackWidthPx (-400) and 0, and
   * reports whether it moved; on false the callers move the car instead. At viewX -396 a delta of
   * -8 would give -404, so it returns false.
   */
  private boolean shiftViewX(int delta) {
    int newX = gameData.viewX + delta;
    if ((newX <= 0) && (newX + trackWidthPx >= screenWidth))
    {
      gameData.viewX += delta;
      return true;
    }
    return false;
  }

  /**
   * Vertical counterpart of shiftViewX, with limits -560 and 0.
   */
  private boolean shiftViewY(int delta) {
    int newY = gameData.viewY + delta;
    if ((newY <= 0) && (newY + trackHeightPx >= screenHeight))
    {
      gameData.viewY += delta;
      return true;
    }
    return false;
  }
}

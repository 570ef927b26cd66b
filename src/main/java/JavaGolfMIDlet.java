/*
 * Runs a golf game as a MIDlet whose current screen is the byte state. tickFrame advances that
 * state by one step, setState enters a new state and builds its panels from layout tables, and
 * paintScreen draws the current state. Strings come from the /text resource into one byte array.
 * Data tables, images and sounds are sliced from three asset banks, addressed by a single global
 * offset that is split at 26462 and 36990. Career progress and any rounds in progress are stored
 * in record 1 of the GolfClub record store, packed little-endian in one fixed field order that
 * loadAssets and saveGame must share. The tick side and the paint side work on the same fields,
 * and the updating and painting flags keep their passes apart.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All game state is held in public fields of this one object. The canvas and every PanelRenderer
 * receive a reference to it in their constructors, so they can reach these fields directly.
 */
public class JavaGolfMIDlet extends MIDlet
{
    /**
     * Nine sound players, one for each offset and length pair in soundRanges. loadAssets replaces
     * this array with a fresh one and fills each slot whose length is nonzero. A slot stays null
     * when building its player throws, and playSound then does nothing for that index.
     */
    public Player soundPlayers[]=new Player[9];
    // offset and length of each sound inside the asset data
    public int soundRanges[]={22107,199,22306,214,22520,339,22859,218,23077,122,23199,891,24090,1118,25208,999,26207,255};
    /**
     * Background music player, built in loadAssets from the /music resource and prefetched. It
     * stays null if creation fails, and updateMusic checks for that first.
     */
    public Player musicPlayer;
    /**
     * Set by pauseApp when it stopped the music, so that startApp starts it again.
     */
    public boolean resumeMusic;

    /**
     * Final, and created in the constructor before setState(0) runs. setState reads
     * canvas.gameMode, canvas.lieType and other canvas fields on every call.
     */
    public final GolfCanvas canvas;
    public GameTimerTask ticker;
    public Timer timer;
    public Display display;
    /**
     * Starts true, so tickFrame and paintScreen return at once until startApp shows the canvas.
     * pauseApp sets it again.
     */
    public boolean paused=true;
    /**
     * Marks progress that has not been written yet. setState calls saveGame on entering states 3,
     * 5 or 30 while this is set, and saveGame clears it once the record store write has succeeded.
     */
    public boolean saveNeeded;
    /**
     * Set by pauseApp when the application is paused in state 10, 11 or 12. The next tick in state
     * 10 or 11 clears it and opens pause menu 13. In state 12 it opens menu 42 instead, from which
     * the ball flight can resume.
     */
    public boolean pendingPause;
    /**
     * Key flags collected between ticks. As this code uses them, 2 and 8 move up and down in
     * lists, 4 and 6 move sideways, 5 confirms, and 11 leaves the swing in state 11. Handlers
     * clear a flag they consume, and takeKeyPresses clears all twelve.
     */
    public boolean keysPressed[];

    public byte prevState;// previous game state
    /**
     * Starts at -1, so the constructor's setState(0) records -1 as prevState. States 43 to 48 are
     * text pages; the right soft key steps through them and leaves from 48 to the main menu.
     */
    public byte state=-1;
    /**
     * Three asset banks of 26462, 10528 and 18222 bytes. A global offset below 26462 falls in bank
     * 0. Offsets 26462 to 36989 fall in bank 1, less 26462, and offsets from 36990 fall in bank 2,
     * less 36990. readBytes, createImageAt and createRecoloredImage all split offsets this way.
     * Bank 0 is set to null on entering state 1, so offsets below 26462 must not be read after
     * that.
     */
    public byte assetData[][];
    /**
     * All strings packed end to end, one byte per character. loadStrings keeps only the low 8 bits
     * of each char.
     */
    public byte textData[];
    /**
     * String i occupies textData from textOffsets[i] up to, but not including, textOffsets[i+1].
     * The 267 entries bound strings 0 to 265.
     */
    public short textOffsets[];
    public Font font;
    public int layoutInts[];
    /**
     * Par of each of the 18 holes, indexed by hole number 0 to 17.
     */
    public byte holePars[];
    /**
     * Four bytes per opponent, for 8 opponents. Each of the four values weights the simulated hole
     * scores in state 15. State 34 draws each value v as a bar of v+1 cells.
     */
    public byte opponentStats[];
    /**
     * Story stage records stored back to back. Each record is a group size n, then n opponent
     * numbers, then a hole count m, then m hole numbers counted from 1. The next record starts
     * 2+n+m bytes later, which is how every loop over this array advances its offset. For example,
     * bytes 2,3,5,2,1,4 describe opponents 3 and 5 playing holes 1 and 4, and the next record
     * begins 6 bytes on.
     */
    public byte playerGroups[];
    /**
     * Challenge tables. Byte 100+i is the type t of challenge i. For a type t, byte t gives the
     * hole (for types other than 19), and 20+t gives the weather. Bytes 40+t and 60+t go into
     * canvas.windVector[4] and [5]. Byte 80+t is the number of consecutive shots, with 0 for a
     * challenge decided by one shot.
     */
    public byte courseData[];
    /**
     * Copy of playerStats taken on entering state 39. The points screen never lets a value drop
     * below this copy, so only points spent in the current session can be taken back.
     */
    public byte statsAtEntry[]=new byte[4];
    /**
     * Golfer frame strips, indexed by frame set. The swing meter in state 11 uses set playerOnTurn
     * in mode 3 and set 0 otherwise. It treats the first image of a set as four frames side by
     * side.
     */
    public Image frameImages[][]=new Image[2][];
    /**
     * Source of the panel corners, cut from bank 0 at offset 0 during loadAssets.
     */
    public Image cornerImage;
    /**
     * Strip of bar cells spaced 9 pixels apart. createBarImage copies the first cell for filled
     * slots and the second cell for empty ones.
     */
    public Image barImage;
    public Image digitsImage;
    /**
     * Tile that paintScreen repeats across the whole screen behind the menu panels.
     */
    public Image bgPattern;
    /**
     * Offset and length pairs for 12 images, stored at index 2i and 2i+1. A zero length skips
     * building that image.
     */
    public int imageOffsets[];
    /**
     * Offset and length pairs for an alternative set of the same 12 images. loadAssets reads 48
     * ints here but uses only the first 24.
     */
    public int altImageOffsets[];
    /**
     * Twelve images and their alternates, built from the two offset tables. Slot 1 of each is
     * rebuilt with a replaced palette.
     */
    public Image imgs[];
    public Image imgsAlt[];
    /**
     * Copies of images 4 to 11 in which every palette entry the PNG holds, up to 256, is set to 0.
     */
    public Image thumbnails[];

    /**
     * Two lists of 32 panel renderers. List 0 is the screen on show and list 1 is the one being
     * built for the next screen. When a slide ends, updateSprites swaps the objects between the
     * lists, so list 1 can be cleared and reused.
     */
    public PanelRenderer sprites[][];
    /**
     * The message of states 9 and 20, built apart from the two lists: the paint thread draws it
     * while the tick goes on, and setState may fill list 1 for the next screen meanwhile.
     */
    public volatile PanelRenderer message;
    /**
     * Layout tables for the two sprite lists. Each table is a run of records whose low 4 bits give
     * the type: a panel header (type 1, 10 shorts) followed by its items of types 2 to 8.
     * setSpriteLayout and drawSprites number the items across the whole table, leaving out
     * headers, and item k uses sprites[list][k].
     */
    public short spriteLayouts[][];
    /**
     * Slide between the two lists, in 1/256 of the 240-pixel width. Positive values bring the new
     * screen in from the right and negative values from the left. updateSprites moves it by 48
     * each tick and ends the slide at 0. The value 256 draws both lists in place and finishes on
     * the next tick, which gives an instant switch.
     */
    public int scrollOffset;
    /**
     * Zero while state 15 still has achievement messages to show. It becomes 1 once the score or
     * distance message is built, and a fire press then leaves the screen.
     */
    public int scoreAvailable;
    /**
     * 0 while aiming in state 11, 1 while power rises, and 2 while the accuracy needle falls.
     * paintScreen draws the power needle from phase 1 and adds the spin needle from phase 2.
     */
    public int swingPhase;
    /**
     * Shot achievements found in state 12 in mode 0. State 15 pays out and clears one per entry,
     * using the 17 bonus bytes at offset 29352.
     */
    public boolean achievementFlags[]=new boolean[17];

    /**
     * Ticks since the current state was entered. setState does not reset it for states 9 and 20.
     * State 19 relies on this when it passes through 20 at tick 7 and switches back to 19
     * mid-count.
     */
    public int stateTicks=0;
    /**
     * updating and painting make tickFrame and paintScreen wait for each other, because the timer
     * thread and the paint thread share all state. Each waits and then sets its own flag while it
     * holds the MIDlet's lock, so the two cannot both pass at once.
     */
    public volatile boolean updating;
    public volatile boolean painting;
    /**
     * Set by setState, and cleared at the end of paintScreen and at the end of tickFrame. While it
     * is set, tickFrame does not pass keys to the panels, and menu states that rebuild their own
     * layout build it at once. It also lets a tickFrame nested inside setState get past the wait
     * loop.
     */
    public boolean inputHandled;

    /**
     * Bit 1 selects the metric branch of formatDistance, bit 2 mutes sound effects and bit 4 mutes
     * music. State 4 toggles each bit from its menu.
     */
    public byte settings;
    public byte accessoryChoice;
    public byte ballChoice;
    public byte coinsLeft;
    /**
     * Prize money at stake in a mode 0 round. Bonuses in state 15 change it, clamped at zero, and
     * finishing the round adds it to money and totalEarnings.
     */
    public int prizeMoney;
    public int money;
    public int totalEarnings;
    public int bestScore;
    public int holesPlayed;
    public int birdieCount;
    public int eagleCount;
    public int albatrossCount;
    public int aceCount;
    /**
     * Longest shot not holed outside match play, in the units of (distanceOf<<1)/5. longestShot is
     * the longest holed shot with club 16 in modes 0 and 1.
     */
    public int maxDistance;
    public int longestShot;
    /**
     * Bit i set means item i is owned. A new game owns accessory 0 and ball 0, and no entries of
     * clubBits. States 13 and 33 test clubBits by hole number.
     */
    public int accessoryBits;
    public int ballBits;
    public int clubBits;
    /**
     * Number of challenges cleared, which also unlocks challenge challengeStage. A pass of that
     * same challenge raises it by one.
     */
    public byte challengeStage;
    /**
     * Number of story stages cleared. It bounds how many stage records in playerGroups are walked,
     * and it rises on the first pass of stage stageIndex.
     */
    public byte stageIndex;
    /**
     * Four player stats, kept from 0 to 9 by state 39 and raised by spending coins. Stats 0 and 1
     * change the accuracy window, and the sum of all four changes the bogey threshold in mode 0.
     */
    public byte playerStats[]=new byte[4];
    /**
     * Per opponent: the story rounds finished against that opponent, and how many of them ended
     * with the opponent's total above the player's.
     */
    public short roundsPlayed[]=new short[8];
    public short lostCounts[]=new short[8];
    /**
     * Stage being played or viewed, kept at 11 or below when chosen from the mode menu.
     * challengeIndex does the same for challenges, up to 19.
     */
    public byte storyIndex;
    public byte challengeIndex;
    /**
     * Attempt number within a multi-shot or type 19 challenge. It is reset when mode 2 is chosen
     * from the mode menu.
     */
    public byte retryCount;
    /**
     * Enabled holes, 18 per game mode. Entry mode*18+h is 1 when hole h is part of that mode's
     * round.
     */
    public byte holeEnabled[]=new byte[72];
    public short holeScores[]=new short[234]; // strokes per hole, 18 per row: rows 0-4 players, rows 5-12 opponents
    /**
     * Set by evaluateShot. State 15 clears both before each check, and either of them being set
     * ends the stage or challenge and clears its holeIndex.
     */
    public boolean stageFailed;
    public boolean stagePassed;

    /**
     * Allocates the fixed buffers and loads strings 0 to 17 so that state 0 can show string 17. It
     * then builds the canvas and enters state 0 before the timer is created. The task is scheduled
     * last, with no delay and a 100 ms period, so nothing scheduled runs before the canvas and the
     * state exist.
     */
    public JavaGolfMIDlet()
    {
        System.gc();
        // These sizes must match the data. loadAssets reads exactly this many bytes into each
        // bank, and the strings must fit in 11379 bytes of textData.
        textData=new byte[11379];
        assetData=new byte[3][];
        assetData[0]=new byte[26462];
        assetData[1]=new byte[10528];
        assetData[2]=new byte[18222];
        textOffsets=new short[267];
        keysPressed=new boolean[12];
        font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        spriteLayouts=new short[2][];
        sprites=new PanelRenderer[2][];
        sprites[0]=new PanelRenderer[32];
        sprites[1]=new PanelRenderer[32];
        for (int i=0; i<32; i++)
        {
            sprites[0][i]=new PanelRenderer(this);
            sprites[1][i]=new PanelRenderer(this);
        }
        // Must run before loadStrings(18,265), because it sets textOffsets[18], where the second
        // call starts writing.
        loadStrings(0,17);
        canvas=new GolfCanvas(this);
        setState(0);
        display=Display.getDisplay(this);
        timer=new Timer();
        ticker=new GameTimerTask(this);
        // A period of 100 ms between task runs.
        timer.schedule(ticker,0L,100L);
    }

    /**
     * Reads strings in order from /text as modified UTF-8 records. Every string before start is
     * read and dropped, because the stream can only be read from its beginning. Strings start to
     * last are copied in, and each one's end becomes the next one's start offset. Any read error
     * ends the loop and leaves the remaining offsets as they were.
     */
    public final void loadStrings(int start,int last)
    {
        try
        {
            InputStream is=getClass().getResourceAsStream("/text");
            DataInputStream dis=new DataInputStream(is);
            for (int i=0; i<=last; i++)
            {
                char[] chars=dis.readUTF().toCharArray();
                // Strings before start still have to be read to move the stream forward, but their
                // offsets were set by an earlier call.
                if (i>=start)
                {
                    for (int j=0; j<chars.length; j++)
                    {
                        // Each char is cut to its low 8 bits, so only characters that fit in one
                        // byte survive into getString.
                        textData[j+textOffsets[i]]=(byte)chars[j];
                    }
                    // Offsets are shorts, so the packed text must stay below 32768 bytes; textData
                    // holds 11379.
                    textOffsets[i+1]=(short)(textOffsets[i]+chars.length);
                }
            }
            is.close();
        }
        catch (Exception e){}
        System.gc();
    }

    /**
     * Loads everything after the first screen, in an order that matters. First come the remaining
     * strings and the three banks, then the tables and images sliced from the banks, then the
     * saved game over freshly reset values. After that come the UI images, sounds and music, and
     * last the canvas's own assets. Each section catches its own failures, so the later sections
     * still run.
     */
    public final void loadAssets()
    {
        // Continues from string 18, whose start offset the constructor's call left in textOffsets.
        loadStrings(18,265);
        try
        {
            InputStream is=getClass().getResourceAsStream("/ditch");
            // readFully reads on until the whole bank is filled, however few bytes each read gives.
            new DataInputStream(is).readFully(assetData[0],0,26462);
            is.close();
            is=null;
            System.gc();

            is=getClass().getResourceAsStream("/gnrl1");
            new DataInputStream(is).readFully(assetData[1],0,10528);
            is.close();
            is=null;
            System.gc();

            is=getClass().getResourceAsStream("/gnrl2");
            new DataInputStream(is).readFully(assetData[2],0,18222);
            is.close();
        }
        catch(Exception e){}
        // Each table reader takes a global offset and a length in bytes. readInts(21086,288) gives
        // 72 ints and readBytes(21574,32) gives 32 bytes.
        layoutInts=readInts(21086,288);
        holePars=readBytes(21374,18);
        opponentStats=readBytes(21574,32);
        playerGroups=readBytes(21606,187);
        courseData=readBytes(21793,120);
        imageOffsets=readInts(21913,96);
        altImageOffsets=readInts(20770,192);
        imgs=new Image[12];
        imgsAlt=new Image[12];
        thumbnails=new Image[8];
        // Image i takes its offset from index 2i and its length from 2i+1. A zero length leaves
        // imgs[i] and imgsAlt[i] null.
        for (int i=0; i<12; i++)
        {
            if (imageOffsets[(i<<1)+1]!=0)
            {
                imgs[i]=createImageAt(imageOffsets[i<<1],imageOffsets[(i<<1)+1]);
                imgsAlt[i]=createImageAt(altImageOffsets[i<<1],altImageOffsets[(i<<1)+1]);
            }
            // Images 4 to 11 go into thumbnail slots 0 to 7, each built with a palette of 256 zero
            // entries.
            if (i>3)
            {
                thumbnails[i-4]=createRecoloredImage(imageOffsets[i<<1],imageOffsets[(i<<1)+1],new int[256]);
            }
        }
        // Slot 1 is rebuilt from image 0's bytes with the 17 colours at offset 29369 (68 bytes),
        // replacing what the loop built for slot 1.
        imgs[1]=createRecoloredImage(imageOffsets[0],imageOffsets[1],readInts(29369,68));
        imgsAlt[1]=createRecoloredImage(altImageOffsets[0],altImageOffsets[1],readInts(29369,68));
        // Runs before the record is read, so when no save exists or reading fails, the new-game
        // values stand.
        resetProgress();
        try
        {
            // Opened without creating it, so a missing store throws and the catch below keeps the
            // reset values. The store is closed before the bytes are parsed.
            RecordStore rs=RecordStore.openRecordStore("GolfClub",false);
            ByteArrayInputStream bais;
            try
            {
                bais=new ByteArrayInputStream(rs.getRecord(1));
            }
            finally
            {
                rs.closeRecordStore();
            }
            // The first byte is the format marker 1 that saveGame writes. Any other value skips
            // the whole restore.
            if (readPacked(bais,1)==1)
            {
                settings=(byte)readPacked(bais,1);
                accessoryChoice=(byte)readPacked(bais,1);
                ballChoice=(byte)readPacked(bais,1);
                canvas.playerOnTurn=(byte)readPacked(bais,1);
                challengeStage=(byte)readPacked(bais,1);
                stageIndex=(byte)readPacked(bais,1);
                storyIndex=(byte)readPacked(bais,1);
                challengeIndex=(byte)readPacked(bais,1);
                retryCount=(byte)readPacked(bais,1);
                coinsLeft=(byte)readPacked(bais,1);
                // Multi-byte fields are little-endian. Their widths of 2, 3 or 4 bytes must match
                // the writePacked calls in saveGame field for field, or every later field shifts.
                prizeMoney=readPacked(bais,2);
                money=readPacked(bais,4);
                totalEarnings=readPacked(bais,4);
                bestScore=readPacked(bais,2);
                holesPlayed=readPacked(bais,2);
                birdieCount=readPacked(bais,2);
                eagleCount=readPacked(bais,2);
                albatrossCount=readPacked(bais,2);
                aceCount=readPacked(bais,2);
                longestShot=readPacked(bais,3);
                maxDistance=readPacked(bais,4);
                accessoryBits=readPacked(bais,2);
                ballBits=readPacked(bais,2);
                clubBits=readPacked(bais,3);
                // Each read takes as many bytes as the array holds, so the array sizes here and in
                // the canvas form part of the record layout.
                bais.read(holeEnabled);
                bais.read(canvas.holeIndex);
                bais.read(playerStats);
                bais.read(canvas.accessoryType);
                bais.read(canvas.ballType);
                bais.read(canvas.swingStyle);
                bais.read(canvas.control);
                bais.read(canvas.club);
                bais.read(canvas.windVector);
                bais.read(canvas.weather);
                // The 234 stroke counts are 2 bytes each, and a (short) cast restores values that
                // were stored from shorts.
                for (int i=0; i<234; i++)
                {
                    holeScores[i]=(short)readPacked(bais,2);
                }
                for (int i=0; i<4; i++)
                {
                    canvas.aimAngle[i]=(short)readPacked(bais,2);
                }
                for (int i=0; i<8; i++)
                {
                    roundsPlayed[i]=(short)readPacked(bais,2);
                    lostCounts[i]=(short)readPacked(bais,2);
                }
                // Five sets of ball, start and last positions, one for each score row 0 to 4,
                // stored as 4-byte values.
                for (int i=0; i<5; i++)
                {
                    canvas.ballX[i]=readPacked(bais,4);
                    canvas.ballY[i]=readPacked(bais,4);
                    canvas.startX[i]=readPacked(bais,4);
                    canvas.startY[i]=readPacked(bais,4);
                    canvas.lastX[i]=readPacked(bais,4);
                    canvas.lastY[i]=readPacked(bais,4);
                }
            }
        }
        catch (Exception e){}
        // UI images from bank 0, built here because bank 0 is released when state 1 starts.
        cornerImage=createImageAt(0,0xa5);
        barImage=createImageAt(0x239,0xc7);
        digitsImage=createImageAt(0x300,0x15e);
        bgPattern=createImageAt(0xa5,0x194);
        // Each sound is a MIDI clip sliced from bank 0 by its soundRanges pair and realized here.
        // playSound prefetches it the first time it is used.
        soundPlayers=new Player[9];
        for (int i=0; i<9; i++)
        {
            if (soundRanges[(i<<1)+1]!=0)
            {
                try
                {
                    ByteArrayInputStream bais=new ByteArrayInputStream(readBytes(soundRanges[i<<1],soundRanges[(i<<1)+1]));
                    // A clip whose creation or realize throws leaves its slot unusable, and the
                    // next sound is still tried.
                    soundPlayers[i]=Manager.createPlayer(bais,"audio/midi");
                    soundPlayers[i].realize();
                }
                catch (Exception e){}
            }
        }
        try
        {
            // Prefetched so that updateMusic, which starts the player only from PREFETCHED, can
            // play it.
            musicPlayer=Manager.createPlayer(getClass().getResourceAsStream("/music"),"audio/midi");
            musicPlayer.prefetch();
        }
        catch (Exception e){}
        // Runs after the banks, tables and restored positions are in place.
        canvas.loadAssets();
    }

    // little-endian value of the given number of bytes
    public final int readPacked(ByteArrayInputStream stream,int bytes)
    {
        // Adds byte c at bit 8c. For bytes 0x34 then 0x12 with bytes=2 the result is 0x1234, which
        // is 4660. Fields narrower than 4 bytes come back unsigned, so callers cast to byte or
        // short to restore the sign. At end of stream read() returns -1, which is read as 0xff.
        int value=0;
        for (int c=0; c<bytes; c++)
        {
            value+=(0xff&stream.read())<<(8*c);
        }
        return value;
    }

    public final void writePacked(ByteArrayOutputStream stream,int value,int bytes)
    {
        // Writes the low byte first: 4660 with bytes=2 gives 0x34 then 0x12. write(int) keeps only
        // the low 8 bits, so any part of the value beyond the field width is dropped.
        for (int c=0; c<bytes; c++)
        {
            stream.write(value>>(8*c));
        }
    }

    public final String getString(int index)
    {
        // The length is the gap to the next offset, and the bytes are decoded with the platform's
        // default encoding.
        return new String(textData,textOffsets[index],textOffsets[index+1]-textOffsets[index]);
    }

    public final void playSound(int index)
    {
        // Bit 2 of settings mutes every sound effect.
        if ((settings&2)!=0) return;
        try
        {
            if (soundPlayers[index]==null)
            {
                return;
            }
            int playerState=soundPlayers[index].getState();
            // A clip that is not prefetched first stops and deallocates every other prefetched or
            // started clip, freeing their resources, and then prefetches itself. A clip that is
            // already playing is stopped so that the start below plays it from the beginning.
            if (playerState!=Player.PREFETCHED&&playerState!=Player.STARTED)
            {
                for (int c=0; c<soundPlayers.length; c++)
                {
                    if (soundPlayers[c]!=null)
                    {
                        int otherState=soundPlayers[c].getState();
                        if (otherState==Player.PREFETCHED||otherState==Player.STARTED)
                        {
                            soundPlayers[c].stop();
                            soundPlayers[c].deallocate();
                        }
                    }
                }
                soundPlayers[index].prefetch();
            }
            else if (playerState==Player.STARTED)
            {
                soundPlayers[index].stop();
            }
            if (index!=-1)
            {
                ((VolumeControl)soundPlayers[index].getControl("VolumeControl")).setLevel(100);
                // Sets the volume to 100 and plays the clip once for each call.
                soundPlayers[index].setLoopCount(1);
                soundPlayers[index].start();
            }
        }
        catch (Exception e){}
    }

    public final void updateMusic(boolean on)
    {
        if (musicPlayer==null) return;
        // Music plays only when on is true and bit 4 of settings is clear; in every other case it
        // is stopped.
        if (on&&(settings&4)==0)
        {
            try
            {
                // Only a PREFETCHED player is started, so calling this while music is already
                // playing leaves it running without a restart. setLoopCount(-1) repeats it until
                // it is stopped.
                if (musicPlayer.getState()==Player.PREFETCHED)
                {
                    musicPlayer.setLoopCount(-1);
                    musicPlayer.start();
                    ((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(100);
                }
            }
            catch (Exception e){}
        }
        else
        {
            try
            {
                // Stopping leaves the player PREFETCHED, so a later call with on=true resumes it.
                musicPlayer.stop();
            }
            catch (Exception e){}
        }
    }

    /**
     * Resets the career statistics and purchases to a new-game state. settings, storyIndex,
     * challengeIndex, holeScores and the canvas arrays other than holeIndex are left alone.
     */
    public final void resetProgress()
    {
        int count;
        for (count=0; count<4; count++)
        {
            // -1 in holeIndex marks a mode with no round in progress. State 5 starts a new round
            // for such a mode instead of showing its summary.
            canvas.holeIndex[count]=-1;
        }
        // 999 stands for no full round yet, so the first 18-hole round in mode 0 or 1 replaces it.
        bestScore=999;
        holesPlayed=0;
        birdieCount=0;
        eagleCount=0;
        albatrossCount=0;
        aceCount=0;
        maxDistance=0;
        longestShot=0;
        accessoryChoice=0;
        ballChoice=0;
        money=0;
        totalEarnings=0;
        // Bit 0 set: ball 0 and accessory 0 are owned from the start, matching choices of 0.
        accessoryBits=1;
        ballBits=1;
        clubBits=0;
        challengeStage=0;
        stageIndex=0;
        coinsLeft=0;
        for (count=0; count<4; count++)
        {
            playerStats[count]=0;
        }
        for (count=0; count<8; count++)
        {
            roundsPlayed[count]=0;
        }
        for (count=0; count<8; count++)
        {
            lostCounts[count]=0;
        }
    }

    public final void saveGame()
    {
        // Nothing is saved before state 3, or while canvas or ticker is not yet set, as during the
        // constructor's setState(0).
        if (canvas==null||ticker==null||state<3) return;
        try
        {
            ByteArrayOutputStream bos=new ByteArrayOutputStream();
            // Format marker that loadAssets checks. Every field below is written in the same order
            // and width as loadAssets reads it.
            writePacked(bos,1,1);
            writePacked(bos,settings,1);
            writePacked(bos,accessoryChoice,1);
            writePacked(bos,ballChoice,1);
            writePacked(bos,canvas.playerOnTurn,1);
            writePacked(bos,challengeStage,1);
            writePacked(bos,stageIndex,1);
            writePacked(bos,storyIndex,1);
            writePacked(bos,challengeIndex,1);
            writePacked(bos,retryCount,1);
            writePacked(bos,coinsLeft,1);
            writePacked(bos,prizeMoney,2);
            writePacked(bos,money,4);
            writePacked(bos,totalEarnings,4);
            writePacked(bos,bestScore,2);
            writePacked(bos,holesPlayed,2);
            writePacked(bos,birdieCount,2);
            writePacked(bos,eagleCount,2);
            writePacked(bos,albatrossCount,2);
            writePacked(bos,aceCount,2);
            writePacked(bos,longestShot,3);
            writePacked(bos,maxDistance,4);
            writePacked(bos,accessoryBits,2);
            writePacked(bos,ballBits,2);
            writePacked(bos,clubBits,3);
            // Arrays are written whole, so their lengths are fixed parts of the record.
            bos.write(holeEnabled);
            bos.write(canvas.holeIndex);
            bos.write(playerStats);
            bos.write(canvas.accessoryType);
            bos.write(canvas.ballType);
            bos.write(canvas.swingStyle);
            bos.write(canvas.control);
            bos.write(canvas.club);
            bos.write(canvas.windVector);
            bos.write(canvas.weather);
            for (int i=0; i<234; i++)
            {
                writePacked(bos,holeScores[i],2);
            }
            for (int i=0; i<4; i++)
            {
                writePacked(bos,canvas.aimAngle[i],2);
            }
            for (int i=0; i<8; i++)
            {
                writePacked(bos,roundsPlayed[i],2);
                writePacked(bos,lostCounts[i],2);
            }
            for (int i=0; i<5; i++)
            {
                writePacked(bos,canvas.ballX[i],4);
                writePacked(bos,canvas.ballY[i],4);
                writePacked(bos,canvas.startX[i],4);
                writePacked(bos,canvas.startY[i],4);
                writePacked(bos,canvas.lastX[i],4);
                writePacked(bos,canvas.lastY[i],4);
            }
            byte[] buf=bos.toByteArray();
            // The record is replaced in place, so it keeps id 1, which loadAssets reads with
            // getRecord(1); if the write fails, the old save stays.
            RecordStore rs=RecordStore.openRecordStore("GolfClub",true);
            try
            {
                // An empty store gets the record through addRecord, which gives the first record
                // id 1.
                if (rs.getNumRecords()==0) rs.addRecord(buf,0,buf.length);
                else rs.setRecord(1,buf,0,buf.length);
            }
            finally
            {
                rs.closeRecordStore();
            }
            // Cleared only once the write succeeded, so a failed save is tried again on the next
            // menu that saves.
            saveNeeded=false;
        }
        catch (Exception e){}
    }

    public final boolean takeKeyPresses()
    {
        // Reports whether any of the 12 key flags was set and clears them all. setState calls it
        // so that a key which changed the screen is not seen again on the new one.
        boolean any=false;
        for (int c=0; c<12; c++)
        {
            any|=keysPressed[c];
            keysPressed[c]=false;
        }
        return any;
    }

    /**
     * Showing the canvas and clearing paused lets the timer ticks and painting run. Music that
     * pauseApp stopped starts again.
     */
    public final void startApp()
    {
        display.setCurrent(canvas);
        paused=false;
        if (resumeMusic) updateMusic(true);
    }

    public final void pauseApp()
    {
        // The guard stops a second pause from overwriting resumeMusic with false after the music
        // has already been stopped.
        if (!paused)
        {
            paused=true;
            // The music stops while the application is paused.
            resumeMusic=musicPlayer!=null&&musicPlayer.getState()==Player.STARTED;
            updateMusic(false);
            // Only the play states get a pause menu. Other states simply stop ticking while paused
            // is set.
            if (state==11||state==10||state==12)
            {
                pendingPause=true;
            }
        }
    }

    public final void destroyApp(boolean unconditional)
    {
        // Pausing first records the music state and stops it. The timer is cancelled so that no
        // further tasks run after destruction.
        pauseApp();
        timer.cancel();
        notifyDestroyed();
    }

    public final String formatScore(int score)
    {
        // Zero gives string 57. A negative score gives string 58 with its absolute value, and a
        // positive one gives string 59. For -2, the %N in string 58 becomes 2.
        if (score==0) return getString(0x39);
        else if (score<0) return replaceMarker(getString(0x3a),String.valueOf(-score));
        else return replaceMarker(getString(0x3b),String.valueOf(score));
    }

    public final int sumOverPar(int player,int row)
    {
        int total=0;
        // holeIndex -1 marks a finished round, so all 18 holes count; otherwise only the holes
        // before the current one count. Which holes are enabled comes from canvas.gameMode,
        // whatever the player argument is. For example, with holeIndex 3, scores 4,3,5 and pars
        // 4,4,4 give 0-1+1 = 0.
        byte holes=canvas.holeIndex[player];
        if (holes==-1) holes=18;
        for (int c=0; c<holes; c++)
        {
            if (holeEnabled[(canvas.gameMode*18)+c]==1)
            {
                total+=holeScores[(row*18)+c]-holePars[c];
            }
        }
        return total;
    }

    public final void showMoneyText(int slot)
    {
        // The money text goes into list 1, so it appears on the screen being built.
        addText(1,slot,"$"+money,0xb4,0xffffff,0);
    }

    public final void setState(int next)
    {
        // Setting inputHandled makes the next tick treat the new screen as fresh: menu states
        // build their layouts, and no leftover key acts on them.
        prevState=state;
        inputHandled=true;
        // In match play, entering aim state 10 from any state other than 20, 11, 13, 42 or 24
        // shows turn screen 24 first. State 24's tick then calls setState(10) with prevState 24,
        // which passes straight through.
        if (canvas.gameMode==3)
        {
            if (next==10&&prevState!=24)
            {
                if (prevState!=20&&prevState!=11&&prevState!=13&&prevState!=42) next=24;
            }
        }
        // When the lie type is 3, state 16 replaces the aim state. In mode 2 the challenge is
        // checked first, and a failed one goes to result screen 27 with holeIndex[2] cleared.
        if (next==10)
        {
            if (canvas.lieType==3)
            {
                next=16;
                if (canvas.gameMode==2)
                {
                    evaluateShot();
                    if (stageFailed)
                    {
                        canvas.holeIndex[2]=-1;
                        next=27;
                    }
                }
            }
        }
        // While coins are unspent, every state from 3 up except results 26 and 27 becomes points
        // screen 39, so the coins are spent before play goes on. For example, the menu entered
        // after a stage result becomes 39. With no coins left, a right press there saves and
        // enters 3.
        if (coinsLeft!=0&&next>=3&&next!=26&&next!=27) next=39;
        // Pending progress is saved on the way into the menus 3, 5 and 30.
        if (saveNeeded&&(next==5||next==3||next==30))
        {
            saveGame();
        }
        System.gc();
        // Clears every key flag and both soft-key flags, so nothing pressed on the old screen acts
        // on the new one.
        takeKeyPresses();
        canvas.leftPressed=false;
        canvas.rightPressed=false;
        state=(byte)next;
        // Message states 9 and 20 keep the running count. State 19 passes through 20 at tick 7 and
        // returns to 19 expecting the count to continue.
        if (state!=9&&state!=20)
        {
            stateTicks=0;
        }
        switch (next)
        {
            // Loading text in slot 0 of list 1, drawn by paintScreen's state 0 case. No layout is
            // set, so updateSprites does not swap it away.
            case 0:
            {
                addText(1,0,getString(17),180,0,0);
                break;
            }
            case 1:
            {
                // The splash image is built from bank 0 before bank 0 is dropped. From here on, no
                // offset below 26462 may be read.
                sprites[1][0].setImage(createImageAt(4956,4698));
                setSpriteLayout(readShorts(22081,26));
                assetData[0]=null;
                break;
            }
            case 2:
            {
                sprites[1][1].setImage(createImageAt(29437,316));
                setSpriteLayout(readShorts(26608,32));
                break;
            }
            // The main menu clears the course and shows money in slot 8 before laying out the
            // menu.
            case 3:
            {
                canvas.clearCourse();
                showMoneyText(8);
                setSpriteLayout(readShorts(26462,146));
                break;
            }
            case 4:
            {
                // The three option labels are filled in before setSpriteLayout, which skips slots
                // already in use, so these texts stand in for the layout's own strings. String 5
                // takes 6 or 7 by bit 1, and strings 93 and 94 take 67 or 68 by bits 2 and 4.
                short[] layout=readShorts(28212,130);
                addText(1,1,replaceMarker(getString(5),getString((settings&1)==0?6:7)),156,0xffffff,0);
                addText(1,2,replaceMarker(getString(93),getString((settings&2)==0?67:68)),156,0xffffff,0);
                addText(1,3,replaceMarker(getString(94),getString((settings&4)==0?67:68)),156,0xffffff,0);
                showMoneyText(6);
                setSpriteLayout(layout);
                break;
            }
            case 5:
            {
                canvas.clearCourse();
                showMoneyText(6);
                setSpriteLayout(readShorts(26640,130));
                break;
            }
            case 6:
            {
                showMoneyText(5);
                setSpriteLayout(readShorts(27170,122));
                break;
            }
            case 7:
            {
                showMoneyText(6);
                setSpriteLayout(readShorts(26770,130));
                break;
            }
            // These states build their screens in their tick code, which runs at once here.
            // inputHandled is set, so the nested tick gets past the wait loop and builds the
            // layout straight away.
            case 8:
            case 21:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            {
                tickFrame();
                break;
            }
            case 9:
            case 20:
            {
                clearSpriteList(1);
                // A single centred message, which paintScreen draws without waiting for the tick.
                message=addText(-1,0,getString(state==9?17:65),180,0,0);
                canvas.updateSoftKeys();
                break;
            }
            // Aiming shows the course on its own, so the panels on show are dropped.
            case 10:
            {
                pendingPause=false;
                clearSpriteList(0);
                break;
            }
            case 11:
            {
                pendingPause=false;
                byte club=canvas.club[canvas.gameMode];
                // Base window in degrees by club: clubs 0 to 4 give 23 to 35, clubs 5 to 13 give
                // 43 to 67, club 14 gives 75, club 15 gives 85 and any other club 40. For club 2
                // this is 20+3*3 = 29.
                if (club<=4)
                {
                    canvas.accuracyWindow=20+(club+1-0)*3;
                }
                else if (club<=13)
                {
                    canvas.accuracyWindow=40+(club+1-5)*3;
                }
                else if (club==14)
                {
                    canvas.accuracyWindow=75;
                }
                else if (club==15)
                {
                    canvas.accuracyWindow=85;
                }
                else
                {
                    canvas.accuracyWindow=40;
                }
                // Scales the gap to 90 by a factor out of 256 built from the player's stats 0 and 1
                // and the ball's accuracy. For example, a window of 23 with all inputs at zero
                // stays 90-67*256/256 = 23. Raising playerStats[0] to 5 gives 90-67*266/256 =
                // 21.
                canvas.accuracyWindow=90-(90-canvas.accuracyWindow)*(256-playerStats[1]*10+playerStats[0]*2-canvas.ballStats[canvas.ballType[canvas.gameMode]*3+1]*6)/256;
                if (canvas.ballX[canvas.gameMode]==canvas.teeX&&canvas.ballY[canvas.gameMode]==canvas.teeY)
                {
                    // On the tee the gap to 90 shrinks by 240/256. For example, 23 becomes
                    // 90-(67*240>>8) = 28.
                    canvas.accuracyWindow=90-((90-canvas.accuracyWindow)*240>>8);
                }
                swingPhase=0;
                canvas.swingPower=0;
                // The upper end of the power arc, in degrees. It is 180 normally, 140 for swingStyle
                // 1 and 120 for swingStyle 2. The drawn arc and the power cap both reach 24 degrees
                // past it.
                canvas.powerArcEnd=180;
                if (canvas.swingStyle[canvas.gameMode]==1)
                {
                    canvas.powerArcEnd=140;
                }
                else if (canvas.swingStyle[canvas.gameMode]==2)
                {
                    canvas.powerArcEnd=120;
                }
                // The meter is drawn here, once for each entry into state 11, into a 142x120 image
                // in slot 0 of list 0. It holds a crop of the course view, the golfer's first
                // frame and the arc.
                sprites[0][0].setImage(createBlankImage(142,120));
                Graphics g=sprites[0][0].getGraphics();
                g.drawImage(canvas.viewImage,-44,-56,Graphics.TOP|Graphics.LEFT);
                // The frame width is a quarter of the strip's width, so the clip shows only its
                // first frame.
                byte frameSet=canvas.gameMode==3?canvas.playerOnTurn:0;
                int frameWidth=frameImages[frameSet][0].getWidth()>>2;
                int frameHeight=frameImages[frameSet][0].getHeight();
                g.setClip(41,120-frameHeight,frameWidth,frameHeight);
                g.drawImage(frameImages[frameSet][0],41,120-frameHeight,Graphics.TOP|Graphics.LEFT);
                g.setClip(0,0,142,120);
                g.setColor(0x222222);
                // shadow of the swing arc
                for (int c=-canvas.accuracyWindow; c<canvas.powerArcEnd+24; c++)
                {
                    // The inner length shrinks linearly from 80 at 0 degrees to 32 at 180, and is
                    // mirrored past 180 through 360-c. The shifts by 10 and 18 divide back the
                    // products with sinDeg or cosDeg and the 256-based length, around the centre
                    // (70,60), with 70 and 58 as the horizontal and vertical scales.
                    int inner=80-48*(c<0?-c:(c>180?360-c:c))/180;
                    int sin=canvas.sinDeg(c);
                    int cos=canvas.cosDeg(c);
                    int x0=70-(sin*70>>10);
                    int y0=60+(cos*58>>10);
                    int x1=70-(sin*(256-inner)*70>>18);
                    int y1=60+(cos*(256-inner)*58>>18);
                    g.drawLine(x0,y0+1,x0+1,y0+1);
                    g.drawLine(x1,y1+1,x1+1,y1+1);
                    // Angle 202 is reached only when powerArcEnd is 180, and gets a radial shadow
                    // line at the end of the arc.
                    if (c==202)
                    {
                        g.drawLine(x0+1,y0+1,x1+1,y1+1);
                    }
                }
                // coloured swing arc, green to red
                for (int c=-canvas.accuracyWindow; c<canvas.powerArcEnd+24; c++)
                {
                    int inner=80-48*(c<0?-c:(c>180?360-c:c))/180;
                    int sin=canvas.sinDeg(c);
                    int cos=canvas.cosDeg(c);
                    if (c<0)
                    {
                        g.setColor(0x00ff00);
                    }
                    else
                    {
                        // shade runs from 0 at 0 degrees to 255 at 203. Red is
                        // 255-((255-shade)^2>>8) and green is 255-(shade^2>>8), so red rises early
                        // and green falls late. At c=101, shade is 126, red 190 and green 193.
                        // Below 0 degrees the arc is pure green.
                        int shade=c*255/203;
                        g.setColor(0x00ff00+(255-((255-shade)*(255-shade)>>8))*65536-(shade*shade>>8)*256);
                    }
                    int x0=70-(sin*70>>10);
                    int y0=60+(cos*58>>10);
                    int x1=70-(sin*(256-inner)*70>>18);
                    int y1=60+(cos*(256-inner)*58>>18);
                    g.drawLine(x0,y0,x1,y1);
                    g.drawLine(x0+1,y0,x1+1,y1);
                }
                // colour, angle, two x offsets and length extension of each marker line
                int[] markers={0x444444,-canvas.accuracyWindow-1,0,1,8,0x444444,-canvas.accuracyWindow,0,1,8,0x444444,canvas.accuracyWindow,0,1,8,
                        0x444444,canvas.accuracyWindow+1,0,1,8,0x444444,canvas.powerArcEnd,0,1,8,0x000000,-1,0,1,8,0x000000,1,0,1,8,
                        0xffffff,0,1,1,0};
                // Each marker is five ints: colour, angle, two x offsets for the doubled line, and
                // a length extension at both ends. Grey lines mark both edges of the accuracy
                // window and the arc end, black lines sit at -1 and 1 degrees, and a white line
                // marks 0.
                for (int i=0; i<markers.length/5; i++)
                {
                    int angle=markers[i*5+1];
                    g.setColor(markers[i*5]);
                    int inner=80-48*(angle<0?-angle:(angle>180?360-angle:angle))/180;
                    int sin=canvas.sinDeg(angle);
                    int cos=canvas.cosDeg(angle);
                    // A positive extension pushes the outer point past the arc and pulls the inner
                    // point in, so the marker sticks out on both sides.
                    int x0=70-(sin*(256+markers[i*5+4])*70>>18);
                    int y0=60+(cos*(256+markers[i*5+4])*58>>18);
                    int x1=70-(sin*(256-inner-markers[i*5+4])*70>>18);
                    int y1=60+(cos*(256-inner-markers[i*5+4])*58>>18);
                    g.drawLine(x0+markers[i*5+2],y0,x1+markers[i*5+2],y1);
                    g.drawLine(x0+markers[i*5+3],y0,x1+markers[i*5+3],y1);
                }
                break;
            }
            case 12:
            {
                pendingPause=false;
                // Entering the flight state fires the shot at once. States 14, 36, 38 and 42
                // return to 12 by assigning state directly, so the shot is not fired a second
                // time.
                canvas.takeShot();
                break;
            }
            case 13:
            case 42:
            {
                // Pause menu layout, shared by the pause during aiming (13) and the pause during
                // flight (42); 42 shows string 8 as its first text. Items are hidden with flag
                // 0x400: one in mode 2, one in mode 3, and one when clubBits lacks the bit for the
                // current hole.
                short[] layout=readShorts(26900,60);
                if (next==42)
                {
                    layout[12]=8;
                }
                if (canvas.gameMode==2)
                {
                    layout[14]|=0x400;
                }
                // The bit tested is the current hole number, the same bit that state 33 sells for
                // 25.
                if ((clubBits&(1<<canvas.holeIndex[canvas.gameMode]))==0)
                {
                    layout[22]|=0x400;
                }
                if (canvas.gameMode==3)
                {
                    layout[26]|=0x400;
                }
                setSpriteLayout(layout);
                scrollOffset=256;
                break;
            }
            case 14:
            case 19:
            case 26:
            {
                // Scorecard layout shared by the card during a round (14), the card between holes
                // (19) and the final card (26). Entry 28 gets the game mode. Mode 3 adds a second
                // player row, and mode 1 adds a row for each opponent of the current stage.
                short[] layout=readShorts(28518,164);
                // Starting label width for the player-row items. It grows below to the widest
                // player label or opponent name, and all rows are then given that width.
                int length=font.stringWidth(getString(124));
                layout[28]=(short)canvas.gameMode;
                if (font.stringWidth("P1")>length)
                {
                    length=font.stringWidth("P1");
                }
                if (canvas.gameMode==3)
                {
                    layout[29]=7;
                    layout[31]=4;
                    if (font.stringWidth("P2")>length)
                    {
                        length=font.stringWidth("P2");
                    }
                }
                else if (canvas.gameMode==1)
                {
                    int offset=0;
                    // Walks the stage records up to storyIndex, stepping 2+n+m bytes each time.
                    // Opponent o of the current stage gets a player row (type 7) that reads score
                    // row 5+o.
                    for (int c=0; c<12&&c<stageIndex+1; c++)
                    {
                        int groupSize=playerGroups[offset];
                        if (c==storyIndex)
                        {
                            for (int d=0; d<groupSize; d++)
                            {
                                int opponent=playerGroups[offset+1+d];
                                layout[32+d*3]=7;
                                layout[34+d*3]=(short)(5+opponent);
                                int width=font.stringWidth(getString(232+opponent));
                                if (width>length)
                                {
                                    length=width;
                                }
                            }
                        }
                        offset+=2+groupSize+playerGroups[offset+1+groupSize];
                    }
                }
                // Coming from state 15, the panels on show are dropped, so the result panel does
                // not slide out beside the card.
                if (prevState==15)
                {
                    clearSpriteList(0);
                }
                setSpriteLayout(layout);
                // Every sprite in slots 1 to 11 gets the widest label width, so the score columns
                // line up.
                for (int c=1; c<12; c++)
                {
                    sprites[1][c].labelWidth=length;
                }
                break;
            }
            case 15:
            {
                short[] layout=readShorts(27138,32);
                // Each entry shows at most one pending achievement and returns early. The tick
                // enters state 15 again while scoreAvailable is 0, so flags are paid one screen at
                // a time before the shot result. With flags 9 and 11 set, the first entry pays
                // flag 9, the second pays flag 11 and the third shows the score.
                scoreAvailable=0;
                for (int c=0; c<17; c++)
                {
                    if (achievementFlags[c])
                    {
                        byte[] bonus=readBytes(29352,17);
                        achievementFlags[c]=false;
                        prizeMoney+=bonus[c];
                        // prizeMoney is kept from going below zero, however many penalties are
                        // paid.
                        if (prizeMoney<0)
                        {
                            prizeMoney=0;
                        }
                        // Sound 7 plays for a penalty or a zero bonus, and sound 5 for a gain.
                        playSound(bonus[c]<=0?7:5);
                        addText(1,0,getString(37+c)+" : "+(bonus[c]>0?"+$"+String.valueOf(bonus[c]):"-$"+String.valueOf(-bonus[c])),172,0,0);
                        layout[13]|=0x400;
                        setSpriteLayout(layout);
                        scrollOffset=256;
                        return;
                    }
                }
                scoreAvailable=1;
                // Holed out: the message shows the score against par for this hole.
                if (canvas.ballX[canvas.gameMode]==canvas.holeX&&canvas.ballY[canvas.gameMode]==canvas.holeY)
                {
                    byte hole=canvas.holeIndex[canvas.gameMode];
                    // In match play the stroke row is 3 or 4, picked by playerOnTurn.
                    int overPar=holeScores[(canvas.gameMode+(canvas.gameMode==3?canvas.playerOnTurn:0))*18+hole]-holePars[hole];
                    layout[12]=56;
                    addText(1,1,formatScore(overPar),172,0,0);
                    if (canvas.gameMode==1)
                    {
                        int offset=0;
                        for (int c=0; c<12&&c<stageIndex+1; c++)
                        {
                            int groupSize=playerGroups[offset];
                            if (c==storyIndex)
                            {
                                for (int d=0; d<groupSize; d++)
                                {
                                    int opponent=playerGroups[offset+1+d];
                                    // Simulated opponent score in 1/256 strokes. best is par-1
                                    // minus weighted stats, worst is twice par minus heavier
                                    // weights, and luck picks a point between them, pulled towards
                                    // best by stat 3. With all stats 0 and par 4, best is 768 and
                                    // worst 2048. Luck 128 gives 768+(128*1280>>8) = 1408, and
                                    // 1408>>8 is 5 strokes; luck 0 gives 3.
                                    int best=(holePars[hole]-1)*256-opponentStats[opponent*4+1]*8-opponentStats[opponent*4+0]*6-opponentStats[opponent*4+3]*4-opponentStats[opponent*4+2]*2;
                                    int worst=holePars[hole]*512-opponentStats[opponent*4+1]*15-opponentStats[opponent*4+0]*12-opponentStats[opponent*4+3]*9-opponentStats[opponent*4+2]*6;
                                    int luck=canvas.randomInt(256)-opponentStats[opponent*4+3]*2;
                                    if (luck<0)
                                    {
                                        luck=0;
                                    }
                                    holeScores[(5+opponent)*18+hole]=(short)(best+(luck*(worst-best)>>8)>>8);
                                }
                            }
                            offset+=2+groupSize+playerGroups[offset+1+groupSize];
                        }
                    }
                    // The career counters change only in modes 0 and 1.
                    if (canvas.gameMode!=3&&canvas.gameMode!=2)
                    {
                        holesPlayed++;
                        // Score 1, par-3, par-2 and par-1 each bump a different counter, and a
                        // hole in one counts only as an ace.
                        if (holeScores[(canvas.gameMode*18)+hole]==1)
                        {
                            aceCount++;
                        }
                        else if (holeScores[(canvas.gameMode*18)+hole]==holePars[hole]-3)
                        {
                            albatrossCount++;
                        }
                        else if (holeScores[(canvas.gameMode*18)+hole]==holePars[hole]-2)
                        {
                            eagleCount++;
                        }
                        else if (holeScores[(canvas.gameMode*18)+hole]==holePars[hole]-1)
                        {
                            birdieCount++;
                        }
                        if (canvas.club[canvas.gameMode]==16)
                        {
                            // distanceOf returns 2.5 times the isqrt result, so multiplying by 2
                            // and dividing by 5 brings it back. For dx=300 and dy=400, when isqrt
                            // returns 500, distanceOf gives 1250 and 500 is recorded.
                            int distance=(distanceOf(canvas.ballX[canvas.gameMode]-canvas.startX[canvas.gameMode],canvas.ballY[canvas.gameMode]-canvas.startY[canvas.gameMode])<<1)/5;
                            if (distance>longestShot)
                            {
                                longestShot=distance;
                            }
                        }
                    }
                }
                else
                {
                    // A ball out of play (lie -2) shows string 54, and lie 3 shows string 55. Any
                    // other miss shows how far the shot went and, outside match play, can raise
                    // maxDistance.
                    if (canvas.lieType==-2)
                    {
                        layout[12]=54;
                    }
                    else if (canvas.lieType==3)
                    {
                        layout[12]=55;
                    }
                    else
                    {
                        if (canvas.gameMode!=3)
                        {
                            int distance=(distanceOf(canvas.ballX[canvas.gameMode]-canvas.startX[canvas.gameMode],canvas.ballY[canvas.gameMode]-canvas.startY[canvas.gameMode])<<1)/5;
                            if (distance>maxDistance)
                            {
                                maxDistance=distance;
                            }
                        }
                        addText(1,0,replaceMarker(getString(23),formatDistance(canvas.ballX[canvas.gameMode]-canvas.startX[canvas.gameMode],canvas.ballY[canvas.gameMode]-canvas.startY[canvas.gameMode],canvas.prevLieType==8)),172,0,0);
                    }
                    layout[13]|=0x400;
                }
                setSpriteLayout(layout);
                scrollOffset=256;
                break;
            }
            case 16:
            {
                short[] layout=readShorts(27138,32);
                layout[12]=87;
                layout[13]|=0x400;
                setSpriteLayout(layout);
                scrollOffset=256;
                break;
            }
            case 17:
            case 23:
            {
                // Confirm dialog, used for leaving a round from the summary (17) and from the
                // pause menu (23). In mode 0 it also shows the prize money at stake.
                short[] layout=readShorts(26960,38);
                layout[12]=9;
                if (canvas.gameMode==0)
                {
                    layout[13]=2;
                    addText(1,1,replaceMarker(getString(90),String.valueOf(prizeMoney)),172,0xffffff,0);
                }
                setSpriteLayout(layout);
                break;
            }
            case 18:
            {
                // Confirm dialog with string 70. A right press in state 18 resets all progress.
                short[] layout=readShorts(26960,38);
                layout[12]=70;
                setSpriteLayout(layout);
                break;
            }
            case 22:
            {
                // Round summary for the mode in canvas.gameMode, with layout entries and texts
                // changed for each mode.
                short[] layout=readShorts(28342,176);
                switch (canvas.gameMode)
                {
                    case 0:
                    {
                        // Shows the hole number and the stroke about to be played, which is one
                        // more than the strokes taken so far.
                        addText(1,1,replaceMarker(getString(33),String.valueOf(canvas.holeIndex[0]+1))+" - "+replaceMarker(getString(34),String.valueOf(holeScores[0+canvas.holeIndex[0]]+1)),156,0xffffff,0);
                        addText(1,2,formatScore(sumOverPar(0,0)),156,0xffffff,0);
                        addText(1,3,replaceMarker(getString(125),String.valueOf(prizeMoney)),156,0xffffff,0);
                        break;
                    }
                    case 1:
                    {
                        for (int c=0; c<4; c++)
                        {
                            layout[32+c*3]=2;
                        }
                        addText(1,1,getString(1)+" "+(storyIndex+1),156,0xffffff,0);
                        short[] rewards=readShorts(29264,48);
                        addText(1,2,replaceMarker(getString(33),String.valueOf(canvas.holeIndex[1]+1))+" - "+replaceMarker(getString(34),String.valueOf(holeScores[18+canvas.holeIndex[1]]+1)),156,0xffffff,0);
                        addText(1,3,formatScore(sumOverPar(1,1)),156,0xffffff,0);
                        // Sums each of the 13 score rows over the enabled holes already played.
                        // The rank is 1 plus the number of opponents with a lower total, out of
                        // those who have any strokes, and = marks a tie. For example, a player
                        // total of 20 against opponents at 19, 20 and 22 gives 2=/4.
                        int[] totals=new int[13];
                        for (int c=0; c<18&&c<canvas.holeIndex[1]; c++)
                        {
                            if (holeEnabled[18+c]==1)
                            {
                                for (int d=0; d<totals.length; d++)
                                {
                                    totals[d]+=holeScores[d*18+c];
                                }
                            }
                        }
                        int tied=0;
                        int rank=1;
                        int players=1;
                        for (int c=0; c<8; c++)
                        {
                            if (totals[5+c]!=0)
                            {
                                players++;
                                if (totals[5+c]==totals[1])
                                {
                                    tied=1;
                                }
                                if (totals[5+c]<totals[1])
                                {
                                    rank++;
                                }
                            }
                        }
                        if (totals[1]!=0)
                        {
                            addText(1,4,getString(135)+" "+rank+(tied!=0?"=/":"/")+players,156,0xffffff,0);
                        }
                        else
                        {
                            // With no strokes yet, the rank item is hidden.
                            layout[32]|=0x400;
                        }
                        layout[37]=(short)(156+storyIndex);
                        addText(1,6,replaceMarker(getString(126),String.valueOf(rewards[storyIndex<<1])),156,0xffffff,0);
                        addText(1,7,replaceMarker(getString(127),String.valueOf(rewards[(storyIndex<<1)+1])),156,0xffffff,0);
                        break;
                    }
                    case 2:
                    {
                        addText(1,1,getString(31)+" "+(challengeIndex+1),156,0xffffff,0);
                        // courseData[100+challengeIndex] is the challenge type of challenge
                        // challengeIndex. Strings 168 onward describe those types.
                        layout[28]=(short)(168+courseData[100+challengeIndex]);
                        addText(1,3,replaceMarker(getString(126),String.valueOf(readShorts(29312,40)[challengeIndex])),156,0xffffff,0);
                        layout[57]=9;
                        break;
                    }
                    case 3:
                    {
                        // Match play shows both players' scores against par, from rows 3 and 4.
                        addText(1,1,replaceMarker(getString(33),String.valueOf(canvas.holeIndex[canvas.gameMode]+1)),156,0xffffff,0);
                        addText(1,2,"P1: "+formatScore(sumOverPar(3,3)),156,0xffffff,0);
                        addText(1,3,"P2: "+formatScore(sumOverPar(3,4)),156,0xffffff,0);
                        break;
                    }
                    default:
                        break;
                }
                showMoneyText(11);
                setSpriteLayout(layout);
                break;
            }
            case 24:
            {
                // Turn screen naming P1 or P2 from playerOnTurn.
                short[] layout=readShorts(27138,32);
                addText(1,0,replaceMarker(getString(81),"P"+String.valueOf(canvas.playerOnTurn+1)),172,0,0);
                layout[13]|=0x400;
                setSpriteLayout(layout);
                scrollOffset=256;
                break;
            }
            case 25:
            {
                // Animation strip chosen by lie type, played in state 25 as 23x23 cells.
                if (canvas.lieType==2)
                {
                    sprites[0][0].setImage(createImageAt(34957,601));
                }
                else if (canvas.lieType==3)
                {
                    sprites[0][0].setImage(createImageAt(36103,887));
                }
                else
                {
                    sprites[0][0].setImage(createImageAt(35558,545));
                }
                tickFrame();
                break;
            }
            case 27:
            {
                // End-of-round result screen. Coming from 15, the panels on show are dropped
                // first.
                short[] layout=readShorts(28682,110);
                if (prevState==15)
                {
                    clearSpriteList(0);
                }
                switch (canvas.gameMode)
                {
                    case 0:
                    {
                        addText(1,1,formatScore(sumOverPar(0,0)),172,0xffffff,16);
                        if (prizeMoney==0)
                        {
                            layout[28]=85;
                        }
                        else
                        {
                            addText(1,2,replaceMarker(getString(86),String.valueOf(prizeMoney)),172,0xffffff,0);
                        }
                        break;
                    }
                    case 1:
                    case 2:
                    {
                        addText(1,1,getString(stagePassed?130:131)+" "+getString(canvas.gameMode==1?1:31)+" "+((canvas.gameMode==1?storyIndex:challengeIndex)+1),172,0xffffff,0);
                        if (stagePassed)
                        {
                            layout[26]|=0x400;
                        }
                        else
                        {
                            layout[28]=132;
                        }
                        break;
                    }
                    case 3:
                    {
                        // margin is P2's score against par minus P1's, so a positive margin means
                        // P1 won. For P1 at -2 and P2 at +1 the margin is 3, and the text reads P1
                        // with string 84 and 3. A margin of 1 either way uses string 83, and 0
                        // uses string 82.
                        int margin=sumOverPar(3,4)-sumOverPar(3,3);
                        if (margin==0)
                        {
                            layout[25]=82;
                        }
                        else if (margin!=-1&&margin!=1)
                        {
                            addText(1,1,"P"+String.valueOf(margin>0?1:2)+" "+replaceMarker(getString(84),String.valueOf(margin>0?margin:-margin)),172,0xffffff,0);
                        }
                        else
                        {
                            addText(1,1,"P"+String.valueOf(margin>0?1:2)+" "+getString(83),172,0xffffff,0);
                        }
                        layout[26]|=0x400;
                        break;
                    }
                    default:
                        break;
                }
                showMoneyText(4);
                setSpriteLayout(layout);
                break;
            }
            case 28:
            {
                setSpriteLayout(readShorts(27050,88));
                break;
            }
            case 29:
            {
                // Confirm dialog with string 15. A right press in state 29 ends the application.
                short[] layout=readShorts(26960,38);
                layout[12]=15;
                setSpriteLayout(layout);
                break;
            }
            case 30:
            {
                showMoneyText(5);
                setSpriteLayout(readShorts(27496,148));
                break;
            }
            case 36:
            {
                // Round information over the course: mode 0 shows prize money, mode 1 the stage
                // text and mode 2 the challenge-type text.
                short[] layout=readShorts(27138,32);
                switch (canvas.gameMode)
                {
                    case 0:
                    {
                        addText(1,0,replaceMarker(getString(125),String.valueOf(prizeMoney)),172,0,0);
                        layout[13]|=0x400;
                        break;
                    }
                    case 1:
                    {
                        layout[12]=(short)(156+storyIndex);
                        layout[13]|=0x400;
                        break;
                    }
                    case 2:
                    {
                        layout[12]=(short)(168+courseData[100+challengeIndex]);
                        layout[13]|=0x400;
                        break;
                    }
                    default:
                        break;
                }
                setSpriteLayout(layout);
                scrollOffset=256;
                break;
            }
            case 37:
            {
                short[] layout;
                if (canvas.gameMode==1)
                {
                    // Story stage details: reward money and coins from the 48-byte table (two
                    // shorts per stage), and the names of the stage's opponents.
                    layout=readShorts(29116,148);
                    addText(1,0,getString(1)+" "+String.valueOf(storyIndex+1),240,0xffffff,8);
                    short[] rewards=readShorts(29264,48);
                    layout[25]=(short)(156+storyIndex);
                    addText(1,3,replaceMarker(getString(126),String.valueOf(rewards[storyIndex<<1])),156,0xffffff,0);
                    addText(1,4,replaceMarker(getString(127),String.valueOf(rewards[(storyIndex<<1)+1])),156,0xffffff,0);
                    String members=getString(129)+" ";
                    int offset=0;
                    // Walks all 12 stage records to find storyIndex's opponents, joining their
                    // names with commas.
                    for (int c=0; c<12; c++)
                    {
                        int groupSize=playerGroups[offset];
                        if (c==storyIndex)
                        {
                            for (int d=0; d<groupSize; d++)
                            {
                                members+=getString(232+playerGroups[offset+1+d]);
                                if (d!=groupSize-1)
                                {
                                    members+=", ";
                                }
                            }
                        }
                        offset+=2+groupSize+playerGroups[offset+1+groupSize];
                    }
                    addText(1,2,members,156,0xffffff,0);
                }
                else
                {
                    // Challenge details use a shorter layout with two items hidden, and show the
                    // challenge's reward from the 40-byte table.
                    layout=readShorts(29116,122);
                    addText(1,0,getString(31)+" "+String.valueOf(challengeIndex+1),240,0xffffff,8);
                    layout[25]=(short)(168+courseData[100+challengeIndex]);
                    addText(1,2,replaceMarker(getString(126),String.valueOf(readShorts(29312,40)[challengeIndex])),156,0xffffff,0);
                    layout[29]|=0x400;
                    layout[32]|=0x400;
                }
                showMoneyText(6);
                setSpriteLayout(layout);
                break;
            }
            case 38:
            {
                // Hole information over the course, with string 248+hole for the current hole.
                short[] layout=readShorts(27138,32);
                layout[10]=5;
                layout[12]=3;
                layout[14]|=0x10;
                layout[15]=(short)(248+canvas.holeIndex[canvas.gameMode]);
                setSpriteLayout(layout);
                scrollOffset=256;
                break;
            }
            case 39:
            {
                // statsAtEntry is copied only on the first entry, so re-entering 39 while spending
                // points keeps the floor set at the start.
                if (prevState!=39)
                {
                    for (int c=0; c<4; c++)
                    {
                        statsAtEntry[c]=playerStats[c];
                    }
                }
                tickFrame();
                break;
            }
            default:
            {
                // States 43 to 48 are text pages. State s shows strings 136+2(s-43) and
                // 137+2(s-43), so state 45 shows strings 140 and 141.
                if (state>=43)
                {
                    short[] layout=readShorts(26998,52);
                    layout[12]=(short)(136+((state-43)<<1));
                    layout[25]=(short)(137+((state-43)<<1));
                    setSpriteLayout(layout);
                }
                break;
            }
        }
        // Music is silenced while loading, on the splash screens, in message states, during play
        // and on the screens shown during a round; every other state plays it.
        switch (state)
        {
            case 0:
            case 1:
            case 2:
            case 9:
            case 0xa:
            case 0xb:
            case 0xc:
            case 0xd:
            case 0xe:
            case 0xf:
            case 0x10:
            case 0x13:
            case 0x14:
            case 0x18:
            case 0x19:
            case 0x24:
            case 0x26:
            case 0x2a:
            {
                updateMusic(false);
                break;
            }
            default:
            {
                updateMusic(true);
            }
        }
    }

    public final int distanceOf(int dx,int dy)
    {
        // Both branches give 2.5 times the isqrt result. Small components use
        // 5*isqrt(dx*dx+dy*dy)/2. Larger ones divide each component by 8 first and multiply the
        // result by 20. Below 2048, the sum of squares stays under 2^23. The shift keeps larger
        // components from overflowing an int.
        if (dx<2048&&dx>-2048&&dy<2048&&dy>-2048)
        {
            return (5*GolfCanvas.isqrt((dx*dx)+(dy*dy)))>>1;
        }
        else
        {
            return (5*GolfCanvas.isqrt((dx>>3)*(dx>>3)+(dy>>3)*(dy>>3))<<2);
        }
    }

    public final String formatDistance(int dx,int dy,boolean smallUnits)
    {
        String text;
        int distance=distanceOf(dx,dy);
        // With bit 1 set, distance*2925>>13 gives hundredths of the shown unit. Under 100 it
        // prints as 0.XY with string 29, 100 to 199 uses string 30, and above that whole units are
        // shown. For a distance of 1000 the value is 357, shown as 3.
        if ((settings&1)!=0)
        {
            int metric=(distance*2925)>>13;
            if (metric<100)
            {
                text=replaceMarker(getString(29),"0."+String.valueOf(metric/10)+String.valueOf(metric%10));
            }
            else if (metric<200)
            {
                text=getString(30);
            }
            else
            {
                text=replaceMarker(getString(29),String.valueOf(metric/100));
            }
        }
        else if (distance>=1024&&!smallUnits)
        {
            // Otherwise: from 1024 up, unless smallUnits is set, string 25 shows distance>>8.
            // Under 14, string 28 is used. Under 256, string 27 shows distance/7. Anything else
            // shows distance*3>>8 with string 26, so 700 gives 8.
            text=replaceMarker(getString(25),String.valueOf(distance>>8));
        }
        else if (distance<14)
        {
            text=getString(28);
        }
        else if (distance<256)
        {
            text=replaceMarker(getString(27),String.valueOf(distance/7));
        }
        else
        {
            text=replaceMarker(getString(26),String.valueOf((distance*3)>>8));
        }
        return text;
    }

    public final void paintScreen(Graphics g)
    {
        // Draws nothing while paused.
        if (paused) return;
        synchronized (this)
        {
            // Waits for a running tick or another paint to finish, except in message states 9 and
            // 20, whose message can be drawn while the tick loads a hole.
            while ((updating||painting)&&state!=20&&state!=9)
            {
                try
                {
                    // wait, unlike sleep, lets go of the lock, which a tick needs again when
                    // setState runs a nested tickFrame.
                    wait(5L);
                }
                catch (Exception e){}
            }
            painting=true;
        }
        // The screen is taken as 240 by 266 pixels throughout.
        g.setClip(0,0,240,266);
        g.setFont(font);
        switch (state)
        {
            case 0:
            {
                g.setColor(0xffffff);
                g.fillRect(0,0,240,266);
                sprites[1][0].paint(g,120,(266-sprites[1][0].getContentHeight())>>1,0);
                break;
            }
            case 9:
            case 20:
            {
                // Reads the volatile field once, so a change from the tick cannot fall between the
                // null check and its use. The box fits the message and sits at the bottom of the
                // screen.
                PanelRenderer shown=message;
                if (shown!=null)
                {
                    int width=shown.getContentWidth();
                    int height=shown.getContentHeight();
                    g.setColor(0xffffff);
                    g.fillRect(((240-width)>>1)-4,266-height-2,width+8,height);
                    g.setColor(0);
                    g.drawRect(((240-width)>>1)-5,266-height-3,width+9,height+1);
                    shown.paint(g,120,266-height-1,0);
                }
                break;
            }
            case 10:
            case 12:
            {
                canvas.drawScreen(g);
                break;
            }
            case 11:
            {
                canvas.drawScreen(g);
                if (swingPhase>=1)
                {
                    // swingPower is the power needle in units of 128 per 90 degrees. spin uses the
                    // same scale, with the needles drawn around (116,201) on screen instead of
                    // inside the meter image.
                    int angle=(canvas.swingPower*90)>>7;
                    int inner=80-(48*((angle<0)?(-angle):((angle>180)?(360-angle):angle))/180);
                    int sin=canvas.sinDeg(angle);
                    int cos=canvas.cosDeg(angle);
                    int x0=116-((sin*70)>>10);
                    int y0=201+((cos*58)>>10);
                    int x1=116-((sin*(256-inner)*70)>>18);
                    int y1=201+((cos*(256-inner)*58)>>18);
                    g.setColor(0);
                    g.drawLine(x0,y0,x1,y1);
                    g.drawLine(x0+1,y0,x1+1,y1);
                    if (swingPhase>=2)
                    {
                        // Spin needle in white, drawn from phase 2 over the black power needle.
                        int spinAngle=(canvas.spin*90)>>7;
                        int spinInner=80-(48*((spinAngle<0)?(-spinAngle):((spinAngle>180)?(360-spinAngle):spinAngle))/180);
                        int spinSin=canvas.sinDeg(spinAngle);
                        int spinCos=canvas.cosDeg(spinAngle);
                        int sx0=116-((spinSin*70)>>10);
                        int sy0=201+((spinCos*58)>>10);
                        int sx1=116-((spinSin*(256-spinInner)*70)>>18);
                        int sy1=201+((spinCos*(256-spinInner)*58)>>18);
                        g.setColor(0xffffff);
                        g.drawLine(sx0,sy0,sx1,sy1);
                        g.drawLine(sx0+1,sy0,sx1+1,sy1);
                    }
                }
                break;
            }
            case 13:
            case 15:
            case 16:
            case 24:
            case 36:
            case 38:
            case 42:
            {
                canvas.drawScreen(g);
                drawSprites(g);
                break;
            }
            case 25:
            {
                canvas.drawScreen(g);
                // Frames are 23x23 cells read row by row. Ticks 0 to 4 hold frame 0, then the
                // animation moves one frame per tick and holds the last. With 4 columns and 2
                // rows, tick 7 shows frame 2 and every tick from 12 shows frame 7.
                int columns=sprites[0][0].getContentWidth()/23;
                int frames=columns*(sprites[0][0].getContentHeight()/23);
                int frame=stateTicks<5?0:(stateTicks>=frames+4?frames-1:stateTicks-5);
                if (canvas.weather[canvas.gameMode]>0)
                {
                    g.setColor(0x778899);
                }
                else
                {
                    g.setColor(0x77bbee);
                }
                // A filled circle behind the animation, greyer when weather is set.
                g.fillArc(211,239,22,22,0,360);
                g.setClip(211,239,23,23);
                // Shifting the strip left and up by the cell's position and clipping to 23x23
                // shows only the wanted frame.
                sprites[0][0].paint(g,211-(frame%columns)*23,239-(frame/columns)*23,sprites[0][0].getContentWidth());
                break;
            }
            default:
            {
                // Tiles bgPattern from the top-left corner until it passes the bottom-right
                // corner, then draws the panels over it.
                for (int c=0; c<265+bgPattern.getHeight(); c+=bgPattern.getHeight())
                {
                    for (int d=0; d<239+bgPattern.getWidth(); d+=bgPattern.getHeight())
                    {
                        g.drawImage(bgPattern,d,c,Graphics.TOP|Graphics.LEFT);
                    }
                }
                drawSprites(g);
                break;
            }
        }
        // Clearing inputHandled here lets the next tick pass keys to the panels drawn in this
        // paint.
        painting=false;
        inputHandled=false;
    }

    // lays out the panels of a new screen into the back list
    public final void setSpriteLayout(short[] layout)
    {
        // Sizes the panels of a new layout in list 1 and fills its sprites. Header fields: [0]
        // flags with the style in bits 0xf0, [1] and [2] the centre, [3] width, [4] height, [5]
        // and [6] padding, [7] content extent, [8] a pending move or item count, [9] the scroll
        // position. Widths and heights shrink to fit the content unless flags 0x100 and 0x200 keep
        // them.
        int textWidth=0;
        int panel=0;
        int firstSprite=0;
        int itemCount=0;
        int maxWidth=0;
        int totalHeight=0;
        // The array is edited in place, so callers pass a fresh copy from readShorts.
        spriteLayouts[1]=layout;
        int c=0;
        int d=0;
        while (c<spriteLayouts[1].length)
        {
            // Items fill sprite slots in order. Slot d advances for every item, hidden or not, so
            // the slot numbers match those drawSprites uses.
            short item=spriteLayouts[1][c];
            switch (item&0xf)
            {
                case 1:
                {
                    // A header restarts the running width, height and count, and remembers its
                    // position for the items that follow.
                    panel=c;
                    itemCount=0;
                    maxWidth=0;
                    totalHeight=0;
                    // Text wraps at the panel width minus both horizontal paddings.
                    textWidth=spriteLayouts[1][c+3]-(spriteLayouts[1][c+5]<<1);
                    firstSprite=d;
                    c+=10;
                    break;
                }
                case 2:
                {
                    // A slot already in use (mode not 0) keeps what the caller put there with
                    // addText or setImage before this call. Items flagged 0x400 stay empty. Text
                    // is black in a style 0x50 panel and white elsewhere.
                    if (sprites[1][d].mode==0&&(spriteLayouts[1][c]&0x400)==0)
                    {
                        addText(1,d,getString(spriteLayouts[1][c+2]),textWidth,(spriteLayouts[1][panel]&0xf0)==0x50?0:0xffffff,spriteLayouts[1][c+1]);
                    }
                    c+=3;
                    break;
                }
                case 3:
                {
                    if (sprites[1][d].mode==0&&(spriteLayouts[1][c]&0x400)==0)
                    {
                        addText(1,d,getString(spriteLayouts[1][c+2]),textWidth,0xffffff,spriteLayouts[1][c+1]);
                    }
                    c+=4;
                    break;
                }
                case 4:
                {
                    c+=3;
                    break;
                }
                case 5:
                {
                    if (sprites[1][d].mode==0&&(spriteLayouts[1][c]&0x400)==0)
                    {
                        sprites[1][d].setFrameIndex(spriteLayouts[1][c+2]);
                    }
                    c+=3;
                    break;
                }
                case 6:
                {
                    if (sprites[1][d].mode==0&&(spriteLayouts[1][c]&0x400)==0)
                    {
                        // Par rows and player rows take their width from the panel header.
                        sprites[1][d].setParRow(spriteLayouts[1][panel+3]);
                    }
                    c+=3;
                    break;
                }
                case 7:
                {
                    if (sprites[1][d].mode==0&&(spriteLayouts[1][c]&0x400)==0)
                    {
                        sprites[1][d].setPlayerRow(spriteLayouts[1][c+2],spriteLayouts[1][panel+3]);
                    }
                    c+=3;
                    break;
                }
                case 8:
                {
                    if (sprites[1][d].mode==0&&(spriteLayouts[1][c]&0x400)==0)
                    {
                        // The cell grid packs a 32-bit value from two shorts.
                        sprites[1][d].setCellGrid(spriteLayouts[1][c+2],spriteLayouts[1][c+3],((spriteLayouts[1][c+4]&0xffff)<<16)+(spriteLayouts[1][c+5]&0xffff),spriteLayouts[1][c+6]);
                    }
                    c+=7;
                    break;
                }
                default:
                {
                    break;
                }
            }
            // Visible items set the panel's widest sprite. In pager style 0x30 the height is the
            // tallest item; in other styles the heights stack with a 4-pixel gap after each.
            if ((item&0xf)!=1)
            {
                if ((item&0x400)==0)
                {
                    if (sprites[1][d].getContentWidth()>maxWidth)
                    {
                        maxWidth=sprites[1][d].getContentWidth();
                    }
                    if ((spriteLayouts[1][panel]&0xf0)==0x30||(spriteLayouts[1][panel]&0xf0)==0x60)
                    {
                        itemCount++;
                    }
                    if ((spriteLayouts[1][panel]&0xf0)==0x30)
                    {
                        if (sprites[1][d].getContentHeight()>totalHeight)
                        {
                            totalHeight=sprites[1][d].getContentHeight();
                        }
                    }
                    else
                    {
                        totalHeight+=sprites[1][d].getContentHeight()+4;
                    }
                }
                d++;
            }
            // the panel ends at the next panel or at the end of the layout
            if (c!=spriteLayouts[1].length&&(spriteLayouts[1][c]&0xf)!=1) continue;
            // Unless flag 0x100 is set, the width shrinks to the widest item plus both paddings.
            // It never grows past the layout's own value.
            if ((spriteLayouts[1][panel]&0x100)==0&&maxWidth+(spriteLayouts[1][panel+5]<<1)<spriteLayouts[1][panel+3])
            {
                spriteLayouts[1][panel+3]=(short)(maxWidth+(spriteLayouts[1][panel+5]<<1));
            }
            // For a pager, the height fits the tallest item and [7] becomes the item count times
            // that height, so [7] divided by the inner height gives the number of pages. For
            // example, 3 items of height 20 give [7]=60 and 3 pages.
            if ((spriteLayouts[1][panel]&0xf0)==0x30)
            {
                spriteLayouts[1][panel+4]=(short)(totalHeight+(spriteLayouts[1][panel+6]<<1));
                spriteLayouts[1][panel+7]=(short)(itemCount*totalHeight);
            }
            else
            {
                // In other styles, [7] is the stacked height. Unless flag 0x200 is set, the panel
                // height shrinks to that height plus padding, without the last gap. Items of
                // heights 12 and 16 with padding 6 stack to 36, giving a panel height of at most
                // 44.
                spriteLayouts[1][panel+7]=(short)totalHeight;
                if ((spriteLayouts[1][panel]&0x200)==0)
                {
                    totalHeight+=-4+(spriteLayouts[1][panel+6]<<1);
                    if (totalHeight<spriteLayouts[1][panel+4])
                    {
                        spriteLayouts[1][panel+4]=(short)totalHeight;
                    }
                }
            }
            // Player-row lists (0x60) keep their visible item count in [8] for scrolling.
            if ((spriteLayouts[1][panel]&0xf0)==0x60)
            {
                spriteLayouts[1][panel+8]=(short)itemCount;
            }
            // A wheel (0x20) starts with [9] at half its first item's height, which selects that
            // item. It keeps [7] including the trailing gap as the wheel's full circle.
            if ((spriteLayouts[1][panel]&0xf0)==0x20)
            {
                spriteLayouts[1][panel+9]=(short)(sprites[1][firstSprite].getContentHeight()>>1);
                continue;
            }
            // Every other style drops the trailing 4-pixel gap from [7].
            if ((spriteLayouts[1][panel]&0xf0)!=0x30)
            {
                spriteLayouts[1][panel+7]-=4;
            }
        }
        // Starts a slide from the right. Callers set 256 or -48 after this call for an instant
        // switch or a slide from the left.
        scrollOffset=48;
    }

    public final void drawSprites(Graphics g)
    {
        // Draws both lists, old then new, shifted by the slide offset. For each panel it fills the
        // box and draws darker top and left edges, scroll arrows, and a four-line border with
        // corner pieces. It then draws the panel's items, clipped to the content area.
        int[] borderColors={0x000000,0xaaaaaa,0x777777,0x000000};
        for (int layer=0; layer<2; layer++)
        {
            // With scrollOffset at 48, list 0 is drawn at x -45 and list 1 at 195. With -48, they
            // are drawn at 45 and -195.
            int offsetX=(240*-scrollOffset>>8)+layer*(scrollOffset>0?240:-240);
            if (scrollOffset==256) offsetX=0;
            int panel=0;
            int rowsBeforeSelected=0;
            int columnX=0;
            int rowY=0;
            int panelLeft=0;
            int contentTop=0;
            short panelWidth=0;
            int contentHeight=0;
            // A list without a layout is skipped, as after clearSpriteList.
            if (spriteLayouts[layer]==null) continue;
            int pos=0;
            int spriteIdx=0;
            while (pos<spriteLayouts[layer].length)
            {
                // Clip for the next record: the previous panel's content area, or the full screen
                // for frameless 0x40 panels.
                if ((spriteLayouts[layer][panel]&0xf0)==0x40)
                {
                    g.setClip(0,0,240,266);
                }
                else
                {
                    g.setClip(offsetX+panelLeft,contentTop,panelWidth,contentHeight);
                }
                switch (spriteLayouts[layer][pos]&0xf)
                {
                    case 1:
                    {
                        panel=pos;
                        rowsBeforeSelected=spriteLayouts[layer][pos+9];
                        columnX=0;
                        rowY=0;
                        panelLeft=spriteLayouts[layer][pos+1]-(spriteLayouts[layer][pos+3]>>1);
                        int top=spriteLayouts[layer][pos+2]-(spriteLayouts[layer][pos+4]>>1);
                        panelWidth=spriteLayouts[layer][pos+3];
                        short height=spriteLayouts[layer][pos+4];
                        if ((spriteLayouts[layer][pos]&0xf0)!=0x40)
                        {
                            int color=0;
                            switch (spriteLayouts[layer][pos]&0xf0)
                            {
                                case 0x10:
                                    color=0x227744;
                                    break;
                                case 0x20:
                                    color=0x228833;
                                    break;
                                case 0x30:
                                    color=0x33aa33;
                                    break;
                                case 0x50:
                                    color=0xffffff;
                                    break;
                                case 0x60:
                                    color=0x228833;
                                    break;
                                case 0x70:
                                    color=0x55cc;
                                    break;
                                default:
                                    break;
                            }
                            g.setClip(0,0,240,266);
                            g.setColor(color);
                            g.fillRect(offsetX+panelLeft+2,top+2,panelWidth-2,height-2);
                            // The edge colour keeps the top 4 bits of each channel and multiplies
                            // them by 13, about 13/16 of the fill. The product for each channel
                            // stays under 256, so nothing carries into the next channel. For
                            // 0x33aa33 the edge is 0x278227.
                            g.setColor(((color&0xf0f0f0)>>4)*13);
                            g.fillRect(offsetX+panelLeft,top,panelWidth,2);
                            g.fillRect(offsetX+panelLeft,top,2,height);
                            g.drawLine(offsetX+panelLeft+2,top+2,offsetX+panelLeft+2,top+2);
                            switch (spriteLayouts[layer][pos]&0xf0)
                            {
                                case 0x10:
                                case 0x50:
                                case 0x70:
                                {
                                    g.setColor((spriteLayouts[layer][pos]&0xf0)!=0x50?0xffffff:0);
                                    // arrow down when more content is below
                                    if (spriteLayouts[layer][pos+9]+spriteLayouts[layer][pos+4]-(spriteLayouts[layer][pos+6]<<1)<spriteLayouts[layer][pos+7])
                                    {
                                        for (int m=0; m<2; m++)
                                        {
                                            for (int p=0; p<5; p++)
                                            {
                                                int o=p<3?p:4-p;
                                                g.drawLine(offsetX+panelLeft+panelWidth-6+p,top+height-5-m*3+o,offsetX+panelLeft+panelWidth-6+p,top+height-5-m*3+(o>>1));
                                            }
                                        }
                                    }
                                    // arrow up when scrolled down
                                    if (spriteLayouts[layer][pos+9]!=0)
                                    {
                                        for (int m=0; m<2; m++)
                                        {
                                            for (int p=0; p<5; p++)
                                            {
                                                int o=p<3?p:4-p;
                                                g.drawLine(offsetX+panelLeft+panelWidth-6+p,top+4+m*3-o,offsetX+panelLeft+panelWidth-6+p,top+4+m*3-(o>>1));
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 0x30:
                                {
                                    g.setColor(0xffffff);
                                    for (int m=0; m<9; m++)
                                    {
                                        int o=m<5?m:8-m;
                                        g.drawLine(offsetX+panelLeft+6-(o>>1),top+(height>>1)-3+m,offsetX+panelLeft+6-o,top+(height>>1)-3+m);
                                        g.drawLine(offsetX+panelLeft+panelWidth-7+(o>>1),top+(height>>1)-3+m,offsetX+panelLeft+panelWidth-7+o,top+(height>>1)-3+m);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // The border steps from black through two greys back to black, over
                            // four pixels outside the box.
                            for (int m=0; m<4; m++)
                            {
                                g.setColor(borderColors[m]);
                                g.drawLine(offsetX+panelLeft,top-4+m,offsetX+panelLeft+panelWidth-1,top-4+m);
                                g.drawLine(offsetX+panelLeft-4+m,top,offsetX+panelLeft-4+m,top+height-1);
                                g.drawLine(offsetX+panelLeft+panelWidth+m,top,offsetX+panelLeft+panelWidth+m,top+height-1);
                                g.drawLine(offsetX+panelLeft,top+height+m,offsetX+panelLeft+panelWidth-1,top+height+m);
                            }
                            // Each corner shows the 7x7 part of cornerImage that matches it.
                            g.setClip(offsetX+panelLeft-4,top-4,7,7);
                            g.drawImage(cornerImage,offsetX+panelLeft-4,top-4,Graphics.TOP|Graphics.LEFT);
                            g.setClip(offsetX+panelLeft+panelWidth-3,top-4,7,7);
                            g.drawImage(cornerImage,offsetX+panelLeft+panelWidth-10,top-4,Graphics.TOP|Graphics.LEFT);
                            g.setClip(offsetX+panelLeft-4,top+height-3,7,7);
                            g.drawImage(cornerImage,offsetX+panelLeft-4,top+height-10,Graphics.TOP|Graphics.LEFT);
                            g.setClip(offsetX+panelLeft+panelWidth-3,top+height-3,7,7);
                            g.drawImage(cornerImage,offsetX+panelLeft+panelWidth-10,top+height-10,Graphics.TOP|Graphics.LEFT);
                        }
                        // Items are drawn inside the vertical padding.
                        contentTop=top+spriteLayouts[layer][pos+6];
                        contentHeight=height-(spriteLayouts[layer][pos+6]<<1);
                        pos+=10;
                        break;
                    }
                    default:
                    {
                        int highlighted=0;
                        int drawX=columnX+offsetX;
                        int drawY=rowY;
                        if ((spriteLayouts[layer][pos]&0x400)==0)
                        {
                            switch (spriteLayouts[layer][panel]&0xf0)
                            {
                                case 0x10:
                                case 0x50:
                                case 0x70:
                                {
                                    // Scroll boxes move their items up by [9] and centre content
                                    // that is shorter than the box.
                                    drawY-=spriteLayouts[layer][panel+9];
                                    if (contentHeight>spriteLayouts[layer][panel+7])
                                    {
                                        drawY+=(contentHeight-spriteLayouts[layer][panel+7])>>1;
                                    }
                                    break;
                                }
                                case 0x20:
                                {
                                    // A wheel item is highlighted when [9] falls within its band,
                                    // from 2 pixels above it to 2 pixels below. Items are placed
                                    // so that position [9] sits at the panel's middle. The
                                    // highlight bar is filled at -[7], 0 and +[7] so it wraps the
                                    // same way the items do.
                                    highlighted=spriteLayouts[layer][panel+9]>=rowY-2&&spriteLayouts[layer][panel+9]<rowY-2+4+sprites[layer][spriteIdx].getContentHeight()?1:0;
                                    drawY+=(spriteLayouts[layer][panel+4]>>1)-spriteLayouts[layer][panel+9];
                                    if (highlighted!=0)
                                    {
                                        g.setColor(0x33aa44);
                                        g.fillRect(drawX+panelLeft,drawY+contentTop-spriteLayouts[layer][panel+7],spriteLayouts[layer][panel+3],sprites[layer][spriteIdx].getContentHeight());
                                        g.fillRect(drawX+panelLeft,drawY+contentTop,spriteLayouts[layer][panel+3],sprites[layer][spriteIdx].getContentHeight());
                                        g.fillRect(drawX+panelLeft,drawY+contentTop+spriteLayouts[layer][panel+7],spriteLayouts[layer][panel+3],sprites[layer][spriteIdx].getContentHeight());
                                    }
                                    break;
                                }
                                case 0x30:
                                {
                                    // Pager items move left by width*[9]/256, so [9] counts 256
                                    // per page. A width of 160 with [9] at 384 shifts them by 240,
                                    // a page and a half.
                                    drawX-=spriteLayouts[layer][panel+3]*spriteLayouts[layer][panel+9]>>8;
                                    drawY+=(contentHeight-sprites[layer][spriteIdx].getContentHeight())>>1;
                                    break;
                                }
                                case 0x60:
                                {
                                    if ((spriteLayouts[layer][pos]&0xf)==7)
                                    {
                                        if (spriteLayouts[layer][panel+8]>2)
                                        {
                                            // Player-row lists with more than 2 rows scroll in
                                            // proportion to [9] over [8]-2 steps. The row at which
                                            // the countdown from rowsBeforeSelected reaches zero
                                            // is marked selected.
                                            int visible=spriteLayouts[layer][panel+4]-34;
                                            drawY-=(spriteLayouts[layer][panel+7]-34-visible)*spriteLayouts[layer][panel+9]/(spriteLayouts[layer][panel+8]-2);
                                        }
                                        sprites[layer][spriteIdx].selected=rowsBeforeSelected--==0;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        switch (spriteLayouts[layer][pos]&0xf)
                        {
                            case 2:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            {
                                if ((spriteLayouts[layer][pos]&0x400)==0)
                                {
                                    if (drawY>-sprites[layer][spriteIdx].getContentHeight()&&drawY<contentHeight) sprites[layer][spriteIdx].paint(g,drawX+panelLeft,drawY+contentTop,panelWidth);
                                    rowY+=sprites[layer][spriteIdx].getContentHeight()+4;
                                }
                                // A par row reserves a 30-pixel band at the top. Later rows are
                                // drawn below it, clipped, with the row position pulled back by
                                // 30.
                                if ((spriteLayouts[layer][pos]&0xf)==6)
                                {
                                    contentTop+=30;
                                    contentHeight-=30;
                                    rowY-=30;
                                }
                                pos+=3;
                                break;
                            }
                            case 3:
                            {
                                if ((spriteLayouts[layer][pos]&0x400)==0)
                                {
                                    sprites[layer][spriteIdx].textColor=highlighted!=0?0:0xffffff;
                                    if ((spriteLayouts[layer][panel]&0xf0)==0x20)
                                    {
                                        // drawn three times so the wheel wraps around
                                        if (drawY>-sprites[layer][spriteIdx].getContentHeight()&&drawY<contentHeight) sprites[layer][spriteIdx].paint(g,drawX+panelLeft,drawY+contentTop,panelWidth);
                                        int aboveY=drawY-spriteLayouts[layer][panel+7];
                                        if (aboveY>-sprites[layer][spriteIdx].getContentHeight()&&aboveY<contentHeight) sprites[layer][spriteIdx].paint(g,drawX+panelLeft,aboveY+contentTop,panelWidth);
                                        int belowY=aboveY+(spriteLayouts[layer][panel+7]<<1);
                                        if (belowY>-sprites[layer][spriteIdx].getContentHeight()&&belowY<contentHeight) sprites[layer][spriteIdx].paint(g,drawX+panelLeft,belowY+contentTop,panelWidth);
                                        rowY+=sprites[layer][spriteIdx].getContentHeight()+4;
                                    }
                                    else
                                    {
                                        // pages is the same item count that setSpriteLayout set
                                        // up. Each page is drawn again one full cycle to the
                                        // right, so scrolling past the last page shows the first.
                                        int pages=spriteLayouts[layer][panel+7]/(spriteLayouts[layer][panel+4]-(spriteLayouts[layer][panel+6]<<1));
                                        if (drawX>-spriteLayouts[layer][panel+3]&&drawX<panelWidth) sprites[layer][spriteIdx].paint(g,drawX+panelLeft,drawY+contentTop,panelWidth);
                                        int wrapX=drawX+spriteLayouts[layer][panel+3]*pages;
                                        if (wrapX>-spriteLayouts[layer][panel+3]&&wrapX<panelWidth) sprites[layer][spriteIdx].paint(g,wrapX+panelLeft,drawY+contentTop,panelWidth);
                                        columnX+=spriteLayouts[layer][panel+3];
                                    }
                                }
                                pos+=4;
                                break;
                            }
                            case 8:
                            {
                                if ((spriteLayouts[layer][pos]&0x400)==0)
                                {
                                    if (drawY>-sprites[layer][spriteIdx].getContentHeight()&&drawY<contentHeight) sprites[layer][spriteIdx].paint(g,drawX+panelLeft,drawY+contentTop,panelWidth);
                                    rowY+=sprites[layer][spriteIdx].getContentHeight()+4;
                                }
                                pos+=7;
                                break;
                            }
                            default:
                                break;
                        }
                        // Counts every item record, matching the slot numbers that setSpriteLayout
                        // filled.
                        spriteIdx++;
                        break;
                    }
                }
            }
        }
    }

    // scrolls panels and handles menu keys; returns the chosen sprite index or -1
    public final int updateSprites()
    {
        // Moves any slide forward. Once the slide has ended, it moves the new layout into list 0
        // and handles keys for each panel of list 0. A chosen menu item whose entry [3] names a
        // state is entered through setState; when that entry is -1, the item's sprite index is
        // returned instead.
        int selected=-1;
        // The offset moves by 48 per tick: starting from 48 it passes 96, 144, 192 and 240, and
        // goes to 0 on the fifth tick, when it passes 256.
        if (scrollOffset!=0)
        {
            if (scrollOffset>0)
            {
                scrollOffset+=48;
                if (scrollOffset>=256)
                {
                    scrollOffset=0;
                }
            }
            else
            {
                scrollOffset-=48;
                if (scrollOffset<=-256)
                {
                    scrollOffset=0;
                }
            }
        }
        if (scrollOffset==0)
        {
            if (spriteLayouts[1]!=null)
            {
                // Swaps the renderer objects instead of copying them, then clears list 1 so it can
                // be built again. This runs once for each new layout, since list 1's layout is
                // null afterwards.
                spriteLayouts[0]=spriteLayouts[1];
                for (int c=0; c<32; c++)
                {
                    PanelRenderer t=sprites[0][c];
                    sprites[0][c]=sprites[1][c];
                    sprites[1][c]=t;
                }
                clearSpriteList(1);
            }
            int spriteIdx=0;
            int pos=0;
            while (spriteLayouts[0]!=null&&pos<spriteLayouts[0].length)
            {
                switch (spriteLayouts[0][pos]&0xf)
                {
                    case 1:
                    {
                        switch (spriteLayouts[0][pos]&0xf0)
                        {
                            case 0x10:
                            case 0x50:
                            case 0x70:
                            {
                                // Down (8) scrolls by three quarters of the inner height while
                                // content remains below, and up (2) scrolls back while [9] is
                                // above 0. An inner height of 88 gives steps of 66.
                                if (keysPressed[8]&&spriteLayouts[0][pos+9]+spriteLayouts[0][pos+4]-(spriteLayouts[0][pos+6]<<1)<spriteLayouts[0][pos+7])
                                {
                                    spriteLayouts[0][pos+9]=(short)(spriteLayouts[0][pos+9]+((spriteLayouts[0][pos+4]-(spriteLayouts[0][pos+6]<<1))*3>>2));
                                    keysPressed[8]=false;
                                    break;
                                }
                                if (keysPressed[2]&&spriteLayouts[0][pos+9]!=0)
                                {
                                    spriteLayouts[0][pos+9]=(short)(spriteLayouts[0][pos+9]-((spriteLayouts[0][pos+4]-(spriteLayouts[0][pos+6]<<1))*3>>2));
                                    keysPressed[2]=false;
                                }
                                break;
                            }
                            case 0x20:
                            {
                                // A pending move in [8] is spent at up to 4 pixels per tick, with
                                // [9] wrapping around [7].
                                if (spriteLayouts[0][pos+8]!=0)
                                {
                                    short step=spriteLayouts[0][pos+8];
                                    if (step<-4)
                                    {
                                        step=-4;
                                    }
                                    else if (step>4)
                                    {
                                        step=4;
                                    }
                                    spriteLayouts[0][pos+8]-=step;
                                    spriteLayouts[0][pos+9]=(short)((spriteLayouts[0][pos+9]+spriteLayouts[0][pos+7]+step)%spriteLayouts[0][pos+7]);
                                    break;
                                }
                                // Finds the visible item whose band holds [9], along with the
                                // items before and after it, wrapping from the last item to the
                                // first.
                                int found=-1;
                                int itemY=0;
                                int itemSprite=spriteIdx;
                                int previous=-1;
                                int current=-1;
                                int following=-1;
                                int first=-1;
                                int last=spriteIdx;
                                int itemPos=pos+10;
                                while (true)
                                {
                                    if (itemPos>=spriteLayouts[0].length)
                                    {
                                        if (found!=-1)
                                        {
                                            if (keysPressed[8])
                                            {
                                                if (current==last)
                                                {
                                                    following=first;
                                                }
                                                // The move is the distance between the two item
                                                // centres, (h+1)/2+4+h'/2. Two items of height 12
                                                // give 16, which is spent over 4 ticks.
                                                spriteLayouts[0][pos+8]=(short)((sprites[0][current].getContentHeight()+1>>1)+4+(sprites[0][following].getContentHeight()>>1));
                                            }
                                            else if (keysPressed[2])
                                            {
                                                if (current==first)
                                                {
                                                    previous=last;
                                                }
                                                spriteLayouts[0][pos+8]=(short)-((sprites[0][previous].getContentHeight()+1>>1)+4+(sprites[0][current].getContentHeight()>>1));
                                            }
                                            if (keysPressed[5])
                                            {
                                                if (spriteLayouts[0][found+3]!=-1)
                                                {
                                                    setState(spriteLayouts[0][found+3]);
                                                    // setState has put in new layouts, so the scan of
                                                    // this one stops.
                                                    pos=spriteLayouts[0]==null?0:spriteLayouts[0].length;
                                                }
                                                else
                                                {
                                                    selected=current;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    if ((spriteLayouts[0][itemPos]&0xf)==3)
                                    {
                                        if ((spriteLayouts[0][itemPos]&0x400)==0)
                                        {
                                            // The same band test drawSprites uses for the
                                            // highlight, so the item chosen is the one shown lit.
                                            if (found==-1&&spriteLayouts[0][pos+9]>=itemY-2&&spriteLayouts[0][pos+9]<itemY-2+4+sprites[0][itemSprite].getContentHeight())
                                            {
                                                found=itemPos;
                                                current=itemSprite;
                                            }
                                            itemY+=sprites[0][itemSprite].getContentHeight()+4;
                                            if (current==-1)
                                            {
                                                previous=itemSprite;
                                            }
                                            else if (current!=itemSprite&&following==-1)
                                            {
                                                following=itemSprite;
                                            }
                                            last=itemSprite;
                                            if (first==-1)
                                            {
                                                first=itemSprite;
                                            }
                                        }
                                        itemPos+=4;
                                        itemSprite++;
                                    }
                                    else
                                    {
                                        itemPos=spriteLayouts[0].length;
                                    }
                                }
                                break;
                            }
                            case 0x30:
                            {
                                // A pending move in [8] is spent at up to 64 per tick, and [9]
                                // wraps modulo pages*256. With 3 pages and [9] at 0, key 4 sets
                                // -256, and [9] then goes 704, 640, 576, 512: the last page.
                                int pages=spriteLayouts[0][pos+7]/(spriteLayouts[0][pos+4]-(spriteLayouts[0][pos+6]<<1));
                                if (spriteLayouts[0][pos+8]!=0)
                                {
                                    short step=spriteLayouts[0][pos+8];
                                    if (step<-64)
                                    {
                                        step=-64;
                                    }
                                    else if (step>64)
                                    {
                                        step=64;
                                    }
                                    spriteLayouts[0][pos+8]-=step;
                                    spriteLayouts[0][pos+9]=(short)((spriteLayouts[0][pos+9]+(pages<<8)+step)%(pages<<8));
                                    break;
                                }
                                if (keysPressed[4])
                                {
                                    spriteLayouts[0][pos+8]=-256;
                                }
                                else if (keysPressed[6])
                                {
                                    spriteLayouts[0][pos+8]=256;
                                }
                                if (keysPressed[5])
                                {
                                    int found=-1;
                                    int pageX=0;
                                    int chosen=spriteIdx;
                                    int itemSprite=spriteIdx;
                                    int itemPos=pos+10;
                                    while (true)
                                    {
                                        if (itemPos>=spriteLayouts[0].length)
                                        {
                                            if (found!=-1)
                                            {
                                                if (spriteLayouts[0][found+3]!=-1)
                                                {
                                                    setState(spriteLayouts[0][found+3]);
                                                    pos=spriteLayouts[0]==null?0:spriteLayouts[0].length;
                                                    break;
                                                }
                                                selected=chosen;
                                            }
                                            break;
                                        }
                                        if ((spriteLayouts[0][itemPos]&0xf)==3)
                                        {
                                            if ((spriteLayouts[0][itemPos]&0x400)==0)
                                            {
                                                // Fire picks the item whose page start equals [9]
                                                // exactly. During a move the method returns earlier,
                                                // so fire acts only between moves.
                                                if (found==-1&&spriteLayouts[0][pos+9]==pageX)
                                                {
                                                    found=itemPos;
                                                    chosen=itemSprite;
                                                }
                                                pageX+=256;
                                            }
                                            itemPos+=4;
                                            itemSprite++;
                                        }
                                        else
                                        {
                                            itemPos=spriteLayouts[0].length;
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        pos+=10;
                        break;
                    }
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    {
                        // Plain items advance the sprite count, keeping it in step with the slot
                        // numbers.
                        pos+=3;
                        spriteIdx++;
                        break;
                    }
                    case 3:
                    {
                        pos+=4;
                        spriteIdx++;
                        break;
                    }
                    case 8:
                    {
                        pos+=7;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return selected;
    }

    public final void clearSpriteList(int list)
    {
        // Resetting mode to 0 marks each slot as free for setSpriteLayout to fill. Images and text
        // buffers are dropped.
        spriteLayouts[list]=null;
        for (int c=0; c<32; c++)
        {
            sprites[list][c].mode=0;
            sprites[list][c].image=null;
            sprites[list][c].textChars=null;
            sprites[list][c].lineOffsets=null;
            sprites[list][c].lineWidths=null;
        }
    }

    public final Image createBarImage(int filled,int background)
    {
        // A 92x10 image of 10 cells spaced 9 pixels apart. The first filled cells use barImage's
        // first cell, and the rest use its second cell, inset by 1 pixel. filled 3 fills cells 0
        // to 2, and values of 10 or more fill every cell.
        Image image=createBlankImage(92,10);
        Graphics g=image.getGraphics();
        g.setColor(background);
        g.fillRect(0,0,92,10);
        for (int c=0; c<10; c++)
        {
            if (c<filled)
            {
                g.setClip(c*9,0,10,10);
                g.drawImage(barImage,c*9,0,Graphics.TOP|Graphics.LEFT);
            }
            else
            {
                g.setClip((c*9)+1,1,8,8);
                g.drawImage(barImage,(c*9)-9,0,Graphics.TOP|Graphics.LEFT);
            }
        }
        return image;
    }

    // copies a PNG, replaces its PLTE palette and recomputes the chunk CRC
    public final Image createRecoloredImage(int offset,int length,int[] palette)
    {
        byte[] source;
        int start;
        // Picks the bank the same way createImageAt does, then edits a copy so the bank keeps its
        // original bytes.
        if (offset>=36990)
        {
            source=assetData[2];
            start=offset-36990;
        }
        else if (offset>=26462)
        {
            source=assetData[1];
            start=offset-26462;
        }
        else
        {
            source=assetData[0];
            start=offset;
        }
        byte[] png=new byte[length];
        System.arraycopy(source,start,png,0,length);
        int chunkLength;
        // Walks the PNG chunks after the 8-byte signature. Each chunk takes its data length plus
        // 12 bytes for the length, type and CRC fields.
        for (int c=8; c<length; c+=chunkLength+12)
        {
            chunkLength=((png[c]&0xff)<<24)+((png[c+1]&0xff)<<16)+((png[c+2]&0xff)<<8)+(png[c+3]&0xff);
            if (png[c+4]=='P'&&png[c+5]=='L'&&png[c+6]=='T'&&png[c+7]=='E')
            {
                // Writes up to palette.length RGB entries and no more than the chunk holds.
                // Entries past palette.length keep their colours.
                for (int d=0; d<palette.length&&d*3<chunkLength; d++)
                {
                    png[c+8+(d*3)]=(byte)(palette[d]>>16);
                    png[c+9+(d*3)]=(byte)(palette[d]>>8);
                    png[c+10+(d*3)]=(byte)palette[d];
                }
                // CRC-32 over the chunk type and data, with the reflected polynomial 0xedb88320,
                // computed bit by bit, starting at -1 and inverted at the end, as PNG requires.
                // Without the new CRC the decoder may reject the changed chunk.
                int crc=-1;
                for (int e=c+4; e<c+chunkLength+8; e++)
                {
                    int value=(crc^png[e])&0xff;
                    for (int d=0; d<8; d++)
                    {
                        if ((value&1)==1)
                        {
                            value=0xedb88320^(value>>>1);
                        }
                        else
                        {
                            value>>>=1;
                        }
                    }
                    crc=value^(crc>>>8);
                }
                int checksum=~crc;
                // Stored big-endian right after the chunk data.
                png[c+chunkLength+8]=(byte)(checksum>>24);
                png[c+chunkLength+9]=(byte)(checksum>>16);
                png[c+chunkLength+10]=(byte)(checksum>>8);
                png[c+chunkLength+11]=(byte)checksum;
            }
        }
        return Image.createImage(png,0,length);
    }

    public final Image createImageAt(int offset,int length)
    {
        // Decodes an image from the bank that holds the global offset, taking length bytes from
        // there.
        if (offset>=36990)
        {
            return Image.createImage(assetData[2],offset-36990,length);
        }
        if (offset>=26462)
        {
            return Image.createImage(assetData[1],offset-26462,length);
        }
        return Image.createImage(assetData[0],offset,length);
    }

    public final byte[] readBytes(int offset,int length)
    {
        // Copies length bytes from the bank that holds the offset; the whole range must lie inside
        // that one bank.
        byte[] out=new byte[length];
        if (offset>=36990)
        {
            System.arraycopy(assetData[2],offset-36990,out,0,length);
        }
        else if (offset>=26462)
        {
            System.arraycopy(assetData[1],offset-26462,out,0,length);
        }
        else
        {
            System.arraycopy(assetData[0],offset,out,0,length);
        }
        return out;
    }

    public final short[] readShorts(int offset,int length)
    {
        // Big-endian pairs. length is in bytes, so readShorts(22081,26) gives 13 shorts.
        byte[] source=readBytes(offset,length);
        short[] out=new short[length>>1];
        for (int c=0; c<length; c+=2)
        {
            out[c>>1]=(short)(((source[c]&0xff)<<8)+(source[c+1]&0xff));
        }
        return out;
    }

    public final int[] readInts(int offset,int length)
    {
        // Big-endian groups of four; length is in bytes, so 288 bytes give 72 ints.
        byte[] source=readBytes(offset,length);
        int[] out=new int[length>>2];
        for (int c=0; c<length; c+=4)
        {
            out[c>>2]=((source[c]&0xff)<<24)+((source[c+1]&0xff)<<16)+((source[c+2]&0xff)<<8)+(source[c+3]&0xff);
        }
        return out;
    }

    // word-wraps the text into the given sprite slot, or a new sprite when list is -1
    public final PanelRenderer addText(int list,int slot,String text,int maxWidth,int color,int flags)
    {
        // Flag 0x10 wraps the text in quotes, and flag 8 turns ASCII a to z into capitals.
        if ((flags&0x10)!=0)
        {
            text="\""+text+"\"";
        }
        PanelRenderer sprite;
        // list -1 gives a new renderer outside both lists, which is how setState builds the
        // message for states 9 and 20.
        if (list==-1)
        {
            sprite=new PanelRenderer(this);
        }
        else
        {
            sprite=sprites[list][slot];
        }
        sprite.mode=PanelRenderer.MODE_TEXT;
        sprite.textColor=color;
        sprite.textChars=text.toCharArray();
        if ((flags&8)!=0)
        {
            for (int c=0; c<sprite.textChars.length; c++)
            {
                if (sprite.textChars[c]>='a'&&sprite.textChars[c]<='z')
                {
                    sprite.textChars[c]-=32;
                }
            }
        }
        int line=-1;
        int wordWidth=0;
        int spaceWidth=font.charWidth(' ');
        int length=sprite.textChars.length;
        // breaks is sized from the total text width times 3 over maxWidth, plus 3, as a bound on
        // the number of lines. breaks[0] is -1, the position before the first character.
        int[] breaks=new int[font.charsWidth(sprite.textChars,0,sprite.textChars.length)*3/maxWidth+3];
        int[] widths=new int[breaks.length-1];
        breaks[0]=-1;
        // Spaces end words, and a word's width leaves out the space. A word joins the current line
        // when the line width plus a space plus the word fits in maxWidth; otherwise it starts a
        // new line. With maxWidth 50, a space of 4 and three words of width 20, the lines are 44
        // and 20 wide.
        for (int c=0; c<length; c++)
        {
            if (sprite.textChars[c]!=' ') wordWidth+=font.charWidth(sprite.textChars[c]);
            if (c==length-1||sprite.textChars[c]==' ')
            {
                if (line!=-1&&widths[line]+wordWidth+spaceWidth<=maxWidth)
                {
                    widths[line]+=spaceWidth;
                }
                else
                {
                    line++;
                }
                widths[line]+=wordWidth;
                // Each line ends at the space after its last word, or after the final character.
                breaks[line+1]=c==length-1?c+1:c;
                wordWidth=0;
            }
        }
        // Copies the used part, line+2 offsets and line+1 widths. Empty text leaves line at -1,
        // giving one offset, no widths and a width of 0.
        sprite.lineOffsets=new int[line+2];
        for (int c=0; c<line+2; c++)
        {
            sprite.lineOffsets[c]=breaks[c];
        }
        sprite.lineWidths=new int[line+1];
        for (int c=0; c<line+1; c++)
        {
            sprite.lineWidths[c]=widths[c];
        }
        // The sprite's width is its widest line.
        sprite.width=0;
        for (int c=0; c<sprite.lineWidths.length; c++)
        {
            if (sprite.width<sprite.lineWidths[c])
            {
                sprite.width=sprite.lineWidths[c];
            }
        }
        return sprite;
    }

    public final Image createBlankImage(int width,int height)
    {
        return Image.createImage(width,height);
    }

    // replaces the "%N" marker in the text
    public final String replaceMarker(String text,String value)
    {
        // The text must contain %N: indexOf returns -1 otherwise and substring throws. Only the
        // first marker is replaced.
        int index=text.indexOf("%N");
        String result=text.substring(0,index)+value;
        if (index!=text.length()-2)
        {
            result+=text.substring(index+2);
        }
        return result;
    }

    public final void tickFrame()
    {
        // Does nothing while paused.
        if (paused) return;
        synchronized (this)
        {
            // Sleeps, still holding the lock, while another tick or a paint is running.
            // inputHandled lets a tick nested inside setState through, since the outer tick still
            // has updating set.
            while ((updating||painting)&&!inputHandled)
            {
                try
                {
                    Thread.sleep(5L);
                }
                catch (Exception e){}
            }
            updating=true;
        }
        // Counts ticks in this state; setState resets the count for most states.
        stateTicks++;
        // Soft keys are handled only after a slide has ended. Right confirms, buys or moves
        // forward, and left goes back.
        if ((canvas.leftPressed||canvas.rightPressed)&&scrollOffset==0)
        {
            if (canvas.rightPressed)
            {
                switch (state)
                {
                    case 8:
                    {
                        if (spriteLayouts[1]==null)
                        {
                            // Bits 0 to 17 of the custom hole mask, held in entries 30 and 31. An
                            // empty mask is refused.
                            int holes=((spriteLayouts[0][30]&0xffff)<<16)+(spriteLayouts[0][31]&0xffff);
                            if (holes!=0)
                            {
                                for (int c=0; c<18; c++)
                                {
                                    holeEnabled[(canvas.gameMode*18)+c]=(holes&(1<<c))!=0?(byte)1:(byte)0;
                                    holeScores[(canvas.gameMode*18)+c]=0;
                                    if (canvas.gameMode==3)
                                    {
                                        holeScores[((canvas.gameMode+1)*18)+c]=0;
                                    }
                                }
                                setState(9);
                            }
                        }
                        break;
                    }
                    case 16:
                    {
                        // Retry from where the shot started.
                        canvas.ballX[canvas.gameMode]=canvas.startX[canvas.gameMode];
                        canvas.ballY[canvas.gameMode]=canvas.startY[canvas.gameMode];
                        canvas.golferFrame=0;
                        canvas.chooseClub();
                        setState(10);
                        break;
                    }
                    case 17:
                    {
                        // Abandons the round so that the mode starts afresh next time, and saves
                        // on the way into state 5.
                        canvas.holeIndex[canvas.gameMode]=-1;
                        saveNeeded=true;
                        setState(5);
                        break;
                    }
                    case 18:
                    {
                        resetProgress();
                        saveNeeded=true;
                        setState(3);
                        break;
                    }
                    case 23:
                    {
                        canvas.holeIndex[canvas.gameMode]=-1;
                        saveNeeded=true;
                        setState(3);
                        break;
                    }
                    case 27:
                    {
                        setState(3);
                        break;
                    }
                    case 29:
                    {
                        // Ends the application; the rest of the tick is skipped.
                        destroyApp(true);
                        return;
                    }
                    case 31:
                    case 32:
                    {
                        // Buying or choosing acts only when the pager has settled: [21] is its
                        // pending move and [22]>>8 its page, which is the item.
                        if (spriteLayouts[1]==null&&spriteLayouts[0][21]==0)
                        {
                            boolean changed=false;
                            int item=spriteLayouts[0][22]>>8;
                            switch (state)
                            {
                                case 31:
                                {
                                    if (ballChoice!=item)
                                    {
                                        if ((ballBits&(1<<item))!=0)
                                        {
                                            ballChoice=(byte)item;
                                            changed=true;
                                            break;
                                        }
                                        // An unowned ball is bought at its price from ballStats
                                        // and then chosen. An owned one is simply chosen.
                                        if (money>=canvas.ballStats[(item*3)+2])
                                        {
                                            money-=canvas.ballStats[(item*3)+2];
                                            ballBits|=(1<<item);
                                            ballChoice=(byte)item;
                                            changed=true;
                                        }
                                    }
                                    break;
                                }
                                case 32:
                                {
                                    if (accessoryChoice!=item)
                                    {
                                        if ((accessoryBits&(1<<item))!=0)
                                        {
                                            accessoryChoice=(byte)item;
                                            changed=true;
                                            break;
                                        }
                                        if (money>=canvas.accessoryStats[(item*3)+2])
                                        {
                                            money-=canvas.accessoryStats[(item*3)+2];
                                            accessoryBits|=(1<<item);
                                            accessoryChoice=(byte)item;
                                            changed=true;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // [22] is lowered by 1 and a move of +1 is queued. The next tick's
                            // updateSprites restores [22], but the state code sees that it differs
                            // from the cursor it read and rebuilds the page with the new
                            // ownership.
                            if (changed)
                            {
                                saveNeeded=true;
                                spriteLayouts[0][22]--;
                                spriteLayouts[0][21]++;
                            }
                        }
                        break;
                    }
                    case 33:
                    {
                        if (spriteLayouts[1]==null&&spriteLayouts[0][41]==0)
                        {
                            int hole=spriteLayouts[0][42]>>8;
                            // Each hole's club costs 25 and can be bought once.
                            if (money>=25&&(clubBits&(1<<hole))==0)
                            {
                                money-=25;
                                clubBits|=(1<<hole);
                                saveNeeded=true;
                                spriteLayouts[0][42]--;
                                spriteLayouts[0][41]++;
                            }
                        }
                        break;
                    }
                    case 39:
                    {
                        if (spriteLayouts[1]==null&&spriteLayouts[0][21]==0)
                        {
                            // With no coins left, right saves and leaves to the main menu.
                            // Otherwise it raises the stat under the cursor, up to 9, for one
                            // coin.
                            int stat=spriteLayouts[0][22]>>8;
                            if (coinsLeft==0)
                            {
                                saveNeeded=true;
                                setState(3);
                                break;
                            }
                            if (playerStats[stat]!=9)
                            {
                                playerStats[stat]++;
                                coinsLeft--;
                                spriteLayouts[0][22]--;
                                spriteLayouts[0][21]++;
                            }
                        }
                        break;
                    }
                    default:
                    {
                        // Text pages step forward, and page 48 returns to the main menu. Other
                        // states treat right as the fire key.
                        if (state>=43)
                        {
                            setState(state==48?3:state+1);
                            break;
                        }
                        keysPressed[5]=true;
                        break;
                    }
                }
                canvas.rightPressed=false;
            }
            else if (canvas.leftPressed)
            {
                switch (state)
                {
                    case 3:
                    {
                        setState(29);
                        break;
                    }
                    case 4:
                    case 5:
                    case 6:
                    case 28:
                    case 29:
                    {
                        // Going back slides the previous menu in from the left. Clearing updating
                        // ends this tick after the soft keys are refreshed.
                        setState(3);
                        scrollOffset=-48;
                        updating=false;
                        break;
                    }
                    case 7:
                    case 22:
                    case 35:
                    {
                        setState(5);
                        scrollOffset=-48;
                        updating=false;
                        break;
                    }
                    case 8:
                    {
                        setState(7);
                        scrollOffset=-48;
                        updating=false;
                        break;
                    }
                    case 10:
                    {
                        setState(13);
                        break;
                    }
                    case 11:
                    case 13:
                    {
                        setState(10);
                        updating=false;
                        break;
                    }
                    case 14:
                    {
                        // From the flight pause, the card returns to state 12 by direct
                        // assignment, so takeShot does not run again.
                        if (prevState==42)
                        {
                            clearSpriteList(0);
                            state=12;
                            break;
                        }
                        setState(10);
                        break;
                    }
                    case 16:
                    {
                        // Retry from the last position, with control reset to 100.
                        canvas.ballX[canvas.gameMode]=canvas.lastX[canvas.gameMode];
                        canvas.ballY[canvas.gameMode]=canvas.lastY[canvas.gameMode];
                        canvas.golferFrame=0;
                        canvas.control[canvas.gameMode]=100;
                        canvas.chooseClub();
                        setState(10);
                        break;
                    }
                    case 17:
                    {
                        setState(22);
                        scrollOffset=-48;
                        updating=false;
                        break;
                    }
                    case 18:
                    {
                        setState(4);
                        scrollOffset=-48;
                        updating=false;
                        break;
                    }
                    case 21:
                    case 30:
                    case 34:
                    {
                        setState(6);
                        scrollOffset=-48;
                        updating=false;
                        break;
                    }
                    case 23:
                    {
                        clearSpriteList(0);
                        // Returns to the state that opened the dialog.
                        setState(prevState);
                        break;
                    }
                    case 31:
                    case 32:
                    case 33:
                    {
                        setState(30);
                        scrollOffset=-48;
                        updating=false;
                        break;
                    }
                    case 37:
                    {
                        setState(35);
                        scrollOffset=-48;
                        updating=false;
                        break;
                    }
                    case 39:
                    {
                        if (spriteLayouts[1]==null&&spriteLayouts[0][21]==0)
                        {
                            int stat=spriteLayouts[0][22]>>8;
                            // A stat cannot fall below its value on entering state 39, and each
                            // step back refunds one coin.
                            if (playerStats[stat]!=statsAtEntry[stat])
                            {
                                playerStats[stat]--;
                                coinsLeft++;
                                spriteLayouts[0][22]--;
                                spriteLayouts[0][21]++;
                            }
                        }
                        break;
                    }
                    case 42:
                    {
                        clearSpriteList(0);
                        state=12;
                        break;
                    }
                    default:
                    {
                        if (state>=43)
                        {
                            setState(state==43?3:state-1);
                            scrollOffset=-48;
                        }
                        break;
                    }
                }
                canvas.leftPressed=false;
            }
            // A back action that cleared updating ends the tick here.
            if (!updating)
            {
                canvas.updateSoftKeys();
                return;
            }
        }
        int selected=-1;
        // States that call updateSprites themselves are left out, and nothing runs while
        // inputHandled is set.
        if (state!=21&&state!=31&&state!=32&&state!=33&&state!=34&&state!=8&&state!=35&&state!=39&&state!=22&&(spriteLayouts[0]!=null||spriteLayouts[1]!=null)&&!inputHandled)
        {
            selected=updateSprites();
        }
        switch (state)
        {
            case 0:
            {
                // Waits a few ticks so the loading text can appear before the long loadAssets
                // call.
                if (stateTicks>5)
                {
                    loadAssets();
                    setState(1);
                }
                break;
            }
            case 1:
            case 2:
            {
                // The splash screens advance after 50 ticks or any key, once the slide has ended.
                if (scrollOffset==0&&(stateTicks>50||takeKeyPresses()))
                {
                    setState(state+1);
                }
                break;
            }
            case 4:
            {
                if (selected!=-1)
                {
                    // Selected sprites 1 to 3 toggle settings bits 1, 2 and 4.
                    switch (selected)
                    {
                        case 1:
                        {
                            if ((settings&1)==0) settings|=1;
                            else settings&=~1;
                            break;
                        }
                        case 2:
                        {
                            if ((settings&2)==0) settings|=2;
                            else settings&=~2;
                            break;
                        }
                        case 3:
                        {
                            if ((settings&4)==0) settings|=4;
                            else settings&=~4;
                            break;
                        }
                        default:
                            break;
                    }
                    // Rebuilds the options page with the cursor kept and an instant switch (256).
                    saveNeeded=true;
                    short cursor=spriteLayouts[0][22];
                    setState(4);
                    scrollOffset=256;
                    spriteLayouts[1][22]=cursor;
                }
                break;
            }
            case 5:
            {
                if (selected!=-1)
                {
                    // The mode is the selected sprite index minus 1. A mode with a round in
                    // progress opens its summary. Otherwise the chosen ball and accessory are
                    // copied in, and prize money (mode 0) or retries (mode 2) are reset.
                    canvas.gameMode=(byte)(selected-1);
                    if (canvas.holeIndex[canvas.gameMode]!=-1)
                    {
                        setState(22);
                        break;
                    }
                    canvas.accessoryType[canvas.gameMode]=accessoryChoice;
                    canvas.ballType[canvas.gameMode]=ballChoice;
                    if (canvas.gameMode==0)
                    {
                        prizeMoney=0;
                    }
                    else if (canvas.gameMode==2)
                    {
                        retryCount=0;
                    }
                    switch (canvas.gameMode)
                    {
                        case 0:
                        case 3:
                        {
                            setState(7);
                            break;
                        }
                        case 1:
                        {
                            // Story and challenge lists start at the newest unlocked entry, capped
                            // at 11 and 19.
                            storyIndex=(stageIndex>=12?11:stageIndex);
                            setState(35);
                            break;
                        }
                        case 2:
                        {
                            challengeIndex=(challengeStage>=20?19:challengeStage);
                            setState(35);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 7:
            {
                if (selected!=-1)
                {
                    for (int c=0; c<18; c++)
                    {
                        // Selection 2 enables holes 0 to 8, selection 3 holes 9 to 17, and
                        // anything else all 18. The mode's score row is cleared, and row 4 as well
                        // in match play.
                        holeEnabled[(canvas.gameMode*18)+c]=(c>=(selected==3?9:0)&&c<(selected==2?9:18)?(byte)1:(byte)0);
                        holeScores[(canvas.gameMode*18)+c]=0;
                        if (canvas.gameMode==3)
                        {
                            holeScores[((canvas.gameMode+1)*18)+c]=0;
                        }
                    }
                    setState(9);
                }
                break;
            }
            case 8:
            {
                short cursor=0;
                int holes=-1;
                int rebuild=0;
                // Same rebuild pattern as the shops: a settled change of [42], or a fresh entry,
                // rebuilds the hole list with the cursor kept.
                if (!inputHandled)
                {
                    if (spriteLayouts[1]==null)
                    {
                        cursor=spriteLayouts[0][42];
                        selected=updateSprites();
                        if (spriteLayouts[0][41]==0&&spriteLayouts[0][42]!=cursor)
                        {
                            rebuild=1;
                            cursor=spriteLayouts[0][42];
                        }
                        holes=((spriteLayouts[0][30]&0xffff)<<16)+(spriteLayouts[0][31]&0xffff);
                    }
                    else
                    {
                        selected=updateSprites();
                    }
                }
                else
                {
                    rebuild=1;
                }
                if (rebuild!=0)
                {
                    short[] layout=readShorts(28792,298);
                    if (holes==-1)
                    {
                        // A fresh entry starts with all 18 holes enabled (bits 0 to 17 set).
                        holes=262143;
                    }
                    layout[12]=13;
                    showMoneyText(24);
                    layout[28]=18;
                    layout[29]=6;
                    layout[30]=(short)(holes>>16);
                    layout[31]=(short)holes;
                    layout[32]=(short)(cursor>>8);
                    layout[23]|=0x400;
                    for (int d=0; d<18; d++)
                    {
                        layout[43+d*4]=3;
                        addText(1,3+d,replaceMarker(getString(33),String.valueOf(d+1)),180,0xffffff,0);
                    }
                    setSpriteLayout(layout);
                    spriteLayouts[1][42]=cursor;
                    if (!inputHandled) scrollOffset=256;
                    break;
                }
                if (selected!=-1&&holes!=-1)
                {
                    int toggled;
                    // Toggles bit selected-2 of the mask, then queues the same -1/+1 nudge to
                    // trigger a rebuild.
                    if ((holes&(1<<(selected-2)))==0)
                    {
                        toggled=holes|(1<<(selected-2));
                    }
                    else
                    {
                        toggled=holes&~(1<<(selected-2));
                    }
                    spriteLayouts[0][30]=(short)(toggled>>16);
                    spriteLayouts[0][31]=(short)toggled;
                    spriteLayouts[0][42]--;
                    spriteLayouts[0][41]++;
                    keysPressed[5]=false;
                }
                break;
            }
            case 9:
            {
                // Modes other than 2 reset the weather and load the first enabled hole. The
                // challenge mode loads its hole with false.
                if (canvas.gameMode!=2)
                {
                    canvas.weather[canvas.gameMode]=0;
                    for (int c=0; c<18; c++)
                    {
                        if (holeEnabled[(canvas.gameMode*18)+c]==1)
                        {
                            canvas.holeIndex[canvas.gameMode]=(byte)c;
                            canvas.loadHole(true);
                            c=18;
                        }
                    }
                }
                else
                {
                    canvas.loadHole(false);
                }
                saveNeeded=true;
                canvas.drawMinimaps();
                setState(10);
                break;
            }
            case 10:
            {
                // A pause requested while aiming opens the pause menu.
                if (pendingPause)
                {
                    pendingPause=false;
                    setState(13);
                    break;
                }
                canvas.update();
                if (keysPressed[5])
                {
                    setState(11);
                }
                break;
            }
            case 11:
            {
                if (pendingPause)
                {
                    pendingPause=false;
                    setState(13);
                    break;
                }
                // Phase 0: key 11 returns to aiming, and fire starts the power swing.
                if (swingPhase==0)
                {
                    if (keysPressed[11])
                    {
                        setState(10);
                        break;
                    }
                    if (keysPressed[5])
                    {
                        swingPhase=1;
                        keysPressed[5]=false;
                    }
                    break;
                }
                // Phase 1 raises power by 12 per tick until fire is pressed or the cap (the arc
                // end plus 24 degrees) is reached. With powerArcEnd 180 the cap is 204*128/90 = 290.
                if (swingPhase==1)
                {
                    if (!keysPressed[5])
                    {
                        canvas.swingPower+=12;
                    }
                    if (canvas.swingPower<=((canvas.powerArcEnd+24)<<7)/90&&!keysPressed[5])
                    {
                        break;
                    }
                    if (canvas.swingPower>((canvas.powerArcEnd+24)<<7)/90)
                    {
                        canvas.swingPower=((canvas.powerArcEnd+24)<<7)/90;
                    }
                    swingPhase=2;
                    canvas.spin=canvas.swingPower;
                    keysPressed[5]=false;
                    break;
                }
                if (swingPhase==2)
                {
                    // range is the accuracy window in needle units, 128 per 90 degrees. The needle
                    // falls by step each tick: power over 256 gives power/2-104, otherwise
                    // power/32+16. Power 290 gives a step of 41, and power 200 gives 22.
                    int range=(canvas.accuracyWindow<<7)/90;
                    int step=canvas.swingPower>256?(canvas.swingPower>>1)-104:(canvas.swingPower>>5)+16;
                    canvas.spin-=step;
                    // The needle keeps falling until it passes -range or fire is pressed. Fire is
                    // ignored while the needle is still at range+64 or higher.
                    if (canvas.spin>=-range&&(!keysPressed[5]||canvas.spin>=range+64))
                    {
                        break;
                    }
                    if (keysPressed[5])
                    {
                        canvas.spin+=step>>1;
                    }
                    // Stopping above the window gives -64, and stopping below it gives 64. Within
                    // half a step of 0 gives 0; anywhere else gives -(spin*64)/range.
                    if (canvas.spin>range)
                    {
                        canvas.spin=-64;
                    }
                    else if (canvas.spin<-range)
                    {
                        canvas.spin=64;
                    }
                    else if (canvas.spin>-(step>>1)&&canvas.spin<=step>>1)
                    {
                        canvas.spin=0;
                    }
                    else
                    {
                        canvas.spin=-(canvas.spin<<6)/range;
                    }
                    // Squares the value, keeping its sign, and divides by 64. With range 41, a
                    // needle stopped at 20 becomes -31, then -16 after the signed shift, and -8
                    // when power is under 256.
                    if (canvas.spin<0)
                    {
                        canvas.spin=-(canvas.spin*canvas.spin)>>6;
                    }
                    else
                    {
                        canvas.spin=(canvas.spin*canvas.spin)>>6;
                    }
                    if (canvas.swingPower<256)
                    {
                        canvas.spin>>=1;
                    }
                    setState(12);
                    break;
                }
                setState(12);
                break;
            }
            case 12:
            {
                if (pendingPause)
                {
                    pendingPause=false;
                    setState(42);
                    break;
                }
                canvas.update();
                // Golfer frame sequences by swing strength. Power under 16, or club 16, uses the
                // shortest sequence; thresholds of 100, 192 and 230 pick the longer ones.
                byte[][] golferFrames={{0,1,7},{0,1,2,7,8},{0,1,2,3,6,7,8,9},{0,1,2,3,4,6,7,8,9,10},{0,1,2,3,4,5,6,7,8,9,10,11}};
                int swing;
                if (canvas.swingPower>=16&&canvas.club[canvas.gameMode]!=16)
                {
                    if (canvas.swingPower<100)
                    {
                        swing=1;
                    }
                    else if (canvas.swingPower<192)
                    {
                        swing=2;
                    }
                    else if (canvas.swingPower<230)
                    {
                        swing=3;
                    }
                    else
                    {
                        swing=4;
                    }
                }
                else
                {
                    swing=0;
                }
                // Index stateTicks-1 steps one frame per tick, and the last frame holds once
                // the sequence ends.
                canvas.golferFrame=golferFrames[swing][stateTicks>golferFrames[swing].length?golferFrames[swing].length-1:stateTicks-1];
                // Frame 7 plays the impact sound once. With the sequence {0,1,7}, tick 3 plays it,
                // and later ticks, which hold frame 7, do not.
                if (canvas.golferFrame==7&&stateTicks<=golferFrames[swing].length)
                {
                    playSound((canvas.velX>>8)*(canvas.velX>>8)+(canvas.velY>>8)*(canvas.velY>>8)>=100000&&canvas.club[canvas.gameMode]!=16?6:8);
                }
                // Once advanceBall returns false the shot is over. A stroke is counted in this
                // mode's row, or in row 3 or 4 in match play.
                if (canvas.golferFrame>6&&!canvas.advanceBall())
                {
                    byte hole=canvas.holeIndex[canvas.gameMode];
                    holeScores[(canvas.gameMode+(canvas.gameMode==3?canvas.playerOnTurn:0))*18+hole]++;
                    if (canvas.gameMode==0)
                    {
                        if (canvas.ballX[0]==canvas.holeX&&canvas.ballY[0]==canvas.holeY)
                        {
                            // Mode 0 achievement flags by hole result: a score of 1 sets 16, par-3
                            // sets 15, par-2 sets 14, par-1 sets 11 and par sets 9.
                            int overPar=holeScores[0+hole]-holePars[hole];
                            if (holeScores[0+hole]==1)
                            {
                                achievementFlags[16]=true;
                            }
                            else if (overPar==-3)
                            {
                                achievementFlags[15]=true;
                            }
                            else if (overPar==-2)
                            {
                                achievementFlags[14]=true;
                            }
                            else if (overPar==-1)
                            {
                                achievementFlags[11]=true;
                                if (hole!=0)
                                {
                                    // Counts the birdies in a row ending at this hole, and every
                                    // fourth one sets flag 13. Birdies on holes 2 to 5 give a run
                                    // of 4.
                                    int run=1;
                                    for (int c=hole-1; c>=0; c--)
                                    {
                                        if (holeScores[0+c]-holePars[c]==-1)
                                        {
                                            run++;
                                        }
                                        else
                                        {
                                            c=-1;
                                        }
                                    }
                                    if ((run&3)==0)
                                    {
                                        achievementFlags[13]=true;
                                    }
                                }
                            }
                            else if (overPar==0)
                            {
                                achievementFlags[9]=true;
                            }
                            else if (overPar>5-(playerStats[0]+playerStats[1]+playerStats[2]+playerStats[3]>>3))
                            {
                                // Scoring more than 5 minus an eighth of the stat sum over par
                                // sets flag 0. With stats summing to 16, that means more than 3
                                // over.
                                achievementFlags[0]=true;
                            }
                            // Holing out from far away: with club 16, a distance over 5120 sets
                            // flag 10. Otherwise, unless the hole was an ace, a distance over
                            // 15360 sets 12 and anything less sets 7.
                            int distance=distanceOf(canvas.startX[0]-canvas.holeX,canvas.startY[0]-canvas.holeY);
                            if (canvas.club[canvas.gameMode]==16)
                            {
                                if (distance>5120)
                                {
                                    achievementFlags[10]=true;
                                }
                            }
                            else if (!achievementFlags[16])
                            {
                                achievementFlags[distance>15360?12:7]=true;
                            }
                        }
                        else if (canvas.lieType==-2)
                        {
                            achievementFlags[1]=true;
                        }
                        else if (canvas.lieType==3)
                        {
                            achievementFlags[4]=true;
                        }
                        else if (canvas.lieType==2)
                        {
                            achievementFlags[5]=true;
                        }
                        else if (canvas.lieType==8&&canvas.prevLieType!=8&&distanceOf(canvas.ballX[0]-canvas.holeX,canvas.ballY[0]-canvas.holeY)<171)
                        {
                            // Ending on lie 8 after a shot from another lie, within distance 171
                            // of the hole, sets flag 6.
                            achievementFlags[6]=true;
                        }
                        // A first stroke at power 248 or more with spin beyond 32 either way sets
                        // flag 3 or 2. From lies 8 and 1, a first stroke with no spin sets flag 8.
                        if (holeScores[0+hole]==1&&canvas.swingPower>=248)
                        {
                            if (canvas.lieType!=8&&canvas.lieType!=1)
                            {
                                if (canvas.spin<-32)
                                {
                                    achievementFlags[3]=true;
                                }
                                else if (canvas.spin>32)
                                {
                                    achievementFlags[2]=true;
                                }
                            }
                            else if (canvas.spin==0)
                            {
                                achievementFlags[8]=true;
                            }
                        }
                    }
                    // A ball still in play gets a club chosen for its next shot.
                    if (canvas.gameMode!=2&&(canvas.ballX[canvas.gameMode]!=canvas.holeX||canvas.ballY[canvas.gameMode]!=canvas.holeY))
                    {
                        canvas.chooseClub();
                    }
                    // Lies 0, 2, 3, 5 and 9 play the animation of state 25 before the result.
                    setState(canvas.lieType!=2&&canvas.lieType!=3&&canvas.lieType!=0&&canvas.lieType!=5&&canvas.lieType!=9?15:25);
                }
                break;
            }
            case 13:
            case 42:
            {
                // Choices 0 to 4 lead to the main menu (from 13) or back to the flight (from 42),
                // then the scorecard, the quit dialog, the hole information and the round
                // information.
                if (selected!=-1)
                {
                    clearSpriteList(0);
                    switch (selected)
                    {
                        case 0:
                        {
                            if (state==42)
                            {
                                clearSpriteList(0);
                                state=12;
                                break;
                            }
                            setState(3);
                            break;
                        }
                        case 1:
                        {
                            setState(14);
                            break;
                        }
                        case 2:
                        {
                            setState(23);
                            break;
                        }
                        case 3:
                        {
                            setState(38);
                            break;
                        }
                        case 4:
                        {
                            setState(36);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 14:
            case 19:
            case 26:
            {
                // At tick 7 the next hole is loaded behind message 20, which setState builds.
                // state is then set back to 19 and the game is saved.
                if (state==19&&stateTicks==7)
                {
                    canvas.loadHole(prevState==15);
                    setState(20);
                    canvas.drawMinimaps();
                    state=19;
                    saveGame();
                    break;
                }
                // Fire after 7 ticks moves on: to aiming from 19 and to the result from 26. In 14
                // it does nothing here.
                if (stateTicks>7&&keysPressed[5])
                {
                    if (state==19)
                    {
                        setState(10);
                        break;
                    }
                    if (state==26)
                    {
                        setState(27);
                    }
                    break;
                }
                if (spriteLayouts[1]==null)
                {
                    // Left and right move each row's columns by one cell, but only where the cell
                    // index changes and the scroll stays at 0 or above.
                    int horizontal=(keysPressed[4]?-1:0)+(keysPressed[6]?1:0);
                    if (horizontal!=0)
                    {
                        for (int d=1; d<12; d++)
                        {
                            int before=sprites[0][d].findCellIndex(sprites[0][d].columnScroll);
                            int after=sprites[0][d].findCellIndex(sprites[0][d].columnScroll-horizontal);
                            if (before!=after&&after!=-1&&sprites[0][d].columnScroll-horizontal>=0)
                            {
                                sprites[0][d].columnScroll-=horizontal;
                            }
                        }
                    }
                    // Up and down move the selected player row in [22], bounded by [21]-2. The
                    // row's sprite is found by counting player-row sprites from slot 2.
                    int vertical=(keysPressed[2]?-1:0)+(keysPressed[8]?1:0);
                    if (vertical!=0)
                    {
                        if (vertical==-1&&spriteLayouts[0][22]!=0)
                        {
                            spriteLayouts[0][22]--;
                        }
                        else if (vertical==1&&spriteLayouts[0][22]<spriteLayouts[0][21]-2)
                        {
                            spriteLayouts[0][22]++;
                        }
                        int rows=spriteLayouts[0][22]+1;
                        int index=2;
                        while (rows!=0)
                        {
                            if (sprites[0][index].mode==PanelRenderer.MODE_PLAYER_ROW)
                            {
                                rows--;
                            }
                            index++;
                        }
                        int frame=0;
                        // The row's playerIndex selects the frame of sprite 12: 4 gives 1 and an
                        // index h above 4 gives h-1. Record 57 then moves that panel to one of two
                        // positions.
                        if (sprites[0][index-1].playerIndex==4)
                        {
                            frame=1;
                        }
                        else if (sprites[0][index-1].playerIndex>4)
                        {
                            frame=4+sprites[0][index-1].playerIndex-5;
                        }
                        if (spriteLayouts[0][68]!=frame)
                        {
                            spriteLayouts[0][68]=(short)frame;
                            sprites[0][12].image=null;
                            sprites[0][12].setFrameIndex(frame);
                            if (frame>1)
                            {
                                spriteLayouts[0][57]=209;
                                break;
                            }
                            spriteLayouts[0][57]=30;
                        }
                    }
                }
                break;
            }
            case 15:
            {
                // Outside mode 2, the course keeps updating behind the result.
                if (canvas.gameMode!=2)
                {
                    canvas.update();
                }
                if (keysPressed[5])
                {
                    // in match play the player farther from the hole plays next
                    if (canvas.gameMode==3&&distanceOf(canvas.ballX[3]-canvas.holeX,canvas.ballY[3]-canvas.holeY)<=distanceOf(canvas.ballX[4]-canvas.holeX,canvas.ballY[4]-canvas.holeY))
                    {
                        int swap=canvas.ballX[3];
                        canvas.ballX[3]=canvas.ballX[4];
                        canvas.ballX[4]=swap;
                        swap=canvas.ballY[3];
                        canvas.ballY[3]=canvas.ballY[4];
                        canvas.ballY[4]=swap;
                        swap=canvas.startX[3];
                        canvas.startX[3]=canvas.startX[4];
                        canvas.startX[4]=swap;
                        swap=canvas.startY[3];
                        canvas.startY[3]=canvas.startY[4];
                        canvas.startY[4]=swap;
                        swap=canvas.lastX[3];
                        canvas.lastX[3]=canvas.lastX[4];
                        canvas.lastX[4]=swap;
                        swap=canvas.lastY[3];
                        canvas.lastY[3]=canvas.lastY[4];
                        canvas.lastY[4]=swap;
                        byte control=canvas.control[3];
                        canvas.control[3]=canvas.control[4];
                        canvas.control[4]=control;
                        canvas.playerOnTurn=(byte)(1-canvas.playerOnTurn);
                        canvas.chooseClub();
                    }
                    stageFailed=false;
                    stagePassed=false;
                    // While achievements remain, fire enters 15 again to show the next one.
                    if (scoreAvailable==0)
                    {
                        setState(15);
                    }
                    else if (canvas.ballX[canvas.gameMode]==canvas.holeX&&canvas.ballY[canvas.gameMode]==canvas.holeY)
                    {
                        int nextHole;
                        // Searches for the next enabled hole. 50 marks a find, so nextHole over 30
                        // means the round goes on.
                        for (nextHole=canvas.holeIndex[canvas.gameMode]+1; nextHole<18; nextHole++)
                        {
                            if (holeEnabled[(canvas.gameMode*18)+nextHole]==1)
                            {
                                canvas.holeIndex[canvas.gameMode]=(byte)nextHole;
                                nextHole=50;
                            }
                        }
                        if (nextHole>30)
                        {
                            if (canvas.gameMode==1||canvas.gameMode==2)
                            {
                                evaluateShot();
                            }
                            if (!stageFailed&&!stagePassed)
                            {
                                if (canvas.gameMode!=2)
                                {
                                    // The first player on the next hole is the one with the lower
                                    // score on the last hole before holeIndex[3] that was not
                                    // tied, with P1 as the default. For strokes of 4,5 for P1 and
                                    // 5,5 for P2, P1 plays first.
                                    if (canvas.gameMode==3)
                                    {
                                        canvas.playerOnTurn=0;
                                        for (int c=0; c<canvas.holeIndex[3]; c++)
                                        {
                                            if (holeScores[54+c]<holeScores[72+c])
                                            {
                                                canvas.playerOnTurn=0;
                                            }
                                            else if (holeScores[54+c]>holeScores[72+c])
                                            {
                                                canvas.playerOnTurn=1;
                                            }
                                        }
                                    }
                                    setState(19);
                                    updating=false;
                                    return;
                                }
                                setState(10);
                            }
                            else
                            {
                                setState(stagePassed&&canvas.gameMode==1?26:27);
                                saveNeeded=true;
                            }
                        }
                        else
                        {
                            // No hole is left: the round ends, and mode 0 pays its prize. The best
                            // score changes only for a full 18-hole round in mode 0 or 1.
                            canvas.holeIndex[canvas.gameMode]=-1;
                            if (canvas.gameMode!=1&&canvas.gameMode!=2)
                            {
                                if (canvas.gameMode==0&&prizeMoney>0)
                                {
                                    money+=prizeMoney;
                                    totalEarnings+=prizeMoney;
                                }
                            }
                            else
                            {
                                evaluateShot();
                            }
                            if (canvas.gameMode==0||canvas.gameMode==1)
                            {
                                int played=0;
                                int total=0;
                                for (int c=0; c<18; c++)
                                {
                                    if (holeEnabled[(canvas.gameMode*18)+c]==1)
                                    {
                                        total+=holeScores[(canvas.gameMode*18)+c];
                                        played++;
                                    }
                                }
                                if (played==18&&total<bestScore)
                                {
                                    bestScore=total;
                                }
                            }
                            // A challenge that is still undecided goes back to aiming. Every other
                            // finished round goes to 26 or 27.
                            if (canvas.gameMode==2)
                            {
                                if (!stageFailed&&!stagePassed)
                                {
                                    setState(10);
                                }
                                else
                                {
                                    setState(27);
                                }
                            }
                            else
                            {
                                setState(26);
                            }
                            saveNeeded=true;
                        }
                    }
                    else if (canvas.lieType==-2)
                    {
                        // Out of play: one penalty stroke, and the ball goes back to where the
                        // shot started.
                        holeScores[(canvas.gameMode+(canvas.gameMode==3?canvas.playerOnTurn:0))*18+canvas.holeIndex[canvas.gameMode]]++;
                        canvas.ballX[canvas.gameMode]=canvas.startX[canvas.gameMode];
                        canvas.ballY[canvas.gameMode]=canvas.startY[canvas.gameMode];
                        canvas.golferFrame=0;
                        canvas.chooseClub();
                        setState(10);
                    }
                    else if (canvas.lieType==3)
                    {
                        // Lie 3 adds a stroke and aims again from where the ball lies.
                        holeScores[(canvas.gameMode+(canvas.gameMode==3?canvas.playerOnTurn:0))*18+canvas.holeIndex[canvas.gameMode]]++;
                        setState(10);
                    }
                    else if (canvas.gameMode==2)
                    {
                        // Challenges are checked after every shot.
                        evaluateShot();
                        if (!stageFailed&&!stagePassed)
                        {
                            canvas.chooseClub();
                            setState(10);
                        }
                        else
                        {
                            setState(27);
                            saveNeeded=true;
                        }
                    }
                    else
                    {
                        setState(10);
                        saveNeeded=true;
                    }
                    // When stagePassed is set, the story stage or challenge pays its reward, but only
                    // the first time the latest unlocked entry is finished.
                    if (stagePassed)
                    {
                        switch (canvas.gameMode)
                        {
                            case 1:
                            {
                                // Stage rewards are two shorts per stage, money then coins;
                                // challenge rewards are one short each.
                                if (storyIndex==stageIndex)
                                {
                                    short reward=readShorts(29264,48)[storyIndex<<1];
                                    money+=reward;
                                    totalEarnings+=reward;
                                    short coins=readShorts(29264,48)[(storyIndex<<1)+1];
                                    coinsLeft+=coins;
                                    stageIndex++;
                                }
                                break;
                            }
                            case 2:
                            {
                                if (challengeIndex==challengeStage)
                                {
                                    short reward=readShorts(29312,40)[challengeIndex];
                                    money+=reward;
                                    totalEarnings+=reward;
                                    challengeStage++;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    if (stageFailed||stagePassed)
                    {
                        // Any decided stage or challenge ends its round.
                        canvas.holeIndex[canvas.gameMode]=-1;
                        if (canvas.gameMode==1)
                        {
                            // Counts every opponent who has scores in this stage. Each is added to
                            // roundsPlayed, and lostCounts also rises when that opponent's total is
                            // higher than the player's.
                            int[] totals=new int[13];
                            for (int c=0; c<13; c++)
                            {
                                for (int d=0; d<18; d++)
                                {
                                    totals[c]+=holeScores[(c*18)+d];
                                }
                            }
                            for (int c=0; c<8; c++)
                            {
                                if (totals[5+c]!=0)
                                {
                                    roundsPlayed[c]++;
                                    if (totals[5+c]>totals[1])
                                    {
                                        lostCounts[c]++;
                                    }
                                }
                            }
                        }
                    }
                    saveNeeded=true;
                }
                break;
            }
            case 21:
            {
                short cursor=0;
                int rebuild=0;
                if (!inputHandled)
                {
                    if (spriteLayouts[1]==null)
                    {
                        // Statistics pages: the pager's page ([22]>>8) picks which texts fill
                        // slots 8 to 12.
                        cursor=spriteLayouts[0][22];
                        updateSprites();
                        if (spriteLayouts[0][21]==0&&spriteLayouts[0][22]!=cursor)
                        {
                            rebuild=1;
                            cursor=spriteLayouts[0][22];
                        }
                    }
                    else
                    {
                        updateSprites();
                    }
                }
                else
                {
                    rebuild=1;
                }
                if (rebuild!=0)
                {
                    short[] layout=readShorts(27292,204);
                    showMoneyText(14);
                    switch (cursor>>8)
                    {
                        case 0:
                        {
                            layout[61]=2;
                            addText(1,8,replaceMarker(getString(71),String.valueOf(bestScore)),156,0xffffff,0);
                            layout[64]=2;
                            addText(1,9,replaceMarker(getString(72),formatDistance(maxDistance,0,false)),156,0xffffff,0);
                            layout[67]=2;
                            addText(1,10,replaceMarker(getString(73),formatDistance(longestShot,0,true)),156,0xffffff,0);
                            break;
                        }
                        case 1:
                        {
                            layout[61]=2;
                            addText(1,8,replaceMarker(getString(74),String.valueOf(holesPlayed)),156,0xffffff,0);
                            layout[64]=2;
                            addText(1,9,replaceMarker(getString(75),String.valueOf(birdieCount)),156,0xffffff,0);
                            layout[67]=2;
                            addText(1,10,replaceMarker(getString(76),String.valueOf(eagleCount)),156,0xffffff,0);
                            layout[70]=2;
                            addText(1,11,replaceMarker(getString(77),String.valueOf(albatrossCount)),156,0xffffff,0);
                            layout[73]=2;
                            addText(1,12,replaceMarker(getString(78),String.valueOf(aceCount)),156,0xffffff,0);
                            break;
                        }
                        case 2:
                        {
                            layout[61]=2;
                            addText(1,8,replaceMarker(getString(80),String.valueOf(totalEarnings)),156,0xffffff,0);
                            layout[64]=2;
                            addText(1,9,replaceMarker(getString(79),String.valueOf(money)),156,0xffffff,0);
                            break;
                        }
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        {
                            layout[61]=2;
                            // Pages 3 to 6 show one player stat as a bar, with value v filling
                            // v+1 cells.
                            layout[63]=(short)(100+(cursor>>8)-3);
                            layout[64]=4;
                            sprites[1][9].setImage(createBarImage(playerStats[(cursor>>8)-3]+1,0x227744));
                            layout[67]=2;
                            layout[69]=(short)(106+(cursor>>8)-3);
                            break;
                        }
                        default:
                            break;
                    }
                    setSpriteLayout(layout);
                    spriteLayouts[1][22]=cursor;
                    if (!inputHandled) scrollOffset=256;
                }
                break;
            }
            case 22:
            {
                updateSprites();
                break;
            }
            case 24:
            {
                canvas.update();
                if (keysPressed[5])
                {
                    setState(10);
                }
                break;
            }
            case 25:
            {
                canvas.update();
                // The frame count is the strip's area over 529, the size of one 23x23 cell. State
                // 15 follows once stateTicks passes frames+14, so the last frame holds for about
                // 10 ticks.
                int frames=sprites[0][0].getContentWidth()*sprites[0][0].getContentHeight()/529;
                if (stateTicks>frames+14)
                {
                    clearSpriteList(0);
                    setState(15);
                }
                break;
            }
            case 27:
            {
                // Fire returns to the main menu.
                if (keysPressed[5])
                {
                    setState(3);
                }
                break;
            }
            case 31:
            case 32:
            {
                short cursor=0;
                int rebuild=0;
                if (!inputHandled)
                {
                    if (spriteLayouts[1]==null)
                    {
                        cursor=spriteLayouts[0][22];
                        updateSprites();
                        if (spriteLayouts[0][21]==0&&spriteLayouts[0][22]!=cursor)
                        {
                            rebuild=1;
                            cursor=spriteLayouts[0][22];
                        }
                    }
                    else
                    {
                        updateSprites();
                    }
                }
                else
                {
                    rebuild=1;
                }
                if (rebuild!=0)
                {
                    short[] layout=readShorts(27644,294);
                    showMoneyText(19);
                    // The cursor's page is the item. The item in use shows string 122, other owned
                    // ones string 121, and the rest their price.
                    int item=cursor>>8;
                    if (state==31)
                    {
                        if (ballChoice==item)
                        {
                            layout[79]=122;
                        }
                        else if ((ballBits&(1<<item))!=0)
                        {
                            layout[79]=121;
                        }
                        else
                        {
                            addText(1,12,"$"+canvas.ballStats[item*3+2],156,0xffffff,0);
                        }
                        layout[82]=100;
                        layout[88]=105;
                        layout[94]=(short)(199+item);
                        // Bars scale ball stats 0 to 5 into 0 to 10 cells. The accessory's second
                        // stat is offset by 2 and scaled over 7.
                        sprites[1][14].setImage(createBarImage(canvas.ballStats[item*3+0]*10/5,0x227744));
                        sprites[1][16].setImage(createBarImage(canvas.ballStats[item*3+1]*10/5,0x227744));
                        sprites[1][21].setImage(createImageAt(30096,282));
                    }
                    else
                    {
                        if (accessoryChoice==item)
                        {
                            layout[79]=122;
                        }
                        else if ((accessoryBits&(1<<item))!=0)
                        {
                            layout[79]=121;
                        }
                        else
                        {
                            addText(1,12,"$"+canvas.accessoryStats[item*3+2],156,0xffffff,0);
                        }
                        layout[82]=100;
                        layout[88]=104;
                        layout[94]=(short)(221+item);
                        sprites[1][14].setImage(createBarImage(canvas.accessoryStats[item*3+0]*10/5,0x227744));
                        sprites[1][16].setImage(createBarImage((canvas.accessoryStats[item*3+1]+2)*10/7,0x227744));
                        sprites[1][21].setImage(createImageAt(29753,343));
                    }
                    // Item names are strings 188 to 198 for balls and 210 to 220 for accessories.
                    for (int c=0; c<11; c++)
                    {
                        layout[25+c*4]=(short)((state==31?188:210)+c);
                    }
                    setSpriteLayout(layout);
                    spriteLayouts[1][22]=cursor;
                    if (!inputHandled) scrollOffset=256;
                }
                break;
            }
            case 33:
            {
                short cursor=0;
                int rebuild=0;
                if (!inputHandled)
                {
                    if (spriteLayouts[1]==null)
                    {
                        cursor=spriteLayouts[0][42];
                        updateSprites();
                        if (spriteLayouts[0][41]==0&&spriteLayouts[0][42]!=cursor)
                        {
                            rebuild=1;
                            cursor=spriteLayouts[0][42];
                        }
                    }
                    else
                    {
                        updateSprites();
                    }
                }
                else
                {
                    rebuild=1;
                }
                if (rebuild!=0)
                {
                    short[] layout=readShorts(28792,324);
                    layout[12]=115;
                    showMoneyText(24);
                    layout[28]=18;
                    layout[29]=6;
                    layout[30]=(short)(clubBits>>16);
                    layout[31]=(short)clubBits;
                    layout[32]=(short)(cursor>>8);
                    // An unbought hole club shows $25, and a bought one shows string 121. Items
                    // are labelled with string 32 and the hole number.
                    if ((clubBits&(1<<(cursor>>8)))==0)
                    {
                        addText(1,1,"$25",156,0xffffff,0);
                    }
                    else
                    {
                        layout[25]=121;
                    }
                    for (int c=0; c<18; c++)
                    {
                        layout[43+c*4]=3;
                        addText(1,3+c,getString(32)+" "+(c+1),180,0xffffff,0);
                    }
                    setSpriteLayout(layout);
                    spriteLayouts[1][42]=cursor;
                    if (!inputHandled) scrollOffset=256;
                }
                break;
            }
            case 34:
            {
                short cursor=0;
                int rebuild=0;
                if (!inputHandled)
                {
                    if (spriteLayouts[1]==null)
                    {
                        cursor=spriteLayouts[0][22];
                        updateSprites();
                        if (spriteLayouts[0][21]==0&&spriteLayouts[0][22]!=cursor)
                        {
                            rebuild=1;
                            cursor=spriteLayouts[0][22];
                        }
                    }
                    else
                    {
                        updateSprites();
                    }
                }
                else
                {
                    rebuild=1;
                }
                if (rebuild!=0)
                {
                    short[] layout=readShorts(27938,274);
                    showMoneyText(21);
                    for (int c=0; c<8; c++)
                    {
                        // An opponent counts as met when it appears in any unlocked stage's group.
                        // Unmet opponents show string 116.
                        int met=0;
                        int offset=0;
                        for (int d=0; d<12&&d<stageIndex+1; d++)
                        {
                            int groupSize=playerGroups[offset];
                            for (int e=0; e<groupSize; e++)
                            {
                                if (playerGroups[offset+1+e]==c)
                                {
                                    met=1;
                                }
                            }
                            offset+=2+groupSize+playerGroups[offset+1+groupSize];
                        }
                        if (met!=0)
                        {
                            layout[25+c*4]=(short)(232+c);
                        }
                        else
                        {
                            layout[25+c*4]=116;
                        }
                        if (c==cursor>>8)
                        {
                            if (met!=0)
                            {
                                layout[65]=2;
                                addText(1,9,replaceMarker(getString(117),String.valueOf(roundsPlayed[c])),156,0xffffff,0);
                                layout[68]=2;
                                addText(1,10,replaceMarker(getString(118),String.valueOf(lostCounts[c])),156,0xffffff,0);
                                for (int d=0; d<4; d++)
                                {
                                    layout[71+d*6]=2;
                                    layout[73+d*6]=(short)(100+d);
                                    layout[74+d*6]=4;
                                    sprites[1][12+(d<<1)].setImage(createBarImage(opponentStats[c*4+d]+1,0x227744));
                                }
                                layout[95]=2;
                                layout[97]=(short)(240+c);
                                // Portrait frame: the opponent number plus 4 for one already met,
                                // a negative value for one not yet met.
                                layout[136]=(short)((cursor>>8)+4);
                                continue;
                            }
                            layout[65]=2;
                            layout[67]=116;
                            layout[136]=(short)(-(cursor>>8)-1);
                        }
                    }
                    setSpriteLayout(layout);
                    spriteLayouts[1][22]=cursor;
                    if (!inputHandled) scrollOffset=256;
                }
                break;
            }
            case 35:
            {
                // The cursor starts at the current challenge or stage, as the page number times
                // 256.
                short cursor=(short)((canvas.gameMode==2?challengeIndex:storyIndex)<<8);
                int rebuild=0;
                if (!inputHandled)
                {
                    if (spriteLayouts[1]==null)
                    {
                        cursor=spriteLayouts[0][42];
                        selected=updateSprites();
                        if (spriteLayouts[0][41]==0&&spriteLayouts[0][42]!=cursor)
                        {
                            rebuild=1;
                            cursor=spriteLayouts[0][42];
                        }
                    }
                    else
                    {
                        selected=updateSprites();
                    }
                }
                else
                {
                    rebuild=1;
                }
                if (rebuild!=0)
                {
                    short[] layout=readShorts(28792,298);
                    byte unlocked=canvas.gameMode==2?challengeStage:stageIndex;
                    if (canvas.gameMode==2)
                    {
                        layout[12]=31;
                        layout[28]=20;
                        layout[29]=5;
                    }
                    else
                    {
                        layout[12]=1;
                        layout[28]=12;
                        layout[29]=6;
                    }
                    showMoneyText(24);
                    // Enables entries 0 to unlocked: unlocked 2 gives the mask 0b111.
                    layout[30]=(short)(((1<<(unlocked+1))-1)>>16);
                    layout[31]=(short)((1<<(unlocked+1))-1);
                    layout[32]=(short)(cursor>>8);
                    // An entry not yet cleared shows its reward, and a cleared one shows string
                    // 128.
                    if ((cursor>>8)>=unlocked)
                    {
                        addText(1,1,replaceMarker(getString(126),String.valueOf(canvas.gameMode==2?(int)readShorts(29312,40)[cursor>>8]:(int)readShorts(29264,48)[(cursor>>8)<<1])),156,0xffffff,0);
                    }
                    else
                    {
                        layout[25]=128;
                    }
                    // Lists entries up to the unlocked one, at most 20 challenges or 12 stages.
                    for (int c=0; c<=unlocked&&c<(canvas.gameMode==2?20:12); c++)
                    {
                        layout[43+c*4]=3;
                        addText(1,3+c,getString(canvas.gameMode==2?31:1)+" "+(c+1),180,0xffffff,0);
                    }
                    setSpriteLayout(layout);
                    spriteLayouts[1][42]=cursor;
                    if (!inputHandled) scrollOffset=256;
                    break;
                }
                // Choosing an entry opens its detail screen, 37.
                if (selected!=-1)
                {
                    if (canvas.gameMode==2)
                    {
                        challengeIndex=(byte)(cursor>>8);
                    }
                    else
                    {
                        storyIndex=(byte)(cursor>>8);
                    }
                    setState(37);
                }
                break;
            }
            case 36:
            case 38:
            {
                canvas.update();
                if (keysPressed[5])
                {
                    // Reached from pause 42, fire returns to the flight by assignment so the shot
                    // is not fired again.
                    if (prevState==42)
                    {
                        clearSpriteList(0);
                        state=12;
                        break;
                    }
                    setState(10);
                }
                break;
            }
            case 37:
            {
                if (keysPressed[5])
                {
                    if (spriteLayouts[1]==null)
                    {
                        if (canvas.gameMode==1)
                        {
                            // Starting a stage clears the player's row 1 and the 8 opponent rows.
                            // It then enables the holes listed in the chosen stage's record,
                            // numbered from 1.
                            for (int c=0; c<18; c++)
                            {
                                holeEnabled[18+c]=0;
                                holeScores[18+c]=0;
                                for (int d=0; d<8; d++)
                                {
                                    holeScores[(5+d)*18+c]=0;
                                }
                            }
                            int offset=0;
                            for (int c=0; c<12&&c<stageIndex+1; c++)
                            {
                                byte groupSize=playerGroups[offset];
                                byte holeCount=playerGroups[offset+1+groupSize];
                                if (c==storyIndex)
                                {
                                    for (int d=0; d<holeCount; d++)
                                    {
                                        holeEnabled[18+playerGroups[offset+2+groupSize+d]-1]=1;
                                    }
                                }
                                offset+=2+groupSize+holeCount;
                            }
                            setState(9);
                            break;
                        }
                        // A challenge clears row 2 and sets up its hole.
                        for (int c=0; c<18; c++)
                        {
                            holeScores[36+c]=0;
                        }
                        startHole();
                    }
                    break;
                }
                // cycles the opponent portraits of the selected stage
                if ((stateTicks&0xf)==1&&canvas.gameMode==1)
                {
                    // Every 16 ticks the portrait moves to the next opponent of the stage, in
                    // whichever list is being shown.
                    int offset=0;
                    for (int c=0; c<12&&c<stageIndex+1; c++)
                    {
                        byte groupSize=playerGroups[offset];
                        if (c==storyIndex)
                        {
                            int list=spriteLayouts[1]==null?0:1;
                            sprites[list][7].image=null;
                            sprites[list][7].setFrameIndex(4+playerGroups[offset+1+(stateTicks>>4)%groupSize]);
                        }
                        offset+=2+groupSize+playerGroups[offset+1+groupSize];
                    }
                }
                break;
            }
            case 39:
            {
                short cursor=0;
                int rebuild=0;
                if (!inputHandled)
                {
                    if (spriteLayouts[1]==null)
                    {
                        cursor=spriteLayouts[0][22];
                        updateSprites();
                        if (spriteLayouts[0][21]==0&&spriteLayouts[0][22]!=cursor)
                        {
                            rebuild=1;
                            cursor=spriteLayouts[0][22];
                        }
                    }
                    else
                    {
                        updateSprites();
                    }
                }
                else
                {
                    rebuild=1;
                }
                if (rebuild!=0)
                {
                    short[] layout=readShorts(27292,204);
                    // Reuses the statistics layout with three items hidden, for spending coins on
                    // the four player stats.
                    layout[23]|=0x400;
                    layout[27]|=0x400;
                    layout[31]|=0x400;
                    // Coins left go in slot 14. The page under the cursor shows that stat's bar
                    // and texts.
                    addText(1,14,String.valueOf(coinsLeft),180,0xffffff,0);
                    layout[61]=2;
                    layout[63]=(short)(100+(cursor>>8));
                    layout[64]=4;
                    sprites[1][9].setImage(createBarImage(playerStats[cursor>>8]+1,0x227744));
                    layout[67]=2;
                    layout[69]=(short)(106+(cursor>>8));
                    setSpriteLayout(layout);
                    spriteLayouts[1][22]=cursor;
                    if (!inputHandled) scrollOffset=256;
                }
                break;
            }
            default:
                break;
        }
        // Ends the tick: clears both flags so painting and input can resume, refreshes the soft
        // keys and pauses briefly.
        updating=false;
        inputHandled=false;
        canvas.updateSoftKeys();
        try
        {
            Thread.sleep(5L);
        }
        catch (Exception e){}
    }

    // sets up the current challenge hole and ball position
    public final void startHole()
    {
        // Challenge type 19 plays holes 0, 2 and 10 on retries 0, 1 and 2. Other types take their
        // hole from courseData[type].
        switch (courseData[100+challengeIndex])
        {
            case 19:
            {
                switch (retryCount)
                {
                    case 0:
                    {
                        canvas.holeIndex[2]=0;
                        break;
                    }
                    case 1:
                    {
                        canvas.holeIndex[2]=2;
                        break;
                    }
                    case 2:
                    {
                        canvas.holeIndex[2]=10;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
            {
                canvas.holeIndex[2]=courseData[courseData[100+challengeIndex]];
                break;
            }
        }
        // After the hole is loaded, weather and windVector entries 4 and 5 come from the type's
        // tables.
        canvas.loadHole(true);
        canvas.weather[2]=courseData[20+courseData[100+challengeIndex]];
        canvas.windVector[4]=courseData[40+courseData[100+challengeIndex]];
        canvas.windVector[5]=courseData[60+courseData[100+challengeIndex]];
        switch (courseData[100+challengeIndex])
        {
            case 3:
            {
                // Some types set fixed ball positions here, while types 8, 12 and 15 place the
                // ball relative to the hole. Any other type leaves ballX and ballY as they are.
                canvas.ballX[2]=47872;
                canvas.ballY[2]=6656;
                break;
            }
            case 4:
            {
                canvas.ballX[2]=52224;
                canvas.ballY[2]=10752;
                break;
            }
            case 5:
            {
                canvas.ballX[2]=39168;
                canvas.ballY[2]=7424;
                break;
            }
            case 6:
            {
                canvas.ballX[2]=35840;
                canvas.ballY[2]=2048;
                break;
            }
            case 7:
            {
                canvas.ballX[2]=30976;
                canvas.ballY[2]=11520;
                break;
            }
            case 8:
            {
                canvas.ballX[2]=canvas.holeX+660;
                canvas.ballY[2]=canvas.holeY+784;
                break;
            }
            case 10:
            {
                canvas.ballX[2]=46592;
                canvas.ballY[2]=11776;
                break;
            }
            case 11:
            {
                canvas.ballX[2]=19968;
                canvas.ballY[2]=8960;
                break;
            }
            case 12:
            {
                canvas.ballX[2]=canvas.holeX-779;
                canvas.ballY[2]=canvas.holeY+914;
                break;
            }
            case 13:
            {
                canvas.ballX[2]=43776;
                canvas.ballY[2]=15104;
                break;
            }
            case 15:
            {
                canvas.ballX[2]=canvas.holeX+1767;
                canvas.ballY[2]=canvas.holeY+645;
                break;
            }
            case 16:
            {
                canvas.ballX[2]=13312;
                canvas.ballY[2]=15104;
                // Type 16 starts with one stroke already counted in row 2 for hole 7.
                holeScores[43]++;
                break;
            }
            default:
                break;
        }
        canvas.chooseClub();
        // The first attempt goes through state 9, and later attempts show message 20.
        if (retryCount==0)
        {
            setState(9);
        }
        else
        {
            setState(20);
        }
    }

    // decides whether the current story stage or challenge is passed or failed
    public final void evaluateShot()
    {
        // Sets stagePassed and stageFailed for the story stage or challenge in progress. For
        // multi-shot challenges it may also start the next attempt through startHole.
        switch (canvas.gameMode)
        {
            case 1:
            {
                int wins=0;
                int losses=0;
                int unplayed=0;
                int bestOpponent=9999;
                int total=0;
                int parPlayed=0;
                int parUnplayed=0;
                int[] opponentTotals=new int[8];
                // For each enabled hole with a score, it counts a win when no opponent scored
                // lower, and a loss when none scored higher, so a hole tied by all counts as both.
                // A hole with no score counts as unplayed, and its par goes into parUnplayed.
                for (int c=0; c<18; c++)
                {
                    if (holeEnabled[18+c]==1)
                    {
                        int beatAll=1;
                        int lostAll=1;
                        total+=holeScores[18+c];
                        if (holeScores[18+c]!=0)
                        {
                            for (int d=0; d<8; d++)
                            {
                                if (holeScores[(5+d)*18+c]!=0)
                                {
                                    opponentTotals[d]+=holeScores[(5+d)*18+c];
                                    if (holeScores[(5+d)*18+c]<holeScores[18+c])
                                    {
                                        beatAll=0;
                                    }
                                    else if (holeScores[(5+d)*18+c]>holeScores[18+c])
                                    {
                                        lostAll=0;
                                    }
                                }
                            }
                            parPlayed+=holePars[c];
                            if (beatAll!=0)
                            {
                                wins++;
                            }
                            if (lostAll!=0)
                            {
                                losses++;
                            }
                            continue;
                        }
                        unplayed++;
                        parUnplayed+=holePars[c];
                    }
                }
                // bestOpponent is the lowest nonzero opponent total, or 9999 when there is none.
                for (int c=0; c<8; c++)
                {
                    if (opponentTotals[c]!=0&&opponentTotals[c]<bestOpponent)
                    {
                        bestOpponent=opponentTotals[c];
                    }
                }
                switch (storyIndex)
                {
                    case 0:
                    case 5:
                    case 7:
                    case 9:
                    {
                        // Hole match: the stage is passed when wins exceed losses plus holes left,
                        // and failed when losses reach wins plus holes left. With 2 wins, 0 losses
                        // and 1 hole left, 2-0-1 = 1, which passes.
                        stagePassed=wins-losses-unplayed>0;
                        stageFailed=losses-wins-unplayed>=0;
                        break;
                    }
                    case 1:
                    {
                        // Passing needs every hole played, a total under par and a total below the
                        // best opponent. Failure comes early once total plus unplayed exceeds
                        // total par minus 1, since each remaining hole takes at least one stroke.
                        stagePassed=unplayed==0&&total<parPlayed&&total<bestOpponent;
                        stageFailed=total+unplayed>parPlayed+parUnplayed-1;
                        break;
                    }
                    case 2:
                    case 4:
                    case 11:
                    {
                        // These stages need only a total below the best opponent. Stages 6 and 8
                        // need a lead of at least 2 and 3 strokes.
                        stagePassed=unplayed==0&&total<bestOpponent;
                        break;
                    }
                    case 3:
                    {
                        // Like stage 1, but 2 under par is needed; stage 10 needs 4.
                        stagePassed=unplayed==0&&total<parPlayed-1&&total<bestOpponent;
                        stageFailed=total+unplayed>parPlayed+parUnplayed-2;
                        break;
                    }
                    case 6:
                    {
                        stagePassed=unplayed==0&&total<bestOpponent-1;
                        break;
                    }
                    case 8:
                    {
                        stagePassed=unplayed==0&&total<bestOpponent-2;
                        break;
                    }
                    case 10:
                    {
                        stagePassed=unplayed==0&&total<parPlayed-3&&total<bestOpponent;
                        stageFailed=total+unplayed>parPlayed+parUnplayed-4;
                        break;
                    }
                    default:
                        break;
                }
                // Once all holes are played, any stage not already set to stagePassed ends with
                // stageFailed.
                stageFailed|=unplayed==0&&!stagePassed;
                break;
            }
            case 2:
            {
                switch (courseData[100+challengeIndex])
                {
                    case 0:
                    {
                        // Each challenge type tests something different: distance from the start,
                        // holing out or ending on lie 8, power and spin limits, swing style, or
                        // closeness to the hole. Lie -2 and lie 3 fail several of the types.
                        stageFailed=distanceOf(canvas.ballX[2]-canvas.startX[2],canvas.ballY[2]-canvas.startY[2])<56320||canvas.lieType==-2||canvas.lieType==3;
                        break;
                    }
                    case 1:
                    case 7:
                    {
                        stageFailed=(canvas.ballX[2]!=canvas.holeX||canvas.ballY[2]!=canvas.holeY)&&canvas.lieType!=8||canvas.lieType==-2||canvas.lieType==3;
                        break;
                    }
                    case 2:
                    {
                        stageFailed=canvas.swingPower<248||canvas.spin<-4||canvas.spin>4||canvas.lieType==-2||canvas.lieType==3;
                        break;
                    }
                    case 3:
                    {
                        stageFailed=(canvas.ballX[2]!=canvas.holeX||canvas.ballY[2]!=canvas.holeY)&&canvas.lieType!=8||canvas.swingStyle[2]!=1;
                        break;
                    }
                    case 4:
                    {
                        stageFailed=(canvas.ballX[2]!=canvas.holeX||canvas.ballY[2]!=canvas.holeY)&&canvas.lieType!=8||canvas.spin>=-4;
                        break;
                    }
                    case 5:
                    {
                        stageFailed=distanceOf(canvas.ballX[2]-canvas.holeX,canvas.ballY[2]-canvas.holeY)>768||canvas.swingStyle[2]!=2;
                        break;
                    }
                    case 6:
                    {
                        stageFailed=canvas.lieType!=1||canvas.spin<=4;
                        break;
                    }
                    case 8:
                    case 12:
                    case 15:
                    {
                        stageFailed=canvas.ballX[2]!=canvas.holeX||canvas.ballY[2]!=canvas.holeY;
                        break;
                    }
                    case 9:
                    {
                        stageFailed=distanceOf(canvas.ballX[2]-canvas.startX[2],canvas.ballY[2]-canvas.startY[2])<61440||canvas.lieType==-2||canvas.lieType==3;
                        break;
                    }
                    case 10:
                    {
                        stageFailed=distanceOf(canvas.ballX[2]-canvas.holeX,canvas.ballY[2]-canvas.holeY)>512||canvas.lieType!=8;
                        break;
                    }
                    case 11:
                    {
                        stageFailed=canvas.ballX[2]!=canvas.holeX||canvas.ballY[2]!=canvas.holeY||canvas.swingStyle[2]!=2;
                        break;
                    }
                    case 13:
                    {
                        stageFailed=distanceOf(canvas.ballX[2]-canvas.holeX,canvas.ballY[2]-canvas.holeY)>256||canvas.lieType!=8;
                        break;
                    }
                    case 14:
                    {
                        stagePassed=canvas.ballX[2]==canvas.holeX&&canvas.ballY[2]==canvas.holeY;
                        // Types 14 and 16 to 18 pass on holing out. They fail once the strokes on
                        // the hole reach 2, par or 3 without it.
                        stageFailed=!stagePassed&&holeScores[36+canvas.holeIndex[2]]>=2;
                        break;
                    }
                    case 16:
                    case 17:
                    {
                        stagePassed=canvas.ballX[2]==canvas.holeX&&canvas.ballY[2]==canvas.holeY;
                        stageFailed=!stagePassed&&holeScores[36+canvas.holeIndex[2]]>=holePars[canvas.holeIndex[2]];
                        break;
                    }
                    case 18:
                    {
                        stagePassed=canvas.ballX[2]==canvas.holeX&&canvas.ballY[2]==canvas.holeY;
                        stageFailed=!stagePassed&&holeScores[36+canvas.holeIndex[2]]>=3;
                        break;
                    }
                    case 19:
                    {
                        // Type 19 gives up to three attempts on different holes. Holing out starts
                        // the next one, and after the third it sets stagePassed.
                        if (canvas.ballX[2]==canvas.holeX&&canvas.ballY[2]==canvas.holeY)
                        {
                            if (retryCount<2)
                            {
                                retryCount++;
                                startHole();
                                break;
                            }
                            stagePassed=true;
                            break;
                        }
                        // Type 19 fails once the strokes on the hole reach par without holing out.
                        if (holeScores[36+canvas.holeIndex[2]]>=holePars[canvas.holeIndex[2]])
                        {
                            stageFailed=true;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // challenges made of several consecutive shots
                if (courseData[80+courseData[100+challengeIndex]]!=0)
                {
                    // Types with a shot count pass after that many shots in a row without failing.
                    // Each earlier success adds a retry and starts the next attempt, so a count of
                    // 3 passes on the third.
                    if (!stageFailed)
                    {
                        if (retryCount<courseData[80+courseData[100+challengeIndex]]-1)
                        {
                            retryCount++;
                            startHole();
                            break;
                        }
                        stagePassed=true;
                    }
                    break;
                }
                // An undecided challenge picks a club for its next shot.
                if (!stageFailed&&!stagePassed)
                {
                    canvas.chooseClub();
                }
                break;
            }
            default:
                break;
        }
    }
}

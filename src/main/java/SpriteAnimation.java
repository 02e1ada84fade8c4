/*
 * Loads and plays a binary sprite animation made of three tables. Frames are source rectangles on
 * the sheet. Sequences place frames as parts at offsets and carry up to seven hit boxes. States
 * list sequence indexes and say whether they loop. advance() moves the current state's frame
 * position every fifth call, and draw(), getHitBox() and intersects() all resolve that position to
 * a sequence. The sheet must be set before draw() is called, which SpriteEntry does after load().
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
    private short frameCount = 0;
    private short sequenceCount = 0;
    private short stateCount = 0;
    private short[] frameX = null;
    private short[] frameY = null;
    private short[] frameWidth = null;
    private short[] frameHeight = null;
    private short[] sequenceLengths = null;
    private short[][] partIds = null;
    private short[][] partOffsetX = null;
    private short[][] partOffsetY = null;
    private byte[][] partFlags = null;
    private short[] hitCounts = null;
    private short[][] hitX = null;
    private short[][] hitY = null;
    private short[][] hitWidth = null;
    private short[][] hitHeight = null;
    private short[] stateLengths = null;
    private short[] stateLoopStarts = null;
    private boolean[] stateLooping = null;
    private byte[][] stateFrames = null;
    private byte currentState = 0;
    /**
     * One frame position per state; setState and reset clear only the current state's entry.
     */
    private byte[] stateFrame = null;
    private short tickCount = 0;
    Image sheet = null;
    short offsetX = 0;
    short offsetY = 0;
    /**
     * load() leaves this true, setState clears it, and advance sets it on each step a non-looping
     * state makes past its last frame.
     */
    boolean dirty = true;

    public final void load(InputStream inputStream) {
        DataInputStream in = new DataInputStream(inputStream);
        try {
            in.skip(4L);
            frameCount = (short) (in.readByte() & 0xFF);
            sequenceCount = (short) (in.readByte() & 0xFF);
            stateCount = (short) (in.readByte() & 0xFF);
            in.skip(4L);
            frameX = new short[frameCount];
            frameY = new short[frameCount];
            frameWidth = new short[frameCount];
            frameHeight = new short[frameCount];
            for (int i = 0; i < frameCount; i++) {
                frameX[i] = in.readShort();
                frameY[i] = in.readShort();
                frameWidth[i] = in.readShort();
                frameHeight[i] = in.readShort();
            }
            in.skip(4L);
            sequenceLengths = new short[sequenceCount];
            // Capacity is fixed at 128 parts and 7 hit boxes per sequence, and at 50 frames per
            // state below. A larger count throws inside the loop, and the catch block ends loading
            // with the later tables partly filled.
            partIds = new short[sequenceCount][128];
            partOffsetX = new short[sequenceCount][128];
            partOffsetY = new short[sequenceCount][128];
            partFlags = new byte[sequenceCount][128];
            hitCounts = new short[sequenceCount];
            hitX = new short[sequenceCount][7];
            hitY = new short[sequenceCount][7];
            hitWidth = new short[sequenceCount][7];
            hitHeight = new short[sequenceCount][7];
            for (int i = 0; i < sequenceCount; i++) {
                short partCount = (short) (in.readByte() & 0xFF);
                sequenceLengths[i] = partCount;
                for (int j = 0; j < partCount; j++) {
                    partIds[i][j] = in.readShort();
                    partOffsetX[i][j] = in.readShort();
                    partOffsetY[i][j] = in.readShort();
                    // Each flag takes two bytes in the stream but keeps only its low byte.
                    partFlags[i][j] = (byte) in.readShort();
                }
                short hitCount = (short) (in.readByte() & 0xFF);
                hitCounts[i] = hitCount;
                for (int j = 0; j < hitCount; j++) {
                    hitX[i][j] = in.readShort();
                    hitY[i][j] = in.readShort();
                    hitWidth[i][j] = in.readShort();
                    hitHeight[i][j] = in.readShort();
                }
            }
            in.skip(4L);
            stateLengths = new short[stateCount];
            stateLoopStarts = new short[stateCount];
            stateLooping = new boolean[stateCount];
            stateFrames = new byte[stateCount][50];
            stateFrame = new byte[stateCount];
            for (int i = 0; i < stateCount; i++) {
                short frameCount = (short) (in.readByte() & 0xFF);
                stateLengths[i] = frameCount;
                stateLoopStarts[i] = (short) (in.readByte() & 0xFF);
                stateLooping[i] = in.readBoolean();
                for (int j = 0; j < frameCount; j++) {
                    stateFrames[i][j] = in.readByte();
                }
            }
            // Sets the starting state to 0 and its frame to 0 once all tables are in place.
            setState((byte) 0);
        } catch (Exception ignored) {
        }
        // Set after setState, which clears it, so a freshly loaded sprite reports dirty.
        dirty = true;
    }

    public final void advance() {
        tickCount = (short) (this.tickCount + 1);
        // Masking keeps the counter between 0 and 32767, so the modulo below never sees a negative
        // value. For example, 32767 + 1 wraps to -32768 as a short and masks to 0.
        this.tickCount = (short) (this.tickCount & 0x7FFF);
        if (tickCount % 5 == 0) {
            byte frameIndex = stateFrame[currentState];
            short nextFrame = (short) (frameIndex + 1);
            if (nextFrame >= stateLengths[currentState]) {
                if (stateLooping[currentState]) {
                    // Looping states pass the overrun position to GameCanvas.wrapShort with the
                    // range 0 to length - 1; other states go through clampShort.
                    nextFrame = GameCanvas.wrapShort((short) 0, nextFrame, (short) (stateLengths[currentState] - 1));
                } else {
                    nextFrame = GameCanvas.clampShort((short) 0, nextFrame, (short) (stateLengths[currentState] - 1));
                    dirty = true;
                }
            }
            stateFrame[currentState] = (byte) nextFrame;
        }
    }

    public final void setState(byte state) {
        currentState = state;
        stateFrame[currentState] = 0;
        dirty = false;
    }

    public final void draw(Graphics g) {
        byte frameIndex = stateFrame[currentState];
        // Two lookups: the state's frame position picks a sequence id, and the sequence lists the
        // parts to draw.
        byte sequenceId = stateFrames[currentState][frameIndex];
        short length = sequenceLengths[sequenceId];
        for (int i = 0; i < length; i++) {
            short offsetX = partOffsetX[sequenceId][i];
            short offsetY = partOffsetY[sequenceId][i];
            short partId = partIds[sequenceId][i];
            short srcX = frameX[partId];
            short srcY = frameY[partId];
            short srcWidth = frameWidth[partId];
            short srcHeight = frameHeight[partId];
            // The clip is the part's size, placed at the sprite's offset plus the part's offset.
            g.setClip(this.offsetX + offsetX, this.offsetY + offsetY, srcWidth, srcHeight);
            // The part's destination rectangle was clipped above, so shifting the whole sheet by
            // -srcX,-srcY shows only that frame.
            g.drawImage(sheet, this.offsetX + offsetX - srcX, this.offsetY + offsetY - srcY, Graphics.TOP | Graphics.LEFT);
        }
        // Resets the clip to the full 240x320 screen, not to the caller's earlier clip.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Overwrites collider2 with each hit box of the current sequence in turn and returns true at
     * the first one GameCanvas.intersects accepts. A sequence with no hit boxes returns false.
     */
    final boolean intersects(int[] collider1, int[] collider2) {
        byte frameIndex = stateFrame[currentState];
        byte sequenceId = stateFrames[currentState][frameIndex];
        for (byte i = 0; i < hitCounts[sequenceId]; i = (byte) (i + 1)) {
            getHitBox(collider2, i);
            if (GameCanvas.intersects(collider1, collider2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no hit boxes it fills in a 1x1 box at the sprite's offset; otherwise it uses box index
     * shifted by offsetX and offsetY. Each value is narrowed to a short.
     */
    final void getHitBox(int[] bounds, byte index) {
        byte sequenceId = stateFrames[currentState][stateFrame[currentState]];
        bounds[0] = (short) (hitCounts[sequenceId] > 0 ? (offsetX + hitX[sequenceId][index]) : offsetX);
        bounds[1] = (short) (hitCounts[sequenceId] > 0 ? (offsetY + hitY[sequenceId][index]) : offsetY);
        bounds[2] = (short) (hitCounts[sequenceId] > 0 ? hitWidth[sequenceId][index] : 1);
        bounds[3] = (short) (hitCounts[sequenceId] > 0 ? hitHeight[sequenceId][index] : 1);
    }

    final short getHitCount() {
        byte sequenceId = stateFrames[currentState][stateFrame[currentState]];
        return hitCounts[sequenceId];
    }

    /**
     * The frame set here stays in place, so the next advance continues from it.
     */
    final void drawState(Graphics g, short frame) {
        stateFrame[currentState] = (byte) frame;
        draw(g);
    }

    final void reset() {
        stateFrame[currentState] = 0;
    }
}

/*
 * Loads sprite animation data from one binary resource and draws its frames. load reads, in a
 * fixed order, a value-width byte, image names, image regions, frame parts with bounding and hit
 * boxes, and then sequences of frame and duration pairs. readValue decodes most counts and values
 * at the width given by that first byte. paint turns one frame's parts into region draws through
 * ImageTransform, and getFrame maps a sequence position to a frame part index for Animator. load
 * only sizes the images array to the name count, and paint reads images from it by index.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 动画数据。部分数值按 valueWidth 指定的宽度读取
 */
public final class SpriteData {

    /**
     * 运行时序列数组。
     */
    public short[][] sequences;

    /**
     * 单个序列的帧数数组。
     */
    public short[] frameCounts;

    /**
     * 序列标志参数（当前未用于运行时）。
     */
    private short[] sequenceExtras;

    /**
     * 序列标志位数组。
     */
    private byte[] sequenceFlags;

    /**
     * 帧组件数组。每帧包含[区域索引, 变换标志, X偏移, Y偏移]×N。
     */
    private short[][] parts;

    /**
     * 帧包围盒信息。
     */
    private short[][] boxes;

    /**
     * 碰撞盒数据，可选。hitBoxes[i]=碰撞体列表。
     */
    private short[][][] hitBoxes;

    /**
     * 图片区域数据，每个区域为5个short：
     * 源X, 源Y, 宽度, 高度, 图片索引。
     */
    private short[] regions;

    /**
     * 素材名称列表，对应图片索引。
     */
    String names[];

    /**
     * 加载的img实例数组，索引匹配names。
     */
    Image images[];

    /**
     * 值宽度：1=8位, 2=16位, 4=32位。默认8位。
     */
    private byte valueWidth = 1;

    /**
     * 从 DataInputStream 加载动画数据。
     */
    public final void load(String path) throws IOException {
        // The stream is read strictly in sequence, so the field order below must match the
        // resource layout byte for byte.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
        // This byte must come first because every readValue call depends on it; a width other than
        // 1, 2 or 4 makes each readValue return 0 without consuming input.
        valueWidth = dis.readByte();
        // The image count is a single signed byte, so at most 127 names fit.
        byte imgCount = dis.readByte();
        names = new String[imgCount];
        images = new Image[imgCount];
        for (int i = 0; i < imgCount; i++) {
            names[i] = dis.readUTF();
        }
        short regionCount = readValue(dis);
        // Regions are flattened at a stride of five shorts, so region 3 occupies slots 15 to 19.
        regions = new short[regionCount * 5];
        for (int i = 0; i < regionCount; i++) {
            regions[i * 5] = readValue(dis);       // 源X
            regions[i * 5 + 1] = readValue(dis);   // 源Y
            regions[i * 5 + 2] = readValue(dis);   // 宽度
            regions[i * 5 + 3] = readValue(dis);   // 高度
            regions[i * 5 + 4] = readValue(dis);   // 图片索引
        }

        // 读取帧组件
        short seqPartCount = readValue(dis);
        parts = new short[seqPartCount][];
        // Bounding boxes always use readShort, whatever the value width.
        boxes = new short[seqPartCount][4];
        hitBoxes = new short[seqPartCount][][];
        for (int i = 0; i < seqPartCount; i++) {
            for (int j = 0; j < 4; j++) {
                boxes[i][j] = dis.readShort();
            }
            // A hit box count of zero leaves an empty array for that frame.
            byte hitBoxCount = dis.readByte();
            hitBoxes[i] = new short[hitBoxCount][4];

            if (hitBoxCount > 0) {
                hitBoxes[i] = new short[hitBoxCount][4];
                for (int j = 0; j < hitBoxCount; j++) {
                    hitBoxes[i][j][0] = dis.readShort();
                    hitBoxes[i][j][1] = dis.readShort();
                    hitBoxes[i][j][2] = dis.readShort();
                    hitBoxes[i][j][3] = dis.readShort();
                }
            }

            short partCount = readValue(dis);
            // Parts use a stride of four shorts, so part 2 of a frame sits in slots 8 to 11.
            parts[i] = new short[partCount << 2];
            for (int j = 0; j < partCount; j++) {
                parts[i][j << 2] = readValue(dis);          // 区域索引
                parts[i][(j << 2) + 1] = dis.readByte();    // 标志位
                // At width 1 the offsets are read as signed bytes (-128 to 127), unlike readValue,
                // which masks a byte to 0 to 255.
                if (valueWidth == 1) {
                    parts[i][(j << 2) + 2] = dis.readByte();       // X偏移 (signed)
                    parts[i][(j << 2) + 3] = dis.readByte();       // Y偏移 (signed)
                } else {
                    parts[i][(j << 2) + 2] = readValue(dis);
                    parts[i][(j << 2) + 3] = readValue(dis);
                }
            }
        }

        // 读取序列
        short seqCount = readValue(dis);
        frameCounts = new short[seqCount];
        sequences = new short[seqCount][];
        sequenceFlags = new byte[seqCount];
        // Four extra slots per sequence; each is filled only when its flag bit (1, 2, 4 or 8) is
        // set, and the rest stay 0.
        sequenceExtras = new short[seqCount << 2];

        for (int i = 0; i < seqCount; i++) {
            short frameCount = readValue(dis);
            frameCounts[i] = (short)frameCount;
            // Each frame takes two slots: the part index at j<<1 and the tick duration at
            // (j<<1)+1, which Animator.advance compares against its tick counter.
            sequences[i] = new short[frameCount << 1];
            for (int j = 0; j < frameCount; j++) {
                sequences[i][j << 1] = readValue(dis);       // 帧索引
                sequences[i][(j << 1) + 1] = readValue(dis); // 动画时间
            }
            sequenceFlags[i] = dis.readByte();

            if ((sequenceFlags[i] & 1) != 0) {
                sequenceExtras[i << 2] = dis.readShort();
            }
            if ((sequenceFlags[i] & 2) != 0) {
                sequenceExtras[(i << 2) + 1] = dis.readShort();
            }
            if ((sequenceFlags[i] & 4) != 0) {
                sequenceExtras[(i << 2) + 2] = dis.readShort();
            }
            if ((sequenceFlags[i] & 8) != 0) {
                sequenceExtras[(i << 2) + 3] = dis.readShort();
            }
        }
        dis.close();
    }

    /**
     * 绘制指定帧（翻转仅取自各组件自身的标志位）
     */
    public final void paint(Graphics g, int cx, int cy, boolean mirror, boolean isRevert, int frame) {
        // An out-of-range frame, including the -1 that getFrame returns, draws nothing.
        if (frame >= parts.length || frame < 0) return;
        short p[] = parts[frame];
        for (int i = 0; i < p.length; i += 4) {
            // The part's region index is read as unsigned and scaled by five to reach the region
            // base, so index 7 starts at slot 35.
            int region = (p[i] & 0xFFFF) * 5;
            int flags = p[i + 1] & 0xFFFF;
            short srcX = regions[region];
            short srcY = regions[region + 1];
            short srcW = regions[region + 2];
            short srcH = regions[region + 3];
            short imgIdx = regions[region + 4];
            // Bit 1 sets fx, bit 2 sets fy, and bit 4 sets a rotation that swaps the drawn width
            // and height.
            boolean isRot = (flags & 4) != 0;
            boolean fx = (flags & 1) != 0;
            boolean fy = (flags & 2) != 0;
            int lX = cx + p[i + 2];
            int lY = cy + p[i + 3];
            short rW = isRot ? srcH : srcW;
            short rH = isRot ? srcW : srcH;
            // The anchor shifts left by the drawn width when exactly one of fx or rotation is set.
            // For example, a 10 by 6 region that is rotated and not flipped draws 6 wide, so lX
            // moves 6 pixels left.
            lX -= fx ^ isRot ? rW : 0;
            lY -= fy ? rH : 0;
            // An unrotated part passes 0 to 3 (fx adds 2, fy adds 1), and a rotated one passes 4
            // plus 1 unless fx, plus 2 if fy, so rotated with no flips gives 5. The anchor 20 is
            // Graphics.TOP|LEFT.
            ImageTransform.drawTransformed(g, images[imgIdx], srcX, srcY, srcW, srcH, isRot ? 4 + (fx ? 0 : 1) + (fy ? 2 : 0) : (fx ? 2 : 0) + (fy ? 1 : 0), lX, lY, 20);
        }
    }

    /**
     * 按 valueWidth 读取一个值（支持 valueWidth 1/2/4）。
     */
    private short readValue(DataInputStream dis) throws IOException {
        // Width 1 yields 0 to 255, and width 4 keeps only the low 16 bits of the int.
        if (valueWidth == 1) return (short)(dis.readByte() & 0xFF);
        if (valueWidth == 2) return dis.readShort();
        if (valueWidth == 4) return (short)dis.readInt();
        return 0;
    }

    /**
     * 取序列中某帧对应的帧组件索引。
     *
     * @param seq 序列索引
     * @param frame 帧索引
     * @return 帧组件索引，无效时返回-1
     */
    public final int getFrame(int seq, int frame) {
        // Invalid input returns -1, which paint treats as out of range.
        if (seq < 0 || seq >= frameCounts.length) return -1;
        if (frame < 0 || frame >= frameCounts[seq]) return -1;
        // The even slot holds the frame part index, read as unsigned.
        return sequences[seq][frame << 1] & 0xFFFF;
    }
}

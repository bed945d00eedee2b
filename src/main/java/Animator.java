/**
 * 精灵动画播放器。
 * <p>状态数组说明（每项16位）：
 * <pre>
 *   [0]  当前帧图标ID
 *   [1]  当前动画序列
 *   [2]  当前序列帧索引
 *   [3]  当前帧已停留tick数
 *   [4]  置1时表示已播放完一次循环
 *   [5]  当前序列已循环次数
 * </pre>
 */
public final class Animator {

    /**
     * 状态数组。
     */
    public short state[] = new short[6];

    /**
     * 切换到指定序列
     */
    public final void setSequence(int seq, SpriteData sp) {
        // Asking for the sequence already playing leaves all counters alone, so calling this every
        // tick does not restart the animation.
        if (state[1] == seq) return;
        state[5] = 0;
        state[4] = 0;
        state[1] = (short)seq;
        state[2] = 0;
        state[3] = 0;
        state[0] = (short)sp.getFrame(state[1], state[2]);
    }

    /**
     * 动画步进一 tick，循环 loops 次后停止。
     * <p>state[5] 记录当前已循环次数，达到 loops 后停在最后帧不再推进，
     * state[4] 标记是否已完成一次循环（仅用于外部检测）。
     * 调用 setSequence 切换序列时 state[5] 重置为 0。
     *
     * @param sp    数据引用
     * @param loops 循环次数
     * @param dif   暂不使用
     */
    public final void advance(SpriteData sp, int loops, boolean dif) {
        // After that many loops the animator freezes until setSequence picks a different sequence.
        if (state[5] == loops) return;
        state[3]++;
        // Durations sit at odd slots, so frame 2 of a sequence reads its duration from index 5.
        if (state[3] < sp.sequences[state[1]][(state[2] << 1) + 1]) return;
        state[2]++;
        if (state[2] > sp.frameCounts[state[1]] - 1) {
            state[2] = 0;
            state[4] = 1;
            state[5]++;
            // This returns before state[0] and state[3] are updated, so the last frame drawn stays
            // visible when looping ends.
            if (state[5] == loops) return;
        }
        state[0] = (short)sp.getFrame(state[1], state[2]);
        state[3] = 0;
    }
}

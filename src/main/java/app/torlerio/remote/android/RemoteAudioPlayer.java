/*
 * Plays 48 kHz stereo 16-bit PCM packets from the remote device through a streaming AudioTrack
 * that a dedicated thread feeds. configure checks the format, calls stop to tear down any earlier
 * track and thread, then builds a new track and starts the thread. enqueue puts packets into a
 * bounded queue and adds to a running frame count. playbackLoop takes packets, writes each one
 * fully and then subtracts its frames. The running flag, the queue, the frame counter and the
 * track field are shared across these threads, and stop resets all of them.
 */
package app.torlerio.remote.android;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class RemoteAudioPlayer {
    private static final int SAMPLE_RATE = 48_000;

    /**
     * Holds at most 12 packets; offer drops a packet while the queue is full.
     */
    private final ArrayBlockingQueue<RemoteProtocol.AudioPacket> queue =
            new ArrayBlockingQueue<>(12);
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Counts frames queued or still being written; enqueue reads it to detect a backlog.
     */
    private final AtomicInteger queuedFrames = new AtomicInteger();
    private AudioTrack audioTrack;
    private Thread playbackThread;

    synchronized void configure(int sampleRate, int channels) {
        // Any other format is rejected before current playback is touched.
        if (sampleRate != SAMPLE_RATE || channels != 2) {
            throw new IllegalArgumentException(
                    "The remote device sent an unsupported audio format."
            );
        }
        stop();
        int channelMask = AudioFormat.CHANNEL_OUT_FRONT_LEFT
                | AudioFormat.CHANNEL_OUT_FRONT_RIGHT;
        int minimumBuffer = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                channelMask,
                AudioFormat.ENCODING_PCM_16BIT
        );
        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(channelMask)
                        .build())
                .setBufferSizeInBytes(Math.max(minimumBuffer, SAMPLE_RATE))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .build();
        // The flag must be set before the thread starts, or playbackLoop would exit at once.
        running.set(true);
        audioTrack.play();
        playbackThread = new Thread(this::playbackLoop, "TorleRioAudioPlayback");
        playbackThread.start();
    }

    void enqueue(RemoteProtocol.AudioPacket packet) {
        // Packets that arrive before configure or after stop are discarded.
        if (!running.get()) {
            return;
        }
        // A backlog above 12,000 frames (250 ms) is dropped and the track flushed so playback
        // catches up instead of drifting further behind. The track is used under the lock that
        // stop takes, so it is never one that stop has already released.
        if (queuedFrames.get() > SAMPLE_RATE / 4) {
            queue.clear();
            queuedFrames.set(0);
            synchronized (this) {
                AudioTrack track = this.audioTrack;
                if (track != null) {
                    track.pause();
                    track.flush();
                    track.play();
                }
            }
        }
        // offer does not block, so a packet that finds the queue full is lost and is not counted.
        if (queue.offer(packet)) {
            queuedFrames.addAndGet(packet.frameCount());
        }
    }

    synchronized void stop() {
        running.set(false);
        Thread thread = playbackThread;
        if (thread != null) {
            // The interrupt wakes the thread from queue.take, and clearing running ends its write
            // loop.
            thread.interrupt();
        }
        playbackThread = null;
        queue.clear();
        queuedFrames.set(0);
        AudioTrack track = audioTrack;
        if (track != null) {
            // pause may throw IllegalStateException on a track that is not playing; it is ignored
            // so flush and release still run.
            try {
                track.pause();
            } catch (IllegalStateException ignored) {
            }
            track.flush();
            track.release();
            audioTrack = null;
        }
    }

    private void playbackLoop() {
        while (running.get()) {
            try {
                RemoteProtocol.AudioPacket packet = queue.take();
                // A null track means stop has already released it, so the thread ends.
                AudioTrack track = audioTrack;
                if (track == null) {
                    return;
                }
                byte[] pcm = packet.pcmS16Le();
                int offset = 0;
                // A blocking write may accept fewer bytes than requested, so the loop resumes at
                // offset until the packet is written or playback stops.
                while (running.get() && offset < pcm.length) {
                    int written = track.write(
                            pcm,
                            offset,
                            pcm.length - offset,
                            AudioTrack.WRITE_BLOCKING
                    );
                    // A negative result is an AudioTrack error code, and the thread ends on it.
                    if (written < 0) {
                        return;
                    }
                    offset += written;
                }
                // The count drops only after the whole packet has been written, and not below 0,
                // since a backlog reset or stop may have cleared it while the packet was written.
                queuedFrames.updateAndGet(frames -> Math.max(0, frames - packet.frameCount()));
            } catch (InterruptedException ignored) {
                // An interrupt from stop ends the loop even while running may still read true.
                break;
            }
        }
    }
}

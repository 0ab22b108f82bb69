/*
 * Stand-in for com.un4seen.bass.BASS, the native BASS audio library, which no registry serves
 * and which this machine can't load. The audio device is not rebuilt: no sound is decoded or
 * output. What the app relies on is done for real: a URL stream connects to the station over
 * HTTP asking for ICY metadata (an https address too, without TLS, which the station stand-in
 * lacks), downloads on its own thread, hands the audio bytes (metadata taken
 * out) to the DOWNLOADPROC and calls the META and END syncs; a file stream has the file's length
 * and a position that advances while it plays, in bytes of 16-bit stereo at BASS_Init's rate.
 * Only the members the app calls are here; the constants' values are this stand-in's own.
 */
package com.un4seen.bass;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BASS {
    public static final int BASS_STREAM_BLOCK = 1;
    public static final int BASS_STREAM_STATUS = 2;
    public static final int BASS_STREAM_AUTOFREE = 4;
    public static final int BASS_FILEPOS_END = 1;
    public static final int BASS_FILEPOS_CONNECTED = 2;
    public static final int BASS_FILEPOS_BUFFER = 3;
    public static final int BASS_TAG_ICY = 1;
    public static final int BASS_TAG_HTTP = 2;
    public static final int BASS_TAG_META = 3;
    public static final int BASS_TAG_OGG = 4;
    public static final int BASS_SYNC_META = 1;
    public static final int BASS_SYNC_OGG_CHANGE = 2;
    public static final int BASS_SYNC_END = 3;
    public static final int BASS_CONFIG_NET_PLAYLIST = 1;
    public static final int BASS_CONFIG_NET_PREBUF = 2;

    static final int CTYPE_STREAM = 0x10000;
    static final int CTYPE_AAC = 68352;
    // bytes of a URL stream to download before it counts as fully buffered
    static final int BUFFER_SIZE = 8192;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_CHANNELINFO {
        public int ctype;
    }

    private static boolean initialized;
    private static volatile boolean paused;
    private static int rate;
    private static final AtomicInteger handles = new AtomicInteger();
    private static final Map<Integer, Stream> streams = new ConcurrentHashMap<>();

    private static class Sync {
        final int handle = handles.incrementAndGet();
        final int type;
        final SYNCPROC proc;
        final Object user;

        Sync(int type, SYNCPROC proc, Object user) {
            this.type = type;
            this.proc = proc;
            this.user = user;
        }
    }

    private static class Stream {
        final int handle = handles.incrementAndGet();
        final List<Sync> syncs = new CopyOnWriteArrayList<>();
        Socket socket;            // null for a file
        String type;              // the content type, or the file's name
        String[] icy, http;
        volatile String meta;
        volatile long downloaded;
        volatile boolean connected, freed;
        long length = -1;         // -1 for a live stream
        long pos, since;          // playback position in bytes, as at 'since' (uptime ms)
        boolean playing;

        synchronized long position() {
            long p = pos;
            if (playing && !paused)
                p += (SystemClock.uptimeMillis() - since) * rate * 4 / 1000;
            return length < 0 ? p : Math.min(p, length);
        }

        synchronized void moveTo(long position, boolean play) {
            pos = position;
            since = SystemClock.uptimeMillis();
            playing = play;
        }

        void sync(int type) {
            for (Sync s : syncs)
                if (s.type == type)
                    s.proc.SYNCPROC(s.handle, handle, 0, s.user);
        }
    }

    public static boolean BASS_Init(int device, int freq, int flags) {
        if (initialized)
            return false;
        rate = freq;
        paused = false;
        initialized = true;
        return true;
    }

    public static boolean BASS_Free() {
        for (int handle : streams.keySet())
            BASS_StreamFree(handle);
        boolean was = initialized;
        initialized = false;
        return was;
    }

    public static boolean BASS_Start() {
        return setPaused(false);
    }

    public static boolean BASS_Pause() {
        return setPaused(true);
    }

    private static boolean setPaused(boolean pause) {
        for (Stream s : streams.values())
            s.moveTo(s.position(), s.playing);
        paused = pause;
        return initialized;
    }

    // no native plug-in can be loaded here: every stream is taken as it comes
    public static int BASS_PluginLoad(String file, int flags) {
        return 0;
    }

    // playlists and pre-buffering are left to the app, as it asks
    public static boolean BASS_SetConfig(int option, int value) {
        return initialized;
    }

    /**
     * Unlike real BASS, which needs BASS_Init first and starts the download at offset, this stub
     * opens a stream without BASS_Init and ignores offset and the BASS_STREAM_BLOCK flag.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        Stream s = new Stream();
        s.socket = new Socket();
        try {
            URL u = new URL(url);
            s.socket.connect(new InetSocketAddress(u.getHost(), u.getPort() < 0 ? u.getDefaultPort() : u.getPort()), 5000);
            s.socket.getOutputStream().write(("GET " + (u.getFile().isEmpty() ? "/" : u.getFile()) + " HTTP/1.0\r\nHost: "
                    + u.getHost() + "\r\nIcy-MetaData: 1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = new BufferedInputStream(s.socket.getInputStream());
            String status = readLine(in);
            List<String> headers = new ArrayList<>();
            int metaint = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                headers.add(line);
                if (line.regionMatches(true, 0, "icy-metaint:", 0, 12))
                    metaint = Integer.parseInt(line.substring(12).trim());
                else if (line.regionMatches(true, 0, "content-type:", 0, 13))
                    s.type = line.substring(13).trim();
            }
            if (!status.matches("\\S+ 200( .*)?")) {
                s.socket.close();
                return 0;
            }
            String[] tags = headers.toArray(new String[0]);
            if (status.startsWith("ICY"))
                s.icy = tags;
            else
                s.http = tags;
            s.connected = true;
            streams.put(s.handle, s);
            if ((flags & BASS_STREAM_STATUS) != 0 && proc != null) {
                byte[] b = (status + "\0" + String.join("\0", tags) + "\0\0").getBytes(StandardCharsets.ISO_8859_1);
                proc.DOWNLOADPROC(ByteBuffer.wrap(b), 0, user);
            }
            final int interval = metaint;
            new Thread(() -> download(s, in, interval, proc, user)).start();
            return s.handle;
        } catch (IOException | NumberFormatException e) {
            try {
                s.socket.close();
            } catch (IOException ignored) {
            }
            return 0;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0)
                throw new EOFException();
            if (c != '\r')
                b.append((char) c);
        }
        return b.toString();
    }

    private static void download(Stream s, InputStream in, int metaint, DOWNLOADPROC proc, Object user) {
        byte[] block = new byte[16384];
        int left = metaint;
        try {
            int n;
            while ((n = in.read(block, 0, metaint > 0 ? Math.min(block.length, left) : block.length)) > 0) {
                s.downloaded += n;
                if (proc != null)
                    proc.DOWNLOADPROC(ByteBuffer.wrap(block, 0, n), n, user);
                if (metaint > 0 && (left -= n) == 0) {
                    left = metaint;
                    int length = in.read();
                    if (length < 0)
                        break;
                    byte[] meta = new byte[length * 16];
                    new DataInputStream(in).readFully(meta);
                    String text = new String(meta, StandardCharsets.ISO_8859_1).trim();
                    if (length > 0 && !text.equals(s.meta)) {
                        s.meta = text;
                        s.sync(BASS_SYNC_META);
                    }
                }
            }
        } catch (IOException e) {
            // the connection was lost or the stream freed
        }
        s.connected = false;
        if (!s.freed) {
            s.moveTo(s.position(), false);
            if (proc != null)
                proc.DOWNLOADPROC(null, 0, user);
            s.sync(BASS_SYNC_END);
        }
    }

    /**
     * Offset, length and flags are ignored and BASS_Init is not needed, whereas real BASS fails
     * before BASS_Init and plays only the given section of the file.
     */
    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        File f = new File(file);
        if (!f.isFile() || !f.canRead())
            return 0;
        Stream s = new Stream();
        s.type = f.getName();
        // The length is the file's size in bytes, not the decoded PCM length real BASS reports: a
        // 16000-byte file at 44100 Hz reads as 16000 / 176400, about 0.09 s.
        s.length = s.downloaded = f.length();
        streams.put(s.handle, s);
        return s.handle;
    }

    public static boolean BASS_StreamFree(int handle) {
        Stream s = streams.remove(handle);
        if (s == null)
            return false;
        s.freed = true;
        try {
            if (s.socket != null)
                s.socket.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Stream s = streams.get(handle);
        if (s == null)
            return -1;
        long end = s.socket == null ? s.length : BUFFER_SIZE;
        switch (mode) {
            case BASS_FILEPOS_END:
                return end;
            case BASS_FILEPOS_BUFFER:
                return Math.min(s.downloaded, end);
            case BASS_FILEPOS_CONNECTED:
                return s.connected ? 1 : 0;
            default:
                return s.socket == null ? s.position() : s.downloaded;
        }
    }

    // stopped 0, playing 1, paused 3
    public static int BASS_ChannelIsActive(int handle) {
        // Never returns 2 (stalled), which real BASS gives when a playing URL stream has run out
        // of downloaded data.
        Stream s = streams.get(handle);
        if (s == null || !s.playing || s.position() == s.length)
            return 0;
        return paused ? 3 : 1;
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Stream s = streams.get(handle);
        if (s == null)
            return false;
        s.moveTo(restart ? 0 : s.position(), true);
        return true;
    }

    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Stream s = streams.get(handle);
        if (s == null)
            return null;
        switch (tags) {
            case BASS_TAG_ICY:
                return s.icy;
            case BASS_TAG_HTTP:
                return s.http;
            case BASS_TAG_META:
                return s.meta;
            default:
                return null;
        }
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Stream s = streams.get(handle);
        if (s == null)
            return 0;
        Sync sync = new Sync(type, proc, user);
        s.syncs.add(sync);
        return sync.handle;
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Stream s = streams.get(handle);
        if (s == null)
            return false;
        info.ctype = s.type != null && s.type.contains("aac") ? CTYPE_AAC : CTYPE_STREAM;
        return true;
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        Stream s = streams.get(handle);
        return s == null ? -1 : s.length;
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        Stream s = streams.get(handle);
        return s == null ? -1 : s.position();
    }

    /**
     * The mode is ignored, so pos is always taken as bytes, whereas real BASS reads it by the mode
     * given.
     */
    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Stream s = streams.get(handle);
        if (s == null || pos < 0 || (s.length >= 0 && pos > s.length))
            return false;
        s.moveTo(pos, s.playing);
        return true;
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        // The handle is ignored: every channel counts as 16-bit stereo at BASS_Init's rate, where
        // real BASS uses the channel's own format; at 44100 Hz, 176400 bytes give 1.0 s.
        return pos / (rate * 4.0);
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        // The handle is ignored, as above; 2.5 s at 44100 Hz gives (long) 110250.0 * 4 = 441000
        // bytes.
        return (long) (pos * rate) * 4;
    }
}

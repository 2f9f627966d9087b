/*
 * Stand-in for the BASS audio library, which no registry here serves: only the members the app
 * calls, with constants of its own. It does the library's work except sound output, which is a
 * device. A stream connects to its URL over HTTP asking for ICY metadata and reads its format from
 * the first MP3 frame header or the Ogg Vorbis headers; a reader thread per playing stream then
 * follows its metadata and its end and calls the syncs as the library does.
 */
package com.un4seen.bass;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BASS {

    public static final int BASS_STREAM_BLOCK = 1;
    public static final int BASS_STREAM_AUTOFREE = 2;

    public static final int BASS_SYNC_POS = 1;
    public static final int BASS_SYNC_META = 2;
    public static final int BASS_SYNC_OGG_CHANGE = 3;
    public static final int BASS_SYNC_END = 4;
    public static final int BASS_SYNC_FREE = 5;

    public static final int BASS_TAG_META = 1;
    public static final int BASS_TAG_OGG = 2;

    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;

    private static final int CTYPE_MP3 = 1;
    private static final int CTYPE_OGG = 2;

    public static class BASS_CHANNELINFO {
        public int freq;
        public int chans;
        public int flags;
        public int ctype;
        public int origres;
        public int plugin;
        public String filename;
    }

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    private static final AtomicInteger nextHandle = new AtomicInteger(1);
    private static final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    private static final Map<Integer, Object> config = new ConcurrentHashMap<>();
    private static final List<String> plugins = new CopyOnWriteArrayList<>();
    private static volatile boolean initialized;

    private static final class Sync {
        final int handle;
        final int type;
        final SYNCPROC proc;
        final Object user;

        Sync(int handle, int type, SYNCPROC proc, Object user) {
            this.handle = handle;
            this.type = type;
            this.proc = proc;
            this.user = user;
        }
    }

    private static final class Stream implements Runnable {
        final int handle = nextHandle.getAndIncrement();
        final int flags;
        final HttpURLConnection connection;
        final InputStream in;
        final int metaInterval;
        int untilMeta;
        final BASS_CHANNELINFO info = new BASS_CHANNELINFO();
        final List<Sync> syncs = new CopyOnWriteArrayList<>();
        final Map<Integer, Object> effects = new ConcurrentHashMap<>();
        final ByteArrayOutputStream packet = new ByteArrayOutputStream();
        volatile String meta;
        volatile String[] comments;
        volatile boolean playing;
        volatile boolean freed;
        Thread reader;

        Stream(String url, int flags, HttpURLConnection connection) throws IOException {
            this.flags = flags;
            this.connection = connection;
            in = new BufferedInputStream(connection.getInputStream());
            String interval = connection.getHeaderField("icy-metaint");
            metaInterval = interval == null ? 0 : Integer.parseInt(interval.trim());
            untilMeta = metaInterval;
            info.filename = url;
        }

        /** One byte of audio, with the ICY metadata blocks taken out of the stream; -1 at its end. */
        int readAudio() throws IOException {
            if (metaInterval > 0 && untilMeta-- == 0) {
                readMeta();
                untilMeta = metaInterval - 1;
            }
            return in.read();
        }

        byte[] readAudio(int count) throws IOException {
            byte[] bytes = new byte[count];
            for (int i = 0; i < count; i++) {
                int b = readAudio();
                if (b < 0) throw new EOFException();
                bytes[i] = (byte) b;
            }
            return bytes;
        }

        void readMeta() throws IOException {
            int length = in.read() * 16;
            if (length < 0) throw new EOFException();
            byte[] block = new byte[length];
            for (int n = 0; n < length; ) {
                int read = in.read(block, n, length - n);
                if (read < 0) throw new EOFException();
                n += read;
            }
            String text = new String(block, StandardCharsets.UTF_8).replace("\0", "");
            if (length > 0 && !text.equals(meta)) {
                meta = text;
                fire(BASS_SYNC_META);
            }
        }

        /** Reads until the format is known: Ogg Vorbis headers, else the first MP3 frame header. */
        void readFormat() throws IOException {
            byte[] start = readAudio(4);
            if (new String(start, StandardCharsets.ISO_8859_1).equals("OggS")) {
                info.ctype = CTYPE_OGG;
                readOggPage(true);
                while (comments == null) readOggPage(false);
                return;
            }
            info.ctype = CTYPE_MP3;
            int header = ByteBuffer.wrap(start).getInt();
            while (!isMp3Header(header)) {
                int b = readAudio();
                if (b < 0) throw new EOFException();
                header = (header << 8) | b;
            }
            info.freq = new int[] {44100, 48000, 32000}[(header >> 10) & 3] >> new int[] {2, 0, 1, 0}[(header >> 19) & 3];
            info.chans = ((header >> 6) & 3) == 3 ? 1 : 2;
        }

        /** Frame sync, then a version, layer, bitrate and sample rate that are not reserved. */
        static boolean isMp3Header(int header) {
            return (header >>> 21) == 0x7FF && ((header >> 19) & 3) != 1 && ((header >> 17) & 3) != 0
                    && ((header >> 12) & 15) != 15 && ((header >> 10) & 3) != 3;
        }

        /** Reads one Ogg page and hands on each packet it completes; false at the stream's end. */
        boolean readOggPage(boolean patternRead) throws IOException {
            int first = readAudio();
            if (first < 0) return false;
            byte[] header = readAudio(patternRead ? 22 : 26);
            byte[] table = readAudio(header[header.length - 1] & 0xFF);
            for (byte segment : table) {
                int size = segment & 0xFF;
                packet.write(readAudio(size));
                if (size < 255) {
                    readOggPacket(packet.toByteArray());
                    packet.reset();
                }
            }
            return true;
        }

        void readOggPacket(byte[] bytes) {
            if (bytes.length < 7 || !new String(bytes, 1, 6, StandardCharsets.ISO_8859_1).equals("vorbis")) {
                return;
            }
            ByteBuffer buffer = ByteBuffer.wrap(bytes, 7, bytes.length - 7).order(ByteOrder.LITTLE_ENDIAN);
            if (bytes[0] == 1) {
                buffer.getInt();
                info.chans = buffer.get() & 0xFF;
                info.freq = buffer.getInt();
            } else if (bytes[0] == 3) {
                int vendorLength = buffer.getInt();
                buffer.position(buffer.position() + vendorLength);
                List<String> list = new ArrayList<>();
                for (int count = buffer.getInt(); count > 0; count--) {
                    byte[] comment = new byte[buffer.getInt()];
                    buffer.get(comment);
                    list.add(new String(comment, StandardCharsets.UTF_8));
                }
                comments = list.toArray(new String[0]);
                fire(BASS_SYNC_OGG_CHANGE);
            }
        }

        void fire(int type) {
            for (Sync sync : syncs) {
                if (sync.type == type) sync.proc.SYNCPROC(sync.handle, handle, 0, sync.user);
            }
        }

        @Override
        public void run() {
            fire(BASS_SYNC_POS);
            try {
                if (info.ctype == CTYPE_OGG) {
                    while (!freed && readOggPage(false)) ;
                } else {
                    while (!freed && readAudio() >= 0) ;
                }
            } catch (IOException e) {
                // A lost connection ends the stream like its end; a freed one is closed under us.
            }
            if (freed) return;
            playing = false;
            fire(BASS_SYNC_END);
            if ((flags & BASS_STREAM_AUTOFREE) != 0) BASS_StreamFree(handle);
        }
    }

    /**
     * Ignores device, rate and flags and always returns true, unlike BASS, which fails when it is
     * already initialized or the device cannot be opened.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        initialized = true;
        return true;
    }

    public static boolean BASS_Free() {
        for (int handle : streams.keySet()) BASS_StreamFree(handle);
        initialized = false;
        return true;
    }

    /**
     * Accepts any option and always returns true, where BASS rejects an option it does not know.
     */
    public static boolean BASS_SetConfig(int option, int value) {
        config.put(option, value);
        return true;
    }

    public static boolean BASS_SetConfigPtr(int option, Object value) {
        config.put(option, value);
        return true;
    }

    /**
     * Loads nothing and never fails: the handle is only the count of names added so far, where
     * BASS loads the plugin and returns 0 when it cannot.
     */
    public static int BASS_PluginLoad(String file, int flags) {
        plugins.add(file);
        return plugins.size();
    }

    /** Blocks until the stream is connected and its format known; 0 when that fails. */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, Object proc, Object user) {
        // Offset, proc and user are ignored, and BASS_Init is not needed first, unlike BASS, which
        // refuses to create a stream before initialization.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
                return 0;
            }
            Stream stream = new Stream(url, flags, connection);
            stream.readFormat();
            streams.put(stream.handle, stream);
            return stream.handle;
        } catch (IOException | RuntimeException e) {
            if (connection != null) connection.disconnect();
            return 0;
        }
    }

    public static boolean BASS_StreamFree(int handle) {
        Stream stream = streams.remove(handle);
        if (stream == null) return false;
        stream.freed = true;
        stream.playing = false;
        stream.connection.disconnect();
        stream.fire(BASS_SYNC_FREE);
        return true;
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Stream stream = streams.get(handle);
        if (stream == null) return false;
        stream.playing = true;
        if (stream.reader == null) {
            stream.reader = new Thread(stream, "BASS stream " + handle);
            stream.reader.start();
        }
        return true;
    }

    public static int BASS_ChannelIsActive(int handle) {
        Stream stream = streams.get(handle);
        return stream != null && stream.playing ? BASS_ACTIVE_PLAYING : BASS_ACTIVE_STOPPED;
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Stream stream = streams.get(handle);
        if (stream == null) return false;
        // Only freq, chans, ctype and filename are copied, so flags, origres and plugin keep what
        // the caller had, where BASS fills every field.
        info.freq = stream.info.freq;
        info.chans = stream.info.chans;
        info.ctype = stream.info.ctype;
        info.filename = stream.info.filename;
        return true;
    }

    /** The latest ICY metadata text for BASS_TAG_META, the Ogg comments for BASS_TAG_OGG. */
    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Stream stream = streams.get(handle);
        if (stream == null) return null;
        return tags == BASS_TAG_META ? stream.meta : tags == BASS_TAG_OGG ? stream.comments : null;
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Stream stream = streams.get(handle);
        if (stream == null) return 0;
        // The param is ignored, so a BASS_SYNC_POS sync fires once when the reader thread starts
        // rather than at the position given.
        Sync sync = new Sync(nextHandle.getAndIncrement(), type, proc, user);
        stream.syncs.add(sync);
        return sync.handle;
    }

    public static int BASS_ChannelSetFX(int handle, int type, int priority) {
        Stream stream = streams.get(handle);
        if (stream == null) return 0;
        // No effect is applied to the sound, and priority is ignored; the entry only lets
        // BASS_FXSetParameters find the stream that owns this handle.
        int fx = nextHandle.getAndIncrement();
        stream.effects.put(fx, type);
        return fx;
    }

    public static boolean BASS_FXSetParameters(int fx, Object params) {
        for (Stream stream : streams.values()) {
            if (stream.effects.containsKey(fx)) {
                stream.effects.put(fx, params);
                return true;
            }
        }
        return false;
    }

    public static boolean BASS_ChannelRemoveFX(int handle, int fx) {
        Stream stream = streams.get(handle);
        return stream != null && stream.effects.remove(fx) != null;
    }
}

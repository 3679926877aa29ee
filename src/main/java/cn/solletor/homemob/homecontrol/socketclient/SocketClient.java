/*
 * Manages one TCP connection at a time through a Connection thread plus a writer thread that it
 * starts. connect() and disconnect() swap the shared connection and state under this lock. The
 * Connection checks in through established() and ended(), which act only if it is still the
 * current one, so a stale thread never changes state. Outgoing bytes pass through a queue to the
 * writer, the reader groups incoming bytes into bursts, and every callback is posted in order to
 * the main looper.
 */
package cn.solletor.homemob.homecontrol.socketclient;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import cn.solletor.homemob.homecontrol.socketclient.helper.HeartBeatHelper;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketClientAddress;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketClientDelegate;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketConfigure;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketPacketHelper;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketResponsePacket;

/**
 * Asynchronous TCP client for the set-top box. connect() opens the connection on a background
 * thread with a snapshot of the current settings; the registered delegates then hear
 * onConnected, one onResponse per read burst and finally onDisconnected, all on the main thread.
 * Data is unframed both ways: each sendData is written as is, and whatever arrives in one read
 * burst is one response.
 */
public class SocketClient {
    /**
     * Connecting lasts from connect() until the socket connects or fails; Connected is set only by
     * established().
     */
    public enum State {
        Disconnected, Connecting, Connected
    }

    /** Marks the end of a connection's outgoing queue. */
    private static final byte[] END_OF_QUEUE = new byte[0];

    private final SocketClientAddress address;
    private final HeartBeatHelper heartBeatHelper = new HeartBeatHelper();
    private final SocketPacketHelper socketPacketHelper = new SocketPacketHelper();
    private String charsetName = "UTF-8";
    private int socketType;
    /**
     * Copy-on-write, so delegates may be added or removed from inside a callback while the main
     * thread iterates.
     */
    private final List<SocketClientDelegate> delegates = new CopyOnWriteArrayList<SocketClientDelegate>();
    /**
     * All delegate calls go through this handler, so they run on the main thread in the order they
     * were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Guarded by this.
    private State state = State.Disconnected;
    /**
     * Non-null exactly while state is Connecting or Connected: connect sets both, and disconnect
     * and ended clear both together.
     */
    private Connection connection;

    public SocketClient(SocketClientAddress address) {
        this.address = address;
    }

    public SocketClientAddress getAddress() {
        return address;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    /** The live settings; changes apply from the next connect(). */
    public HeartBeatHelper getHeartBeatHelper() {
        return heartBeatHelper;
    }

    /** The live settings; changes apply from the next connect(). */
    public SocketPacketHelper getSocketPacketHelper() {
        return socketPacketHelper;
    }

    /** A tag the owner keeps with the client; 0 unless set. */
    public void setSocketType(int socketType) {
        this.socketType = socketType;
    }

    public int getSocketType() {
        return socketType;
    }

    public void registerSocketClientDelegate(SocketClientDelegate delegate) {
        delegates.add(delegate);
    }

    public void removeSocketClientDelegate(SocketClientDelegate delegate) {
        delegates.remove(delegate);
    }

    public synchronized State getState() {
        return state;
    }

    /** The socket of the established connection, or null. */
    public synchronized Socket getRunningSocket() {
        // connection is non-null whenever state is Connected, so this never throws a
        // NullPointerException.
        return state == State.Connected ? connection.socket : null;
    }

    public synchronized boolean isConnected() {
        return state == State.Connected;
    }

    /**
     * Starts connecting; does nothing unless disconnected. Ends in onDisconnected if the
     * connection cannot be made (an empty IP included).
     */
    public synchronized void connect() {
        if (state != State.Disconnected) {
            return;
        }
        SocketConfigure configure = new SocketConfigure()
                .setCharsetName(charsetName)
                .setHeartBeatHelper(heartBeatHelper)
                .setSocketPacketHelper(socketPacketHelper);
        // The address values are read now, so later changes to the address affect only later
        // connects.
        connection = new Connection(address.getRemoteIP(), address.getRemotePort(),
                address.getConnectionTimeout(), configure);
        state = State.Connecting;
        // The thread starts only after state is Connecting, so established() sees this connection
        // as the current one.
        connection.start();
    }

    /**
     * Closes the connection (or the attempt). The client is disconnected at once, so connect()
     * may follow straight away; onDisconnected still follows, and responses not yet delivered
     * are dropped.
     */
    public void disconnect() {
        Connection closing;
        synchronized (this) {
            if (connection == null) {
                return;
            }
            closing = connection;
            connection = null;
            state = State.Disconnected;
        }
        // Closed outside the lock so that closing the socket does not hold up other callers.
        // Closing the socket also breaks a pending connect or read, which ends the thread.
        closing.close();
    }

    /** Queues data for sending; dropped unless connected. */
    public void sendData(byte[] data) {
        synchronized (this) {
            if (state != State.Connected) {
                return;
            }
            // The queue is unbounded, so offer never blocks the caller while it holds the lock.
            connection.outgoing.offer(data);
        }
    }

    /** Marks a connection established unless disconnect() came first. */
    private synchronized boolean established(Connection c) {
        // A disconnect() during connecting has already replaced or cleared connection. Returning
        // false makes run() stop, and its finally block still reports onDisconnected.
        if (connection != c) {
            return false;
        }
        state = State.Connected;
        return true;
    }

    private synchronized void ended(Connection c) {
        // Only the current connection clears the shared state, so an old thread that ends after a
        // new connect() leaves the new connection alone.
        if (connection == c) {
            connection = null;
            state = State.Disconnected;
        }
    }

    /** One connection attempt and its life, on its own thread. */
    private class Connection extends Thread {
        final String ip;
        final int port;
        final int connectTimeout;
        final SocketConfigure configure;
        final Socket socket = new Socket();
        final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>();
        /**
         * Volatile because disconnect sets it on its own thread while posted callbacks read it on
         * the main thread.
         */
        volatile boolean closed;

        Connection(String ip, int port, int connectTimeout, SocketConfigure configure) {
            super("SocketClient " + ip + ":" + port);
            this.ip = ip;
            this.port = port;
            this.connectTimeout = connectTimeout;
            this.configure = configure;
        }

        /** Called by disconnect(): nothing more is delivered but onDisconnected. */
        void close() {
            closed = true;
            closeSocket();
        }

        void closeSocket() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        @Override
        public void run() {
            try {
                // A null or empty IP fails like a connect error and goes straight to the finally
                // block.
                if (ip == null || ip.length() == 0) {
                    throw new IOException("no remote IP");
                }
                // Blocks for up to connectTimeout ms (0 waits without limit); a close() from
                // disconnect() makes it throw.
                socket.connect(new InetSocketAddress(ip, port), connectTimeout);
                // A value of 30000 makes a read that sees nothing for 30 s throw
                // SocketTimeoutException, which is an IOException.
                long noReply = configure.getHeartBeatHelper().getRemoteNoReplyAliveTimeout();
                // A read that waits this long ends the connection.
                socket.setSoTimeout(noReply > 0 ? (int) noReply : 0);
                if (!established(this)) {
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread, so a disconnect() between posting and
                        // running suppresses onConnected.
                        if (!closed) {
                            for (SocketClientDelegate delegate : delegates) {
                                delegate.onConnected(SocketClient.this);
                            }
                        }
                    }
                });
                // The writer starts only after onConnected is posted. Reading then runs on this
                // thread until the stream ends or throws.
                startWriter();
                readLoop(socket.getInputStream());
            } catch (IOException e) {
                // connect failure, I/O error, no-reply timeout or disconnect()
            } finally {
                // Closing first breaks any write the writer has pending, and the sentinel then
                // ends its take() loop.
                closeSocket();
                outgoing.offer(END_OF_QUEUE);
                ended(this);
                // Posted last and without the closed check, so every connection ends with exactly
                // one onDisconnected, after all the responses it has already queued.
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (SocketClientDelegate delegate : delegates) {
                            delegate.onDisconnected(SocketClient.this);
                        }
                    }
                });
            }
        }

        private void readLoop(InputStream in) throws IOException {
            Charset charset = Charset.forName(configure.getCharsetName());
            byte[] buffer = new byte[8192];
            while (true) {
                // Blocks for the first chunk of a burst; -1 means the peer closed the connection.
                int n = in.read(buffer);
                if (n < 0) {
                    return;
                }
                ByteArrayOutputStream burst = new ByteArrayOutputStream();
                burst.write(buffer, 0, n);
                boolean eof = false;
                // available() counts bytes already received, so data that arrives together is
                // joined: 8192 bytes plus 3000 waiting bytes form one 11192-byte response. Bytes
                // that arrive a moment later start a new burst.
                while (in.available() > 0) {
                    n = in.read(buffer);
                    if (n < 0) {
                        eof = true;
                        break;
                    }
                    burst.write(buffer, 0, n);
                }
                byte[] data = burst.toByteArray();
                // Decoded with the configured charset; a multibyte character split across two
                // bursts decodes as replacement characters in both.
                final SocketResponsePacket packet = new SocketResponsePacket(data, new String(data, charset));
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!closed) {
                            for (SocketClientDelegate delegate : delegates) {
                                delegate.onResponse(SocketClient.this, packet);
                            }
                        }
                    }
                });
                // The burst read before the end of the stream is still delivered before returning.
                if (eof) {
                    return;
                }
            }
        }

        private void startWriter() {
            Thread writer = new Thread(getName() + " writer") {
                @Override
                public void run() {
                    try {
                        OutputStream out = socket.getOutputStream();
                        // Read once per connection; 0 or less means each array is written in one
                        // call.
                        int segment = configure.getSocketPacketHelper().getSegmentLength();
                        while (true) {
                            byte[] data = outgoing.take();
                            if (data == END_OF_QUEUE) {
                                return;
                            }
                            int step = segment > 0 ? segment : data.length;
                            // With segment 1024, a 2500-byte array goes out as 1024, 1024 and 452
                            // bytes, followed by one flush.
                            for (int offset = 0; offset < data.length; offset += step) {
                                out.write(data, offset, Math.min(step, data.length - offset));
                            }
                            out.flush();
                        }
                    } catch (IOException e) {
                        // the reader sees the broken socket and ends the connection
                        closeSocket();
                    } catch (InterruptedException e) {
                        // Also closes the socket so that the reader thread ends too.
                        closeSocket();
                    }
                }
            };
            writer.start();
        }

        private void post(Runnable runnable) {
            mainHandler.post(runnable);
        }
    }
}

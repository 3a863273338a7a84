package com.teltario.linkrim;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * The PC: a socket client on this machine. Over USB (adb forward) it comes from 127.0.0.1,
 * over Wi-Fi from 127.0.0.2.
 */
class Pc implements AutoCloseable {
    final Socket socket;
    final DataInputStream in;
    final OutputStream out;

    /** A frame as the links write them: a type byte, a 4-byte big-endian length, the payload. */
    static class Frame {
        final int type;
        final byte[] data;

        Frame(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        String text() {
            return new String(data);
        }

        int number() {
            return ByteBuffer.wrap(data).getInt();
        }
    }

    Pc(int port, boolean wifi) throws IOException, InterruptedException {
        socket = connect(port, wifi);
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    private static Socket connect(int port, boolean wifi) throws IOException, InterruptedException {
        for (int i = 0; ; i++) {
            Socket attempt = new Socket();
            try {
                attempt.bind(new InetSocketAddress(wifi ? "127.0.0.2" : "127.0.0.1", 0));
                attempt.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 1000);
                return attempt;
            } catch (IOException e) {
                attempt.close();
                // the phone may not listen yet
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    void send(int type, byte[] data) throws IOException {
        out.write(ByteBuffer.allocate(5 + data.length).put((byte) type).putInt(data.length).put(data).array());
        out.flush();
    }

    void send(int type, String text) throws IOException {
        send(type, text.getBytes("UTF-8"));
    }

    void sendLine(String line) throws IOException {
        out.write((line + "\r\n").getBytes("UTF-8"));
        out.flush();
    }

    Frame read() throws IOException {
        int type = in.readUnsignedByte();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new Frame(type, data);
    }

    /** Reads frames until one of the given type. */
    Frame readUntil(int type) throws IOException {
        Frame frame;
        do {
            frame = read();
        } while (frame.type != type);
        return frame;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}

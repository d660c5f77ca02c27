package com.daldetia.gsmmodememulator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/** The PC software's side: a TCP client of the modem that reads while the phone does its part. */
public class Client implements Closeable {
    private final Socket socket;
    private final InputStream input;
    private final Phone phone;
    private final StringBuilder received = new StringBuilder();
    public int sentResult = Activity.RESULT_OK;
    public byte[] statusReportPdu = null;

    public Client(Phone phone, int port) throws Exception {
        this.phone = phone;
        Socket connected = null;
        for (int tries = 0; connected == null; tries++) {
            try {
                connected = new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (tries > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        socket = connected;
        socket.setSoTimeout(20);
        input = socket.getInputStream();
    }

    public void send(String text) throws IOException {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
    }

    /** Sends a command line and returns its reply, up to and including its final line. */
    public String command(String line) throws Exception {
        send(line + "\r\n");
        return readFinal();
    }

    /** Reads up to a final result: OK, ERROR, +CMS ERROR or the ">" prompt. */
    public String readFinal() throws Exception {
        return readUntil("(?s).*(OK\r\n|ERROR\r\n|ERROR: \\d+\r\n|>)$");
    }

    /** Reads, while the phone runs its services and radio, until what was read matches. */
    public String readUntil(String regex) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        byte[] buffer = new byte[1024];
        while (!received.toString().matches(regex)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply matching " + regex + " in: " + received);
            }
            phone.runServices();
            phone.radio(sentResult, statusReportPdu);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                int count = input.read(buffer);
                if (count < 0) {
                    throw new IOException("closed after: " + received);
                }
                received.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
            } catch (SocketTimeoutException e) {
                // Nothing yet.
            }
        }
        String reply = received.toString();
        received.setLength(0);
        return reply;
    }

    /** True when the modem has closed this connection. */
    public boolean isClosedByModem() throws IOException {
        try {
            return input.read() == -1;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}

// Stand-in for Epson's ePOS2 SDK (a device): buffers the add... commands as ESC/POS bytes and
// sends them to the target "TCP:host" on the printer's raw port 9100.
package com.epson.epos2.printer;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Printer {
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int PARAM_DEFAULT = -2;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int CUT_FEED = 1;
    public static final int CODE_SUCCESS = 0;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private ReceiveListener listener;
    private Socket socket;

    /**
     * All three arguments are ignored in this stub; the SDK uses the series and language to set up
     * the model.
     */
    public Printer(int series, int lang, Context context) {
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        this.listener = listener;
    }

    /**
     * The timeout is ignored in this stub, while the SDK waits up to it for the connection.
     */
    public void connect(String target, int timeout) throws Epos2Exception {
        String host = target.startsWith("TCP:") ? target.substring(4) : target;
        int port = 9100;
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        try {
            socket = new Socket(host, port);
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT, e);
        }
    }

    public void disconnect() throws Epos2Exception {
        if (socket == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL, null);
        }
        try {
            socket.close();
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT, e);
        }
        socket = null;
    }

    public void beginTransaction() throws Epos2Exception {
        if (socket == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL, null);
        }
    }

    public void endTransaction() throws Epos2Exception {
        beginTransaction();
    }

    public PrinterStatusInfo getStatus() {
        int state = socket != null && socket.isConnected() ? TRUE : FALSE;
        return new PrinterStatusInfo(state, state);
    }

    public void addTextAlign(int align) {
        buffer.write(new byte[]{0x1B, 0x61, (byte) align}, 0, 3);
    }

    public void addTextSize(int width, int height) {
        buffer.write(new byte[]{0x1D, 0x21, (byte) (((width - 1) << 4) | (height - 1))}, 0, 3);
    }

    public void addText(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        buffer.write(bytes, 0, bytes.length);
    }

    public void addFeedLine(int lines) {
        buffer.write(new byte[]{0x1B, 0x64, (byte) lines}, 0, 3);
    }

    public void addCut(int type) {
        // The type is ignored: every cut writes the same bytes, while the SDK cuts according to
        // the type given.
        buffer.write(new byte[]{0x1D, 0x56, 0x42, 0x00}, 0, 4);
    }

    public void clearCommandBuffer() {
        buffer.reset();
    }

    /** Sends the buffer; the listener is told on another thread, as the device's answer would be. */
    public void sendData(int timeout) throws Epos2Exception {
        if (socket == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL, null);
        }
        try {
            socket.getOutputStream().write(buffer.toByteArray());
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT, e);
        }
        buffer.reset();
        final ReceiveListener told = listener;
        if (told != null) {
            new Thread(() -> told.onPtrReceive(this, CODE_SUCCESS, getStatus(), "")).start();
        }
    }
}

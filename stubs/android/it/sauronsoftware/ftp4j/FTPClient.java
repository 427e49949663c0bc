// Stand-in for ftp4j (not served): the members the app calls, handed on to commons-net's FTPClient.
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FTPClient {
    public static final int TYPE_BINARY = 2;

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();

    /**
     * Failures throw IOException with the reply text here, where ftp4j throws its own
     * FTPException.
     */
    private static void check(boolean done, org.apache.commons.net.ftp.FTPClient ftp) throws IOException {
        if (!done) {
            throw new IOException(ftp.getReplyString().trim());
        }
    }

    public void connect(String host, int port) throws IOException {
        ftp.connect(host, port);
        ftp.enterLocalPassiveMode();
    }

    public void login(String user, String password) throws IOException {
        check(ftp.login(user, password), ftp);
    }

    /**
     * Any type but binary becomes ASCII here, so ftp4j's automatic type is lost.
     */
    public void setType(int type) throws IOException {
        check(ftp.setFileType(type == TYPE_BINARY
                ? org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE : org.apache.commons.net.ftp.FTP.ASCII_FILE_TYPE), ftp);
    }

    public void changeDirectory(String path) throws IOException {
        check(ftp.changeWorkingDirectory(path), ftp);
    }

    public void upload(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            check(ftp.storeFile(file.getName(), in), ftp);
        }
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    public void disconnect(boolean sendQuitCommand) throws IOException {
        if (sendQuitCommand) {
            ftp.logout();
        }
        ftp.disconnect();
    }
}

package com.github.kr328.clash.servers;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class CosmeticDiagnosticsActivity extends Activity {
    private static final int LOCAL_SOCKS_PORT = 17897;
    private static final int MAX_CAPABILITY = 128;
    private static final int MAX_RESPONSE = 2 * 1024 * 1024;

    private void readDiagnostics() throws Exception {
        byte[] capabilityBytes = new byte[MAX_CAPABILITY + 1];
        int length;
        File capabilityFile = new File(getFilesDir(), "fwq/capability");
        if (!capabilityFile.isFile() || capabilityFile.length() < 1 || capabilityFile.length() > MAX_CAPABILITY)
            throw new IOException();
        try (FileInputStream input = new FileInputStream(capabilityFile)) {
            length = input.read(capabilityBytes);
            if (length < 1 || length > MAX_CAPABILITY || input.read() != -1) throw new IOException();
        }
        String capability = new String(capabilityBytes, 0, length, StandardCharsets.US_ASCII).trim();
        if (!capability.matches("[a-f0-9]{64}")) throw new IOException();

        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", LOCAL_SOCKS_PORT), 3000);
            socket.setSoTimeout(5000);
            socket.setTcpNoDelay(true);
            DataInputStream input = new DataInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();
            // SOCKS5 greeting offering username/password authentication
            output.write(new byte[]{5, 1, 2});
            output.flush();
            if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 2) throw new IOException();
            byte[] user = "fwq-local-v1".getBytes(StandardCharsets.US_ASCII);
            byte[] pass = capability.getBytes(StandardCharsets.US_ASCII);
            output.write(1); output.write(user.length); output.write(user); output.write(pass.length); output.write(pass); output.flush();
            if (input.readUnsignedByte() != 1 || input.readUnsignedByte() != 0) throw new IOException();
            // CONNECT to the control domain on port 1
            byte[] destination = "fwq.control".getBytes(StandardCharsets.US_ASCII);
            output.write(new byte[]{5, 1, 0, 3, (byte) destination.length}); output.write(destination); output.write(new byte[]{0, 1}); output.flush();
            if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 0 || input.readUnsignedByte() != 0) throw new IOException();
            int atyp = input.readUnsignedByte();
            int addressLength = atyp == 1 ? 4 : atyp == 3 ? input.readUnsignedByte() : atyp == 4 ? 16 : -1;
            if (addressLength < 0) throw new IOException();
            input.readFully(new byte[addressLength + 2]);

            JSONObject request = new JSONObject().put("op", "diagnostics").put("keepAlive", false);
            output.write((request.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
            ByteArrayOutputStream response = new ByteArrayOutputStream(4096);
            for (int current = input.read(); current != '\n'; current = input.read()) {
                if (current == -1) throw new EOFException();
                if (response.size() >= MAX_RESPONSE) throw new IOException();
                response.write(current);
            }
            CosmeticResponseLog.response(request, response.toByteArray());
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        new Thread(new Runnable() { @Override public void run() {
            try {
                readDiagnostics();
            } catch (Throwable error) {
                Log.i("CosmeticDiag", "diagnosticErrorType=" + error.getClass().getSimpleName());
            }
            runOnUiThread(new Runnable() { @Override public void run() { finish(); } });
        } }, "cosmetic-diagnostics").start();
    }
}

/*
 * Lets the user edit a grid of characters and send it, a reset command, or a number to a device as
 * framed TCP messages. onCreate fills the T1320 text box with a 9x16 or 13x20 grid of '1's
 * according to the BMPCB checkbox, and each of the three buttons starts a background thread that
 * builds a frame and hands it to SendRec. Every frame has the same header, a command byte, an
 * optional payload, a 4-byte value from CRC.GetCRC over header plus payload, and a CR LF tail. The
 * host comes from the device.ip system property and the port is 1000; nothing is sent while Wi-Fi
 * is off.
 */
package com.example.tabletp;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Keeps no state between sends: each button handler rebuilds its frame from the current contents
 * of the text boxes.
 */
public class Test extends AppCompatActivity {
    private final static String FILE_NAME1= "wheel.txt";
    private final static String FILE_NAME2= "cc.text";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        // Filled before any button can be pressed, so the grid text box already holds a shape that
        // SendBMP accepts.
        SetMap();


        Button sendBmp = (Button) findViewById(R.id.SENDBMP);
        sendBmp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendBMP();
            }
        });

        Button sendDb = (Button) findViewById(R.id.SENDDB);
        sendDb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendDB();
            }
        });

        Button reset = (Button) findViewById(R.id.SWRST);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendRST();
            }
        });

        CheckBox bmap = (CheckBox) findViewById(R.id.BMPCB);
        bmap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each toggle rewrites the whole grid, so any edits the user made to the text box
                // are lost.
                SetMap();
            }
        });
    }

    /**
     * Picks the grid size from the checkbox: checked gives 9 columns by 16 rows, unchecked gives
     * 13 columns by 20 rows.
     */
    public void SetMap(){
        CheckBox cb1 = (CheckBox)findViewById(R.id.BMPCB);
        if (cb1.isChecked()) Set0916();
        else Set1320();
    }

    public void Set0916(){
        EditText et = (EditText)findViewById(R.id.T1320);
        // Sixteen rows of nine characters make 144 once the newlines are stripped, which is the
        // 9*16 length SendBMP looks for.
        String t = "111111111\n" +
                "111111111\n" +
                "111111111\n" +
                "111111111\n" +
                "111111111\n" +
                "111111111\n" +
                "111111111\n" +
                "111111111\n" +
                "111111111\n" +
                "111111111\n" +
                "111111111\n" +
                "111111111\n" +
                "111111111\n" +
                "111111111\n" +
                "111111111\n" +
                "111111111\n";
        et.setText(t);
    }

    public void Set1320(){
        EditText et = (EditText)findViewById(R.id.T1320);
        // Twenty rows of thirteen characters make 260 once the newlines are stripped, which
        // matches the 13*20 case in SendBMP.
        String t = "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n" +
                "1111111111111\n";
        et.setText(t);
    }

    //SENDBMP
    public void SendBMP(){
        // Socket I/O runs on a new thread because Android forbids network calls on the main
        // thread; each click starts its own thread.
        new Thread(new Runnable() {
            public void run() {
                WifiManager wifiManager=(WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
                // When Wi-Fi is disabled, the thread ends without sending anything.
                if(wifiManager.isWifiEnabled()){
                    WifiInfo wifiinfo=wifiManager.getConnectionInfo();
                    int ipAsInt=wifiinfo.getIpAddress();

                    String ip="";
                    try {
                        ip = InetAddress.getByAddress(
                                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).
                                        putInt(ipAsInt).array()).getHostAddress();
                    }catch (UnknownHostException e){
                        e.printStackTrace();
                    }
                    // The host sent to is the device.ip system property, or the literal default
                    // when that property is unset.
                    ip=System.getProperty("device.ip", "192.168.4.1");

                    EditText et = (EditText)findViewById(R.id.T1320);
                    String buff = String.valueOf(et.getText());
                    // Only CR and LF are removed, so spaces or any other characters stay and count
                    // toward the length checked below.
                    buff = buff.replaceAll("[\n\r]","");
                    int len = buff.length();
                    char bmp[] = buff.toCharArray();
                    int bmplen = bmp.length;

                    int x;
                    len = 7;
                    byte []sd = new byte[500];
                    sd[0]=(byte)0x55;
                    sd[1]=(byte)0x01;
                    sd[2]=(byte)0x00;
                    sd[3]=(byte)0x00;
                    sd[4]=(byte)len;
                    sd[5]=(byte)0x00;
                    // Every frame starts 0x55, 0x01, 0x00, 0x00, a two-byte length low byte first, then
                    // a byte that differs per action: 0x16 here, 0x15 in SendRST, 0x14 in SendDB.
                    sd[6]=(byte)0x16;

                    // Only the two grid sizes are accepted. Any other length, for example a grid
                    // with one row deleted, sends nothing.
                    if((bmplen == 13*20) | (bmplen == 9*16)) {
                        // A mode byte after the command byte tells the receiver which grid
                        // follows: 0x01 for 13x20, 0x02 for 9x16.
                        if (bmplen == 13 * 20) sd[len] = (byte) 0x01;
                        if (bmplen == 9 * 16) sd[len] = (byte) 0x02;
                        len++;
                        for (x = 0; x < bmplen; x++) {
                            // Each character is sent as its low 8 bits, so '1' goes out as 0x31.
                            sd[len] = (byte) bmp[x];
                            len++;
                        }
                        // sd[4] and sd[5] count header plus payload only, low byte first; the four
                        // checksum bytes and the CR LF after them are not counted, which is why
                        // SendRec is given len + 4 + 2.
                        sd[4] = (byte) (len & 0x00FF);
                        // Worked example for 13x20: len = 7 + 1 + 260 = 268, so sd[4] = 0x0C and
                        // sd[5] = 0x01. For 9x16, len = 152 gives 0x98 and 0x00. The 500-byte
                        // buffer holds the largest frame, which is 274 bytes.
                        sd[5] = (byte) ((len >> 8) & 0x00FF);
                        // The checksum covers sd[0] through sd[len - 1]. Only its low 32 bits are
                        // written, high byte first.
                        long crc = CRC.GetCRC(sd, len);
                        sd[len] = (byte) ((crc >> 24) & 0xFF);
                        sd[len + 1] = (byte) ((crc >> 16) & 0xFF);
                        sd[len + 2] = (byte) ((crc >> 8) & 0xFF);
                        sd[len + 3] = (byte) ((crc >> 0) & 0xFF);
                        sd[len + 4] = (byte) 0x0D;
                        sd[len + 5] = (byte) 0x0A;
                        byte reply[] = new byte[100];
                        // The total written is 274 bytes for 13x20 and 158 bytes for 9x16.
                        SendRec(ip, 1000, sd, len + 4 + 2, reply);
                    }
                }

            }
        }).start();
    }

    //SENDRST
    public void SendRST(){
        new Thread(new Runnable() {
            public void run() {
                WifiManager wifiManager=(WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
                if(wifiManager.isWifiEnabled()){
                    WifiInfo wifiinfo=wifiManager.getConnectionInfo();
                    int ipAsInt=wifiinfo.getIpAddress();

                    String ip="";
                    try {
                        ip = InetAddress.getByAddress(
                                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).
                                        putInt(ipAsInt).array()).getHostAddress();
                    }catch (UnknownHostException e){
                        e.printStackTrace();
                    }
                    ip=System.getProperty("device.ip", "192.168.4.1");

                    // A reset frame has no payload: seven header bytes, so the length field is 7
                    // and 13 bytes are written in total.
                    int len = 7;
                    byte []sd = new byte[100];
                    sd[0]=(byte)0x55;
                    sd[1]=(byte)0x01;
                    sd[2]=(byte)0x00;
                    sd[3]=(byte)0x00;
                    sd[4]=(byte)len;
                    sd[5]=(byte)0x00;
                    sd[6]=(byte)0x15;
                    sd[4]=(byte)len;
                    // The checksum is computed only after the length byte is final, because sd[4]
                    // is one of the bytes it covers.
                    long crc = CRC.GetCRC(sd, len);
                    sd[len] = (byte) ((crc >> 24) & 0xFF);
                    sd[len + 1] = (byte) ((crc >> 16) & 0xFF);
                    sd[len + 2] = (byte) ((crc >> 8) & 0xFF);
                    sd[len + 3] = (byte) ((crc >> 0) & 0xFF);
                    sd[len + 4] = (byte) 0x0D;
                    sd[len + 5] = (byte) 0x0A;
                    byte reply[] = new byte[100];
                    SendRec(ip, 1000, sd, len + 4 + 2, reply);
                }

            }
        }).start();
    }

    //SENDDB
    public void SendDB(){
        new Thread(new Runnable() {
            public void run() {
                WifiManager wifiManager=(WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
                if(wifiManager.isWifiEnabled()){
                    WifiInfo wifiinfo=wifiManager.getConnectionInfo();
                    int ipAsInt=wifiinfo.getIpAddress();

                    String ip="";
                    try {
                        ip = InetAddress.getByAddress(
                                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).
                                        putInt(ipAsInt).array()).getHostAddress();
                    }catch (UnknownHostException e){
                        e.printStackTrace();
                    }
                    ip=System.getProperty("device.ip", "192.168.4.1");

                    int len = 7;
                    byte []sd = new byte[100];
                    sd[0]=(byte)0x55;
                    sd[1]=(byte)0x01;
                    sd[2]=(byte)0x00;
                    sd[3]=(byte)0x00;
                    sd[4]=(byte)len;
                    sd[5]=(byte)0x00;
                    sd[6]=(byte)0x14;

                    EditText et = (EditText)findViewById(R.id.SWDB);
                    String buff = String.valueOf(et.getText());
                    // Every non-digit is removed, so "1,000" becomes "1000". A minus sign is
                    // dropped as well, so the parsed value is never negative.
                    buff = buff.replaceAll("[\\D]","");
                    // nothing to send without a number
                    if (buff.isEmpty()) return;
                    // Parsed whole, so a number past int still yields its low bits.
                    int count = new BigInteger(buff).intValue();

                    // Only the low 16 bits go out, low byte first. 1000 = 0x03E8 gives 0xE8 then
                    // 0x03, while 70000 = 0x11170 wraps to 0x70, 0x11.
                    sd[len] = (byte)((count >> 0)&0xFF);len++;
                    sd[len] = (byte)((count >> 8)&0xFF);len++;

                    // The two payload bytes make len 9. sd[5] stays 0, and the frame written is 15
                    // bytes.
                    sd[4]=(byte)len;
                    long crc = CRC.GetCRC(sd, len);
                    sd[len] = (byte) ((crc >> 24) & 0xFF);
                    sd[len + 1] = (byte) ((crc >> 16) & 0xFF);
                    sd[len + 2] = (byte) ((crc >> 8) & 0xFF);
                    sd[len + 3] = (byte) ((crc >> 0) & 0xFF);
                    sd[len + 4] = (byte) 0x0D;
                    sd[len + 5] = (byte) 0x0A;
                    byte reply[] = new byte[100];
                    SendRec(ip, 1000, sd, len + 4 + 2, reply);
                }

            }
        }).start();
    }

    //Send packet over TCP
    static boolean  SendRec(String ip, int SERVER_PORT, byte [] frame, int len, byte []reply){
        // Stays false unless the connect and the write both complete without an IOException;
        // failures are only printed.
        boolean isdata = false;
        // try-with-resources closes the socket even when the connection succeeds but a later step
        // throws. Every caller here passes port 1000.
        try (Socket client = new Socket(ip, SERVER_PORT)) {//服务器端的ip地址和端口号
            client.setKeepAlive(true);
            InputStream inputStream = client.getInputStream();
            OutputStream outputStream = client.getOutputStream();

            // Only the frame is written; no reply is read, so reply is left as passed.
            outputStream.write(frame,0,len);

            inputStream.close();
            outputStream.flush();
            outputStream.close();
            client.close();
            // Reached only when no exception was thrown, so true means the bytes were handed to
            // the socket, not that the device received or accepted them.
            isdata = true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isdata;
    }


}

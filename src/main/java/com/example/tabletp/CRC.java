package com.example.tabletp;

import java.util.zip.CRC32;

public class CRC {
    //CRC-32 of the first len bytes of data
    public static long GetCRC(byte []data, int len){
        CRC32 crc32 = new CRC32();
        crc32.update(data, 0, len);
        return crc32.getValue();
    }
}

/*
 * One entry of a Vista container: a 64-byte header, a CP1251 file name and the payload bytes. The
 * first constructor parses an entry at an offset in a buffer, checking the header CRC, the name
 * CRC and that sizes fit the buffer. The other two build entries from data, either a plain or
 * compressed file, or a CMS signature or envelope, computing the name CRC and a SHA-1 digest of
 * the payload. getEncoded writes the fields in the same order the parser reads them and fills in
 * the header CRC last.
 */
package kz.prilano.vista;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.LibraryWrapper;

public class VistaFile {
    /**
     * CRC over header bytes 4..63; it sits in bytes 0..3 and so does not cover itself.
     */
    private int headCRC;
    private byte type;
    private byte method;
    private short nameSize;
    private int nameCRC;
    private int attributes;
    /**
     * Each of these is two ints in the header; the building constructors use only index 0 and set
     * index 1 to zero, and time is left at zero.
     */
    private int time[] = new int[2];
    private int packSize[] = new int[2];
    private int unPackSize[] = new int[2];
    /**
     * Despite the name, a 20-byte SHA-1 digest of the payload.
     */
    private byte[] fileCRC;
    private int reserv;
    private String fileName;
    private byte[] file;

    // бинарное представление: либо входной поток, либо результат getEncoded()
    private byte[] blob;
    /**
     * After parsing, the number of bytes read starting at curr; after getEncoded, the length of
     * blob.
     */
    private int blobSize;

    /**
     * curr is where the entry starts in blob; every offset is blobSize+curr, and byte order
     * follows LibraryWrapper.SUN_CPU_ENDIAN. Throws VistaException on any CRC mismatch or size
     * running past the buffer.
     */
    public VistaFile(byte[] blob, int curr) throws UnsupportedEncodingException {
        this.blob = blob;
        this.blobSize = 0;
        // читаем из входного потока бинарные данные заголовка
        headCRC = UtilCM.byteToInt(blob, blobSize+curr, LibraryWrapper.SUN_CPU_ENDIAN);
        blobSize += 4;
        type = blob[blobSize+curr];
        blobSize += 1;
        method = blob[blobSize+curr];
        blobSize += 1;
        nameSize = UtilCM.byteToShort(blob, blobSize+curr, LibraryWrapper.SUN_CPU_ENDIAN);
        blobSize += 2;
        nameCRC = UtilCM.byteToInt(blob, blobSize+curr, LibraryWrapper.SUN_CPU_ENDIAN);
        blobSize += 4;
        attributes = UtilCM.byteToInt(blob, blobSize+curr, LibraryWrapper.SUN_CPU_ENDIAN);
        blobSize += 4;
        time[0] = UtilCM.byteToInt(blob, blobSize+curr, LibraryWrapper.SUN_CPU_ENDIAN);
        blobSize += 4;
        time[1] = UtilCM.byteToInt(blob, blobSize+curr, LibraryWrapper.SUN_CPU_ENDIAN);
        blobSize += 4;
        packSize[0] = UtilCM.byteToInt(blob, blobSize+curr, LibraryWrapper.SUN_CPU_ENDIAN);
        blobSize += 4;
        packSize[1] = UtilCM.byteToInt(blob, blobSize+curr, LibraryWrapper.SUN_CPU_ENDIAN);
        blobSize += 4;
        unPackSize[0] = UtilCM.byteToInt(blob, blobSize+curr, LibraryWrapper.SUN_CPU_ENDIAN);
        blobSize += 4;
        unPackSize[1] = UtilCM.byteToInt(blob, blobSize+curr, LibraryWrapper.SUN_CPU_ENDIAN);
        blobSize += 4;
        fileCRC = UtilCM.copyByte(blob,blobSize+curr, 20);
        blobSize += 20;
        reserv = UtilCM.byteToInt(blob, blobSize+curr, LibraryWrapper.SUN_CPU_ENDIAN);
        blobSize += 4;

        // проверим CRC заголовка
        if(UtilCM.calcCRC(UtilCM.copyByte(blob, curr+4,60)) != headCRC)
            throw new VistaException("Vista message corrupted");

        // Rejects a negative name length or one longer than the bytes left. Example: blob of 100
        // bytes, curr 0, header read so blobSize is 64, so the name may be at most 36 bytes.
        if(nameSize < 0 || nameSize > blob.length - (blobSize+curr))
            throw new VistaException("Vista message corrupted");
        // CP1251 is one byte per character, so nameSize bytes give nameSize characters.
        fileName = new String(UtilCM.copyByte(blob, blobSize+curr, nameSize), "CP1251");
        blobSize += nameSize;
        // проверим CRC имени файла
        if(UtilCM.calcCRC(fileName.getBytes("CP1251")) != nameCRC)
            throw new VistaException("Vista message corrupted");

        // читаем файл
        if(packSize[0] < 0 || packSize[0] > blob.length - (blobSize+curr))
            throw new VistaException("Vista message corrupted");
        // Only packSize[0] is used as the payload length; the bytes are kept as stored, with no
        // decompression here.
        file = UtilCM.copyByte(blob, blobSize+curr, packSize[0]);
        blobSize += packSize[0];
    }

    /**
     * The caller supplies both sizes; when isArch is true the bytes are expected to be already
     * compressed, as this only records the method.
     */
    public VistaFile(String fileName, byte[] file, int packSize, int unPackSize, boolean isArch) {
        try {
            this.reserv = 0;
            this.type = VistaConstants.HEAD_TYPE_FILE;
            this.fileName = fileName;
            this.nameCRC = UtilCM.calcCRC(fileName.getBytes("CP1251"));
            // Character count equals CP1251 byte count, which getEncoded relies on when it copies
            // the name.
            this.nameSize = (short)fileName.length();
            this.file = UtilCM.copyByte(file, 0, file.length);
            this.packSize[0] = packSize;
            this.packSize[1] = 0;
            this.unPackSize[0] = unPackSize;
            this.unPackSize[1] = 0;
            if(isArch)
                this.method = VistaConstants.ARCH_METHOD_BZ2;
            else
                this.method = VistaConstants.ARCH_METHOD_NOARCH;
            // The digest covers the bytes as passed, i.e. the compressed form when isArch is true.
            this.fileCRC = calcFileCRC(file);
            this.attributes = 0x81FF;
        } catch (UnsupportedEncodingException e) { throw new VistaException(e); }
    }

    /**
     * Builds a CMS signature or envelope entry: fixed name and type, never compressed, both sizes
     * equal to the data length.
     */
    public VistaFile(byte[] file, boolean isSign) throws UnsupportedEncodingException {
        this.reserv = 0;
        if(isSign) {
            this.fileName = VistaConstants.SIGN_FILE_NAME;
            this.type = VistaConstants.HEAD_TYPE_CMS_SIGN;
        }
        else {
            this.fileName = VistaConstants.ENV_FILE_NAME;
            this.type = VistaConstants.HEAD_TYPE_CMS_ENVP;
        }
        this.nameCRC = UtilCM.calcCRC(fileName.getBytes("CP1251"));
        this.nameSize = (short)fileName.length();
        this.file = UtilCM.copyByte(file, 0, file.length);
        this.packSize[0] = file.length;
        this.packSize[1] = 0;
        this.unPackSize[0] = file.length;
        this.unPackSize[1] = 0;
        this.method = VistaConstants.ARCH_METHOD_NOARCH;
        this.fileCRC = calcFileCRC(file);
        this.attributes = 0x8180;
    }

    /**
     * Computed from name and payload rather than read from blobSize. Example: name "a.txt" and 10
     * payload bytes give 64+5+10 = 79.
     */
    public int getBlobSize() {
        return VistaConstants.FILE_HEADER_SIZE+fileName.length()+file.length;
    }

    public byte[] getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Runs VistaSHA1 reset, input and result on a fresh context; any nonzero status becomes a
     * RuntimeException carrying that code.
     */
    private byte[] calcFileCRC(byte[] data) {
        VistaSHA1 vistaSHA1 = new VistaSHA1();
        VistaSha1Context sha = new VistaSha1Context();
        byte[] hashData = new byte[VistaSHA1.SHA1HashSize];
        int err;

        if ((err = vistaSHA1.SHA1Reset(sha)) != 0)
            throw new RuntimeException("Error initialize sha1 hash ["+err+"]");
        if((err = vistaSHA1.SHA1Input(sha, data, data.length)) != 0)
            throw new RuntimeException("Error sha1 hash update ["+err+"]");
        if((err = vistaSHA1.SHA1Result(sha, hashData)) != 0)
            throw new RuntimeException("Error sha1 hash final ["+err+"]");
        return hashData;
    }

    /**
     * Recomputes the digest of data and compares it with fileCRC; any exception is printed and
     * yields false.
     */
    public boolean checkCRC(byte[] data) {
        boolean ret = false;
        try {
            ret = Arrays.equals(fileCRC, calcFileCRC(data));
        } catch (Exception e) { e.printStackTrace(); }
        return ret;
    }

    public boolean isArchFile() {
        return method == VistaConstants.ARCH_METHOD_BZ2;
    }

    /**
     * Rebuilds blob on every call. headCRC is zeroed and its four bytes are left empty until the
     * rest is written, because the CRC covers bytes 4..63.
     */
    public byte[] getEncoded() {
        try {
            blobSize = VistaConstants.FILE_HEADER_SIZE+fileName.length()+file.length;
            blob = new byte[blobSize];
            headCRC = 0;
            // Starts at 4 to leave room for headCRC; after reserv sz reaches 64, the header size.
            int sz = 4;
            blob[sz] = type; sz++;
            blob[sz] = method; sz++;
            System.arraycopy(UtilCM.shortToByte(nameSize, LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 2); sz += 2;
            System.arraycopy(UtilCM.intToByte(nameCRC, LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 4); sz += 4;
            System.arraycopy(UtilCM.intToByte(attributes, LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 4); sz += 4;
            System.arraycopy(UtilCM.intToByte(time[0], LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 4); sz += 4;
            System.arraycopy(UtilCM.intToByte(time[1], LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 4); sz += 4;
            System.arraycopy(UtilCM.intToByte(packSize[0], LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 4); sz += 4;
            System.arraycopy(UtilCM.intToByte(packSize[1], LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 4); sz += 4;
            System.arraycopy(UtilCM.intToByte(unPackSize[0], LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 4); sz += 4;
            System.arraycopy(UtilCM.intToByte(unPackSize[1], LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 4); sz += 4;
            System.arraycopy(fileCRC, 0, blob, sz, 20); sz += 20;
            System.arraycopy(UtilCM.intToByte(reserv, LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, sz, 4); sz += 4;
            // Copies fileName.length() bytes, which holds because CP1251 encodes one byte per
            // character.
            System.arraycopy(fileName.getBytes("CP1251"), 0, blob, sz, fileName.length()); sz += fileName.length();
            System.arraycopy(file, 0, blob, sz, file.length); sz += file.length;

            // Same 60-byte range the parsing constructor checks, so an encoded entry parses back.
            headCRC = UtilCM.calcCRC(UtilCM.copyByte(blob, 4, 60));
            System.arraycopy(UtilCM.intToByte(headCRC, LibraryWrapper.SUN_CPU_ENDIAN), 0, blob, 0, 4);

        } catch (UnsupportedEncodingException e) { throw new VistaException(e); }
        return blob;
    }

    public byte[] getFileCRC() {
        return fileCRC;
    }
}

/*
 * Checks helpers that work without any outside host: date parsing and formatting, a DN character
 * check, a letter conversion between Kazakh and Russian tables, a SHA-1 implementation, parsing of
 * ls-style listing lines, file save, load and delete, an HTTP POST client and UTF-16 byte order
 * handling. Each test builds its own helper and works on literal data, on a TemporaryFolder or on
 * a loopback HTTP server. No state passes between tests, and the relative files that
 * fileHelperTakesRelativeNames makes are removed by that test itself.
 */
package kz.prilano.util;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.Date;

import com.sun.net.httpserver.HttpServer;
import kz.prilano.core.convertors.CharacterEncodingConvertor;
import kz.prilano.core.file.FileHelper;
import kz.prilano.core.network.RequestSender;
import kz.prilano.core.utils.DateUtils;
import kz.prilano.core.utils.EndiannessUtils;
import kz.prilano.vista.VistaSHA1;
import kz.prilano.vista.VistaSha1Context;
import kz.prilano.vista.sftp.SFTPNode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The utilities that need no host. */
public class UtilitiesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dateUtilsReadsCmsTimesAsUtc() throws Exception {
        DateUtils d = DateUtils.getInstance();
        Date date = d.stringToDate("20240102030405Z");
        // A 12-digit UTCTime with year 24 must give the same instant as the 14-digit
        // GeneralizedTime with year 2024.
        assertEquals(date, d.stringToDate("240102030405Z"));
        // The formatted text repeats the input's fields, so parsing and formatting must use the
        // same time zone for this to hold.
        assertEquals("2024-01-02 03:04:05", d.dateToString(date, "yyyy-MM-dd HH:mm:ss"));
        try {
            // Four digits fit neither time form.
            d.stringToDate("2024");
            fail("a short time must be refused");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void dnVerifierFindsForbiddenCharacters() {
        DNVerifier v = new DNVerifier();
        assertFalse(v.isHaveIncorrectChar("CN=Ivanov, O=Org"));
        // A plus sign counts as a forbidden character, while the commas between RDNs do not.
        assertTrue(v.isHaveIncorrectChar("CN=a+b"));
    }

    @Test
    public void characterConvertorSwapsKazakhLetters() throws Exception {
        CharacterEncodingConvertor c = new CharacterEncodingConvertor();
        String kaz = "\u04B0\u0430";
        // U+04B0 must become U+0402 while the ordinary Cyrillic a passes unchanged, and the Cp1251
        // tables in the next assertion must give the same result.
        String rus = c.convert(kaz, CharacterEncodingConvertor.kazChars, CharacterEncodingConvertor.rusChars);
        assertEquals("\u0402\u0430", rus);
        assertEquals(rus, c.convert(kaz, CharacterEncodingConvertor.tablePart1251k, CharacterEncodingConvertor.tablePart1251));
    }

    @Test
    public void vistaSha1EqualsSha1AndRefusesInputAfterResult() throws Exception {
        // The message is 69 bytes long, so hashing must carry on into a second 64-byte block and
        // pad there.
        byte[] msg = "vista-sha1 message that spans more than one block of sixty-four bytes".getBytes("US-ASCII");
        assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest(msg), vistaSha1(msg, msg.length));

        VistaSHA1 sha = new VistaSHA1();
        VistaSha1Context ctx = new VistaSha1Context();
        sha.SHA1Reset(ctx);
        sha.SHA1Input(ctx, msg, 3);
        sha.SHA1Result(ctx, new byte[VistaSHA1.SHA1HashSize]);
        // Once SHA1Result has run, the context refuses further input with shaStateError.
        assertEquals(VistaSHA1.shaStateError, sha.SHA1Input(ctx, msg, 3));
    }

    private static byte[] vistaSha1(byte[] msg, int len) {
        VistaSHA1 sha = new VistaSHA1();
        VistaSha1Context ctx = new VistaSha1Context();
        sha.SHA1Reset(ctx);
        sha.SHA1Input(ctx, msg, len);
        byte[] out = new byte[VistaSHA1.SHA1HashSize];
        assertEquals(VistaSHA1.shaSuccess, sha.SHA1Result(ctx, out));
        return out;
    }

    @Test
    public void sftpNodeParsesListingLine() {
        SFTPNode n = new SFTPNode("drwxr-x---  2 user  group  4096 Jan 01 12:00 docs\r\n");
        // drwxr-x--- gives owner rwx = 7, group r-x = 5 and others --- = 0, that is octal 0750;
        // the leading d is not part of the mode.
        assertEquals(0750, n.getMode());
        assertEquals(2, n.getnLink());
        assertEquals("user", n.getOwner());
        assertEquals(4096, n.getSize());
        // The time keeps the space that follows it, while the name loses the trailing CR LF.
        assertEquals("Jan 01 12:00 ", n.getTime());
        assertEquals("docs", n.getName());
    }

    @Test
    public void fileHelperSavesIntoNewFoldersAndLoadsBack() throws Exception {
        FileHelper f = new FileHelper();
        String path = new File(tmp.getRoot(), "a/b/data.bin").getPath();
        byte[] data = {1, 2, 0, -1};
        // Neither a nor a/b exists yet, so saveData must create both folders.
        f.saveData(data, path);
        assertArrayEquals(data, f.loadData(path));
        // Deleting the top folder must also remove the subfolder and the file in it.
        assertTrue(f.deleteData(new File(tmp.getRoot(), "a").getPath()));
        assertFalse(f.isFileExists(path));
        try {
            f.loadData(path);
            fail("a missing file must be refused");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void fileHelperTakesRelativeNames() throws Exception {
        FileHelper f = new FileHelper();
        // These names are relative to the working directory. The nanoTime suffix keeps them apart
        // from other runs, and the finally block removes them even when an assertion fails.
        String top = "fileHelper" + System.nanoTime();
        try {
            assertTrue(f.createFile(top + "/a"));
            f.saveData(new byte[] {1}, top + ".bin");
            assertArrayEquals(new byte[] {1}, f.loadData(top + ".bin"));
        } finally {
            f.deleteData(top);
            f.deleteData(top + ".bin");
        }
    }

    @Test
    public void requestSenderPostsAndReadsTheReplyWithOrWithoutContentLength() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The reply echoes the method, the Content-Type and the body, so one string checks all
            // three.
            byte[] reply = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(ex.getRequestBody().readAllBytes(), "US-ASCII")).getBytes("US-ASCII");
            // length 0 sends the reply chunked, without Content-Length
            ex.sendResponseHeaders(path.equals("/fail") ? 500 : 200, path.equals("/chunked") ? 0 : reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            byte[] request = "request".getBytes("US-ASCII");
            // RequestSender must POST with Content-Type application/pkixcmp; the chunked path
            // below checks that it reads a reply that has no Content-Length.
            assertEquals("POST application/pkixcmp request", new String(RequestSender.sendRequest(url + "/sized", request), "US-ASCII"));
            assertEquals("POST application/pkixcmp request", new String(RequestSender.sendRequest(url + "/chunked", request), "US-ASCII"));
            try {
                // A 500 status must be refused even though a body comes with it.
                RequestSender.sendRequest(url + "/fail", request);
                fail("an HTTP error status must be refused");
            } catch (RuntimeException expected) {
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void endiannessReadsByteOrderMarkAndSwapsWords() throws Exception {
        EndiannessUtils e = new EndiannessUtils();
        // Java's UTF-16 encoder writes a big-endian byte order mark first: FE FF 00 41 00 62.
        byte[] big = "Ab".getBytes("UTF-16");
        assertEquals(ByteOrder.BIG_ENDIAN, e.getEndianness(big));
        // Swapping each byte pair gives FF FE 41 00 62 00, so the mark now reads little-endian and
        // survives decoding as U+FEFF.
        byte[] little = e.changeEndianness(big);
        assertEquals(ByteOrder.LITTLE_ENDIAN, e.getEndianness(little));
        assertEquals("\uFEFFAb", new String(little, "UTF-16LE"));
        try {
            // UTF-16LE writes no mark, so there is nothing to read the byte order from.
            e.getEndianness("Ab".getBytes("UTF-16LE"));
            fail("bytes without a byte order mark must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}

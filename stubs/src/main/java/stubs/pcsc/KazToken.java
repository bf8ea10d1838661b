/*
 * Stand-in for the KazToken (part of the PC/SC stand-in, see PcscProvider), answering the APDUs of
 * kz.prilano.crypto.pcsc.kztoken.TokenKzToken (README, "Values chosen"): no applet; objects are
 * addressed by a one-byte id (01..F9) holding a key pair and/or a certificate; a container file
 * maps names to ids. PIN reference 02 is the user PIN (wrong: 6300); generating keys, writing or
 * deleting objects and the container, and signing need it (else 6414); absent objects answer 6A82.
 * GET DATA 0189 and 0181 (the token's status and serial number) let PCSCHelper recognise it.
 */
package stubs.pcsc;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.CommandAPDU;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

final class KazToken extends StubCard {

    private static final int SW_WRONG_PIN = 0x6300;

    private final Map<Integer, AsymmetricCipherKeyPair> keys = new HashMap<Integer, AsymmetricCipherKeyPair>();
    private final Map<Integer, Byte> algorithms = new HashMap<Integer, Byte>();
    private final Map<Integer, byte[]> certificates = new HashMap<Integer, byte[]>();
    private final Map<Integer, byte[]> dataObjects = new HashMap<Integer, byte[]>();
    private byte[] container;
    private boolean verified;

    KazToken() {
        super("KAZTOKEN");
        dataObjects.put(0x0189, new byte[] {0x01, 0x00});
        dataObjects.put(0x0181, "KZT00000001".getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    void reset() {
        verified = false;
    }

    @Override
    byte[] process(CommandAPDU c) throws Status {
        if (c.getCLA() == 0x00 && c.getINS() == 0xCA) { // GET DATA
            byte[] object = dataObjects.get(c.getP1() << 8 | c.getP2());
            if (object == null) {
                throw new Status(SW_DATA_NOT_FOUND);
            }
            return object.clone();
        }
        if (c.getCLA() == 0x00 && c.getINS() == 0xA4) { // SELECT: no applets, no files
            throw new Status(SW_NOT_FOUND);
        }
        if (c.getCLA() != 0x80) {
            throw new Status(c.getCLA() == 0x00 ? SW_INS_NOT_SUPPORTED : SW_CLA_NOT_SUPPORTED);
        }
        byte[] d = c.getData();
        switch (c.getINS() << 8 | c.getP1()) {
            case 0x1021: // verify PIN: P2 reference, data PIN
                if (c.getP2() != 0x02) {
                    throw new Status(SW_WRONG_P1P2);
                }
                verified = PIN.equals(new String(d, StandardCharsets.ISO_8859_1));
                if (!verified) {
                    throw new Status(SW_WRONG_PIN);
                }
                return new byte[0];
            case 0x1120: { // generate key pair: algorithm, id
                needPin();
                if (d.length != 2 || d[0] != 0x01 && d[0] != 0x04) {
                    throw new Status(SW_WRONG_DATA);
                }
                int id = id(slice(d, 1, 2));
                AsymmetricCipherKeyPair pair = Gost.generate();
                keys.put(id, pair);
                algorithms.put(id, d[0]);
                return Gost.publicKey(pair);
            }
            case 0x1122: // key algorithm: id
                key(d);
                return new byte[] {algorithms.get(d[0] & 0xFF)};
            case 0x1223: { // delete the key pair and certificate of id
                needPin();
                int id = id(d);
                boolean found = keys.remove(id) != null | certificates.remove(id) != null;
                algorithms.remove(id);
                if (!found) {
                    throw new Status(SW_NOT_FOUND);
                }
                return new byte[0];
            }
            case 0x1224: { // object exists: id, type
                int type = u16(d, 1);
                if (!(type == 0 && keys.containsKey(id(d)) || type == 2 && certificates.containsKey(id(d)))) {
                    throw new Status(SW_NOT_FOUND);
                }
                return new byte[0];
            }
            case 0x1227: // set certificate: id, certificate
                needPin();
                certificates.put(id(d), slice(d, 1, d.length));
                return new byte[0];
            case 0x1228: { // get certificate: id
                byte[] certificate = certificates.get(id(d));
                if (certificate == null) {
                    throw new Status(SW_NOT_FOUND);
                }
                return certificate.clone();
            }
            case 0x1231: // container present
                present();
                return new byte[0];
            case 0x1232: // read container
                present();
                return container.clone();
            case 0x1233: // write container
                needPin();
                container = d.clone();
                return new byte[0];
            case 0x1420: // sign: id, hash
                needPin();
                return Gost.sign(key(d), slice(d, 1, d.length));
            default:
                throw new Status(SW_INS_NOT_SUPPORTED);
        }
    }

    private void needPin() throws Status {
        if (!verified) {
            throw new Status(GammaToken.SW_NOT_AUTHENTICATED);
        }
    }

    private void present() throws Status {
        if (container == null) {
            throw new Status(SW_NOT_FOUND);
        }
    }

    /** The object id at the start of d; 00 and FA..FF name no object. */
    private static int id(byte[] d) throws Status {
        int id = slice(d, 0, 1)[0] & 0xFF;
        if (id == 0 || id > 0xF9) {
            throw new Status(SW_NOT_FOUND);
        }
        return id;
    }

    private AsymmetricCipherKeyPair key(byte[] d) throws Status {
        AsymmetricCipherKeyPair pair = keys.get(id(d));
        if (pair == null) {
            throw new Status(SW_NOT_FOUND);
        }
        return pair;
    }
}

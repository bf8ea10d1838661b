/*
 * Stand-in for the GOST tokens with the Gamma applet, JaCarta and SafeNet (part of the PC/SC
 * stand-in, see PcscProvider), as kz.prilano.crypto.pcsc.jacarta.TokenGammaJaCarta and
 * kz.prilano.crypto.pcsc.safenet.TokenSafeNet drive them. The applet is chosen by SELECT with its
 * AID; before that every proprietary command (CLA 80) answers 6D00. Objects are named (2-byte
 * length and name); a name holds a key pair (type 0) and/or a certificate (type 2). Creating keys,
 * writing or deleting objects and signing need the user PIN (else 6414); a wrong PIN answers 6413,
 * an absent object 6419. Signatures come in the CSP stand-in's layout, on the JaCarta with each
 * half reversed.
 */
package stubs.pcsc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

final class GammaToken extends AppletCard {

    static final byte[] JACARTA_AID = aid("gammatech\0");
    static final byte[] SAFENET_AID = aid("gammatechg");

    private static byte[] aid(String name) {
        return concat(new byte[] {(byte) 0xA0, 0x00}, name.getBytes(StandardCharsets.US_ASCII));
    }

    /** What a name holds. */
    private static final class Entry {
        AsymmetricCipherKeyPair key;
        byte alg;
        byte[] certificate;
    }

    private final boolean reverseSignatureHalves;
    private final Map<String, Entry> objects = new LinkedHashMap<String, Entry>();

    GammaToken(String kind, byte[] aid, boolean reverseSignatureHalves) {
        super(kind, aid);
        this.reverseSignatureHalves = reverseSignatureHalves;
    }

    @Override
    byte[] command(int insP1, byte[] d) throws Status {
        switch (insP1) {
            case 0x1021: // verify PIN
                return verify(d);
            case 0x1120: { // create key: type, name
                needPin();
                if (d.length == 0 || d[0] != 0x01 && d[0] != 0x04) {
                    throw new Status(SW_WRONG_DATA);
                }
                Entry entry = objects.computeIfAbsent(name(d, 1), n -> new Entry());
                if (entry.key != null) {
                    throw new Status(SW_OBJECT_EXISTS);
                }
                entry.alg = d[0];
                entry.key = Gost.generate();
                return Gost.publicKey(entry.key);
            }
            case 0x1122: // key algorithm: name
                return new byte[] {key(name(d, 0)).alg};
            case 0x1221: { // object name by index
                List<String> names = new ArrayList<String>(objects.keySet());
                int index = u16(d, 0);
                if (index >= names.size()) {
                    throw new Status(SW_OBJECT_NOT_FOUND);
                }
                return names.get(index).getBytes(StandardCharsets.ISO_8859_1);
            }
            case 0x1222: // object count
                return u16(objects.size());
            case 0x1223: // delete object: name
                needPin();
                if (objects.remove(name(d, 0)) == null) {
                    throw new Status(SW_OBJECT_NOT_FOUND);
                }
                return new byte[0];
            case 0x1224: { // object exists: name, type
                String name = name(d, 0);
                int type = u16(d, 2 + u16(d, 0));
                Entry entry = objects.get(name);
                if (entry == null || !(type == 0 && entry.key != null || type == 2 && entry.certificate != null)) {
                    throw new Status(SW_OBJECT_NOT_FOUND);
                }
                return new byte[0];
            }
            case 0x1227: { // install certificate: certificate length, name, certificate
                needPin();
                int length = u16(d, 0);
                String name = name(d, 2);
                int from = 4 + u16(d, 2);
                if (from + length != d.length) {
                    throw new Status(SW_WRONG_LENGTH);
                }
                objects.computeIfAbsent(name, n -> new Entry()).certificate = slice(d, from, d.length);
                return new byte[0];
            }
            case 0x1228: { // return certificate: name
                Entry entry = objects.get(name(d, 0));
                if (entry == null || entry.certificate == null) {
                    throw new Status(SW_OBJECT_NOT_FOUND);
                }
                return entry.certificate.clone();
            }
            case 0x1420: { // sign: name, hash
                needPin();
                int from = 2 + u16(d, 0);
                byte[] signature = Gost.sign(key(name(d, 0)).key, slice(d, from, d.length));
                return reverseSignatureHalves ? Gost.reverseHalves(signature) : signature;
            }
            default:
                throw new Status(SW_INS_NOT_SUPPORTED);
        }
    }

    private Entry key(String name) throws Status {
        Entry entry = objects.get(name);
        if (entry == null || entry.key == null) {
            throw new Status(SW_OBJECT_NOT_FOUND);
        }
        return entry;
    }
}

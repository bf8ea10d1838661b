/*
 * Generates key pairs inside smart-card tokens over javax.smartcardio. Each nested generator opens
 * its token by reader name, checks the PIN and asks the card to create a key. It wraps the
 * returned public-key data in a JCEECPublicKey, while the private half stays on the card behind a
 * token-bound private-key object. Callers must call setReaderName and setParametr before
 * generateKeyPair: the first sets the reader, key name and PIN, the second picks algorithm 1 or 2
 * and where the key OID comes from. The KAZToken generator also keeps an on-card container that
 * maps key names to key ids.
 */
package kz.prilano.jce.provider;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import kz.prilano.asn1.cryptopro.KZObjectIndentifiers;
import kz.prilano.crypto.pcsc.CreatePublicKeyHelper;
import kz.prilano.crypto.pcsc.ResponceCard;
import javax.smartcardio.CardException;
import kz.prilano.crypto.pcsc.etoken.TokenGammaJavaToken;
import kz.prilano.crypto.pcsc.jacarta.TokenGammaJaCarta;
import kz.prilano.crypto.pcsc.kztoken.KzTokenMapKeyFile;
import kz.prilano.crypto.pcsc.kztoken.TokenKzToken;
import kz.prilano.crypto.pcsc.safenet.TokenSafeNet;
import kz.prilano.jce.exception.JCEHardwareException;

/**
 * The outer class only passes the algorithm name to KeyPairGenerator; the usable generators are
 * the static nested classes, which extend JDKKeyPairGenerator instead.
 */
public class JDKTokenKeyPairGenerator extends KeyPairGenerator {

    protected JDKTokenKeyPairGenerator(String algorithm) {
        super(algorithm);
    }

    /**
     * Generator for JaCarta tokens: the key is created under nameKey, and the private key object
     * keeps the same TokenGammaJaCarta instance together with the key name, alg and PIN.
     */
    public static class JaCartaGenerator extends JDKKeyPairGenerator {
        private String readerName;
        private String nameKey;
        private String password;
        /**
         * Set only by setReaderName; generateKeyPair refuses to run while it is still false.
         */
        private boolean initialized = false;

        private boolean isKZOID = false; // OID ключа берётся из KZObjectIndentifiers
        /**
         * Algorithm selector read by generateKeyPair: only 1 and 2 are accepted, and the default 0
         * makes generation fail, so setParametr must be called first.
         */
        private int alg = 0;

        public JaCartaGenerator() {
            super("ECGOST34310");
        }

        public JaCartaGenerator(String algorithm) {
            super(algorithm);

        }

        public void setReaderName(String readerName, String nameKey, String password) {
            this.readerName = readerName;
            this.nameKey = nameKey;
            // A null PIN becomes the empty string and surrounding whitespace is dropped, so " 1234
            // " is stored as "1234"; an empty or all-blank PIN is accepted here but rejected by
            // generateKeyPair.
            this.password = (password == null) ? "" : password.trim();
            this.initialized = true;
        }

        /**
         * Only records the choice; the check of alg and of its combination with isKZOID happens in
         * generateKeyPair.
         */
        public void setParametr(int alg, boolean isKZOID) {
            this.alg = alg;
            this.isKZOID = isKZOID;
        }

        @Override
        public KeyPair generateKeyPair() {

            // Card-side algorithm code later passed to createKey; the alg branch below sets it to
            // 0x01 for alg 1 and 0x04 for alg 2.
            byte keyAlgID = 0x01;

            TokenGammaJaCarta jaCarta = null;
            KeyPair ret = null;
            String keyOID;
            // These checks run before any card access, so missing setup or an empty PIN fails
            // without opening the reader.
            if (!this.initialized) {
                throw new JCEHardwareException("Key Pair Generator not initialized. Reader not found");
            }
            if (password.length() == 0) {
                throw new JCEHardwareException("Key Pair Generator not initialized. password not found");
            }
            // alg 1 accepts both OID sources, but alg 2 only has an OID in the provider's table
            // (the _Xch entry), so alg 2 with isKZOID set is refused; for example, setParametr(2,
            // false) gives keyAlgID 0x04 and the _Xch OID.
            if (alg == 1) {
                keyAlgID = 0x01;
                if (isKZOID) {
                    keyOID = KZObjectIndentifiers.GOST_34_310_KEY_A.getId();
                } else {
                    keyOID = GammaTechProvider.getAlgUtil().getOID(ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg);
                }
            } else if (alg == 2) {
                keyAlgID = 0x04;
                if (isKZOID) {
                    throw new JCEHardwareException("Algorithm not supported");
                } else {
                    keyOID = GammaTechProvider.getAlgUtil().getOID(ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg);
                }
            } else {
                throw new JCEHardwareException("Unknown algorithm type: " + alg);
            }
            // The card dialogue follows a fixed order: select the applet, verify the PIN, then
            // create the key. Each step compares the status word with 0x9000, the ISO 7816 success
            // code, and throws otherwise.
            try {
                jaCarta = new TokenGammaJaCarta(readerName);
                // select Apllet
                ResponceCard responceCard = jaCarta.selectApplet();
                if (responceCard.getRetCode() != 0x9000) {
                    throw new JCEHardwareException("Key Pair Generator error applet not available");
                }
                // verify Pin
                responceCard = jaCarta.verifyPin(password);
                if (responceCard.getRetCode() != 0x9000) {
                    throw new JCEHardwareException("Key Pair Generator error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");
                }
                //Генерация ключей
                responceCard = jaCarta.createKey(this.nameKey, keyAlgID);
                if (responceCard.getRetCode() != 0x9000) {
                    throw new JCEHardwareException("Key Pair Generator error generate key [" + Integer.toString(responceCard.getRetCode()) + "]");
                }
                // CreatePublicKeyHelper turns the createKey response data into the encoded public
                // key using the same alg and isKZOID, so the encoding matches the OID chosen
                // above.
                ret = new KeyPair(new JCEECPublicKey(CreatePublicKeyHelper.getBlob(alg, isKZOID, responceCard.getData()), keyOID),
                        new JCEJaCartaPrivateKey(jaCarta, nameKey, alg, password));
            } catch (CardException ex) {
                throw new JCEHardwareException("Key Pair Generator error connect reader ["
                        + readerName + "], " + ex.getMessage());
            }
            return ret;

        }
    }

    /**
     * Same flow as JaCartaGenerator, run against TokenGammaJavaToken; its private key object is
     * built from the token, alg and PIN, without the key name.
     */
    public static class eTokenGenerator extends JDKKeyPairGenerator {
        private String readerName;
        private String nameKey;
        private String password;
        private boolean initialized = false;

        private boolean isKZOID = false; // OID ключа берётся из KZObjectIndentifiers
        private int alg = 0;

        public eTokenGenerator() {
            super("ECGOST34310");
        }

        public eTokenGenerator(String algorithm) {
            super(algorithm);
        }

        public void setReaderName(String readerName, String nameKey, String password) {
            this.readerName = readerName;
            this.nameKey = nameKey;
            this.password = (password == null) ? "" : password.trim();
            this.initialized = true;
        }

        public void setParametr(int alg, boolean isKZOID) {
            this.alg = alg;
            this.isKZOID = isKZOID;

        }

        @Override
        public KeyPair generateKeyPair() {

            byte keyAlgID = 0x01;

            TokenGammaJavaToken token = null;
            KeyPair ret = null;
            String keyOID;
            if (!this.initialized) {
                throw new JCEHardwareException("Key Pair Generator not initialized. Reader not found");
            }
            if (password.length() == 0) {
                throw new JCEHardwareException("Key Pair Generator not initialized. password not found");
            }
            if (alg == 1) {
                keyAlgID = 0x01;
                if (isKZOID) {
                    keyOID = KZObjectIndentifiers.GOST_34_310_KEY_A.getId();
                } else {
                    keyOID = GammaTechProvider.getAlgUtil().getOID(ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg);
                }
            } else if (alg == 2) {
                keyAlgID = 0x04;
                if (isKZOID) {
                    throw new JCEHardwareException("Algorithm not supported");
                } else {
                    keyOID = GammaTechProvider.getAlgUtil().getOID(ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg);
                }
            } else {
                throw new JCEHardwareException("Unknown algorithm type: " + alg);
            }
            try {
                token = new TokenGammaJavaToken(readerName);
                // select Apllet
                ResponceCard responceCard = token.selectApplet();
                if (responceCard.getRetCode() != 0x9000) {
                    throw new JCEHardwareException("Key Pair Generator error applet not available");
                }
                // verify Pin
                responceCard = token.verifyPin(password);
                if (responceCard.getRetCode() != 0x9000) {
                    throw new JCEHardwareException("Key Pair Generator error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");
                }
                //Генерация ключей
                responceCard = token.createKey(this.nameKey, keyAlgID);
                if (responceCard.getRetCode() != 0x9000) {
                    throw new JCEHardwareException("Key Pair Generator error generate key [" + Integer.toString(responceCard.getRetCode()) + "]");
                }
                ret = new KeyPair(new JCEECPublicKey(CreatePublicKeyHelper.getBlob(alg, isKZOID, responceCard.getData()), keyOID),
                        new JCEeTokenPrivateKey(token, alg, password));
            } catch (CardException ex) {
                throw new JCEHardwareException("Key Pair Generator error connect reader ["
                        + readerName + "], " + ex.getMessage());
            }
            return ret;
        }
    }

    /**
     * Same flow as JaCartaGenerator, run against TokenSafeNet, whose applet selection method is
     * named selectAplet.
     */
    public static class SafeNetGenerator extends JDKKeyPairGenerator {
        private String readerName;
        private String nameKey;
        private String password;
        private boolean initialized = false;

        private boolean isKZOID = false; // OID ключа берётся из KZObjectIndentifiers
        private int alg = 0;

        public SafeNetGenerator() {
            super("ECGOST34310");
        }

        public SafeNetGenerator(String algorithm) {
            super(algorithm);
        }

        public void setReaderName(String readerName, String nameKey, String password) {
            this.readerName = readerName;
            this.nameKey = nameKey;
            this.password = (password == null) ? "" : password.trim();
            this.initialized = true;
        }

        public void setParametr(int alg, boolean isKZOID) {
            this.alg = alg;
            this.isKZOID = isKZOID;

        }

        @Override
        public KeyPair generateKeyPair() {

            byte keyAlgID = 0x01;

            TokenSafeNet token = null;
            KeyPair ret = null;
            String keyOID;
            if (!this.initialized) {
                throw new JCEHardwareException("Key Pair Generator not initialized. Reader not found");
            }
            if (password.length() == 0) {
                throw new JCEHardwareException("Key Pair Generator not initialized. password not found");
            }
            if (alg == 1) {
                keyAlgID = 0x01;
                if (isKZOID) {
                    keyOID = KZObjectIndentifiers.GOST_34_310_KEY_A.getId();
                } else {
                    keyOID = GammaTechProvider.getAlgUtil().getOID(ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg);
                }
            } else if (alg == 2) {
                keyAlgID = 0x04;
                if (isKZOID) {
                    throw new JCEHardwareException("Algorithm not supported");
                } else {
                    keyOID = GammaTechProvider.getAlgUtil().getOID(ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg);
                }
            } else {
                throw new JCEHardwareException("Unknown algorithm type: " + alg);
            }
            try {
                token = new TokenSafeNet(readerName);
                // select Apllet
                ResponceCard responceCard = token.selectAplet();
                if (responceCard.getRetCode() != 0x9000) {
                    throw new JCEHardwareException("Key Pair Generator error applet not available");
                }
                // verify Pin
                responceCard = token.verifyPin(password);
                if (responceCard.getRetCode() != 0x9000) {
                    throw new JCEHardwareException("Key Pair Generator error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");
                }
                //Генерация ключей
                responceCard = token.createKey(this.nameKey, keyAlgID);
                if (responceCard.getRetCode() != 0x9000) {
                    throw new JCEHardwareException("Key Pair Generator error generate key [" + Integer.toString(responceCard.getRetCode()) + "]");
                }
                ret = new KeyPair(new JCEECPublicKey(CreatePublicKeyHelper.getBlob(alg, isKZOID, responceCard.getData()), keyOID),
                        new JCESafeNetPrivateKey(token, nameKey, alg, password));
            } catch (CardException ex) {
                throw new JCEHardwareException("Key Pair Generator error connect reader ["
                        + readerName + "], " + ex.getMessage());
            }
            return ret;
        }
    }

    /**
     * Generator for KZ tokens: there is no applet selection, and the key name is not sent to the
     * card but mapped to a one-byte id kept in a container on the token.
     */
    public static class KAZTokenGenerator extends JDKKeyPairGenerator {
        private String readerName;
        private String nameKey;
        private String password;
        private boolean initialized = false;

        private boolean isKZOID = false; // OID ключа берётся из KZObjectIndentifiers
        private int alg = 0;

        public KAZTokenGenerator() {
            super("ECGOST34310");
        }

        public KAZTokenGenerator(String algorithm) {
            super(algorithm);
        }

        public void setReaderName(String readerName, String nameKey, String password) {
            this.readerName = readerName;
            this.nameKey = nameKey;
            this.password = (password == null) ? "" : password.trim();
            this.initialized = true;
        }

        public void setParametr(int alg, boolean isKZOID) {
            this.alg = alg;
            this.isKZOID = isKZOID;

        }

        @Override
        public KeyPair generateKeyPair() {

            byte keyAlgID = 0x01;

            TokenKzToken token = null;
            KeyPair ret = null;
            String keyOID;
            if (!this.initialized) {
                throw new JCEHardwareException("Key Pair Generator not initialized. Reader not found");
            }
            if (password.length() == 0) {
                throw new JCEHardwareException("Key Pair Generator not initialized. password not found");
            }
            if (alg == 1) {
                keyAlgID = 0x01;
                if (isKZOID) {
                    keyOID = KZObjectIndentifiers.GOST_34_310_KEY_A.getId();
                } else {
                    keyOID = GammaTechProvider.getAlgUtil().getOID(ProviderAlgs.EC_256_512_GOST_34_310_2004_A.alg);
                }
            } else if (alg == 2) {
                keyAlgID = 0x04;
                if (isKZOID) {
                    throw new JCEHardwareException("Algorithm not supported");
                } else {
                    keyOID = GammaTechProvider.getAlgUtil().getOID(ProviderAlgs.EC_256_512_GOST_34_310_2004_A_Xch.alg);
                }
            } else {
                throw new JCEHardwareException("Unknown algorithm type: " + alg);
            }
            try {
                // Holds the name-to-id map; the same instance is handed to the private key object
                // at the end.
                KzTokenMapKeyFile mapKeyFile = new KzTokenMapKeyFile();
                token = new TokenKzToken(readerName);
                // verify Pin
                ResponceCard responceCard = token.verifyPin((byte) 0x02, password);
                if (responceCard.getRetCode() != 0x9000) {
                    throw new JCEHardwareException("Key Pair Generator error password not correct [" + Integer.toString(responceCard.getRetCode()) + "]");
                }
                //загружаем контейнер
                mapKeyFile.clear();
                responceCard = token.isContainer();
                if (responceCard.getRetCode() == 0x9000) {
                    responceCard = token.readContainer();

                    if (responceCard.getRetCode() != 0x9000) {
                        // A failed read is raised as a CardException carrying the status code, so
                        // the catch below reports it as a reader error.
                        throw new CardException(Integer.toString(responceCard.getRetCode()));
                    }
                    mapKeyFile.addElements(responceCard.getData());
                }
                // регистрируем новый ключ в контейнере и записываем его на токен
                byte newId = mapKeyFile.getUniqueElement();
                mapKeyFile.addElement(nameKey, newId);
                responceCard = token.writeContainer(mapKeyFile.getElementsBuffer());
                if (responceCard.getRetCode() != 0x9000) {
                    throw new CardException(Integer.toString(responceCard.getRetCode()));
                }
                //Генерация ключей
                responceCard = token.genKeyPair(keyAlgID, newId);
                if (responceCard.getRetCode() != 0x9000) {
                    throw new JCEHardwareException("Key Pair Generator error generate key [" + Integer.toString(responceCard.getRetCode()) + "]");
                }
                ret = new KeyPair(new JCEECPublicKey(CreatePublicKeyHelper.getBlob(alg, isKZOID, responceCard.getData()), keyOID),
                        new JCEKAZTokenPrivateKey(token, nameKey, alg, password, mapKeyFile));
            } catch (CardException ex) {
                throw new JCEHardwareException("Key Pair Generator error connect reader ["
                        + readerName + "], " + ex.getMessage());
            }
            return ret;
        }
    }

}

package kz.prilano.jce.provider;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

import kz.prilano.crypto.pcsc.etoken.TokenGammaJavaToken;

/**
 * Private key generated on an eToken (TokenGammaJavaToken) by JDKTokenKeyPairGenerator's
 * eTokenGenerator. The key never leaves the token: the object holds the token, the algorithm
 * (1 or 2, as given to the generator) and the PIN for later use. Unlike the JaCarta and SafeNet
 * keys it carries no key name.
 */
public class JCEeTokenPrivateKey implements ECPrivateKey {
    private TokenGammaJavaToken token;
    private int algId;
    private String password;

    /**
     * Only stores references; nothing on the token is opened or checked here. algId has no getter,
     * and getAlgorithm always reports "ECGAMMAKEY".
     */
    public JCEeTokenPrivateKey(TokenGammaJavaToken token, int algId, String password) {
        this.token = token;
        this.algId = algId;
        this.password = password;
    }

    @Override
    public BigInteger getS() {
        return null;
    }

    @Override
    public String getAlgorithm() {
        return "ECGAMMAKEY";
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return new byte[0];
    }

    @Override
    public ECParameterSpec getParams() {
        return null;
    }
}

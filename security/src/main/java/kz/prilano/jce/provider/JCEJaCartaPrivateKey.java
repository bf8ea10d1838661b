/*
 * Holds a JaCarta token reference together with a key name, an algorithm number and a password,
 * and presents them as an ECPrivateKey without any key material. getS and getParams return null,
 * getEncoded returns an empty array, and the algorithm name is fixed.
 */
package kz.prilano.jce.provider;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

import kz.prilano.crypto.pcsc.jacarta.TokenGammaJaCarta;

public class JCEJaCartaPrivateKey implements ECPrivateKey {
    private TokenGammaJaCarta token;
    private int algId;
    private String password;
    private String name;

    /**
     * Keeps the password as given for the object's whole lifetime.
     */
    public JCEJaCartaPrivateKey(TokenGammaJaCarta token, String name, int algId, String password) {
        this.token = token;
        this.algId = algId;
        this.password = password;
        this.name = name;
    }

    public TokenGammaJaCarta getToken() {
        return token;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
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
    public java.security.spec.ECParameterSpec getParams() {
        return null;
    }
}
